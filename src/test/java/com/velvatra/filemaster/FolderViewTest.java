/*
 * Drives HomeActivity's folder pager under Robolectric on files made under the storage root from
 * resetStatics. Each test starts HomeActivity late enough to skip the left menu's back press and
 * takes a LocalFileManagerFragment page from the pager's adapter. It then acts as a user would:
 * tapping or long-pressing rows through the list's listeners, picking grid or more-menu entries by
 * item id, pressing action bar items through onOptionsItemSelected, and filling in the latest
 * alert dialog. Assertions check the disk, the rows shown, toasts, started intents and what
 * survives a pause-resume or a full restart. Work done on worker threads is awaited by polling
 * with waitFor.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The folder view's jobs, run from HomeActivity on files made in the external storage. */
@RunWith(RobolectricTestRunner.class)
public class FolderViewTest {
	/**
	 * Pager index of the tab rooted at sd; browseOpensFoldersAndBackGoesUp checks that its folder
	 * returns to sd.
	 */
	static final int SD = 0;
	File sd;
	ActivityController<HomeActivity> ctl;

	@Before
	public void setUp() {
		sd = TestSupport.resetStatics();
		ResourceManager.instance().displayHideFile = false;
		TestSupport.oldUser(true);
		TestSupport.paid(0);
	}

	static File make(File f, int size) throws Exception {
		return TestSupport.write(f, new byte[size]);
	}

	static void idle() {
		TestSupport.idle(20);
	}

	static void waitFor(BooleanSupplier cond) {
		TestSupport.waitFor(cond, 500, 10, 20);
	}

	HomeActivity start() {
		// past the left menu's back press 1.5 s after the start
		ctl = TestSupport.startHome(2000);
		return ctl.get();
	}

	/**
	 * The old HomeActivity is destroyed before a new one starts, so only state kept outside it
	 * carries over, which favoritesAreKeptAcrossARestart relies on.
	 */
	HomeActivity restart() {
		ctl.pause().stop().destroy();
		return start();
	}

	LocalFileManagerFragment page(int i) {
		FolderViewPagerFragment f = (FolderViewPagerFragment) ctl.get().getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// The pager is the fragment in content_frame, and its adapter hands back the page
		// fragments by index.
		return (LocalFileManagerFragment) f.mAdapter.getItem(i);
	}

	/** The fixed tabs follow one tab per storage root: phone memory, favorites, inbox. */
	static int phoneTab() {
		// Favorites sit one past this index, at phoneTab() + 1, as favoritesAreKeptAcrossARestart
		// uses.
		return ResourceManager.ExternalStoragepaths.size();
	}

	/** The names the shown list's rows carry. */
	static List<String> names(LocalFileManagerFragment f) {
		return TestSupport.rowTexts(f.dir_listview, R.id.lab_file);
	}

	static void tap(LocalFileManagerFragment f, String name, boolean longPress) {
		// Rows are found by their File in the current folder first.
		int pos = f.arraylist.indexOf(new File(f.currentDir, name));
		if (pos < 0)
			pos = f.arraylist.indexOf(new File(name));
		if (longPress)
			f.dir_listview.getOnItemLongClickListener().onItemLongClick(f.dir_listview, null, pos, 0);
		else
			f.dir_listview.performItemClick(null, pos, 0);
		idle();
	}

	static void menu(AdapterView<?> menu, int id) {
		press(menu, id);
		idle();
	}

