/*
 * Tests SDCardAnalysis_Activity on a small tree of known sizes, on a storage whose StatFs figures
 * are registered. It checks the row order, each row's size, counts and share of the storage, the
 * used-space line, the type legend, folder navigation, deletion, and a storage that cannot be
 * listed. setUp points ExternalStoragepaths at that tree alone, builds the activity and waits
 * until its scan lists the four root entries; every test starts from there.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SDCardAnalysisTest {
	private File root;
	private SDCardAnalysis_Activity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// the paid state as the left menu reads it
		TestSupport.paid(1);
		root = new File(Environment.getExternalStorageDirectory(), "card");
		// Sizes of 3000, 2000, 1500, 100 and 0 bytes give the largest-first order big (5000),
		// doc.txt, small.bin, empty.
		write(new File(root, "big/a.jpg"), 3000);
		write(new File(root, "big/sub/b.mp3"), 2000);
		write(new File(root, "doc.txt"), 1500);
		write(new File(root, "small.bin"), 100);
		new File(root, "empty").mkdirs();
		// 1000 blocks of 4096 bytes, 600 free
		ShadowStatFs.registerStats(root, 1000, 600, 600);
		// The analysis only looks at the storage roots in this static list.
		ResourceManager.ExternalStoragepaths.clear();
		ResourceManager.ExternalStoragepaths.add(root.getAbsolutePath());
		activity = Robolectric.buildActivity(SDCardAnalysis_Activity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listview);
		waitFor(() -> names().size() == 4);
	}

	@Test
	public void analysesTreeLargestFirstAndOpensAndLeavesFolder() {
		assertEquals(List.of("big", "doc.txt", "small.bin", "empty"), names());
		View big = cell(0);
		assertEquals(Util.getdata(5000), text(big, R.id.lab_size));
		// The counts read files/folders below the row: big holds a.jpg and sub/b.mp3, which is two
		// files, and the one folder sub.
		assertEquals("2/1", text(big, R.id.lab_message));
		// 5000 of 4096000 bytes
		assertEquals("0.12%", text(big, R.id.progressMessage));
		// Used space is 1000 - 600 = 400 blocks, and 400 * 4096 = 1638400 bytes.
		assertEquals(activity.getString(R.string.unavailablesize) + Util.getdata(400 * 4096L),
				text(activity.findViewById(R.id.bottom_view), R.id.txt_usedsize));
		// legend: pictures are counted inside folders too
		View legend = ((android.widget.GridView) activity.findViewById(R.id.bottom_gridview)).getAdapter().getView(0, null, null);
		assertEquals(activity.getString(R.string.image) + ":" + Util.getdata(3000), text(legend, R.id.grid_name));

		// sort by name
		shadowOf(activity).clickMenuItem(401);
		// Name order puts empty before small.bin.
		assertEquals(List.of("big", "doc.txt", "empty", "small.bin"), names());

		// open the folder, then back goes up to the root's listing
		list.performItemClick(null, 0, 0);
		// Opening a folder lists it anew; the "1/0" on sub is its single file and no folder.
		waitFor(() -> names().size() == 2);
		assertEquals(List.of("a.jpg", "sub"), names());
		assertEquals("1/0", text(cell(1), R.id.lab_message));
		activity.onBackPressed();
		// The main looper is run so the back press's work is done before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("big", "doc.txt", "small.bin", "empty"), names());
		assertFalse(activity.isFinishing());

		// an empty folder opens without a scan; back at the root back leaves
		list.performItemClick(null, 3, 0);
		// The listing is empty at once, with no wait for a scan.
		assertEquals(0, list.getAdapter().getCount());
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, names().size());
		// At the root, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deletesSelectedFolderFromDiskAndList() {
		// Long-pressing row 0 selects big, the largest entry; item 312 deletes the selection.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(activity).clickMenuItem(312);
		waitFor(() -> names().size() == 3);
		assertEquals(List.of("doc.txt", "small.bin", "empty"), names());
		assertFalse(new File(root, "big").exists());
		assertTrue(new File(root, "doc.txt").exists());

		// into a folder and back: the deleted folder stays gone
		list.performItemClick(null, names().indexOf("empty"), 0);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("doc.txt", "small.bin", "empty"), names());
	}

	@Test
	public void aStorageThatCannotBeListedEndsItsScanAndRefreshesOnceItCan() throws Exception {
		File gone = new File(Environment.getExternalStorageDirectory(), "gone");
		// This folder is never created, so it has stats but cannot be listed; the scan dialog must
		// still close, leaving an empty list.
		ShadowStatFs.registerStats(gone, 1000, 600, 600);
		ResourceManager.ExternalStoragepaths.set(0, gone.getAbsolutePath());
		activity = Robolectric.buildActivity(SDCardAnalysis_Activity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listview);
		final AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !scan.isShowing());
		assertEquals(0, list.getAdapter().getCount());

		// Once the folder exists and holds a file, item 306 refreshes the list to show it.
		write(new File(gone, "new.bin"), 10);
		shadowOf(activity).clickMenuItem(306);
		waitFor(() -> names().equals(List.of("new.bin")));
	}

	private List<String> names() {
		return TestSupport.rowTexts(list, R.id.lab_filename);
	}

	private View cell(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void write(File f, int size) throws Exception {
		TestSupport.write(f, new byte[size]);
	}

	private static void waitFor(BooleanSupplier done) {
		TestSupport.waitFor(done, 500, 10, 0);
	}
}
