/*
 * Runs Wi-Fi transfer scenarios under Robolectric with one or two HomeActivity copies in the same
 * process, each given its own address through setIp. A sending test selects files on the SD tab,
 * taps "send", ticks the receiver in the server list dialog, then answers the receiver's question.
 * It then checks the bytes in the download folder and the rows on the transfer screen.
 * WifiFileTrans.wifiTransFiles and hostArray are static and seen by both copies, so setUp empties
 * them and every size check counts the tasks of both sides together. The helpers must run in the
 * order start, send, pickHost, answer, because each one works on the dialog the step before it
 * opened.
 */
package com.velvatra.http;

import static com.velvatra.filemaster.TestSupport.setIp;
import static com.velvatra.filemaster.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemaster.FileTransferActivity;
import com.velvatra.filemaster.FolderViewPagerFragment;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemaster.R;
import com.velvatra.filemaster.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Wi-Fi transfer between two copies of the program, each a HomeActivity with its own
 * loopback address, so nothing leaves 127.0.0.0/8.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
	/**
	 * The two copies get separate loopback addresses so each can listen on the same port numbers
	 * inside one process.
	 */
	static final String RECEIVER = "127.0.31.2", SENDER = "127.0.31.3";
	Context ctx;
	File sd;
	/**
	 * Filled by start with each copy's endpoint, so tearDown can reach every endpoint created
	 * during the test.
	 */
	List<WifiFileTrans> endpoints = new ArrayList<WifiFileTrans>();

	@Before
	public void setUp() {
		// Both collections are static and outlive activities, so tasks or hosts left over from an
		// earlier test would break counts such as wifiTransFiles.size() == 2.
		ctx = RuntimeEnvironment.getApplication();
		sd = TestSupport.resetStatics();
		HttpServer.stopHttp();
		WifiFileTrans.wifiTransFiles.clear();
		WifiFileTrans.hostArray.clear();
		TestSupport.oldUser(true);
	}

	@After
	public void tearDown() throws Exception {
		// every endpoint stops listening once there is no address
		setIp(null);
		// recvBroadcast is called directly on each kept endpoint, so each one reacts to the null
		// address without a real network broadcast.
		for (WifiFileTrans t : endpoints)
			t.recvBroadcast();
		HttpServer.stopHttp();
	}

	static void idle() {
		TestSupport.idle(100);
	}

	static void waitFor(BooleanSupplier cond) {
		TestSupport.waitFor(cond, 500, 10, 100);
	}

	HomeActivity start(String ip) throws Exception {
		// The address is set before building so that startup code reads it. It is set again after
		// setup() so that ip is the value in force for the rest of the test.
		setIp(ip);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		setIp(ip);
		// past the left menu's back press (1.5 s after the start), which would otherwise drop a
		// selection or leave the folder of a send that happens to run at that moment
		TestSupport.idle(1600);
		// The static field is read right after each start, so each activity's endpoint is recorded
		// before a later start can set the field again.
		endpoints.add(ResourceManager.wifiTrans);
		return home;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Selects the named files of a folder on the SD tab and taps "send" (110). */
	static void send(HomeActivity home, String folder, String... names) {
		FolderViewPagerFragment pager = (FolderViewPagerFragment) home.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// Page 0 of the pager is the SD tab. jumpToPath loads the folder, and idle lets the
		// listing fill arraylist before positions are looked up.
		LocalFileManagerFragment f = (LocalFileManagerFragment) pager.mAdapter.getItem(0);
		f.jumpToPath(folder);
		idle();
		ListView list = (ListView) f.getView().findViewById(R.id.dir_listview);
		for (int n = 0; n < names.length; n++) {
			int pos = f.arraylist.indexOf(new File(folder, names[n]));
			// The first file is long-pressed to begin a selection, and each later file is added
			// with an item click.
			if (n == 0)
				list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
			else
				list.performItemClick(null, pos, 0);
			idle();
		}
		AdapterView<?> menu = (AdapterView<?>) f.getView().findViewById(R.id.grid_dir_menu);
		// The menu's order is not relied on: the adapter is scanned for the entry whose id is 110,
		// and that entry is clicked.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == 110)
				menu.performItemClick(null, i, 110);
		idle();
	}

	/** In the open server list, ticks the host with this address and taps "send". */
	static void pickHost(String ip) throws Exception {
		final AlertDialog d = dialog();
		final ListView hosts = (ListView) d.findViewById(R.id.server_list);
		// Waits until discovery has put ip into hostArray and the list shows rows, so the waiting
		// layout should be gone.
		waitFor(() -> hosts.getAdapter().getCount() > 0 && WifiFileTrans.hostArray.containsKey(ip));
		assertEquals(View.GONE, d.findViewById(R.id.waiting_layout).getVisibility());
		// Rows are matched on the IP text that getView builds, because the receiver's position in
		// the list is not known beforehand.
		for (int i = 0; i < hosts.getAdapter().getCount(); i++) {
			View row = hosts.getAdapter().getView(i, null, hosts);
			if (((TextView) row.findViewById(R.id.lab_ip)).getText().toString().equals(ip))
				hosts.performItemClick(row, i, 0);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for the receiver's question and answers it. */
	static String answer(AlertDialog before, int button) throws Exception {
		// A new question is recognised by dialog identity: the latest dialog must differ from
		// before, the server list that was showing when the send began.
		waitFor(() -> dialog() != before && dialog().isShowing());
		String message = shadowOf(dialog()).getMessage().toString();
		dialog().getButton(button).performClick();
		idle();
		return message;
	}

	@Test
	public void sendTwoFilesToAnotherCopyThatAcceptsThenOneItRefuses() throws Exception {
		// A fixed seed makes the contents repeatable. The large a and the three-byte b give one
		// long and one short file to compare byte for byte. c.txt reuses b's bytes.
		Random random = new Random(7);
		byte[] a = new byte[700000], b = new byte[3];
		random.nextBytes(a);
		random.nextBytes(b);
		File out = new File(sd, "out");
		write(new File(out, "a.bin"), a);
		write(new File(out, "b.txt"), b);
		write(new File(out, "c.txt"), b);
		HomeActivity receiver = start(RECEIVER);
		// Both copies share one preference store. The name set here appears in the receiver's
		// question and in the receive task's title.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("KEY_LOCALNAME", "phone-s").commit();
		HomeActivity sender = start(SENDER);

		send(sender, out.getPath(), "a.bin", "b.txt");
		AlertDialog serverList = dialog();
		pickHost(RECEIVER);
		// The sender opens FileTransferActivity as soon as a host is picked, before the receiver
		// has answered.
		assertEquals(FileTransferActivity.class.getName(),
				shadowOf(sender).getNextStartedActivityForResult().intent.getComponent().getClassName());
		String question = answer(serverList, AlertDialog.BUTTON_POSITIVE);
		// The question names only the first file, a.bin, prefixed with the sender's name.
		assertEquals("phone-s" + String.format(receiver.getString(R.string.recieve_more_file_confirm), "a.bin"), question);
		Intent open = shadowOf(receiver).getNextStartedActivityForResult().intent;
		// Robolectric only records started intents, so the receiver's transfer screen is built by
		// hand from the recorded intent.
		ActivityController<FileTransferActivity> list = Robolectric.buildActivity(FileTransferActivity.class, open).setup();

		File inbox = new File(ResourceManager.DOWNLOAD_PATH);
		// One transfer of two files gives two tasks in the shared list, the sending one and the
		// receiving one. The wait ends when both reach percent 1f.
		waitFor(() -> WifiFileTrans.wifiTransFiles.size() == 2 && WifiFileTrans.wifiTransFiles.get(0).percent == 1f
				&& WifiFileTrans.wifiTransFiles.get(1).percent == 1f);
		assertArrayEquals(a, Files.readAllBytes(new File(inbox, "a.bin").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(inbox, "b.txt").toPath()));
		// the task list shows the sending and the receiving task, every file at 100%
		ExpandableListView tasks = (ExpandableListView) list.get().findViewById(R.id.listview);
		ExpandableListAdapter adapter = tasks.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		List<String> titles = new ArrayList<String>();
		for (int g = 0; g < 2; g++) {
			titles.add(((TextView) adapter.getGroupView(g, true, null, tasks).findViewById(R.id.lab_message)).getText().toString());
			assertEquals(2, adapter.getChildrenCount(g));
			// A percent of 1f is shown as "100.0%" in every child row of both groups.
			for (int c = 0; c < 2; c++)
				assertEquals("100.0%", ((TextView) adapter.getChildView(g, c, false, null, tasks)
						.findViewById(R.id.progressMessage)).getText().toString());
		}
		assertTrue(titles.contains(receiver.getString(R.string.send_file_to_me, "phone-s")));
		list.pause().stop().destroy();

		// a second send that the receiver refuses leaves nothing behind
		send(sender, out.getPath(), "c.txt");
		serverList = dialog();
		pickHost(RECEIVER);
		// While the second send waits for an answer, the list holds the two finished tasks plus
		// the new sending and receiving pair, giving 4.
		waitFor(() -> WifiFileTrans.wifiTransFiles.size() == 4);
		answer(serverList, AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> WifiFileTrans.wifiTransFiles.size() == 2);
		// The sleep and idle give any late worker time to add a task back before the count is
		// checked again.
		Thread.sleep(200);
		idle();
		assertEquals(2, WifiFileTrans.wifiTransFiles.size());
		assertFalse(new File(inbox, "c.txt").exists());
	}

	@Test
	public void theTransferScreenAsksAboutFilesFromANameWithAPercentSign() throws Exception {
		start(RECEIVER);
		ActivityController<FileTransferActivity> list = Robolectric.buildActivity(FileTransferActivity.class).setup();
		// a task from another copy, announced to the open transfer screen as WifiFileTrans does
		WifiFileInfo task = new WifiFileInfo();
		task.type = 2;
		task.srcDevice = "50% phone";
		task.fileInfos.put(0, new FileInfo(0, 0, "a.bin", "a.bin", 1));
		task.fileInfos.put(1, new FileInfo(1, 0, "b.txt", "b.txt", 1));
		WifiFileTrans.wifiTransFiles.add(0, task);
		((FileTransCallback) list.get().getSupportFragmentManager().findFragmentById(R.id.transfer_frame)).receiveNewFileTrans(task);
		// The expected text joins the raw name to the formatted resource, so "50% phone" has to
		// reach the message exactly as written.
		assertEquals("50% phone" + String.format(ctx.getString(R.string.recieve_more_file_confirm), "a.bin"),
				shadowOf(dialog()).getMessage().toString());
		list.pause().stop().destroy();
	}

	@Test
	public void withoutWifiSendOffersHotspotOrSettingsAndServicesFollowTheWifiAddress() throws Exception {
		write(new File(sd, "d/x.txt"), new byte[] { 1 });
		HomeActivity home = start(null);
		// Started with no address, the copy has not started the HTTP server.
		assertFalse(HttpServer.isRunning());

		send(home, new File(sd, "d").getPath(), "x.txt");
		assertEquals(home.getString(R.string.no_connect), shadowOf(dialog()).getTitle().toString());
		// With no connection, the dialog's neutral button opens the system Wi-Fi settings.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		// this host has no hotspot call: the error path runs
		send(home, new File(sd, "d").getPath(), "x.txt");
		final AlertDialog noWifi = dialog();
		noWifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The hotspot attempt fails in the background, so the wait looks for a dialog other than
		// noWifi whose message is create_ap_failed.
		waitFor(() -> dialog() != noWifi && dialog().isShowing()
				&& home.getString(R.string.create_ap_failed).equals(shadowOf(dialog()).getMessage().toString()));

		// Wi-Fi comes and moves to another address: the task port (8002) and the HTTP server (8000)
		// follow it; when Wi-Fi goes, both close
		for (String ip : new String[] { "127.0.32.2", "127.0.32.3", null }) {
			setIp(ip);
			home.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			idle();
			// Each broadcast makes is_wifi_connected follow the address: true for both addresses
			// and false for null.
			assertEquals(ip != null, ResourceManager.is_wifi_connected);
			if (ip != null)
				waitFor(() -> open(ip, 8002) && open(ip, 8000));
		}
		// Closing after the final null is waited for, because it may finish after the broadcast
		// has been handled.
		waitFor(() -> !open("127.0.32.3", 8002));
		for (String ip : new String[] { "127.0.32.2", "127.0.32.3" })
			assertFalse(open(ip, 8002) || open(ip, 8000));
		assertFalse(HttpServer.isRunning());
	}

	static boolean open(String ip, int port) {
		// Returns true only if a TCP connection succeeds within 200 ms. A refused or timed-out
		// connection throws IOException and gives false, and try-with-resources closes the socket
		// either way.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ip, port), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
