/*
 * Runs the cloud drive screen of HomeActivity under Robolectric, with Box's root pointed at a
 * folder in the application's cache directory. Before each test, the cached service singletons are
 * cleared by reflection and HomeActivity is started. signIn opens menu entry 205, taps Box's row,
 * runs the sign-in screen it starts for result and hands that result back to HomeActivity. The
 * tests then browse the drive and copy or cut files into ResourceManager.copy_list. They paste
 * into a local folder and compare bytes on both sides, cancel a paste midway, or check that a
 * refused sign-in leaves Box signed out.
 */
package com.velvatra.filemaster;

import static com.velvatra.filemaster.TestSupport.pasteInto;
import static com.velvatra.filemaster.TestSupport.remoteList;
import static com.velvatra.filemaster.TestSupport.remoteNames;
import static com.velvatra.filemaster.TestSupport.remoteTap;
import static com.velvatra.filemaster.TestSupport.startPaste;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudDropbox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.cloud.CloudKuaiPan;
import com.velvatra.cloud.CloudSkyDrive;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import clouddrive.DriveSignInActivity;

/** Cloud drives, on the stand-in drive of Box kept in a folder of the test. */
@RunWith(RobolectricTestRunner.class)
public class CloudFragmentTest {
	/**
	 * Box's position in the services list, which reads Dropbox, SkyDrive, Google Drive, Box,
	 * KuaiPan. It serves both as the tap position and as the index into the info rows.
	 */
	static final int BOX = 3;
	HomeActivity act;
	/**
	 * sd is the storage root from resetStatics and receives pastes; drive is the folder Box's root
	 * preference names, where make places the remote files.
	 */
	File sd, drive;

