/*
 * Keeps its counters in a private SharedPreferences file and decides on each run() whether to show
 * a three-button AlertDialog. The setters must be called before run(), because run() reads the
 * minimums and texts at that moment. The launch count and the prompt time are committed before the
 * dialog appears, so leaving the app with the dialog open still counts as prompted.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.velvatra.common.Util;

/**
 * Rate prompt. Each run() counts one launch; the first prompt comes once both the launch and the
 * day minimums since the first launch are reached, later prompts once the "next" minimums since
 * the last prompt are reached. Rate now opens the store page and, like never, stops the prompts;
 * later waits for the next minimums.
 */
public class RateMeMaybe {

	private static final String PREF_NAME = "rate_me_maybe";
	private static final String KEY_LAUNCHES = "launches_since_prompt";
	private static final String KEY_FIRST_LAUNCH = "first_launch_time";
	private static final String KEY_LAST_PROMPT = "last_prompt_time";
	private static final String KEY_DONT_SHOW = "dont_show_again";
	/**
	 * One day in milliseconds; minDays * DAY is computed as a long, so 3 days gives 259200000 ms
	 * with no int overflow.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Activity activity;
	/**
	 * All four start at 0, so without setPromptMinimums the first run() already prompts: 1 launch
	 * >= 0 and 0 ms elapsed >= 0.
	 */
	private int minLaunchesInitial, minDaysInitial, minLaunchesNext, minDaysNext;
	private String title, message, positive, neutral, negative;

	public RateMeMaybe(Activity activity) {
		this.activity = activity;
	}

	public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
			int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
		minLaunchesInitial = minLaunchesUntilInitialPrompt;
		minDaysInitial = minDaysUntilInitialPrompt;
		minLaunchesNext = minLaunchesUntilNextPrompt;
		minDaysNext = minDaysUntilNextPrompt;
	}

	public void setDialogTitle(String title) { this.title = title; }
	public void setDialogMessage(String message) { this.message = message; }
	public void setPositiveBtn(String text) { positive = text; }
	public void setNeutralBtn(String text) { neutral = text; }
	public void setNegativeBtn(String text) { negative = text; }

	public void run() {
		final SharedPreferences sp = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp.getBoolean(KEY_DONT_SHOW, false))
			return;
		long now = System.currentTimeMillis();
		// The stored value is the count before this launch; the +1 counts the current one.
		int launches = sp.getInt(KEY_LAUNCHES, 0) + 1;
		long first = sp.getLong(KEY_FIRST_LAUNCH, 0);
		long lastPrompt = sp.getLong(KEY_LAST_PROMPT, 0);
		SharedPreferences.Editor ed = sp.edit();
		if (first == 0) {
			first = now;
			ed.putLong(KEY_FIRST_LAUNCH, first);
		}
		boolean prompt;
		// A stored time of 0 means no prompt has been shown yet, so the initial minimums apply,
		// measured from the first launch.
		if (lastPrompt == 0)
			prompt = launches >= minLaunchesInitial && now - first >= minDaysInitial * DAY;
		else
			prompt = launches >= minLaunchesNext && now - lastPrompt >= minDaysNext * DAY;
		// Showing resets the count to 0, so the next prompt needs minLaunchesNext new launches
		// after this one.
		if (prompt) {
			launches = 0;
			ed.putLong(KEY_LAST_PROMPT, now);
		}
		ed.putInt(KEY_LAUNCHES, launches);
		ed.commit();
		if (!prompt)
			return;

		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sp.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					Util.evaluate(activity);
				}
			})
			.setNeutralButton(neutral, null)
			.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				// Like the positive button, this one sets the flag that makes every later run()
				// return at once; the neutral button has no listener, so it only closes the
				// dialog.
				public void onClick(DialogInterface dialog, int which) {
					sp.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				}
			})
			.show();
	}
}
