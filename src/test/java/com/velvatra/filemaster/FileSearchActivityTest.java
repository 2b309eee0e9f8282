package com.velvatra.filemaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Search, from HomeActivity's action bar item 301 back to the folder view. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchActivityTest {
	File sd;
	ActivityController<HomeActivity> home;
	Intent searchIntent;

	@Before
	public void setUp() throws Exception {
		sd = TestSupport.resetStatics();
		ResourceManager.all_list.clear();
		ResourceManager.document_list.clear();
		ResourceManager.instance().displayHideFile = false;
		TestSupport.oldUser(true);
		for (String p : new String[] { "report1.txt", "Docs/REPORT2.pdf", "Docs/notes.txt", ".hidden/report3.txt" }) {
			File f = new File(sd, p);
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
	}

	static void idle() {
		TestSupport.idle(200);
	}

	/** HomeActivity's action bar search item; returns the search screen it starts for result 101, its index built. */
	ActivityController<FileSearchActivity> openSearch() throws Exception {
		// past the left menu's back press (1.5 s after the start), which would leave a folder opened later
		home = TestSupport.startHome(1600);
		home.get().onOptionsItemSelected(TestSupport.item(301));
		Intent i = searchIntent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		assertEquals(FileSearchActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<FileSearchActivity> s = Robolectric.buildActivity(FileSearchActivity.class, i).setup();
		// the index is built on a worker thread behind a loading dialog that closes when it is done
		waitClosed(ShadowDialog.getLatestDialog());
		return s;
	}

	static void waitClosed(final Dialog d) {
		TestSupport.waitFor(() -> !d.isShowing(), 300, 10, 200);
	}

	static void type(FileSearchActivity s, String text) {
		((EditText) s.getSupportActionBar().getCustomView().findViewById(R.id.app_titile_txt)).setText(text);
		idle();
	}

	static ListView list(FileSearchActivity s) {
		return (ListView) s.findViewById(R.id.appListview);
	}

	static List<String> rows(FileSearchActivity s) {
		return TestSupport.rowTexts(list(s), R.id.tvData);
	}

	static String result(FileSearchActivity s) {
		return ((TextView) s.findViewById(R.id.result_txt)).getText().toString();
	}

	/** Long press on the row with this name, then the menu entry at index which. */
	static void menu(FileSearchActivity s, String name, int which) {
		int pos = rows(s).indexOf(name);
		// the long press is consumed: its release opens nothing
		assertTrue(list(s).getOnItemLongClickListener().onItemLongClick(list(s), null, pos, pos));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	@Test
	public void typedTextListsMatchingNamesIgnoringCaseWithCountAndHighlight() throws Exception {
		FileSearchActivity s = openSearch().get();
		// the storage was indexed once: hidden folders stay out
		assertTrue(ResourceManager.all_list.contains(new File(sd, "Docs/notes.txt")));
		assertFalse(ResourceManager.all_list.contains(new File(sd, ".hidden/report3.txt")));
		type(s, "PorT");
		List<String> rows = rows(s);
		assertEquals(2, rows.size());
		assertTrue(rows.contains("report1.txt") && rows.contains("REPORT2.pdf"));
		assertEquals(s.getString(R.string.searchresult, 2), result(s));
		Spanned name = (Spanned) ((TextView) list(s).getAdapter().getView(0, null, list(s))
				.findViewById(R.id.tvData)).getText();
		assertEquals(1, name.getSpans(0, name.length(), ForegroundColorSpan.class).length);

		type(s, "notes");
		assertEquals(List.of("notes.txt"), rows(s));
		type(s, "zzz");
		assertEquals(s.getString(R.string.searchresult, 0), result(s));
	}

	@Test
	public void deleteRemovesTheResultFromDiskListAndIndex() throws Exception {
		FileSearchActivity s = openSearch().get();
		type(s, "report");
		menu(s, "report1.txt", 4);
		assertFalse(new File(sd, "report1.txt").exists());
		assertEquals(List.of("REPORT2.pdf"), rows(s));
		assertEquals(s.getString(R.string.searchresult, 1), result(s));
		type(s, "repor");
		assertEquals(List.of("REPORT2.pdf"), rows(s));

		// a folder goes with its contents, on a worker thread
		type(s, "docs");
		menu(s, "Docs", 2);
		waitClosed(ShadowDialog.getLatestDialog());
		assertFalse(new File(sd, "Docs").exists());
		assertFalse(ResourceManager.all_list.contains(new File(sd, "Docs/notes.txt")));
		type(s, "notes");
		assertEquals(List.of(), rows(s));
	}

	@Test
	public void goToFolderOpensTheFolderViewThere() throws Exception {
		FileSearchActivity s = openSearch().get();
		type(s, "report2");
		menu(s, "REPORT2.pdf", 6);
		assertTrue(s.isFinishing());
		Intent back = shadowOf(s).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		shadowOf(home.get()).receiveResult(searchIntent, Activity.RESULT_OK, back);
		idle();
		FolderViewPagerFragment f = (FolderViewPagerFragment) home.get().getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertEquals(new File(sd, "Docs"), ((LocalFileManagerFragment) f.mAdapter.getItem(0)).currentDir);
	}
}
