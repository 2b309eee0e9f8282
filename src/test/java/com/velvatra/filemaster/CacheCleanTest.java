/*
 * Runs CacheCleanActivity in Robolectric against three fake packages with known internal and
 * external cache sizes, fixed storage figures and one file in an app's external cache folder.
 * FreeingPackageManager replaces the host's freeStorage, so that a clean sets the cacheSize of
 * every reported PackageStats to zero. The rescan after a one-key clean then reads these zeroed
 * figures. setUp waits for the scan's loading view to disappear before any test reads the grid,
 * because the scan finishes later.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velvatra.common.AppInfo;
import com.velvatra.common.ResourceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CacheCleanTest.FreeingPackageManager.class)
public class CacheCleanTest {
	/**
	 * Static because Robolectric creates the shadow class, which has no reference to the test. It
	 * holds the stats of the packages added by install and is cleared in setUp.
	 */
	private static final List<PackageStats> reported = new ArrayList<PackageStats>();

	/** The host's freeStorage empties the apps' internal caches, as the system does. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class FreeingPackageManager extends ShadowApplicationPackageManager {
		@Implementation
		protected void freeStorage(String volumeUuid, long freeStorageSize, IntentSender pi) {
			for (PackageStats stats : reported) {
				stats.cacheSize = 0;
			}
		}
	}

	private Context ctx;
	private CacheCleanActivity activity;
	private View loading;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		TestSupport.paid(1);
		reported.clear();
		PackageManager pm = ctx.getPackageManager();
		// Packages already installed get empty PackageStats, so they report no cache; listed()
		// expects only big and small.
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			shadowOf(pm).addPackage(info, new PackageStats(info.packageName));
		}
		// small has 3 MiB internal plus 1 MiB external = 4 MiB, big has 12 MiB, and none has
		// nothing. The total is 16 MiB, the figure shown on the clean button.
		install("com.example.small", 3 << 20, 1 << 20);
		install("com.example.big", 12 << 20, 0);
		install("com.example.none", 0, 0);
		File ext = Environment.getExternalStorageDirectory();
		TestSupport.write(new File(ext, "Android/data/com.example.small/cache/c.tmp"), new byte[100]);
		// 250 of 1000 blocks free on the data volume shows 75%, and 500 of 1000 on external
		// storage shows 50%.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
		ShadowStatFs.registerStats(ext, 1000, 500, 500);
		ResourceManager.ExternalStoragepaths.clear();
		ResourceManager.ExternalStoragepaths.add(ext.getAbsolutePath());

		activity = Robolectric.buildActivity(CacheCleanActivity.class).setup().get();
		loading = activity.findViewById(R.id.scan_loading_layout);
		waitFor(() -> loading.getVisibility() == View.GONE);
	}

	@Test
	public void scansListsLargestFirstAndOpensDetails() {
		View phone = activity.findViewById(R.id.memorylayout00);
		assertEquals("75%", ((TextView) phone.findViewById(R.id.txt_memory_info)).getText().toString());
		assertEquals("50%", ((TextView) activity.findViewById(R.id.memorylayout01).findViewById(R.id.txt_memory_info)).getText().toString());

		// big (12 MiB) is listed before small (4 MiB), and none, with no cache, is not listed at
		// all.
		assertEquals(List.of("com.example.big", "com.example.small"), listed());
		GridView grid = (GridView) activity.findViewById(R.id.appinfo_gridview);
		// Row 1 is small, whose shown cache of 4 MiB adds its 3 MiB internal to its 1 MiB external
		// cache.
		assertEquals(Formatter.formatFileSize(activity, 4 << 20),
				((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.appinfo_cache_txt)).getText().toString());
		assertEquals(activity.getString(R.string.onekey_clean) + "(" + Formatter.formatFileSize(activity, 16 << 20) + ")",
				((TextView) activity.findViewById(R.id.btn_autoclean)).getText().toString());

		// Clicking row 0, big, opens the system app details screen for that package.
		grid.performItemClick(null, 0, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:com.example.big", details.getDataString());
	}

	@Test
	public void oneKeyCleanFreesCachesShowsFreedSizeAndRescans() {
		// The clean button first opens a dialog that repeats the 16 MiB total; its OK button
		// starts the clean.
		activity.findViewById(R.id.btn_autoclean).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) ask.findViewById(R.id.txt_clean_allcache)).getText().toString()
				.endsWith("(" + Formatter.formatFileSize(activity, 16 << 20) + ")"));
		ask.findViewById(R.id.btn_cleancache_ok).performClick();
		final TextView over = (TextView) activity.findViewById(R.id.txt_clean_over);
		waitFor(() -> over.getVisibility() == View.VISIBLE && loading.getVisibility() == View.GONE);

		assertEquals(String.format(activity.getString(R.string.clean_over_txt), Formatter.formatFileSize(activity, 16 << 20)),
				over.getText().toString());
		// The external cache folder of small is removed from the disk, not only counted.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.small/cache").exists());
		// the rescan no longer lists the app whose internal cache the system freed
		assertFalse(listed().contains("com.example.big"));
	}

	private List<String> listed() {
		GridView grid = (GridView) activity.findViewById(R.id.appinfo_gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((AppInfo) grid.getAdapter().getItem(i)).packageName);
		}
		return names;
	}

	/**
	 * The same PackageStats object goes into reported and into the package manager, so zeroing it
	 * in freeStorage changes what the rescan reads.
	 */
	private void install(String pkg, long cache, long externalCache) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = pkg;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = cache;
		stats.externalCacheSize = externalCache;
		reported.add(stats);
		shadowOf(ctx.getPackageManager()).addPackage(info, stats);
	}

	private static void waitFor(BooleanSupplier done) {
		TestSupport.waitFor(done, 500, 10, 0);
	}
}
