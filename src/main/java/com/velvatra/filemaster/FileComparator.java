package com.velvatra.filemaster;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts for the file lists (MenuInfo.SORT_*): by name, by type (extension), by size and by date,
 * each up or down. Folders always stay before files.
 */
public class FileComparator {

	private static final Comparator<File> NAME = new Comparator<File>() {
		public int compare(File a, File b) {
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};
	private static final Comparator<File> TYPE = new Comparator<File>() {
		public int compare(File a, File b) {
			int c = extension(a).compareTo(extension(b));
			return c != 0 ? c : NAME.compare(a, b);
		}
	};
	private static final Comparator<File> SIZE = new Comparator<File>() {
		public int compare(File a, File b) {
			long la = a.length(), lb = b.length();
			return la < lb ? -1 : (la == lb ? 0 : 1);
		}
	};
	private static final Comparator<File> DATE = new Comparator<File>() {
		public int compare(File a, File b) {
			long la = a.lastModified(), lb = b.lastModified();
			return la < lb ? -1 : (la == lb ? 0 : 1);
		}
	};

	private static String extension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return file.isDirectory() || dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	/** Folders first, then order inside each part. */
	private static void sort(List<File> list, final Comparator<File> order) {
		Collections.sort(list, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				return order.compare(a, b);
			}
		});
	}

	public static void upnameSort(List<File> list) { sort(list, NAME); }
	public static void downnameSort(List<File> list) { sort(list, Collections.reverseOrder(NAME)); }
	public static void uptypeSort(List<File> list) { sort(list, TYPE); }
	public static void downtypeSort(List<File> list) { sort(list, Collections.reverseOrder(TYPE)); }
	public static void upsizeSort(List<File> list) { sort(list, SIZE); }
	public static void downsizeSort(List<File> list) { sort(list, Collections.reverseOrder(SIZE)); }
	public static void updateSort(List<File> list) { sort(list, DATE); }
	public static void downdateSort(List<File> list) { sort(list, Collections.reverseOrder(DATE)); }
}
