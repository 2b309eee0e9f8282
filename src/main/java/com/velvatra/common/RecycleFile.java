package com.velvatra.common;

/**
 * A file moved to the recycle bin: where it came from, where its copy lies and when (ms).
 */
public class RecycleFile {
	public int id = 0;
	public String name = "";
	public String frompath = "";
	public String recyclepath = "";
	public long recycletime = 0;

	public RecycleFile() {
	}

	public RecycleFile(OFile file, String recyclepath) {
		this.name = file.name;
		this.frompath = file.path;
		this.recyclepath = recyclepath;
		this.recycletime = System.currentTimeMillis();
	}
}
