/*
 * Tests browsing SMB shares against a guest share on the local machine, through the fragment
 * HomeActivity shows for menu id 204. setUp confines jcifs to loopback, makes a fresh empty test
 * folder on the share, clears the scanned server list and starts HomeActivity. browse() walks from
 * the scan result to the share and then to the folder, waiting at each level. The tests copy and
 * cut files to local storage, relist the folder and go back up level by level, or check that no
 * scan runs without a Wi-Fi address; setIp sets the address the Wi-Fi shadow reports.
 */
package com.velvatra.filemaster;

import static com.velvatra.filemaster.TestSupport.pasteInto;
import static com.velvatra.filemaster.TestSupport.remoteNames;
import static com.velvatra.filemaster.TestSupport.remoteTap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.view.View;
import android.widget.TextView;

import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SmbServerScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import jcifs.smb.SmbFile;

/**
 * LAN shares, against the Samba server that .ci/smb-start runs on 127.0.0.1 (guest share
 * "share"). jcifs is kept to 127.0.0.0/8: no broadcast or WINS name lookups, local sockets bound to
 * 127.0.0.1, broadcasts (none are made) addressed to 127.255.255.255.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbFileFragmentTest {
	/**
	 * The test folder's URL; the trailing slash marks it as a directory, which jcifs needs for
	 * listing and for building child paths.
	 */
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
		// DFS referrals are off, so the share path is used as given.
		jcifs.Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
		// the server runs no NetBIOS name service: its name query gives up quickly
		jcifs.Config.setProperty("jcifs.netbios.retryTimeout", "300");
		jcifs.Config.setProperty("jcifs.netbios.retryCount", "1");
		// A folder left over from an earlier run is deleted and made again, so every test starts
		// with it empty.
		SmbFile dir = new SmbFile(DIR);
		try {
			if (dir.exists())
				dir.delete();
			dir.mkdir();
		} catch (Exception e) {
			throw new AssertionError("no Samba guest share at smb://127.0.0.1/share/: run .ci/smb-start", e);
		}
		// The scan's static server map is emptied so each test scans anew.
		SmbServerScan.serverMaps.clear();
		sd = TestSupport.resetStatics();
		TestSupport.oldUser(true);
		// the left menu's first-start back press (after 1.5 s) is done before the test begins
		act = TestSupport.startHome(2000).get();
	}

	static void idle() {
		TestSupport.idle(100);
	}

	static void waitFor(BooleanSupplier cond) {
		TestSupport.waitFor(cond, 500, 20, 100);
	}

	void setIp(String ip) throws Exception {
		// With a null ip, the reported connection info has no address.
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ip != null)
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(ResourceManager.wifiManager).setConnectionInfo(info);
	}

	static byte[] put(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding the generator with the size makes each file's bytes repeatable; the returned
		// array is compared with the downloaded copy.
		new Random(size).nextBytes(data);
		OutputStream out = new SmbFile(DIR + name).getOutputStream();
		out.write(data);
		out.close();
		return data;
	}

	CommonFragment menu(long id) {
		return TestSupport.menu(act, id, 100);
	}

	/** A tap on an action bar item, through HomeActivity's onOptionsItemSelected. */
	void top(int id) {
		act.onOptionsItemSelected(TestSupport.item(id));
		idle();
	}

	/** Scans, opens the server and walks to the test folder. */
	SmbFileFragment browse() throws Exception {
		// Menu id 204 opens the share browser; each level is waited on because its listing arrives
		// later.
		final SmbFileFragment f = (SmbFileFragment) menu(204);
		waitFor(() -> remoteNames(f).contains("127.0.0.1"));
		remoteTap(f, "127.0.0.1");
		waitFor(() -> remoteNames(f).contains("share"));
		// The IPC$ share must not appear in the share list.
		assertFalse(remoteNames(f).contains("IPC$"));
		remoteTap(f, "share");
		waitFor(() -> remoteNames(f).contains("smbtest"));
		remoteTap(f, "smbtest");
		// The path line showing DIR confirms that the test folder is open.
		waitFor(() -> ((TextView) f.getView().findViewById(R.id.remote_path)).getText().toString().equals(DIR));
		return f;
	}

	/** The open TCP connections to port 139 that the kernel lists. */
	static int connectionsTo139() throws Exception {
		int n = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			if (new File(table).exists())
				for (String line : Files.readAllLines(new File(table).toPath())) {
					// Columns are slot, local address, remote address and state: a remote port of
					// hex 008B is 139, state 01 is an established connection, and the header line
					// never matches.
					String[] col = line.trim().split("\\s+");
					if (col[2].endsWith(":008B") && col[3].equals("01"))
						n++;
				}
		return n;
	}

	@Test
	public void scanFindsTheServerAndCopyAndCutPasteItsFiles() throws Exception {
		byte[] a = put("a.bin", 20000), b = put("b.txt", 300), c = put("c.txt", 5000);
		setIp("127.0.0.1");
		SmbFileFragment f = browse();
		// the scan's probe of 127.0.0.1 left no connection open
		assertEquals(0, connectionsTo139());
		assertEquals(List.of("a.bin", "b.txt", "c.txt"), remoteNames(f));
		// Two files are selected and copied; the copy list then holds them as SMB sources with
		// their lengths.
		remoteTap(f, "a.bin");
		remoteTap(f, "b.txt");
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.remote_bottom_layout).getVisibility());
		f.getView().findViewById(R.id.remote_copy).performClick();
		waitFor(() -> ResourceManager.copy_list.size() == 2);
		assertEquals(OFile.FROM_SMB, ResourceManager.copy_list.get(0).FromWhere);
		assertEquals(20000, ResourceManager.copy_list.get(0).length);

		File dl = new File(sd, "dl");
		// After the paste both files match the uploaded bytes, and a.bin is still on the share
		// because this was a copy.
		pasteInto(act, dl);
		assertArrayEquals(a, Files.readAllBytes(new File(dl, "a.bin").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(dl, "b.txt").toPath()));
		assertTrue(new SmbFile(DIR + "a.bin").exists());

		// the server list is kept: no new scan
		f = (SmbFileFragment) menu(204);
		// The server shows at once, with no wait, because the earlier scan result is kept.
		assertEquals(List.of("127.0.0.1"), remoteNames(f));
		f = browse();
		remoteTap(f, "c.txt");
		// A cut removes c.txt from the share once it is pasted but leaves b.txt.
		f.getView().findViewById(R.id.remote_cut).performClick();
		waitFor(() -> ResourceManager.copy_list.size() == 1);
		pasteInto(act, dl);
		assertArrayEquals(c, Files.readAllBytes(new File(dl, "c.txt").toPath()));
		assertFalse(new SmbFile(DIR + "c.txt").exists());
		assertTrue(new SmbFile(DIR + "b.txt").exists());
	}

	@Test
	public void backGoesUpALevelAndRefreshRelists() throws Exception {
		new SmbFile(DIR + "sub/").mkdir();
		setIp("127.0.0.1");
		SmbFileFragment f = browse();
		assertEquals(List.of("sub"), remoteNames(f));
		put("new.txt", 1);
		// Item 306 relists the folder, so a file put there after it was opened appears.
		top(306);
		waitFor(() -> remoteNames(f).contains("new.txt"));
		// Each back press climbs one level: from the folder to the share listing, to the server,
		// then to the server list.
		act.onBackPressed();
		waitFor(() -> remoteNames(f).contains("smbtest"));
		act.onBackPressed();
		waitFor(() -> remoteNames(f).contains("share"));
		act.onBackPressed();
		assertEquals(List.of("127.0.0.1"), remoteNames(f));
		// at the server list back is the activity's again: it opens the left menu
		act.onBackPressed();
		assertTrue(act.getSlidingMenu().isFirstMenuShowing());
	}

	@Test
	public void withoutWifiNoScanRunsAndTheUserIsAskedToConnect() throws Exception {
		setIp(null);
		// Dialogs are reset so the latest one must come from this menu tap.
		ShadowAlertDialog.reset();
		SmbFileFragment f = (SmbFileFragment) menu(204);
		assertEquals(f.getString(R.string.no_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Half a second and a looper run give any scan time to start; the server map must still be
		// empty.
		Thread.sleep(500);
		idle();
		assertTrue(SmbServerScan.serverMaps.isEmpty());
		assertEquals(0, remoteNames(f).size());
	}
}
