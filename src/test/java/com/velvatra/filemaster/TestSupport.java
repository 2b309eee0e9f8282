package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.ResourceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests of several areas do alike: the app's state before a test, starting and driving HomeActivity, waiting. */
public class TestSupport {
	/** Runs ms of the main looper. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for background work: up to tries times, sleeps sleepMs and runs idleMs of the main looper; then cond must hold. */
	public static void waitFor(BooleanSupplier cond, int tries, long sleepMs, long idleMs) {
		for (int i = 0; i < tries && !cond.getAsBoolean(); i++) {
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle(idleMs);
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	/** Whether the screen's waiting spinner (CommonFragment.startWaiting) shows: its background load still runs. */
	public static boolean waiting(CommonFragment f) {
		ViewGroup root = (ViewGroup) f.getView().findViewById(R.id.root_layout);
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof ProgressBar && root.getChildAt(i).getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	/** The start flags: past the first start, an old user or a new one. */
	public static void oldUser(boolean old) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SplashActivity.KEY_FIRST_START, false).putBoolean("KEY_OLDUSER", old).commit();
	}

	/** The paid state, the way the app reads it. */
	public static void paid(int v) {
		RuntimeEnvironment.getApplication().getSharedPreferences("KEY_PURCHASED", Context.MODE_PRIVATE).edit()
				.putInt("KEY_PURCHASED", v).commit();
	}

	/**
	 * ResourceManager's statics as a fresh start has them, its folders under this test's external
	 * storage (which it returns): no storage roots found yet, nothing to paste, the list view.
	 */
	public static File resetStatics() {
		File sd = Environment.getExternalStorageDirectory();
		ResourceManager.ExternalStoragepaths.clear();
		ResourceManager.DOWNLOAD_PATH = sd + "/filemaster";
		ResourceManager.TEMP_PATH = sd + "/filemaster/.temp";
		ResourceManager.RECYCLE_PATH = sd + "/filemaster/.recycle";
		ResourceManager.copy_list.clear();
		ResourceManager.view_mode = 501;
		return sd;
	}

	/** Starts HomeActivity and runs idleMs of the main looper (the left menu's first-start back press comes after 1.5 s). */
	public static ActivityController<HomeActivity> startHome(long idleMs) {
		ActivityController<HomeActivity> ctl = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(idleMs);
		return ctl;
	}

	/** Destroys the shown screen's view and makes it again, the fragment kept: its pager restores its saved pages. */
	public static void rebuildView(HomeActivity act) {
		android.support.v4.app.Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		act.getSupportFragmentManager().beginTransaction().detach(f).commit();
		idle(20);
		act.getSupportFragmentManager().beginTransaction().attach(f).commit();
		idle(20);
	}

	/** Taps the left menu's entry id the way the user does, runs idleMs and returns the screen it shows. */
	public static CommonFragment menu(HomeActivity act, long id, long idleMs) {
		act.getSlidingMenu().showMenu();
		ListView l = ((LeftMenuFragment) act.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).left_menuList;
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItemId(i) == id)
				l.performItemClick(null, i, id);
		idle(idleMs);
		return (CommonFragment) act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** An action bar item, as HomeActivity's onOptionsItemSelected gets it. */
	public static MenuItem item(final int id) {
		return (MenuItem) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class[] { MenuItem.class },
				(p, m, a) -> m.getName().equals("getItemId") ? (Object) id : null);
	}

	/** The texts of a list's rows, read from the given text view of each row. */
	public static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			texts.add(((TextView) a.getView(i, null, list).findViewById(textId)).getText().toString());
		return texts;
	}

	/* The cloud drives' and LAN shares' screens (RemoteFileFragment), at their tests' pace: 100 ms steps. */

	public static ListView remoteList(CommonFragment f) {
		return (ListView) f.getView().findViewById(R.id.remote_listview);
	}

	public static List<String> remoteNames(CommonFragment f) {
		return rowTexts(remoteList(f), R.id.remote_name);
	}

	public static void remoteTap(CommonFragment f, String name) {
		remoteList(f).performItemClick(null, remoteNames(f).indexOf(name), 0);
		idle(100);
	}

	/** Opens the folder view's first tab at dl and taps paste; the paste of copy_list runs on. */
	public static LocalFileManagerFragment startPaste(HomeActivity act, File dl) {
		dl.mkdirs();
		menu(act, 203, 100);
		act.jumpToPath(dl.getPath());
		idle(100);
		LocalFileManagerFragment page = (LocalFileManagerFragment) ((FolderViewPagerFragment) act
				.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mAdapter.getItem(0);
		assertEquals(dl, page.currentDir);
		ShadowToast.reset();
		page.pasteLayout.performClick();
		return page;
	}

	/** Pastes copy_list into the folder dl of the folder view. */
	public static void pasteInto(HomeActivity act, File dl) {
		final LocalFileManagerFragment page = startPaste(act, dl);
		waitFor(() -> page.getString(R.string.paste_succ).equals(ShadowToast.getTextOfLatestToast()), 500, 20, 100);
		assertEquals(View.GONE, page.pastinfo_layout.getVisibility());
	}

	public static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** The Wi-Fi address (none: null) that the WifiManagers of the application and of HomeActivity report. */
	public static void setIp(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ip != null)
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		for (Context c : new Context[] { RuntimeEnvironment.getApplication(), ResourceManager.instance().homeActivity })
			if (c != null)
				shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}
}
