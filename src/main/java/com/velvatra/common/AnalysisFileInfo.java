package com.velvatra.common;

import java.io.File;

/**
 * One row of the storage analysis: a file, or a folder summary (built empty and filled by the
 * caller) with its total length and the counts of files and folders below it.
 */
public class AnalysisFileInfo {
	public String path = "";
	public long length = 0;
	public String size = "0B";
	public int childfile = 0;
	public int childfolder = 0;
	private boolean isfile = false;

	public AnalysisFileInfo() {
	}

	public AnalysisFileInfo(File file) {
		path = file.getAbsolutePath();
		length = file.length();
		size = Util.getdata(length);
		isfile = !file.isDirectory();
	}

	public String getName() {
		return new File(path).getName();
	}

	public boolean isDirectory() {
		return !isfile;
	}
}
