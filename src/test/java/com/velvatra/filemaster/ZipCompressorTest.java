/*
 * Drives zipping and unzipping by calling the folder view's listeners directly instead of sending
 * touch events. A long press selects the first file, taps add the others, and item 105 of the
 * "more" list opens the name dialog. Tapping an archive opens a confirmation dialog that starts
 * extraction. Jobs run off the main thread, so the tests poll real time until the loading dialog
 * closes and the folder list shows the result. The home field holds one HomeActivity per test,
 * built lazily by open; ViewerTest reuses openFolder and tap.
 */
package com.velvatra.filemaster;

import static com.velvatra.filemaster.TestSupport.oldUser;
import static com.velvatra.filemaster.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.safebox.SafeBoxGuideActivity;

/** Zip and unzip from the folder view, through ZipCompressor. */
@RunWith(RobolectricTestRunner.class)
public class ZipCompressorTest {

	private File sd;
	private HomeActivity home;

	@Before
	public void setUp() {
		ResourceManager.ExternalStoragepaths.clear();
		sd = Environment.getExternalStorageDirectory();
		oldUser(true);
	}

	/**
	 * Polls up to 1000 times with 10 ms sleeps, about ten seconds in all, without moving the
	 * looper's clock forward.
	 */
	static void waitFor(BooleanSupplier cond) {
		TestSupport.waitFor(cond, 1000, 10, 0);
	}

	/** Waits for the end of the job just started, when its loading dialog closes, and then for cond. */
	static void waitDone(BooleanSupplier cond) {
		// The dialog is captured right away, while the job's loading dialog is still the latest
		// one. Any dialog shown later would replace it as the latest.
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		waitFor(cond);
	}

	/** Starts the home screen and lets its SD card tab show dir. */
	static LocalFileManagerFragment openFolder(HomeActivity home, File dir) {
		// Lets HomeActivity's startup work run before the jump, and the jump's work run after it.
		ShadowLooper.idleMainLooper();
		home.jumpToPath(dir.getAbsolutePath());
		ShadowLooper.idleMainLooper();
		FolderViewPagerFragment pager = (FolderViewPagerFragment) home.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// Page 0 of the pager is the tab that jumpToPath drives; the assertion confirms it shows
		// dir.
		LocalFileManagerFragment f = (LocalFileManagerFragment) pager.mAdapter.getItem(0);
		assertEquals(dir, f.currentDir);
		return f;
	}

	private LocalFileManagerFragment open(File dir) {
		if (home == null) {
			home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		}
		return openFolder(home, dir);
	}

	static void tap(LocalFileManagerFragment f, File file) {
		// The position is the file's index in the fragment's list data, which matches the rows the
		// list view shows.
		f.clickListener.onItemClick(f.dir_listview, null, f.arraylist.indexOf(file), 0);
	}

