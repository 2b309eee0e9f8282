/*
 * Sorts the recycle bin records in place. Each down sort reverses its up comparator, and
 * Collections.sort is stable, so equal records keep their list order either way. The name and type
 * sorts use the name the file had when it was recycled, the size sort reads the recycled copy's
 * length from disk, and the date sort uses recycletime.
 */
package com.velvatra.common;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts for the recycle bin (MenuInfo.SORT_*): by name, by type (extension), by size of the
 * recycled copy and by recycle time, each up or down.
 */
public class RecycleComparator {

	private static final Comparator<RecycleFile> NAME = new Comparator<RecycleFile>() {
		public int compare(RecycleFile a, RecycleFile b) {
			return a.name.compareToIgnoreCase(b.name);
		}
	};
	private static final Comparator<RecycleFile> TYPE = new Comparator<RecycleFile>() {
		public int compare(RecycleFile a, RecycleFile b) {
			int c = extension(a.name).compareTo(extension(b.name));
			return c != 0 ? c : NAME.compare(a, b);
		}
	};
	private static final Comparator<RecycleFile> SIZE = new Comparator<RecycleFile>() {
		public int compare(RecycleFile a, RecycleFile b) {
			// Reads the disk at every comparison; a missing copy has length 0, so it sorts with
			// empty files and comes first in upsizeSort.
			long la = new File(a.recyclepath).length(), lb = new File(b.recyclepath).length();
			return la < lb ? -1 : (la == lb ? 0 : 1);
		}
	};
	private static final Comparator<RecycleFile> DATE = new Comparator<RecycleFile>() {
		public int compare(RecycleFile a, RecycleFile b) {
			// recycletime holds milliseconds from System.currentTimeMillis, so updateSort puts the
			// oldest records first.
			return a.recycletime < b.recycletime ? -1 : (a.recycletime == b.recycletime ? 0 : 1);
		}
	};

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		// There is no folder check: a recycled folder named "old.d" gets the type "d", and "notes"
		// gives "", which sorts before every extension.
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	public static void upnameSort(List<RecycleFile> list) { Collections.sort(list, NAME); }
	public static void downnameSort(List<RecycleFile> list) { Collections.sort(list, Collections.reverseOrder(NAME)); }
	public static void uptypeSort(List<RecycleFile> list) { Collections.sort(list, TYPE); }
	public static void downtypeSort(List<RecycleFile> list) { Collections.sort(list, Collections.reverseOrder(TYPE)); }
	public static void upsizeSort(List<RecycleFile> list) { Collections.sort(list, SIZE); }
	public static void downsizeSort(List<RecycleFile> list) { Collections.sort(list, Collections.reverseOrder(SIZE)); }
	public static void updateSort(List<RecycleFile> list) { Collections.sort(list, DATE); }
	public static void downdateSort(List<RecycleFile> list) { Collections.sort(list, Collections.reverseOrder(DATE)); }
}