	/** Taps the menu entry id; the main looper does not run. */
	static void press(AdapterView<?> menu, int id) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == id) {
				menu.performItemClick(null, i, id);
				return;
			}
		// An id the menu lacks fails the test here instead of tapping nothing.
		throw new AssertionError("no menu entry " + id);
	}

	/** A tap on an action bar item, through HomeActivity's onOptionsItemSelected. */
	void top(int id) {
		ctl.get().onOptionsItemSelected(TestSupport.item(id));
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void enterName(String name) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.name_txt)).setText(name);
		// The dialog is the latest alert; name_txt is filled before the positive button so the
		// name is read on confirm.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void browseOpensFoldersAndBackGoesUp() throws Exception {
		make(new File(sd, "A/B/f.txt"), 1);
		make(new File(sd, ".hidden"), 1);
		// Thirty files f10 to f39 make the list long enough to scroll to position 20.
		for (int i = 10; i < 40; i++)
			make(new File(sd, "f" + i), 1);
		HomeActivity act = start();
		LocalFileManagerFragment f = page(SD);
		assertTrue(names(f).containsAll(List.of("A", "f39")));
		assertFalse(names(f).contains(".hidden"));
		// the list was scrolled down before A is opened
		f.dir_listview.setSelection(20);
		idle();
		// The idle scroll state is reported by hand so the fragment records the position that back
		// restores below.
		f.scrollListener.onScrollStateChanged(f.dir_listview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

		tap(f, "A", false);
		tap(f, "B", false);
		assertEquals(new File(sd, "A/B"), f.currentDir);
		assertEquals(List.of("f.txt"), names(f));
		ViewGroup crumbs = (ViewGroup) f.getView().findViewById(R.id.addview_layout);
		// One crumb each for the root, A and B; child 1 is A.
		assertEquals(3, crumbs.getChildCount());
		crumbs.getChildAt(1).performClick();
		assertEquals(new File(sd, "A"), f.currentDir);
		assertEquals(List.of("B"), names(f));

		act.onBackPressed();
		idle();
		assertEquals(sd, f.currentDir);
		assertEquals(20, f.dir_listview.getFirstVisiblePosition());
		// At the root nothing is left to go up, so the fragment declines the back press.
		assertFalse(f.onBackPressed());

		// the hidden-files setting takes effect when HomeActivity comes back
		ResourceManager.instance().displayHideFile = true;
		// The pause and resume reload the list with the new hidden-files setting.
		ctl.pause().resume();
		idle();
		assertTrue(names(f).contains(".hidden"));
	}

	@Test
	public void aRestoredPagerSendsBackToThePageItShows() throws Exception {
		make(new File(sd, "A/f.txt"), 1);
		HomeActivity act = start();
		LocalFileManagerFragment f = page(SD);
		tap(f, "A", false);
		TestSupport.rebuildView(act);
		// The rebuilt view must keep the same page instance, which still goes back up from A.
		assertTrue(page(SD) == f);
		act.onBackPressed();
		idle();
		assertEquals(sd, f.currentDir);
	}

	@Test
	public void createMakesFolderAndTextFileAndRefusesAnExistingName() throws Exception {
		start();
		LocalFileManagerFragment f = page(SD);
		top(308);
		// Item 0 of the create dialog makes a folder, and item 1 a text file that gets ".txt"
		// added to the name.
		shadowOf(dialog()).clickOnItem(0);
		enterName("New");
		assertTrue(new File(sd, "New").isDirectory());
		assertTrue(names(f).contains("New"));

		top(308);
		shadowOf(dialog()).clickOnItem(1);
		enterName("note");
		assertTrue(new File(sd, "note.txt").isFile());
		assertTrue(names(f).contains("note.txt"));

		top(308);
		shadowOf(dialog()).clickOnItem(0);
		enterName("New");
		// The third create repeats a folder name and is refused with a toast.
		assertEquals(f.getString(R.string.folder_exsited), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFolderThatCannotBeWrittenRefusesCreateAndPaste() throws Exception {
		File src = make(new File(sd, "f.txt"), 1);
		HomeActivity act = start();
		LocalFileManagerFragment f = page(SD);
		tap(f, "f.txt", true);
		// Entry 101 copies, so the later paste has something to paste.
		menu(f.grid_dir_menu, 101);
		// a path under no storage root opens on the phone memory tab; /proc/sys takes no writes, not even root's
		act.jumpToPath("/proc/sys");
		idle();
		LocalFileManagerFragment phone = page(phoneTab());
		assertEquals(new File("/proc/sys"), phone.currentDir);
		// Reset so that dialog() is null unless the create below opens one.
		ShadowAlertDialog.reset();
		top(308);
		assertEquals(f.getString(R.string.cannotwrite), ShadowToast.getTextOfLatestToast());
		assertEquals(null, dialog());
		ShadowToast.reset();
		phone.pasteLayout.performClick();
		assertEquals(f.getString(R.string.cannotwrite), ShadowToast.getTextOfLatestToast());
		// The refused paste leaves the copied source in place.
		assertTrue(src.exists());
	}

	void copyOrCut(int menuId) throws Exception {
		File src = make(new File(sd, "A/f.txt"), 3);
		new File(sd, "B").mkdirs();
		HomeActivity act = start();
		LocalFileManagerFragment f = page(SD);
		tap(f, "A", false);
		tap(f, "f.txt", true);
		assertEquals(View.VISIBLE, f.grid_dir_menu.getVisibility());
		// 101 copies and 102 cuts; either shows the paste bar with the count, here "(1)".
		menu(f.grid_dir_menu, menuId);
		assertEquals(View.VISIBLE, f.pastinfo_layout.getVisibility());
		assertEquals(f.getString(R.string.paste) + "(1)", f.paste_textview.getText().toString());

		// Back goes from A to sd so B can be opened.
		act.onBackPressed();
		tap(f, "B", false);
		f.pasteLayout.performClick();
		// The paste bar hides when the paste is done.
		waitFor(() -> f.pastinfo_layout.getVisibility() == View.GONE);
		assertEquals(3, new File(sd, "B/f.txt").length());
		assertEquals(List.of("f.txt"), names(f));
		// Only a copy keeps the source.
		assertEquals(menuId == 101, src.exists());
	}

	@Test
	public void copyThenPasteInAnotherFolder() throws Exception {
		copyOrCut(101);
	}

	@Test
	public void cutThenPasteMovesTheFile() throws Exception {
		copyOrCut(102);
	}

	@Test
	public void deleteAsksThenDeletesTheSelection() throws Exception {
		File a = make(new File(sd, "a.txt"), 1);
		File d = make(new File(sd, "D/inner.txt"), 1).getParentFile();
		make(new File(sd, "keep.txt"), 1);
		start();
		LocalFileManagerFragment f = page(SD);
		tap(f, "a.txt", true);
		tap(f, "D", false);
		menu(f.grid_dir_menu, 103);
		// The confirmation counts both selected rows, a.txt and D.
		assertEquals(String.format(f.getString(R.string.makesuredelete), 2), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// the worker deletes and takes the rows out behind a loading dialog that closes at its end
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		waitFor(() -> !a.exists() && !d.exists() && !names(f).contains("a.txt"));
		assertFalse(names(f).contains("D"));
		assertTrue(names(f).contains("keep.txt"));
	}

	@Test
	public void renameFromTheMoreList() throws Exception {
		make(new File(sd, "f.txt"), 1);
		make(new File(sd, "h.txt"), 2);
		start();
		LocalFileManagerFragment f = page(SD);
		// a name another file holds is refused: both files and their rows stay
		tap(f, "f.txt", true);
		menu(f.more_dir_menu, 104);
		enterName("h.txt");
		assertEquals(f.getString(R.string.file_exsited), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new File(sd, "f.txt").length());
		assertEquals(2, new File(sd, "h.txt").length());
		assertTrue(names(f).containsAll(List.of("f.txt", "h.txt")));

		tap(f, "f.txt", true);
		// Entry 108 opens the more menu from the grid menu.
		menu(f.grid_dir_menu, 108);
		assertEquals(View.VISIBLE, f.more_dir_menu.getVisibility());
		menu(f.more_dir_menu, 104);
		// The rename dialog starts with the current name.
		assertEquals("f.txt", ((EditText) dialog().findViewById(R.id.name_txt)).getText().toString());
		enterName("g.txt");
		assertTrue(new File(sd, "g.txt").exists());
		assertFalse(new File(sd, "f.txt").exists());
		assertTrue(names(f).contains("g.txt"));
		assertFalse(names(f).contains("f.txt"));
	}

	@Test
	public void shareAndOpenWithHandTheFileToTheSystem() throws Exception {
		File f1 = make(new File(sd, "f.txt"), 1);
		new File(sd, "D").mkdirs();
		HomeActivity act = start();
		LocalFileManagerFragment f = page(SD);
		tap(f, "f.txt", true);
		// Entry 109 shares: a chooser wrapping ACTION_SEND with the file's Uri as stream.
		menu(f.more_dir_menu, 109);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(f1), send.getParcelableExtra(Intent.EXTRA_STREAM));

		tap(f, "f.txt", true);
		// Entry 116 opens the file with ACTION_VIEW on its Uri.
		menu(f.more_dir_menu, 116);
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(f1), view.getData());

		tap(f, "D", true);
		menu(f.more_dir_menu, 109);
		// A folder cannot be shared, and no activity is started.
		assertEquals(f.getString(R.string.cannotshare), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void propertiesCountAFolder() throws Exception {
		make(new File(sd, "P/a"), 3);
		make(new File(sd, "P/Q/b"), 5);
		for (int i = 0; i < 3000; i++)
			make(new File(sd, "BIG/" + i / 100 + "/" + i), 1);
		start();
		LocalFileManagerFragment f = page(SD);
		// the count of a big folder still runs when the next properties open: it adds nothing to theirs
		for (String name : new String[] { "BIG", "P" }) {
			f.dir_listview.getOnItemLongClickListener().onItemLongClick(f.dir_listview, null,
					f.arraylist.indexOf(new File(sd, name)), 0);
			// press leaves the looper idle between the two openings, so BIG's count is still
			// running when P's starts; entry 112 opens properties.
			press(f.more_dir_menu, 112);
			f.onBackPressed();
		}
		idle();
		final TextView size = (TextView) dialog().findViewById(R.id.file_size);
		assertEquals(new File(sd, "P").getAbsolutePath(),
				((TextView) dialog().findViewById(R.id.file_path)).getText().toString());
		// P holds a (3 bytes) and Q/b (5 bytes), 8 in all, with one subfolder Q and two files.
		final String want = String.format(f.getString(R.string.foldrinfo), Util.getdata(8), 1, 2);
		waitFor(() -> want.equals(size.getText().toString()));
		// After the expected text appears, the extra wait lets BIG's late count finish, and the
		// text must still read P's figures.
		Thread.sleep(500);
		idle();
		assertEquals(want, size.getText().toString());
	}

	@Test
	public void threeStorageRootsGiveTwoStorageTabsBeforeTheFixedOnes() throws Exception {
		for (int i = 0; i < 3; i++) {
			File root = new File(sd, "root" + i);
			root.mkdirs();
			ResourceManager.ExternalStoragepaths.add(root.getPath());
		}
		// The download folder is made so that jumpToPath lands on an existing folder in the inbox
		// tab.
		new File(ResourceManager.DOWNLOAD_PATH).mkdirs();
		HomeActivity act = start();
		FolderViewPagerFragment pager = (FolderViewPagerFragment) act.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// Two storage tabs plus phone memory, favorites and inbox give five.
		assertEquals(5, pager.mAdapter.getCount());
		assertEquals(act.getString(R.string.sdcard01).toUpperCase(), pager.mAdapter.getPageTitle(1));
		assertEquals(act.getString(R.string.inbox).toUpperCase(), pager.mAdapter.getPageTitle(4));
		act.jumpToPath(ResourceManager.DOWNLOAD_PATH);
		idle();
		assertEquals(new File(ResourceManager.DOWNLOAD_PATH), page(4).currentDir);
	}

	@Test
	public void favoritesAreKeptAcrossARestart() throws Exception {
		make(new File(sd, "f.txt"), 1);
		start();
		LocalFileManagerFragment f = page(SD);
		tap(f, "f.txt", true);
		// Entry 118 adds to favorites, and 119 below removes from them.
		menu(f.more_dir_menu, 118);
		assertEquals(f.getString(R.string.intofavoritesucc), ShadowToast.getTextOfLatestToast());

		restart();
		LocalFileManagerFragment fav = page(phoneTab() + 1);
		assertEquals(List.of("f.txt"), names(fav));
		tap(fav, new File(sd, "f.txt").getPath(), true);
		menu(fav.more_dir_menu, 119);
		assertEquals(List.of(), names(fav));

		restart();
		assertEquals(List.of(), names(page(phoneTab() + 1)));
		// Removing a favorite leaves the file itself.
		assertTrue(new File(sd, "f.txt").exists());
	}

	@Test
	public void viewModeIsKeptAcrossARestart() throws Exception {
		new File(sd, "D").mkdirs();
		make(new File(sd, "a.txt"), 1);
		start();
		LocalFileManagerFragment f = page(SD);
		top(302);
		// the folder tabs' third choice is the list grouped by type
		((Button) dialog().findViewById(R.id.btn_showview_picture)).performClick();
		assertEquals(View.VISIBLE, f.dir_expandablelistview.getVisibility());
		ExpandableListAdapter groups = f.dir_expandablelistview.getExpandableListAdapter();
		// Group 0 holds the folders and group 1 the documents.
		assertEquals(2, groups.getChildrenCount(0)); // D and the inbox folder
		assertEquals(1, groups.getChildrenCount(1)); // a.txt among the documents
		top(302);
		((Button) dialog().findViewById(R.id.btn_showview_grid)).performClick();
		assertEquals(View.VISIBLE, f.dir_gridview.getVisibility());
		assertEquals(View.GONE, f.dir_listview.getVisibility());

		ctl.pause().stop().destroy();
		// The new HomeActivity starts with view_mode set to 501, and its page opens in the grid.
		ResourceManager.view_mode = 501;
		start();
		f = page(SD);
		assertEquals(View.VISIBLE, f.dir_gridview.getVisibility());
		assertEquals(View.GONE, f.dir_listview.getVisibility());
	}

	@Test
	public void sortOrdersTheList() throws Exception {
		make(new File(sd, "a.txt"), 1);
		make(new File(sd, "b.txt"), 3);
		make(new File(sd, "c.txt"), 2);
		start();
		LocalFileManagerFragment f = page(SD);
		// folders first (HomeActivity makes the inbox folder), then by name
		assertEquals(List.of("filemaster", "a.txt", "b.txt", "c.txt"), names(f));
		top(303);
		((Button) dialog().findViewById(R.id.btn_size_down)).performClick();
		// Size descending puts b (3), c (2) and a (1) in that order, with the folder still first.
		assertEquals(List.of("filemaster", "b.txt", "c.txt", "a.txt"), names(f));
		top(303);
		((Button) dialog().findViewById(R.id.btn_name_down)).performClick();
		// Name descending gives c, b, a after the folder.
		assertEquals(List.of("filemaster", "c.txt", "b.txt", "a.txt"), names(f));
	}
}
