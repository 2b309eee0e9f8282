/*
 * Drives HomeActivity under Robolectric through its left menu, the settings screen that menu opens
 * and the prompts shown at launch. Each test checks the views, started intents, toasts, dialogs
 * and stored preferences that result. setUp gives every test the same start: the language choice
 * zeroed, the update check on a fixed test status, the first-start flag off, the device name
 * "phone" and the purchase unpaid. home() relaunches the activity and destroys any previous
 * controller, so a test can count launches or simulate a restart. tapEntry, tapPref and press run
 * the looper after their click, so posted work is done before the next assertion.
 */
package com.velvatra.filemaster;

import static com.velvatra.filemaster.TestSupport.idle;
import static com.velvatra.filemaster.TestSupport.paid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.FeedbackActivity;
import com.umeng.update.UmengUpdateAgent;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.safebox.SafeBoxGuideActivity;
import com.velvatra.safebox.SafeBoxPassWordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/** The left menu, the settings and the prompts, driven from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {
	Context ctx;
	/**
	 * Storage root from resetStatics; the tests place their files and StatFs figures under it.
	 */
	File sd;
	/**
	 * The running HomeActivity's controller; each home() call replaces it, and it is null until
	 * the first call.
	 */
	ActivityController<HomeActivity> ctl;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// resetStatics supplies the storage root that the tests' files and StatFs stats are placed
		// under.
		sd = TestSupport.resetStatics();
		// The language choice lives in static fields, so it is zeroed here and a language picked
		// in one test does not reach the next.
		ResourceManager.selectlanguage_which = 0;
		ResourceManager.selectlanguage_code = "";
		// Status 1 makes the update check answer that there is no update;
		// updateAnswerChoosesDialogOrToast relies on this before it switches to 0.
		UmengUpdateAgent.setTestStatus(1);
		// The first-start flag is off and the stored device name is "phone", the name the rename
		// test expects to see first.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("KEY_FIRST_START", false)
				.putString("KEY_LOCALNAME", "phone").commit();
		// Every test begins unpaid; tests that need the paid entries call paid(1) themselves.
		paid(0);
	}

	/** Starts HomeActivity and waits until the menu has opened by itself. */
	HomeActivity home() {
		// A previous activity is torn down first, so every call is a fresh launch; the rate test
		// counts on this.
		if (ctl != null)
			ctl.pause().stop().destroy();
		ctl = TestSupport.startHome(1600);
		// The menu must already be open once startHome returns, without any tap.
		assertTrue(ctl.get().getSlidingMenu().isFirstMenuShowing());
		return ctl.get();
	}

	ListView menu() {
		return (ListView) ctl.get().findViewById(R.id.leftmenulist);
	}

	TextView entryText(int i) {
		// A fresh row is built from the adapter with a null convertView, so the label can be read
		// whether or not that row is laid out.
		return (TextView) menu().getAdapter().getView(i, null, menu()).findViewById(R.id.menuText);
	}

	/** Taps the menu entry titled by the string resource; returns its position. */
	int tapEntry(int title) {
		ListView list = menu();
		// Compares every row's label with the resource string; rows that have no menuText view are
		// skipped by the null check.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = entryText(i);
			if (t != null && t.getText().toString().equals(ctx.getString(title))) {
				// performItemClick goes through the list's item click listener with a null view,
				// as a tap on that position would.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				idle(100);
				return i;
			}
		}
		// fail throws, so the -1 below is never returned; it only satisfies the compiler.
		fail("no entry " + ctx.getString(title));
		return -1;
	}

	MyPreferenceActivity settings() {
		// The settings button starts MyPreferenceActivity by intent; the activity is built from
		// the captured intent, so whatever that intent carries reaches it.
		ctl.get().findViewById(R.id.leftmenu_setting).performClick();
		Intent i = shadowOf(ctl.get()).getNextStartedActivity();
		return Robolectric.buildActivity(MyPreferenceActivity.class, i).setup().get();
	}

	static void tapPref(MyPreferenceActivity a, String key) {
		ListView list = a.getListView();
		ListAdapter ad = list.getAdapter();
		// Only a Preference item whose key matches is clicked; all other adapter items are
		// skipped.
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
				idle(100);
				return;
			}
		fail("no preference " + key);
	}

	static AlertDialog dialog() {
		// Fails unless the most recent AlertDialog exists and is still showing; dialogShowing
		// below is the check that does not fail.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	static boolean dialogShowing() {
		Dialog d = ShadowAlertDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	void press(AlertDialog d, int button) {
		// getButton gives a view only for buttons the dialog defined, so the dialog must have the
		// requested button.
		d.getButton(button).performClick();
		idle(100);
	}

	@Test
	public void renameDeviceRefusesEmptyNameAndKeepsTheNewOne() {
		// 100 blocks with 25 free make the used share 75%, so the bar below is three quarters of
		// the menu width less 20; with a width of 320 that is 300 * 3 / 4 = 225.
		ShadowStatFs.registerStats(sd, 100, 25, 25);
		HomeActivity home = home();
		// The storage row: free/total and a bar as long as the used share of the menu width.
		ListView list = menu();
		// The storage row is the adapter's last entry.
		android.view.View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(Util.getdata(ResourceManager.availablesize) + "/" + Util.getdata(ResourceManager.allsize),
				((TextView) row.findViewById(R.id.txt_free_memory)).getText().toString());
		assertTrue(ResourceManager.allsize > 0);
		assertEquals((ResourceManager.leftmenu_width - 20) * 3 / 4,
				row.findViewById(R.id.size_layout_vailable).getLayoutParams().width);

		TextView name = (TextView) home.findViewById(R.id.txt_path);
		assertEquals("phone", name.getText().toString());
		// The empty name comes first and must leave "phone" on the row; "Lab tablet" then replaces
		// it and is stored under KEY_LOCALNAME.
		for (String typed : new String[] { "", "Lab tablet" }) {
			home.findViewById(R.id.localname_layout).performClick();
			AlertDialog d = dialog();
			((EditText) d.findViewById(R.id.name_txt)).setText(typed);
			press(d, AlertDialog.BUTTON_POSITIVE);
			assertEquals(typed.length() == 0 ? "phone" : typed, name.getText().toString());
		}
		assertEquals("Lab tablet", PreferenceManager.getDefaultSharedPreferences(ctx).getString("KEY_LOCALNAME", null));

		// The settings' name entry refuses an empty name with its toast.
		MyPreferenceActivity s = settings();
		Preference p = s.findPreference("KEY_LOCALNAME");
		assertEquals("Lab tablet", p.getSummary());
		// The listener is called directly: it must return false, so the preference keeps its
		// value, and it shows the empty-name toast.
		assertFalse(p.getOnPreferenceChangeListener().onPreferenceChange(p, ""));
		assertEquals(ctx.getString(R.string.localname_empty_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void entriesSwitchContentAndProEntriesNeedThePurchase() {
		HomeActivity home = home();
		// Choosing the category entry turns its label to the selection colour, closes the menu,
		// puts the category pager in the content frame and sets the title.
		int row = tapEntry(R.string.menu_cateview);
		assertEquals(ctx.getResources().getColor(R.color.select_on_color), entryText(row).getCurrentTextColor());
		assertFalse(home.getSlidingMenu().isFirstMenuShowing());
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CategoryPagerFragment);
		assertEquals(ctx.getString(R.string.menu_cateview), home.getTitle().toString());

		// While unpaid, each of these entries starts the purchase guide and leaves the category
		// pager in place.
		for (int entry : new int[] { R.string.menu_box, R.string.menu_sdanalysis, R.string.menu_cacheclean,
				R.string.menu_recyclebox, R.string.remove_ads }) {
			tapEntry(entry);
			assertEquals(SafeBoxGuideActivity.class.getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CategoryPagerFragment);
		// Once paid, the safe box entry goes to its password screen instead of the guide.
		paid(1);
		tapEntry(R.string.menu_box);
		assertEquals(SafeBoxPassWordActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The search and hotspot buttons sit outside the list: one starts file search, the other
		// the system Wi-Fi settings action.
		home.findViewById(R.id.leftmenu_search).performClick();
		assertEquals(FileSearchActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.leftmenu_hotspot).performClick();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void closingWithinTheFirstSecondAndAHalfLeavesTheMenusBackPressBehind() {
		// Ends an activity started only 500 ms earlier, then runs 1500 ms of posted work; the test
		// passes if nothing throws in that time.
		ActivityController<HomeActivity> early = TestSupport.startHome(500);
		early.pause().stop().destroy();
		idle(1500);
	}

	@Test
	public void homeButtonOpensMenuAndSecondBackWithinTwoSecondsExits() throws Exception {
		HomeActivity home = home();
		// With the content shown, the home item must bring the menu back.
		home.getSlidingMenu().showContent();
		home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertTrue(home.getSlidingMenu().isFirstMenuShowing());
		// The first back press only warns with the exit toast.
		home.onBackPressed();
		assertEquals(ctx.getString(R.string.exitapp), ShadowToast.getTextOfLatestToast());
		Thread.sleep(2100); // HomeActivity reads the wall clock
		// After 2.1 s the earlier press no longer counts, so this press is a first press again,
		// and only the one right after it finishes the activity.
		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void hiddenFilesToggleShowsDotFileInFolderView() throws Exception {
		// A dot folder beside the existing "filemaster" folder; the listing shows "filemaster" but
		// hides the dot folder until the setting changes.
		new File(sd, ".secret").mkdirs();
		HomeActivity home = home();
		FolderViewPagerFragment folders = (FolderViewPagerFragment) home.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// Page 0 of the folder pager lists the storage root.
		LocalFileManagerFragment page = (LocalFileManagerFragment) folders.mAdapter.getItem(0);
		assertTrue(page.arraylist.contains(new File(sd, "filemaster")));
		assertFalse(page.arraylist.contains(new File(sd, ".secret")));

		MyPreferenceActivity s = settings();
		// HomeActivity is paused and stopped while the setting is toggled and restarted
		// afterwards, as it would be when the user leaves and then returns from the settings
		// screen.
		ctl.pause().stop();
		tapPref(s, MyPreferenceActivity.KEY_SHOW_HIDE_FILE);
		s.finish();
		ctl.restart().start().resume();
		// The relisting can finish later, so the check is polled up to 100 times with a sleep and
		// a looper run between tries.
		for (int i = 0; i < 100 && !page.arraylist.contains(new File(sd, ".secret")); i++) {
			Thread.sleep(20);
			idle(50);
		}
		assertTrue(page.arraylist.contains(new File(sd, ".secret")));
	}

	@Test
	public void clearBufferEmptiesTempAndImageCaches() throws Exception {
		home();
		// The file is nested two levels deep under TEMP_PATH, so the clearing must remove
		// directories as well as files to leave the folder empty.
		File temp = new File(ResourceManager.TEMP_PATH, "a/b.tmp");
		temp.getParentFile().mkdirs();
		temp.createNewFile();
		// One bitmap goes into the image loader's memory cache and one file sits at the disc
		// cache's path for a URL; both must be gone afterwards.
		ImageLoader.getInstance().getMemoryCache().put("k", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		File cached = ImageLoader.getInstance().getDiscCache().get("http://127.0.0.1/k.png");
		cached.getParentFile().mkdirs();
		cached.createNewFile();

		MyPreferenceActivity s = settings();
		tapPref(s, MyPreferenceActivity.kEY_CLEAR_BUFFER);
		// The clear asks for confirmation first; its success toast can arrive later, so it is
		// polled for.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			idle(50);
		}
		assertEquals(ctx.getString(R.string.clear_buffer_succ), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(ResourceManager.TEMP_PATH).list().length);
		assertNull(ImageLoader.getInstance().getMemoryCache().get("k"));
		assertFalse(cached.exists());
	}

	@Test
	public void updateAnswerChoosesDialogOrToast() {
		home();
		MyPreferenceActivity s = settings();
		// With status 1 from setUp the check shows the no-update toast; after status 0 the same
		// tap opens the update dialog.
		tapPref(s, MyPreferenceActivity.kEY_CHECK_UPDATE);
		assertEquals(ctx.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
		UmengUpdateAgent.setTestStatus(0);
		tapPref(s, MyPreferenceActivity.kEY_CHECK_UPDATE);
		assertEquals(ctx.getString(R.string.update_title), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void feedbackKeepsEachSentMessageAndNoEmptyOne() throws Exception {
		home();
		MyPreferenceActivity s = settings();
		// The file under the app's files directory where FeedbackActivity keeps sent messages.
		File kept = new File(ctx.getFilesDir(), FeedbackActivity.FILE);
		// The empty message sits between two others: the activity must stay open for it and write
		// nothing, so the file holds only the two sent texts, each followed by a newline.
		for (String text : new String[] { "Hello", "", "Second\nline" }) {
			tapPref(s, MyPreferenceActivity.kEY_FEEDBACK);
			Intent i = shadowOf(s).getNextStartedActivity();
			FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, i).setup().get();
			((EditText) f.findViewById(android.R.id.edit)).setText(text);
			f.findViewById(android.R.id.button1).performClick();
			// Finishing is the sign that a message was accepted.
			assertEquals(text.length() > 0, f.isFinishing());
		}
		assertEquals("Hello\nSecond\nline\n", new String(java.nio.file.Files.readAllBytes(kept.toPath()), "UTF-8"));
	}

	@Test
	public void languageChoiceIsAppliedAfterRestart() {
		home();
		MyPreferenceActivity s = settings();
		tapPref(s, MyPreferenceActivity.kEY_Language_Settings);
		// Eight languages are offered; choosing row 7 later yields German.
		ListView choices = dialog().getListView();
		assertEquals(8, choices.getCount());
		choices.performItemClick(null, 7, 7);
		idle(100);
		// The choice restarts HomeActivity and closes the settings.
		Intent back = shadowOf(s).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(s.isFinishing());

		// A new process: default locale, nothing in memory; the start applies the stored choice.
		ResourceManager.selectlanguage_which = 0;
		ResourceManager.selectlanguage_code = "";
		// The resources are set back to English, the locale a fresh process starts with in this
		// test.
		android.content.res.Configuration conf = ctx.getResources().getConfiguration();
		conf.locale = Locale.ENGLISH;
		ctx.getResources().updateConfiguration(conf, null);
		// Whatsnew, built after the reset, still shows English, so the German seen next comes from
		// HomeActivity applying the stored choice when it starts.
		Whatsnew plain = Robolectric.buildActivity(Whatsnew.class).setup().get();
		assertEquals("en", plain.getResources().getConfiguration().locale.getLanguage());
		HomeActivity home = home();
		assertEquals("de", home.getResources().getConfiguration().locale.getLanguage());
		// At least one menu row must show the German label for categories.
		boolean german = false;
		for (int i = 0; i < menu().getAdapter().getCount(); i++)
			german |= entryText(i) != null && entryText(i).getText().toString().equals("Kategorien");
		assertTrue(german);
	}

	@Test
	public void ratePromptComesOnlyAfterItsMinimums() {
		// The rate prompt's counters live in their own preferences file, which the test edits to
		// move time and launch counts forward.
		android.content.SharedPreferences rmm = ctx.getSharedPreferences("rate_me_maybe", 0);
		long day = 24L * 3600 * 1000;
		home();
		home();
		home();
		assertFalse(dialogShowing()); // three launches, but not yet two days
		// Backdating the first launch by two days meets the time minimum, so the fourth launch
		// shows the prompt.
		rmm.edit().putLong("first_launch_time", System.currentTimeMillis() - 2 * day).commit();
		home();
		AlertDialog d = dialog();
		assertEquals(ctx.getString(R.string.rate_message), shadowOf(d).getMessage().toString());
		press(d, AlertDialog.BUTTON_NEUTRAL); // later
		// Right after "later", the next launch shows no prompt.
		home();
		assertFalse(dialogShowing());

		// Ten more launches and three more days bring it back; "rate now" opens the store page.
		rmm.edit().putInt("launches_since_prompt", 9)
				.putLong("last_prompt_time", System.currentTimeMillis() - 3 * day).commit();
		// Nine stored launches plus this one make ten, and the last prompt was three days ago, so
		// the prompt returns.
		home();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The positive answer starts a view of the market URI for this package.
		Intent store = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals("market://details?id=" + ctx.getPackageName(), store.getDataString());
		// Even with 50 launches and a last prompt long past, no prompt follows once the user has
		// chosen to rate.
		rmm.edit().putInt("launches_since_prompt", 50).putLong("last_prompt_time", 1).commit();
		home();
		assertFalse(dialogShowing());
	}
}
