package com.velvatra.filemaster;

import com.velvatra.common.AppInfo;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts for the app list (MenuInfo.SORT_*): by name, by type (package name), by apk size and by
 * last update time, each up or down.
 */
public class AppComparator {

	private static final Comparator<AppInfo> NAME = new Comparator<AppInfo>() {
		public int compare(AppInfo a, AppInfo b) {
			return a.appName.compareToIgnoreCase(b.appName);
		}
	};
	private static final Comparator<AppInfo> TYPE = new Comparator<AppInfo>() {
		public int compare(AppInfo a, AppInfo b) {
			return a.packageName.compareToIgnoreCase(b.packageName);
		}
	};
	private static final Comparator<AppInfo> SIZE = new Comparator<AppInfo>() {
		public int compare(AppInfo a, AppInfo b) {
			long la = new File(a.path).length(), lb = new File(b.path).length();
			return la < lb ? -1 : (la == lb ? 0 : 1);
		}
	};
	private static final Comparator<AppInfo> DATE = new Comparator<AppInfo>() {
		public int compare(AppInfo a, AppInfo b) {
			return a.lastUpdateTime < b.lastUpdateTime ? -1 : (a.lastUpdateTime == b.lastUpdateTime ? 0 : 1);
		}
	};

	public static void upnameSort(List<AppInfo> list) { Collections.sort(list, NAME); }
	public static void downnameSort(List<AppInfo> list) { Collections.sort(list, Collections.reverseOrder(NAME)); }
	public static void uptypeSort(List<AppInfo> list) { Collections.sort(list, TYPE); }
	public static void downtypeSort(List<AppInfo> list) { Collections.sort(list, Collections.reverseOrder(TYPE)); }
	public static void upsizeSort(List<AppInfo> list) { Collections.sort(list, SIZE); }
	public static void downsizeSort(List<AppInfo> list) { Collections.sort(list, Collections.reverseOrder(SIZE)); }
	public static void updateSort(List<AppInfo> list) { Collections.sort(list, DATE); }
	public static void downdateSort(List<AppInfo> list) { Collections.sort(list, Collections.reverseOrder(DATE)); }
}
