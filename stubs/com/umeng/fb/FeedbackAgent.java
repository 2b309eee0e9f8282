// Stand-in for com.umeng.fb.FeedbackAgent (Umeng feedback SDK, not served; there is no feedback
// server here): startFeedbackActivity opens FeedbackActivity, a plain screen that keeps what the user
// writes; sync has no replies to fetch.
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
		context.startActivity(new Intent(context, FeedbackActivity.class));
	}
}
