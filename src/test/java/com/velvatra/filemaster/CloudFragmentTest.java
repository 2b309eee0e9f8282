package com.velvatra.filemaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import clouddrive.DriveSignInActivity;

/** Issue 13: cloud drives, on the stand-in drive of Box kept in a folder of the test. */
@RunWith(RobolectricTestRunner.class)
public class CloudFragmentTest {
	static final int BOX = 3;
	HomeActivity act;
	File sd, drive;

	@Before
	public void setUp() throws Exception {
		// the services are kept for the process; each test has its own application
		for (Class<?> c : new Class[] { CloudDropbox.class, CloudSkyDrive.class, CloudGoogleDrive.class, CloudBox.class,
				CloudKuaiPan.class }) {
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ResourceManager.copy_list.clear();
		ResourceManager.ExternalStoragepaths.clear();
		ResourceManager.view_mode = 501;
		sd = Environment.getExternalStorageDirectory();
		Context c = RuntimeEnvironment.getApplication();
		drive = new File(c.getCacheDir(), "box");
		// 200 KB/s, so that a download can be caught midway
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("KEY_FIRST_START", false)
				.putBoolean("KEY_OLDUSER", true).putString("clouddrive_root_Box", drive.getPath())
				.putInt("clouddrive_rate", 200000).commit();
		act = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// the left menu's first-start back press (after 1.5 s) is done before the test begins
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 500 && !cond.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(cond.call());
	}

	static byte[] make(File f, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return data;
	}

	CommonFragment menu(long id) {
		act.getSlidingMenu().showMenu();
		ListView l = ((LeftMenuFragment) act.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).left_menuList;
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItemId(i) == id)
				l.performItemClick(null, i, id);
		idle();
		return (CommonFragment) act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static ListView list(CommonFragment f) {
		return (ListView) f.getView().findViewById(R.id.cloud_listview);
	}

	static List<String> rows(CommonFragment f, int id) {
		List<String> names = new ArrayList<String>();
		ListView l = list(f);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			names.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(id)).getText().toString());
		return names;
	}

	static List<String> names(CommonFragment f) {
		return rows(f, R.id.remote_name);
	}

	static void tap(CommonFragment f, String name) {
		list(f).performItemClick(null, names(f).indexOf(name), 0);
		idle();
	}

	/** Taps Box, which is not signed in: its sign-in screen answers HomeActivity. */
	CloudFragment signIn(boolean accept) {
		CloudFragment f = (CloudFragment) menu(205);
		list(f).performItemClick(null, BOX, 0);
		idle();
		ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(ResourceManager.BOX_AUTH_REQUEST_CODE, r.requestCode);
		Activity s = Robolectric.buildActivity(DriveSignInActivity.class, r.intent).setup().get();
		s.findViewById(accept ? android.R.id.button1 : android.R.id.button2).performClick();
		shadowOf(act).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		idle();
		return f;
	}

	LocalFileManagerFragment startPaste(File dl) throws Exception {
		dl.mkdirs();
		menu(203);
		act.jumpToPath(dl.getPath());
		idle();
		LocalFileManagerFragment page = (LocalFileManagerFragment) ((FolderViewPagerFragment) act
				.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mAdapter.getItem(0);
		assertEquals(dl, page.currentDir);
		ShadowToast.reset();
		page.pasteLayout.performClick();
		return page;
	}

	void pasteInto(File dl) throws Exception {
		final LocalFileManagerFragment page = startPaste(dl);
		waitFor(() -> page.getString(R.string.paste_succ).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, page.pastinfo_layout.getVisibility());
	}

	@Test
	public void signInBrowseThenCopyAndCutPasteIntoALocalFolder() throws Exception {
		byte[] a = make(new File(drive, "Docs/a.bin"), 30000), b = make(new File(drive, "Docs/b.txt"), 500),
				c = make(new File(drive, "Docs/c.txt"), 2000);
		new File(drive, "Docs/Old").mkdirs();
		final CloudFragment f = signIn(true);
		waitFor(() -> names(f).equals(List.of("Docs")));
		tap(f, "Docs");
		waitFor(() -> names(f).equals(List.of("Old", "a.bin", "b.txt", "c.txt")));
		tap(f, "a.bin");
		tap(f, "b.txt");
		f.getView().findViewById(R.id.cloud_copy).performClick();
		assertEquals(2, ResourceManager.copy_list.size());
		assertEquals(OFile.FROM_BOX, ResourceManager.copy_list.get(0).FromWhere);
		assertEquals(30000, ResourceManager.copy_list.get(0).length);

		// back goes up: the drive's top, then the services
		act.onBackPressed();
		waitFor(() -> names(f).equals(List.of("Docs")));
		act.onBackPressed();
		assertEquals(f.getString(R.string.cloud_signed_in), rows(f, R.id.remote_info).get(BOX));
		assertEquals(f.getString(R.string.cloud_not_signed_in), rows(f, R.id.remote_info).get(0));

		File dl = new File(sd, "dl");
		pasteInto(dl);
		assertArrayEquals(a, Files.readAllBytes(new File(dl, "a.bin").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(dl, "b.txt").toPath()));
		assertTrue(new File(drive, "Docs/a.bin").exists());

		// signed in already: the drive opens at once
		final CloudFragment g = (CloudFragment) menu(205);
		tap(g, "Box");
		waitFor(() -> names(g).equals(List.of("Docs")));
		tap(g, "Docs");
		waitFor(() -> names(g).contains("c.txt"));
		tap(g, "c.txt");
		g.getView().findViewById(R.id.cloud_cut).performClick();
		pasteInto(dl);
		assertArrayEquals(c, Files.readAllBytes(new File(dl, "c.txt").toPath()));
		assertFalse(new File(drive, "Docs/c.txt").exists());
		assertTrue(new File(drive, "Docs/b.txt").exists());
	}

	@Test
	public void cancellingThePasteStopsTheDownloadMidway() throws Exception {
		make(new File(drive, "big.bin"), 1 << 20);
		final CloudFragment f = signIn(true);
		waitFor(() -> names(f).contains("big.bin"));
		tap(f, "big.bin");
		f.getView().findViewById(R.id.cloud_copy).performClick();
		File dl = new File(sd, "dl");
		final LocalFileManagerFragment page = startPaste(dl);
		waitFor(() -> page.currentLength > 0);
		assertTrue(page.currentLength < 1 << 20);
		page.mDownloadDialog.cancel();
		idle();
		assertTrue(ResourceManager.copy_list.isEmpty());
		assertEquals(View.GONE, page.pastinfo_layout.getVisibility());
		// the part downloaded is removed and nothing else is written
		waitFor(() -> !new File(dl, "big.bin").exists());
		Thread.sleep(300);
		assertFalse(new File(dl, "big.bin").exists());
		assertEquals(1 << 20, new File(drive, "big.bin").length());
	}

	@Test
	public void aCancelledSignInLeavesTheServiceSignedOut() throws Exception {
		final CloudFragment f = signIn(false);
		assertFalse(CloudBox.instance(act).isLinked());
		assertEquals(List.of("Dropbox", "SkyDrive", "Google Drive", "Box", "KuaiPan"), names(f));
		assertEquals(f.getString(R.string.cloud_not_signed_in), rows(f, R.id.remote_info).get(BOX));
	}
}
