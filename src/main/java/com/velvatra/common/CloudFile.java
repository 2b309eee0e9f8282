package com.velvatra.common;

import java.util.Date;

/**
 * An entry of a cloud drive listing, turned into an OFile for the file views. The rows of a LAN
 * share (SmbFileFragment.Item) extend it, so that RemoteFileFragment shows both.
 */
public class CloudFile {
	public String path = null;
	public String name = null;
	public long length = 0;
	public Date lastModified = null;
	public boolean isDirectory = false;
}
