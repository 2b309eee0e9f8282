package com.velvatra.http;

/**
 * One entry of a transfer task. path is the file's own path on the sending side and the name
 * under ResourceManager.DOWNLOAD_PATH on the receiving side; type 1 is a folder.
 */
public class FileInfo {
	public int subid;
	public int type;
	public String path;
	public long length;
	public volatile float percent;
	/** The name the receiver files it under (relative, "/" between folders). */
	String name;

	FileInfo(int subid, int type, String path, String name, long length) {
		this.subid = subid;
		this.type = type;
		this.path = path;
		this.name = name;
		this.length = length;
	}
}
