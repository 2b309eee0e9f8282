/*
 * Tests the recycle bin end to end. Files deleted from the folder view move under RECYCLE_PATH and
 * are listed by the bin, which can restore them, delete them for good, or do either for every row.
 * delete() drives the folder page's selection and grid menu, then waits for the move's toast and
 * for each file to vanish. openBin(), rows() and tapRow() then work on the bin fragment in the
 * content frame. start() relaunches HomeActivity, so a test can check that the bin's list survives
 * a new screen; setUp marks the purchase as paid and the last test turns that off.
 */
package com.velvatra.filemaster;

import static com.velvatra.filemaster.TestSupport.paid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.safebox.SafeBoxGuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The recycle bin, behind the purchase check (the tests set the paid state themselves). */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {
	File sd;
	Context ctx;
	ActivityController<HomeActivity> ctl;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		sd = TestSupport.resetStatics();
		// The bin's static list starts empty in every test.
		ResourceManager.recycle_list.clear();
		TestSupport.oldUser(true);
		paid(1);
	}

	static File make(File f, String content) throws Exception {
		return TestSupport.write(f, content.getBytes());
	}

	static void idle() {
		TestSupport.idle(200);
	}

	static void waitFor(BooleanSupplier cond) {
		TestSupport.waitFor(cond, 300, 10, 200);
	}

	HomeActivity start() {
		if (ctl != null)
			ctl.pause().stop().destroy();
		// the left menu's back press, posted for 1500 ms after its first resume, passes first
		ctl = TestSupport.startHome(1600);
		return ctl.get();
	}

	LocalFileManagerFragment sdPage() {
		FolderViewPagerFragment f = (FolderViewPagerFragment) ctl.get().getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		return (LocalFileManagerFragment) f.mAdapter.getItem(0);
	}

	/**
	 * Selects the files (a long press, then taps) in the folder view and deletes them; waits for
	 * the move's end, its toast (sent once the thread has moved and recorded every file).
	 */
	void delete(File... files) throws Exception {
		LocalFileManagerFragment f = sdPage();
		// The folder view jumps to the first file's parent, so every file passed must share that
		// parent.
		ctl.get().jumpToPath(files[0].getParent());
		idle();
		for (int i = 0; i < files.length; i++) {
			int pos = f.arraylist.indexOf(files[i]);
			// The first file is long-pressed to start a selection; later files join it with plain
			// taps.
			if (i == 0)
				f.dir_listview.getOnItemLongClickListener().onItemLongClick(f.dir_listview, null, pos, 0);
			else
				f.dir_listview.performItemClick(null, pos, 0);
		}
		// Old toasts are cleared so only the one from this move can end the wait.
		ShadowToast.reset();
		// Clicks the grid menu item with id 103; the wait below expects the recycle-bin toast that
		// it leads to.
		for (int i = 0; i < f.grid_dir_menu.getAdapter().getCount(); i++)
			if (f.grid_dir_menu.getAdapter().getItemId(i) == 103)
				f.grid_dir_menu.performItemClick(null, i, 103);
		final String moved = ctx.getString(R.string.intorecyclebin);
		waitFor(() -> moved.equals(ShadowToast.getTextOfLatestToast()));
		// Besides the toast, each source path must also have disappeared.
		for (final File file : files)
			waitFor(() -> !file.exists());
	}

	/** Opens the left menu's recycle bin entry (212). */
	void openBin() {
		TestSupport.menu(ctl.get(), 212, 200);
	}

	View bin() {
		return ctl.get().getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	ListView list() {
		return (ListView) bin().findViewById(R.id.app_listview);
	}

	/** Each row's name and origin line. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListView l = list();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			// Each row reads "name origin", such as "a.txt " followed by the from-path text and
			// the original path.
			rows.add(((TextView) v.findViewById(R.id.lab_file)).getText() + " " + ((TextView) v.findViewById(R.id.lab_time)).getText());
		}
		return rows;
	}

	void tapRow(String name) {
		List<String> rows = rows();
		// The trailing space keeps "D" from matching a row whose name only starts with D; every
		// matching row is tapped.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(name + " "))
				list().performItemClick(null, i, 0);
		idle();
	}

	/** A tap on an action bar item, through HomeActivity's onOptionsItemSelected. */
	void top(int id) {
		ctl.get().onOptionsItemSelected(TestSupport.item(id));
		idle();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void deletedFilesWaitInTheBinToBeRestoredOrDeletedForGood() throws Exception {
		File a = make(new File(sd, "a.txt"), "abc");
		// getParentFile gives the folder D, so one file and one whole folder are deleted together.
		File d = make(new File(sd, "D/inner.txt"), "in").getParentFile();
		start();
		delete(a, d);
		// The folder keeps its inner path inside the bin.
		assertTrue(new File(ResourceManager.RECYCLE_PATH, "D/inner.txt").exists());

		// a new screen reads the list back
		start();
		openBin();
		assertTrue(ctl.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecycleBinFragment);
		String from = ctx.getString(R.string.recycle_frompath);
		// Rows come in deletion order, and each shows the item's original path.
		assertEquals(List.of("a.txt " + from + a, "D " + from + d), rows());

		tapRow("a.txt");
		assertEquals(View.VISIBLE, bin().findViewById(R.id.bottom_layout).getVisibility());
		// Restore puts a.txt back with its content and removes its copy from the bin.
		bin().findViewById(R.id.restoreLayout).performClick();
		waitFor(() -> list().getAdapter().getCount() == 1);
		assertEquals("abc", read(a));
		assertFalse(new File(ResourceManager.RECYCLE_PATH, "a.txt").exists());

		tapRow("D");
		// Deleting for good asks for confirmation; afterwards the folder is gone from the bin and
		// was not put back on the storage.
		bin().findViewById(R.id.deleteLayout).performClick();
		confirm();
		waitFor(() -> list().getAdapter().getCount() == 0);
		assertFalse(new File(ResourceManager.RECYCLE_PATH, "D").exists());
		assertFalse(d.exists());
		assertEquals(View.VISIBLE, bin().findViewById(R.id.empty_layout).getVisibility());

		// A new screen shows the bin empty.
		start();
		openBin();
		assertEquals(List.of(), rows());
	}

	@Test
	public void sameNamesAreKeptApartAndRestoreAllAndCleanTakeEveryRow() throws Exception {
		File x = make(new File(sd, "x/n.txt"), "one");
		// Two files both named n.txt from different folders must be kept apart, as two entries in
		// RECYCLE_PATH.
		File y = make(new File(sd, "y/n.txt"), "two");
		start();
		delete(x);
		delete(y);
		assertEquals(2, new File(ResourceManager.RECYCLE_PATH).list().length);
		openBin();
		// Item 310 restores every row to its own folder.
		top(310);
		waitFor(() -> list().getAdapter().getCount() == 0);
		assertEquals("one", read(x));
		assertEquals("two", read(y));

		start();
		delete(x);
		delete(y);
		openBin();
		assertEquals(2, rows().size());
		// Item 309, once confirmed, deletes every row for good.
		top(309);
		confirm();
		waitFor(() -> list().getAdapter().getCount() == 0);
		assertEquals(0, new File(ResourceManager.RECYCLE_PATH).list().length);
		assertFalse(x.exists() || y.exists());
	}

	@Test
	public void unpaidUsersGetThePurchaseGuide() throws Exception {
		// Unpaid, the bin entry starts the purchase guide and the folder view stays in the content
		// frame.
		paid(0);
		start();
		openBin();
		assertEquals(SafeBoxGuideActivity.class.getName(), shadowOf(ctl.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ctl.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderViewPagerFragment);
	}
}
