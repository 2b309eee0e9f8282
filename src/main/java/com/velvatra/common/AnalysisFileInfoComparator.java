/*
 * Sorts the storage analysis rows in place with three comparators. Each down sort reverses its up
 * comparator, and Collections.sort is stable, so rows that compare equal keep their list order
 * either way. The type sort puts folders and files without an extension first, then groups the
 * rest by lowercased extension and orders each group by name.
 */
package com.velvatra.common;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts for the storage analysis rows (MenuInfo.SORT_NAME_UP to SORT_SIZE_DOWN): by name, by type
 * (extension) and by length, each up or down.
 */
public class AnalysisFileInfoComparator {

	private static final Comparator<AnalysisFileInfo> NAME = new Comparator<AnalysisFileInfo>() {
		public int compare(AnalysisFileInfo a, AnalysisFileInfo b) {
			// Case is ignored, so "b.txt" and "B.TXT" compare equal and stay in list order.
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};
	private static final Comparator<AnalysisFileInfo> TYPE = new Comparator<AnalysisFileInfo>() {
		public int compare(AnalysisFileInfo a, AnalysisFileInfo b) {
			int c = extension(a).compareTo(extension(b));
			return c != 0 ? c : NAME.compare(a, b);
		}
	};
	private static final Comparator<AnalysisFileInfo> SIZE = new Comparator<AnalysisFileInfo>() {
		public int compare(AnalysisFileInfo a, AnalysisFileInfo b) {
			// Uses < and == instead of a subtraction, so lengths far apart cannot overflow and
			// give the wrong sign.
			return a.length < b.length ? -1 : (a.length == b.length ? 0 : 1);
		}
	};

	/** Folders have no type: they come before every extension. */
	private static String extension(AnalysisFileInfo info) {
		String name = info.getName();
		int dot = name.lastIndexOf('.');
		// "Photo.JPG" has its dot at 5 and gives "jpg"; "archive.tar.gz" gives only "gz"; "README"
		// gives "", as a folder does.
		return info.isDirectory() || dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	public static void upnameSort(List<AnalysisFileInfo> list) { Collections.sort(list, NAME); }
	public static void downnameSort(List<AnalysisFileInfo> list) { Collections.sort(list, Collections.reverseOrder(NAME)); }
	public static void uptypeSort(List<AnalysisFileInfo> list) { Collections.sort(list, TYPE); }
	public static void downtypeSort(List<AnalysisFileInfo> list) { Collections.sort(list, Collections.reverseOrder(TYPE)); }
	public static void upsizeSort(List<AnalysisFileInfo> list) { Collections.sort(list, SIZE); }
	public static void downsizeSort(List<AnalysisFileInfo> list) { Collections.sort(list, Collections.reverseOrder(SIZE)); }
}
