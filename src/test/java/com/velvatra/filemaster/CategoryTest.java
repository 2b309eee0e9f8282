/*
 * Robolectric tests for the category pager of HomeActivity. The picture, video and music tabs are
 * fed by MediaRows, a ContentProvider registered under the MediaStore authority that returns the
 * paths a test stores for each content URI. The documents tab reads files written to the emulated
 * storage, and the apps tab reads packages installed in the shadow package manager. setUp resets
 * ResourceManager's load status fields by reflection and empties its shared lists before each
 * test. Most checks poll with waitFor, because the scans run off the main thread and their rows
 * show up only after the main looper runs.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.velvatra.common.ResourceManager;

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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The category tabs, on media rows given to the content resolver and apps given to the package manager. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	/**
	 * Pager positions of the tabs; tab() passes them to setCurrentItem and to mAdapter.getItem.
	 */
	static final int PICTURES = 0, VIDEOS = 1, MUSIC = 2, DOCUMENTS = 3, APPS = 4;
	File sd;
	ActivityController<HomeActivity> ctl;
	CategoryPagerFragment cat;

	/** The device's media store: the rows a test gives it, by content URI. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider, so a test reaches its data only through
		 * this map; setUp clears it.
		 */
		static final Map<Uri, List<String>> rows = new HashMap<Uri, List<String>>();

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// The columns are id, name, path and size, with the size read from the file. A path
			// that was never written therefore gives size 0, and a URI with no rows gives an empty
			// cursor, not null.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", "_data", "_size" });
			List<String> paths = rows.get(uri);
			for (int i = 0; paths != null && i < paths.size(); i++)
				c.addRow(new Object[] { i + 1, new File(paths.get(i)).getName(), paths.get(i), new File(paths.get(i)).length() });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// no load of an earlier test may still count as running
		for (String load : new String[] { "Picture", "Video", "Music", "Document" }) {
			// The fields are named such as mLoadPictureStatus and reached by reflection; setInt
			// takes null because they are static.
			java.lang.reflect.Field status = ResourceManager.class.getDeclaredField("mLoad" + load + "Status");
			status.setAccessible(true);
			status.setInt(null, 1);
		}
		sd = TestSupport.resetStatics();
		ResourceManager.picture_list.clear();
		ResourceManager.video_list.clear();
		ResourceManager.music_list.clear();
		ResourceManager.all_list.clear();
		ResourceManager.document_list.clear();
		ResourceManager.myappList.clear();
		MediaRows.rows.clear();
		// Registered in each setUp, and each test stores its rows before startCategories reads
		// them.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	File make(String path) throws Exception {
		// The file has as many bytes as its path has characters, so "DCIM/a.jpg" gets 10 bytes and
		// files differ in size.
		return TestSupport.write(new File(sd, path), new byte[path.length()]);
	}

	static void rows(Uri uri, File... files) {
		List<String> paths = new ArrayList<String>();
		for (File f : files)
			paths.add(f.getPath());
		MediaRows.rows.put(uri, paths);
	}

	static void idle() {
		TestSupport.idle(20);
	}

	static void waitFor(BooleanSupplier cond) {
		TestSupport.waitFor(cond, 500, 10, 20);
	}

	/** HomeActivity, then the left menu's entry 202. */
	void startCategories() {
		ctl = TestSupport.startHome(2000);
		ctl.get().switchContent(202);
		idle();
		cat = (CategoryPagerFragment) ctl.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	CommonFragment tab(int i) {
		// The pager is looked up under the id "VP".hashCode(). The test idles only after a switch,
		// so the page is attached before it is read.
		ViewPager pager = (ViewPager) cat.getView().findViewById("VP".hashCode());
		if (pager.getCurrentItem() != i) {
			pager.setCurrentItem(i);
			idle();
		}
		return (CommonFragment) cat.mAdapter.getItem(i);
	}

	void top(int id) {
		// The item goes through HomeActivity's options menu; idle lets the dialog or load it
		// starts run.
		ctl.get().onOptionsItemSelected(TestSupport.item(id));
		idle();
	}

	static List<String> names(CommonFragment f) {
		return TestSupport.rowTexts(((LocalFileManagerFragment) f).dir_listview, R.id.lab_file);
	}

	@Test
	public void mediaTabsListWhatTheMediaStoreHolds() throws Exception {
		File a = make("DCIM/a.jpg"), b = make("Pictures/b.png"), v = make("Movies/v.mp4"), s = make("Music/s.mp3");
		// The images URI also lists DCIM/gone.jpg, which was never written. The tab must show only
		// the two files that exist.
		rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a, new File(sd, "DCIM/gone.jpg"), b);
		rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
		rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s);
		startCategories();
		waitFor(() -> names(tab(PICTURES)).size() == 2);
		assertTrue(names(tab(PICTURES)).containsAll(List.of("a.jpg", "b.png")));
		waitFor(() -> names(tab(VIDEOS)).equals(List.of("v.mp4")));
		waitFor(() -> names(tab(MUSIC)).equals(List.of("s.mp3")));

		// refresh offers a plain reload of what the store holds now, or a rescan
		File c = make("DCIM/c.jpg");
		// c is added to the store after the tab has already read it, so only a refresh can pick it
		// up.
		rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a, b, c);
		tab(PICTURES);
		top(306);
		// The refresh offers two choices, and choosing the first one brings the picture count to
		// 3.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> names(tab(PICTURES)).size() == 3);

		// the picture tab alone has the picture grid
		top(302);
		((Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_showview_picture)).performClick();
		LocalFileManagerFragment pictures = (LocalFileManagerFragment) tab(PICTURES);
		// The grid holds the same three pictures, while the video tab keeps its list view.
		assertEquals(View.VISIBLE, pictures.picture_gridview.getVisibility());
		assertEquals(3, pictures.picture_gridview.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((LocalFileManagerFragment) tab(VIDEOS)).dir_listview.getVisibility());
	}

	@Test
	public void documentsListsTheDocumentFilesOnTheStorage() throws Exception {
		// Of these five files only the pdf and the docx are expected under documents; the jpg, the
		// mp3 and the bin are not.
		make("docs/report.pdf");
		make("letter.docx");
		make("DCIM/a.jpg");
		make("Music/s.mp3");
		make("data.bin");
		startCategories();
		tab(DOCUMENTS);
		waitFor(() -> names(tab(DOCUMENTS)).size() == 2);
		assertTrue(names(tab(DOCUMENTS)).containsAll(List.of("report.pdf", "letter.docx")));

		// "open file location" shows the document's folder in the folder view
		LocalFileManagerFragment docs = (LocalFileManagerFragment) tab(DOCUMENTS);
		// A long press on the report.pdf row opens the more menu; its entry 117 replaces the
		// content with the folder pager.
		docs.dir_listview.getOnItemLongClickListener().onItemLongClick(docs.dir_listview, null,
				names(docs).indexOf("report.pdf"), 0);
		FolderViewTest.menu(docs.more_dir_menu, 117);
		FolderViewPagerFragment folders = (FolderViewPagerFragment) ctl.get().getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// The first folder page opens on the document's parent folder.
		assertEquals(new File(sd, "docs"), ((LocalFileManagerFragment) folders.mAdapter.getItem(0)).currentDir);
	}

	@Test
	public void aRestoredPagerSendsTheMenuToThePagesItShows() throws Exception {
		startCategories();
		// After the view is rebuilt, the video page is still added and 306 still opens the
		// two-item dialog.
		TestSupport.rebuildView(ctl.get());
		assertTrue(tab(VIDEOS).isAdded());
		top(306);
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	static void install(String pkg, String label, int flags, long updated) throws Exception {
		// An empty apk file is written at the package's source path, so a file exists there for
		// the app scan.
		File apk = new File(Environment.getExternalStorageDirectory(), pkg + ".apk");
		new FileOutputStream(apk).close();
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionName = "1.0";
		p.lastUpdateTime = updated;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.flags = flags;
		p.applicationInfo.sourceDir = p.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	AppFragment apps() throws Exception {
		install("org.example.beta", "Beta", 0, 1000);
		install("org.example.alpha", "Alpha", 0, 2000);
		// A FLAG_SYSTEM package; the app list is expected to leave it out.
		install("org.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, 3000);
		startCategories();
		final AppFragment apps = (AppFragment) tab(APPS);
		// the list is read once the scan thread has filled it (its spinner is gone)
		waitFor(() -> !TestSupport.waiting(apps) && appNames(apps).contains("Alpha"));
		return apps;
	}

	static ListView appList(AppFragment f) {
		return (ListView) f.getView().findViewById(R.id.app_listview);
	}

	static List<String> appNames(AppFragment f) {
		return TestSupport.rowTexts(appList(f), R.id.lab_file);
	}

	@Test
	public void appsListsUserAppsOnlyAndSorts() throws Exception {
		AppFragment apps = apps();
		assertTrue(appNames(apps).containsAll(List.of("Alpha", "Beta")));
		assertFalse(appNames(apps).contains("Sys"));
		// 303 opens a dialog whose name-up and name-down buttons sort the list.
		top(303);
		((Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_name_up)).performClick();
		List<String> names = appNames(apps);
		assertTrue(names.indexOf("Alpha") < names.indexOf("Beta"));
		top(303);
		((Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_name_down)).performClick();
		names = appNames(apps);
		assertTrue(names.indexOf("Alpha") > names.indexOf("Beta"));

		// refresh (306) scans off the main thread: the shown list takes the result only back there
		install("org.example.gamma", "Gamma", 0, 4000);
		// Thread.sleep does not run the main looper, so after 500 ms Gamma is still missing; only
		// waitFor's polling lets the result reach the list.
		apps.refresh();
		Thread.sleep(500);
		assertFalse(appNames(apps).contains("Gamma"));
		waitFor(() -> appNames(apps).contains("Gamma"));
	}

	@Test
	public void openingAnAppAsksFirstAndItsOwnEntryOnlySaysItRuns() throws Exception {
		AppFragment apps = apps();
		ListView list = appList(apps);
		// Tapping Alpha asks first, with a dialog titled with its name; its positive button opens
		// the system details screen.
		list.performItemClick(null, appNames(apps).indexOf("Alpha"), 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getTitle().toString().contains("Alpha"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:org.example.alpha", started.getDataString());

		// The reset makes the null check below prove that tapping this app's own row opened no
		// dialog, only the toast.
		ShadowAlertDialog.reset();
		list.performItemClick(null, appNames(apps).indexOf(ctl.get().getString(R.string.app_name)), 0);
		assertEquals(ctl.get().getString(R.string.filemaster_is_running), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void uninstallAsksTheSystemForEachSelectedAppAndRefreshesOnReturn() throws Exception {
		AppFragment apps = apps();
		ListView list = appList(apps);
		View bar = apps.getView().findViewById(R.id.bottom_layout);
		// a second long press on the only selected app ends the selection
		for (int i = 0; i < 2; i++)
			list.getOnItemLongClickListener().onItemLongClick(list, null, appNames(apps).indexOf("Alpha"), 0);
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(apps.dir_isselected);

		// A third long press starts a new selection with Alpha, and a tap on Beta adds it, so the
		// bottom bar shows.
		list.getOnItemLongClickListener().onItemLongClick(list, null, appNames(apps).indexOf("Alpha"), 0);
		list.performItemClick(null, appNames(apps).indexOf("Beta"), 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Uninstall starts one ACTION_DELETE per selected app; the loop drains every started
		// intent.
		apps.getView().findViewById(R.id.uninstallLayout).performClick();
		List<String> asked = new ArrayList<String>();
		for (Intent i; (i = shadowOf(ctl.get()).getNextStartedActivity()) != null;) {
			assertEquals(Intent.ACTION_DELETE, i.getAction());
			asked.add(i.getDataString());
		}
		assertEquals(2, asked.size());
		assertTrue(asked.containsAll(List.of("package:org.example.alpha", "package:org.example.beta")));

		// the system uninstalls one of them; back in the list it is gone and nothing is selected
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("org.example.alpha");
		// Pausing and resuming stands for coming back from the system uninstaller; the resume
		// rescans, so Alpha is gone and the selection bar is hidden.
		ctl.pause().resume();
		waitFor(() -> !TestSupport.waiting(apps) && !appNames(apps).contains("Alpha"));
		assertTrue(appNames(apps).contains("Beta"));
		assertEquals(View.GONE, bar.getVisibility());
	}
}
