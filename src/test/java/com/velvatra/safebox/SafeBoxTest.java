/*
 * Exercises the safe box screens under Robolectric, with the purchase state set through paid. The
 * tests cover first setup of the pattern, password and question, unlocking, lockout after wrong
 * tries and reset through the question, relocking on screen-on, a password change in settings, and
 * moving files in, opening, restoring and deleting them. They also cover a cancelled folder
 * restore, a video that cannot be found, and the guide's buy button while unpaid. Robolectric only
 * records started intents, so a test calls next to check which activity the current one asked for
 * and then builds that activity itself. State written through DB.instance() and files on disk
 * carry each step into the next one within a test. The field helper reads private members of the
 * folder view and DB through reflection.
 */
package com.velvatra.safebox;

import static com.velvatra.filemaster.TestSupport.paid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.DB;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.customview.NinePointLineView;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemaster.R;
import com.velvatra.filemaster.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The safe box, behind the purchase check (the tests set the paid state themselves). */
@RunWith(RobolectricTestRunner.class)
public class SafeBoxTest {
	File sd;
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// sd follows whatever SD_ROOT holds at this point, and mkdirs makes sure writes under it
		// can succeed.
		sd = new File(ResourceManager.SD_ROOT);
		sd.mkdirs();
		TestSupport.resetStatics();
		// Both box paths are set after resetStatics, so they are built from the DOWNLOAD_PATH in
		// force for this test; the temp folder sits inside the box.
		ResourceManager.BOX_PATH = ResourceManager.DOWNLOAD_PATH + "/.box";
		ResourceManager.BOX_TEMP_PATH = ResourceManager.BOX_PATH + "/temp";
		// Every test starts as paid; anUnpaidBuyEndsUnpaid switches to 0 itself.
		paid(1);
	}

	static void idle() {
		TestSupport.idle(200);
	}

	static void waitFor(BooleanSupplier cond) {
		TestSupport.waitFor(cond, 300, 10, 200);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// setup() takes the activity through create, start and resume. The idle afterwards lets
		// work posted during startup run before the test looks at the screen.
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	static <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent());
	}

	/** Waits for the activity a started next and checks its class. */
	static Intent next(final Activity a, Class<?> c) throws Exception {
		// Waits until something has been started, then consumes it with getNextStartedActivity, so
		// a later next call sees the following start.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Draws a pattern (points 1-9 row by row) with the finger. */
	static void draw(Activity a, String pattern) {
		NinePointLineView v = (NinePointLineView) a.findViewById(R.id.passwordview);
		// Cells are a third of the shorter side, and the 3x3 grid is centred by offsetting half
		// the leftover width and height.
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		// The loop runs length+1 times. Step 0 is DOWN on the first point and the middle steps are
		// MOVE. The extra last step repeats the final point (the index is clamped by Math.min)
		// with UP.
		for (int i = 0; i <= pattern.length(); i++) {
			// Digit d maps to p = d-1, with column p%3 and row p/3. For a 300x300 view, cell is
			// 100, so "1235" touches (50,50), (150,50), (250,50) and (150,150), then lifts at
			// (150,150).
			int p = pattern.charAt(Math.min(i, pattern.length() - 1)) - '1';
			float x = (v.getWidth() - 3 * cell) / 2 + cell * (p % 3 + 0.5f);
			float y = (v.getHeight() - 3 * cell) / 2 + cell * (p / 3 + 0.5f);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pattern.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}
		idle();
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// The assertion fails if performClick returns false, which happens when no click listener
		// is attached.
		assertTrue(v.performClick());
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static File make(File f, String content) throws Exception {
		return TestSupport.write(f, content.getBytes());
	}

	static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/** A box that was set up before: pattern and keyboard password 1235, a question. */
	static void existingBox() {
		// Writes the box's state straight into the database, skipping the setup screens. The
		// pattern digits are those draw understands.
		DB.instance().insertGRAPHPWD("1235");
		DB.instance().insertPWD("1235");
		DB.instance().insertQUESTION("Pet?", "Rex");
	}

	@Test
	public void firstUseSetsPatternPasswordAndQuestionThenUnlocksWithEither() throws Exception {
		Activity lock = start(SafeBoxPassWordActivity.class);
		// With no box set up, the lock screen sends the user to setup and finishes.
		next(lock, SafeBoxSetPasswordActivity.class);
		assertTrue(lock.isFinishing());

		Activity set = start(SafeBoxSetPasswordActivity.class);
		draw(set, "1235");
		assertEquals(set.getString(R.string.box_graphlock_again_txt), text(set, R.id.box_setpasswordpro_txt));
		draw(set, "1235");
		assertEquals(View.VISIBLE, set.findViewById(R.id.box_reset_succ_layout).getVisibility());
		// Setting a pattern also sets the keyboard password, and the success text shows the same
		// digits, 1235.
		assertEquals(set.getString(R.string.box_yourkeyboardpassword) + "1235", text(set, R.id.box_setpassword_succ_txt));
		click(set, R.id.btn_box_resetpassword_succ_next);
		next(set, SafeBoxSetQuestionandAnswerActivity.class);

		Activity qa = start(SafeBoxSetQuestionandAnswerActivity.class);
		type(qa, R.id.box_setqa_question_lab, "Pet?");
		type(qa, R.id.box_setqa_answer_lab, "Rex");
		click(qa, R.id.btn_box_setqa_next);
		next(qa, SafeBoxCategoryActivity.class);

		lock = start(SafeBoxPassWordActivity.class);
		draw(lock, "1235");
		next(lock, SafeBoxCategoryActivity.class);

		lock = start(SafeBoxPassWordActivity.class);
		// box_btn_changelock switches to keyboard entry, which opens the box with the same digits.
		click(lock, R.id.box_btn_changelock);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.box_keyboardlock_layout).getVisibility());
		type(lock, R.id.box_keyboardpassword_lab, "1235");
		click(lock, R.id.box_btn_intobox);
		next(lock, SafeBoxCategoryActivity.class);
	}

	@Test
	public void wrongTriesLockTheBoxAndTheQuestionLetsANewPatternBeSet() throws Exception {
		existingBox();
		Activity lock = start(SafeBoxPassWordActivity.class);
		draw(lock, "987");
		// The first wrong pattern leaves 9 tries. The loop counts down from 8 to 1, so nine wrong
		// draws show only toasts and the tenth opens the locked dialog.
		assertEquals(String.format(lock.getString(R.string.box_password_err_count_txt), 9), ShadowToast.getTextOfLatestToast());
		for (int left = 8; left > 0; left--) {
			draw(lock, "987");
			assertEquals(String.format(lock.getString(R.string.box_password_err_count_txt), left), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		draw(lock, "987");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.box_lockedtime_txt));
		// the right pattern no longer matters until the lock ends: a new lock screen shows the lock at once
		ShadowAlertDialog.reset();
		// A fresh lock screen shows the locked dialog at once, so the lock is kept beyond the
		// activity that counted the tries.
		lock = start(SafeBoxPassWordActivity.class);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.box_lockedtime_txt));
		// nor once the locked dialog is closed with back: the right pattern and password show it again
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowAlertDialog.reset();
		draw(lock, "1235");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.box_lockedtime_txt));
		ShadowAlertDialog.reset();
		click(lock, R.id.box_btn_changelock);
		type(lock, R.id.box_keyboardpassword_lab, "1235");
		click(lock, R.id.box_btn_intobox);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.box_lockedtime_txt));
		// Waiting shows that the correct password, entered during the lock, still starts nothing.
		Thread.sleep(700);
		idle();
		assertEquals(null, shadowOf(lock).getNextStartedActivity());

		click(lock, R.id.box_lostgraphpassword_txt);
		next(lock, SafeBoxLosePasswordActivity.class);
		Activity lost = start(SafeBoxLosePasswordActivity.class);
		assertEquals("Pet?", text(lost, R.id.box_resetpassword_question_txt));
		type(lost, R.id.box_resetpassword_answer_lab, "Rex");
		click(lost, R.id.btn_box_resetpassword_next);
		next(lost, SafeBoxSetPasswordActivity.class);

		Activity set = start(SafeBoxSetPasswordActivity.class);
		draw(set, "7895");
		draw(set, "7895");
		// When the pattern is reset through the question, the keyboard password text stays hidden.
		assertEquals(View.GONE, set.findViewById(R.id.box_setpassword_succ_txt).getVisibility());
		click(set, R.id.btn_box_resetpassword_succ_next);
		next(set, SafeBoxCategoryActivity.class);

		ShadowAlertDialog.reset();
		lock = start(SafeBoxPassWordActivity.class);
		// After the reset, a new lock screen shows no locked dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		draw(lock, "1235");
		draw(lock, "7895");
		next(lock, SafeBoxCategoryActivity.class);
	}

	@Test
	public void screenOnLocksTheBoxAndSettingsChangeTheKeyboardPassword() throws Exception {
		existingBox();
		Activity cate = start(SafeBoxCategoryActivity.class);
		// Turning the screen on while the category screen is open starts the lock screen with
		// isAppOnFromBack set to true.
		cate.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(next(cate, SafeBoxPassWordActivity.class).getBooleanExtra("isAppOnFromBack", false));

		click(cate, R.id.box_btn_setting);
		next(cate, SafeBoxSettingActivity.class);
		Activity settings = start(SafeBoxSettingActivity.class);
		ListView list = (ListView) settings.findViewById(R.id.box_setting_listview);
		assertEquals(4, list.getAdapter().getCount());
		// The change dialog of row 0 is tried twice, first with a wrong old password and then with
		// the right one. Only the stored value at the end is checked.
		for (String pwd : new String[] { "0000", "1235" }) {
			list.performItemClick(null, 0, list.getAdapter().getItemId(0));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.box_oldpassword_lab)).setText(pwd);
			((EditText) d.findViewById(R.id.box_newpassword_lab)).setText("4242");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals("4242", DB.instance().queryPWD());

		Activity lock = start(SafeBoxPassWordActivity.class);
		click(lock, R.id.box_btn_changelock);
		type(lock, R.id.box_keyboardpassword_lab, "1235");
		click(lock, R.id.box_btn_intobox);
		// The old password now counts as a wrong try and leaves 9.
		assertEquals(String.format(lock.getString(R.string.box_password_err_count_txt), 9), ShadowToast.getTextOfLatestToast());
		type(lock, R.id.box_keyboardpassword_lab, "4242");
		click(lock, R.id.box_btn_intobox);
		next(lock, SafeBoxCategoryActivity.class);
	}

	static Object field(Object o, String name) throws Exception {
		// Walks from the runtime class up through its superclasses and returns the first declared
		// field with that name, so a subclass field hides one of the same name above it. If no
		// class has the field, the method throws NoSuchFieldException.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	static void clickRow(ListView list, int pos, boolean longPress) {
		if (longPress)
			list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
		else
			list.performItemClick(null, pos, 0);
		idle();
	}

	static int row(ListView list, String name) {
		// Each row view is built fresh with getView and compared on its lab_file text. A missing
		// name fails the test with an AssertionError that carries the name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lab_file)).getText().toString().equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	/** Moves f, which lies in this test's storage, into the box with the folder view's "move to box" (111). */
	static void toBoxFromFolderView(final File f) throws Exception {
		HomeActivity home = start(HomeActivity.class);
		// past the left menu's back press (1.5 s after the start), which would drop the selection
		TestSupport.idle(1600);
		Object pager = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The pager's adapter and the page's list and menus are read through field by name.
		Object page = ((android.support.v4.app.FragmentStatePagerAdapter) field(pager, "mAdapter")).getItem(0);
		ListView dir = (ListView) field(page, "dir_listview");
		clickRow(dir, ((java.util.List<?>) field(page, "arraylist")).indexOf(f), true);
		AdapterView<?> more = (AdapterView<?>) field(page, "more_dir_menu");
		// The "more" menu is scanned for the entry with id 111, whatever its position.
		for (int i = 0; i < more.getAdapter().getCount(); i++)
			if (more.getAdapter().getItemId(i) == 111)
				more.performItemClick(null, i, 111);
		// the move ends when its progress dialog closes
		final AlertDialog moving = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !f.exists() && !moving.isShowing());
	}

	@Test
	public void filesGoInEncryptedOpenDecryptedRestoreToTheirPlaceAndDelete() throws Exception {
		File a = make(new File(sd, "docs/a.txt"), "alpha alpha alpha");
		File b = make(new File(sd, "docs/b.bin"), "bravo");
		// the folder view lists this test's storage; ResourceManager.SD_ROOT was fixed by the first test
		File c = make(new File(Environment.getExternalStorageDirectory(), "c.dat"), "charlie");
		make(new File(sd, "docs/keep.txt"), "k");

		// a fresh install: the folder view's "move to box" (111) on c.dat before any box screen ran
		toBoxFromFolderView(c);
		// A stored item is named by the md5 of the original file's absolute path, inside BOX_PATH.
		assertTrue(new File(ResourceManager.BOX_PATH, Util.md5(c.getAbsolutePath())).exists());

		ActivityController<SafeBoxActivity> boxCtl = Robolectric.buildActivity(SafeBoxActivity.class,
				new Intent().putExtra("MenuInfo.BOXCATE_", 905)).setup();
		Activity box = boxCtl.get();
		click(box, R.id.input_layout);
		// The add button opens the file picker at SD_ROOT.
		Intent pick = next(box, SafeBoxSelectFileActivity.class);
		assertEquals(ResourceManager.SD_ROOT, pick.getStringExtra("DIRPATH"));
		Activity select = start(SafeBoxSelectFileActivity.class, pick);
		ListView files = (ListView) select.findViewById(R.id.box_selectfile_listview);
		// Clicking "docs" enters the folder, and the next two clicks tick the two files in it.
		clickRow(files, row(files, "docs"), false);
		clickRow(files, row(files, "a.txt"), false);
		clickRow(files, row(files, "b.bin"), false);
		click(select, R.id.btn_box_selectfile_add);
		waitFor(() -> select.isFinishing());
		for (File f : new File[] { a, b }) {
			assertFalse(f.exists());
			File stored = new File(ResourceManager.BOX_PATH, Util.md5(f.getAbsolutePath()));
			// Each stored file keeps its original length (17 bytes for "alpha alpha alpha", 5 for
			// "bravo") but no longer contains the plain text.
			assertEquals(f == a ? 17 : 5, stored.length());
			assertFalse(new String(bytes(stored)).contains(f == a ? "alpha" : "bravo"));
		}

		// Pausing and resuming makes the box list reload, and it now shows c.dat, a.txt and b.bin.
		boxCtl.pause().resume();
		idle();
		ListView list = (ListView) box.findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());

		// open: a decrypted copy equals the original
		clickRow(list, row(list, "b.bin"), false);
		final Activity boxa = box;
		waitFor(() -> shadowOf(boxa).peekNextStartedActivity() != null);
		// Opening a file starts a viewer whose data path points to a decrypted copy.
		File copy = new File(shadowOf(box).getNextStartedActivity().getData().getPath());
		assertEquals("bravo", new String(bytes(copy)));

		// restore a.txt to its folder
		clickRow(list, row(list, "a.txt"), true);
		click(box, R.id.restore_layout);
		// Restoring puts a.txt back at its original path and drops it from the list, leaving 2
		// rows.
		waitFor(() -> a.exists() && list.getAdapter().getCount() == 2);
		assertEquals("alpha alpha alpha", new String(bytes(a)));

		// delete c.dat from the box
		File cStored = new File(ResourceManager.BOX_PATH, Util.md5(c.getAbsolutePath()));
		clickRow(list, row(list, "c.dat"), true);
		click(box, R.id.delete_layout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(cStored.exists());
		// Deleting removes the stored copy without writing the original back, leaving only b.bin
		// in the list.
		assertFalse(c.exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aCancelledFolderRestoreKeepsTheFolderWithWhatIsLeftInIt() throws Exception {
		File fold = new File(Environment.getExternalStorageDirectory(), "fold");
		make(new File(fold, "x.txt"), "x-ray");
		make(new File(fold, "y.txt"), "yankee");
		toBoxFromFolderView(fold);

		Activity box = start(SafeBoxActivity.class);
		ListView list = (ListView) box.findViewById(R.id.listview);
		// A moved folder appears as one row, not as one row per file.
		assertEquals(1, list.getAdapter().getCount());
		// the database is held while the restore starts, so the cancel comes while the folder's children are read
		android.database.sqlite.SQLiteDatabase db = (android.database.sqlite.SQLiteDatabase) field(DB.instance(), "db");
		db.beginTransaction();
		clickRow(list, 0, true);
		click(box, R.id.restore_layout);
		waitFor(() -> fold.exists());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_box_pro_cancel).performClick();
		db.endTransaction();
		waitFor(() -> box.findViewById(R.id.input_layout).getVisibility() == View.VISIBLE);

		// After the cancel, the folder is still in the box with both children recorded under its
		// path, and the restored folder on disk is empty.
		assertEquals(0, row(list, "fold"));
		java.util.ArrayList<com.velvatra.common.SafeBoxFile> children = new java.util.ArrayList<com.velvatra.common.SafeBoxFile>();
		DB.instance().queryBoxFiles(children, fold.getAbsolutePath());
		assertEquals(2, children.size());
		assertEquals(0, fold.list().length);
	}

	@Test
	public void aVideoTheRecorderCannotFindAddsNothing() throws Exception {
		Activity box = start(SafeBoxActivity.class, new Intent().putExtra("MenuInfo.BOXCATE_", 903));
		click(box, R.id.input_layout);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.box_choose_layout01).performClick();
		Intent rec = shadowOf(box).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.VIDEO_CAPTURE", rec.getAction());
		// The recorder returns a URI that leads to no file, and the list must stay empty.
		shadowOf(box).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://nowhere/1")));
		idle();
		assertEquals(0, ((ListView) box.findViewById(R.id.listview)).getAdapter().getCount());
	}

	/** The guide's page-changing threads that still run. */
	static int guideThreads() {
		// Counts live threads of classes nested in the guide activity, whose binary names begin
		// with its name, such as SafeBoxGuideActivity$1.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().startsWith(SafeBoxGuideActivity.class.getName()))
				n++;
		return n;
	}

	@Test
	public void anUnpaidBuyEndsUnpaid() throws Exception {
		paid(0);
		start(HomeActivity.class);
		ActivityController<SafeBoxGuideActivity> ctl = Robolectric.buildActivity(SafeBoxGuideActivity.class).setup();
		Activity guide = ctl.get();
		// touching and letting go of the pages again and again leaves one thread turning them
		View pages = guide.findViewById(R.id.box_guide_viewpager);
		// Five touch-and-release pairs must not leave more than one page-turning thread running.
		for (int i = 0; i < 5; i++) {
			long t = SystemClock.uptimeMillis();
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		waitFor(() -> guideThreads() == 1);
		click(guide, R.id.box_btn_buynow);
		// With paid(0), the buy button leaves the stored purchase value at 0, keeps the guide open
		// and starts nothing.
		assertEquals(0, ctx.getSharedPreferences("KEY_PURCHASED", 0).getInt("KEY_PURCHASED", -1));
		assertFalse(guide.isFinishing());
		assertEquals(null, shadowOf(guide).getNextStartedActivity());
		ctl.pause().stop().destroy();
		// Destroying the guide must stop its page-turning thread.
		waitFor(() -> guideThreads() == 0);
	}
}
