package com.velvatra.filemaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SmbServerScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import jcifs.smb.SmbFile;

/**
 * Issue 12: LAN shares, against the Samba server that .ci/smb-start runs on 127.0.0.1 (guest share
 * "share"). jcifs is kept to 127.0.0.0/8: no broadcast or WINS name lookups, local sockets bound to
 * 127.0.0.1, broadcasts (none are made) addressed to 127.255.255.255.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbFileFragmentTest {
	static final String DIR = "smb://127.0.0.1/share/smbtest/";
	HomeActivity act;
	File sd;

	@Before
	public void setUp() throws Exception {
		jcifs.Config.setProperty("jcifs.resolveOrder", "LMHOSTS");
		jcifs.Config.setProperty("jcifs.netbios.wins", "");
		jcifs.Config.setProperty("jcifs.netbios.baddr", "127.255.255.255");
		jcifs.Config.setProperty("jcifs.netbios.laddr", "127.0.0.1");
		jcifs.Config.setProperty("jcifs.smb.client.laddr", "127.0.0.1");
		jcifs.Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
		// the server runs no NetBIOS name service: its name query gives up quickly
		jcifs.Config.setProperty("jcifs.netbios.retryTimeout", "300");
		jcifs.Config.setProperty("jcifs.netbios.retryCount", "1");
		SmbFile dir = new SmbFile(DIR);
		try {
			if (dir.exists())
				dir.delete();
			dir.mkdir();
		} catch (Exception e) {
			throw new AssertionError("no Samba guest share at smb://127.0.0.1/share/: run .ci/smb-start", e);
		}
		SmbServerScan.serverMaps.clear();
		ResourceManager.copy_list.clear();
		ResourceManager.ExternalStoragepaths.clear();
		ResourceManager.view_mode = 501;
		sd = Environment.getExternalStorageDirectory();
		Context c = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("KEY_FIRST_START", false)
				.putBoolean("KEY_OLDUSER", true).commit();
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

	void setIp(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ip != null)
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(ResourceManager.wifiManager).setConnectionInfo(info);
	}

	static byte[] put(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		OutputStream out = new SmbFile(DIR + name).getOutputStream();
		out.write(data);
		out.close();
		return data;
	}

	/** A left menu entry, tapped the way the user does. */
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
		return (ListView) f.getView().findViewById(R.id.smb_listview);
	}

	static List<String> names(CommonFragment f) {
		List<String> names = new ArrayList<String>();
		ListView l = list(f);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			names.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.remote_name)).getText().toString());
		return names;
	}

	static void tap(CommonFragment f, String name) {
		list(f).performItemClick(null, names(f).indexOf(name), 0);
		idle();
	}

	/** A tap on an action bar item, through HomeActivity's onOptionsItemSelected. */
	void top(final int id) {
		act.onOptionsItemSelected((MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MenuItem.class }, (p, m, args) -> m.getName().equals("getItemId") ? (Object) id : null));
		idle();
	}

	/** Scans, opens the server and walks to the test folder. */
	SmbFileFragment browse() throws Exception {
		final SmbFileFragment f = (SmbFileFragment) menu(204);
		waitFor(() -> names(f).contains("127.0.0.1"));
		tap(f, "127.0.0.1");
		waitFor(() -> names(f).contains("share"));
		assertFalse(names(f).contains("IPC$"));
		tap(f, "share");
		waitFor(() -> names(f).contains("smbtest"));
		tap(f, "smbtest");
		waitFor(() -> ((TextView) f.getView().findViewById(R.id.smb_path)).getText().toString().equals(DIR));
		return f;
	}

	/** Pastes copy_list into the folder dl of the folder view. */
	void pasteInto(File dl) throws Exception {
		dl.mkdirs();
		menu(203);
		act.jumpToPath(dl.getPath());
		idle();
		final LocalFileManagerFragment page = (LocalFileManagerFragment) ((FolderViewPagerFragment) act
				.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mAdapter.getItem(0);
		assertEquals(dl, page.currentDir);
		ShadowToast.reset();
		page.pasteLayout.performClick();
		waitFor(() -> page.getString(R.string.paste_succ).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, page.pastinfo_layout.getVisibility());
	}

	@Test
	public void scanFindsTheServerAndCopyAndCutPasteItsFiles() throws Exception {
		byte[] a = put("a.bin", 20000), b = put("b.txt", 300), c = put("c.txt", 5000);
		setIp("127.0.0.1");
		SmbFileFragment f = browse();
		assertEquals(List.of("a.bin", "b.txt", "c.txt"), names(f));
		tap(f, "a.bin");
		tap(f, "b.txt");
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.smb_bottom_layout).getVisibility());
		f.getView().findViewById(R.id.smb_copy).performClick();
		waitFor(() -> ResourceManager.copy_list.size() == 2);
		assertEquals(OFile.FROM_SMB, ResourceManager.copy_list.get(0).FromWhere);
		assertEquals(20000, ResourceManager.copy_list.get(0).length);

		File dl = new File(sd, "dl");
		pasteInto(dl);
		assertArrayEquals(a, Files.readAllBytes(new File(dl, "a.bin").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(dl, "b.txt").toPath()));
		assertTrue(new SmbFile(DIR + "a.bin").exists());

		// the server list is kept: no new scan
		f = (SmbFileFragment) menu(204);
		assertEquals(List.of("127.0.0.1"), names(f));
		f = browse();
		tap(f, "c.txt");
		f.getView().findViewById(R.id.smb_cut).performClick();
		waitFor(() -> ResourceManager.copy_list.size() == 1);
		pasteInto(dl);
		assertArrayEquals(c, Files.readAllBytes(new File(dl, "c.txt").toPath()));
		assertFalse(new SmbFile(DIR + "c.txt").exists());
		assertTrue(new SmbFile(DIR + "b.txt").exists());
	}

	@Test
	public void backGoesUpALevelAndRefreshRelists() throws Exception {
		new SmbFile(DIR + "sub/").mkdir();
		setIp("127.0.0.1");
		SmbFileFragment f = browse();
		assertEquals(List.of("sub"), names(f));
		put("new.txt", 1);
		top(306);
		waitFor(() -> names(f).contains("new.txt"));
		act.onBackPressed();
		waitFor(() -> names(f).contains("smbtest"));
		act.onBackPressed();
		waitFor(() -> names(f).contains("share"));
		act.onBackPressed();
		assertEquals(List.of("127.0.0.1"), names(f));
		// at the server list back is the activity's again: it opens the left menu
		act.onBackPressed();
		assertTrue(act.getSlidingMenu().isFirstMenuShowing());
	}

	@Test
	public void withoutWifiNoScanRunsAndTheUserIsAskedToConnect() throws Exception {
		setIp(null);
		ShadowAlertDialog.reset();
		SmbFileFragment f = (SmbFileFragment) menu(204);
		assertEquals(f.getString(R.string.no_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Thread.sleep(500);
		idle();
		assertTrue(SmbServerScan.serverMaps.isEmpty());
		assertEquals(0, names(f).size());
	}
}