	@Before
	public void setUp() throws Exception {
		// the services are kept for the process; each test has its own application
		for (Class<?> c : new Class[] { CloudDropbox.class, CloudSkyDrive.class, CloudGoogleDrive.class, CloudBox.class,
				CloudKuaiPan.class }) {
			// The field is static, so set is given a null receiver below; clearing it keeps a
			// service built in an earlier test from being reused with this test's application.
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		sd = TestSupport.resetStatics();
		Context c = RuntimeEnvironment.getApplication();
		drive = new File(c.getCacheDir(), "box");
		TestSupport.oldUser(true);
		// 200 KB/s, so that a download can be caught midway
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("clouddrive_root_Box", drive.getPath())
				.putInt("clouddrive_rate", 200000).commit();
		// the left menu's first-start back press (after 1.5 s) is done before the test begins
		act = TestSupport.startHome(2000).get();
	}

	static void idle() {
		TestSupport.idle(100);
	}

	static void waitFor(BooleanSupplier cond) {
		TestSupport.waitFor(cond, 500, 20, 100);
	}

	/**
	 * The generator is seeded with the size, so each size always gives the same bytes; the
	 * returned array is what the pasted copy must match.
	 */
	static byte[] make(File f, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		TestSupport.write(f, data);
		return data;
	}

	CommonFragment menu(long id) {
		return TestSupport.menu(act, id, 100);
	}

	static List<String> rows(CommonFragment f, int id) {
		return TestSupport.rowTexts(remoteList(f), id);
	}

	/** Taps Box, which is not signed in: its sign-in screen answers HomeActivity. */
	CloudFragment signIn(boolean accept) {
		CloudFragment f = (CloudFragment) menu(205);
		remoteList(f).performItemClick(null, BOX, 0);
		idle();
		// The tap on an unlinked service starts its sign-in for result, and the request code must
		// be Box's.
		ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(ResourceManager.BOX_AUTH_REQUEST_CODE, r.requestCode);
		// button1 accepts and button2 cancels the sign-in.
		Activity s = Robolectric.buildActivity(DriveSignInActivity.class, r.intent).setup().get();
		s.findViewById(accept ? android.R.id.button1 : android.R.id.button2).performClick();
		// The two activities are not linked here, so the sign-in screen's result code and intent
		// are passed to HomeActivity by hand, together with the intent it started.
		shadowOf(act).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		idle();
		return f;
	}

	@Test
	public void signInBrowseThenCopyAndCutPasteIntoALocalFolder() throws Exception {
		byte[] a = make(new File(drive, "Docs/a.bin"), 30000), b = make(new File(drive, "Docs/b.txt"), 500),
				c = make(new File(drive, "Docs/c.txt"), 2000);
		new File(drive, "Docs/Old").mkdirs();
		final CloudFragment f = signIn(true);
		waitFor(() -> remoteNames(f).equals(List.of("Docs")));
		remoteTap(f, "Docs");
		// A folder is listed before the files, which follow by name.
		waitFor(() -> remoteNames(f).equals(List.of("Old", "a.bin", "b.txt", "c.txt")));
		remoteTap(f, "a.bin");
		remoteTap(f, "b.txt");
		f.getView().findViewById(R.id.remote_copy).performClick();
		// Two taps selected two entries; the first is a.bin, whose 30000-byte length comes from
		// the drive's listing.
		assertEquals(2, ResourceManager.copy_list.size());
		assertEquals(OFile.FROM_BOX, ResourceManager.copy_list.get(0).FromWhere);
		assertEquals(30000, ResourceManager.copy_list.get(0).length);

		// back goes up: the drive's top, then the services
		act.onBackPressed();
		waitFor(() -> remoteNames(f).equals(List.of("Docs")));
		act.onBackPressed();
		// After the second back the services list shows again: Box's row reads signed in and
		// Dropbox's, at 0, still does not.
		assertEquals(f.getString(R.string.cloud_signed_in), rows(f, R.id.remote_info).get(BOX));
		assertEquals(f.getString(R.string.cloud_not_signed_in), rows(f, R.id.remote_info).get(0));

		File dl = new File(sd, "dl");
		pasteInto(act, dl);
		assertArrayEquals(a, Files.readAllBytes(new File(dl, "a.bin").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(dl, "b.txt").toPath()));
		// A copy leaves the source on the drive.
		assertTrue(new File(drive, "Docs/a.bin").exists());

		// signed in already: the drive opens at once
		final CloudFragment g = (CloudFragment) menu(205);
		remoteTap(g, "Box");
		waitFor(() -> remoteNames(g).equals(List.of("Docs")));
		remoteTap(g, "Docs");
		waitFor(() -> remoteNames(g).contains("c.txt"));
		remoteTap(g, "c.txt");
		g.getView().findViewById(R.id.remote_cut).performClick();
		pasteInto(act, dl);
		assertArrayEquals(c, Files.readAllBytes(new File(dl, "c.txt").toPath()));
		// The cut removes c.txt from the drive once it is pasted, while b.txt, only copied, stays.
		assertFalse(new File(drive, "Docs/c.txt").exists());
		assertTrue(new File(drive, "Docs/b.txt").exists());
	}

	@Test
	public void cancellingThePasteStopsTheDownloadMidway() throws Exception {
		// 1 << 20 is 1048576 bytes; at the 200000 per second set in setUp the download takes over
		// five seconds, so currentLength can be seen between 0 and the full size.
		make(new File(drive, "big.bin"), 1 << 20);
		final CloudFragment f = signIn(true);
		waitFor(() -> remoteNames(f).contains("big.bin"));
		remoteTap(f, "big.bin");
		f.getView().findViewById(R.id.remote_copy).performClick();
		File dl = new File(sd, "dl");
		final LocalFileManagerFragment page = startPaste(act, dl);
		waitFor(() -> page.currentLength > 0);
		assertTrue(page.currentLength < 1 << 20);
		page.mDownloadDialog.cancel();
		idle();
		assertTrue(ResourceManager.copy_list.isEmpty());
		assertEquals(View.GONE, page.pastinfo_layout.getVisibility());
		// the part downloaded is removed and nothing else is written
		waitFor(() -> !new File(dl, "big.bin").exists());
		// The pause lets a download still running write again, so the check below would catch a
		// file written after the first removal.
		Thread.sleep(300);
		assertFalse(new File(dl, "big.bin").exists());
		// Cancelling leaves the source whole.
		assertEquals(1 << 20, new File(drive, "big.bin").length());
	}

	@Test
	public void aCancelledSignInLeavesTheServiceSignedOut() throws Exception {
		final CloudFragment f = signIn(false);
		// A refused sign-in must leave Box unlinked, with the services list shown again and Box's
		// row reading not signed in.
		assertFalse(CloudBox.instance(act).isLinked());
		assertEquals(List.of("Dropbox", "SkyDrive", "Google Drive", "Box", "KuaiPan"), remoteNames(f));
		assertEquals(f.getString(R.string.cloud_not_signed_in), rows(f, R.id.remote_info).get(BOX));
	}
}