	/** Long-presses the first file, taps the others, and picks Zip (105) in the "more" list. */
	private AlertDialog zipSelection(LocalFileManagerFragment f, File... files) {
		// The long press at the first file's position starts selection mode with that file already
		// selected.
		f.longListener.onItemLongClick(f.dir_listview, null, f.arraylist.indexOf(files[0]), 0);
		for (int i = 1; i < files.length; i++) {
			tap(f, files[i]);
		}
		ListAdapter more = f.more_dir_menu.getAdapter();
		int pos = -1;
		for (int i = 0; i < more.getCount(); i++) {
			// Searches the "more" list by item id rather than position; if id 105 appears more
			// than once, the last one wins.
			if (more.getItemId(i) == 105) {
				pos = i;
			}
		}
		f.more_dir_menuItemClickListener.onItemClick(f.more_dir_menu, null, pos, 105);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work posted by the button's handler, such as starting the job and
		// showing its dialog.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void zipTwoFilesAndAFolderThenUnzipElsewhereGivesSameBytes() throws Exception {
		File work = new File(sd, "work");
		// 70000 bytes from a fixed seed give a repeatable binary file, checked byte for byte after
		// the round trip.
		byte[] bin = new byte[70000];
		new Random(5).nextBytes(bin);
		write(new File(work, "a.txt"), "alpha".getBytes("UTF-8"));
		write(new File(work, "b.bin"), bin);
		write(new File(work, "sub/c.txt"), "gamma".getBytes("UTF-8"));
		// An empty folder must survive zipping and unzipping.
		new File(work, "sub/empty").mkdirs();
		// Lies in the folder but is left unselected, so it must not come out of the archive.
		write(new File(work, "skip.txt"), "not selected".getBytes("UTF-8"));

		LocalFileManagerFragment f = open(work);
		AlertDialog name = zipSelection(f, new File(work, "a.txt"), new File(work, "b.bin"), new File(work, "sub"));
		EditText nameTxt = (EditText) name.findViewById(R.id.name_txt);
		// The name dialog proposes the containing folder's name, "work".
		assertEquals("work", nameTxt.getText().toString());
		nameTxt.setText("bundle");
		confirm(name);
		final File zip = new File(work, "bundle.zip");
		waitDone(() -> f.arraylist.contains(zip));
		assertTrue(zip.isFile());

		File elsewhere = new File(sd, "elsewhere");
		elsewhere.mkdirs();
		final File copy = new File(elsewhere, "bundle.zip");
		// The copy is extracted in a separate folder, so the output can't be mistaken for the
		// originals.
		Files.copy(zip.toPath(), copy.toPath());
		f.jumpToPath(elsewhere.getAbsolutePath());
		ShadowLooper.idleMainLooper();
		tap(f, copy);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		waitDone(() -> f.arraylist.contains(new File(elsewhere, "sub")));

		assertArrayEquals("alpha".getBytes("UTF-8"), Files.readAllBytes(new File(elsewhere, "a.txt").toPath()));
		assertArrayEquals(bin, Files.readAllBytes(new File(elsewhere, "b.bin").toPath()));
		assertArrayEquals("gamma".getBytes("UTF-8"), Files.readAllBytes(new File(elsewhere, "sub/c.txt").toPath()));
		assertTrue(new File(elsewhere, "sub/empty").isDirectory());
		assertFalse(new File(elsewhere, "skip.txt").exists());
		assertTrue(f.arraylist.contains(new File(elsewhere, "a.txt")));
		assertTrue(f.arraylist.contains(new File(elsewhere, "b.bin")));
	}

	@Test
	public void cancelledZipLeavesNoArchive() throws Exception {
		File dir = new File(sd, "big");
		dir.mkdirs();
		final File big = new File(dir, "big.bin");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// 128L << 20 is 134217728 bytes, 128 MiB, set by length alone without writing data.
		// Packing a file that large leaves time to cancel.
		raf.setLength(128L << 20);
		raf.close();

		LocalFileManagerFragment f = open(dir);
		confirm(zipSelection(f, big));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		final TextView current = (TextView) progress.findViewById(R.id.title_txt);
		// The worker names the file it is packing; then the user cancels.
		waitFor(() -> big.getAbsolutePath().equals(current.getText().toString()));
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String failed = home.getString(R.string.zip_failed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The cancelled job must leave no archive behind.
		assertFalse(new File(dir, "big.zip").exists());
		assertFalse(f.arraylist.contains(new File(dir, "big.zip")));
	}

	@Test
	public void archivesFromTheFolderView() throws Exception {
		File dir = new File(sd, "archives");
		dir.mkdirs();
		final File rar = new File(dir, "sample.rar");
		// The RAR sample is read from the test resources on the classpath.
		InputStream in = getClass().getResourceAsStream("/zipcompressor-sample.rar");
		Files.copy(in, rar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		File bad = new File(dir, "bad.zip");
		write(bad, "this is not a zip archive".getBytes("UTF-8"));

		// A new user who hasn't paid gets the purchase guide instead.
		oldUser(false);
		LocalFileManagerFragment f = open(dir);
		// After the reset, a null latest dialog proves the tap showed no dialog at all.
		ShadowAlertDialog.reset();
		tap(f, rar);
		Intent guide = shadowOf(home).getNextStartedActivity();
		assertEquals(SafeBoxGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		oldUser(true);
		tap(f, rar);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// Extraction runs beside the archive, so its entries appear in the same folder.
		waitDone(() -> f.arraylist.contains(new File(dir, "top.txt")));
		assertTrue(f.arraylist.contains(new File(dir, "docs")));
		assertEquals("hello from rar\n", new String(Files.readAllBytes(new File(dir, "top.txt").toPath()), "UTF-8"));
		assertEquals("note inside a folder\n",
				new String(Files.readAllBytes(new File(dir, "docs/note.txt").toPath()), "UTF-8"));

		// An archive that can't be read gives the failure message.
		tap(f, bad);
		// A file named .zip whose content is plain text still reaches the confirmation dialog; the
		// failure only shows as a toast once extraction is tried.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		final String failed = home.getString(R.string.unzip_failed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}
}
