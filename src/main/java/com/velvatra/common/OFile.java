/*
 * Serializable snapshot of one file's path, name, size, modification time and directory flag,
 * built from a local File, an SMB file or a CloudFile. Each snapshot is tagged with its source in
 * FromWhere and carries a pending copy-or-cut operation that defaults to copy.
 */
package com.velvatra.common;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import jcifs.smb.SmbFile;

public class OFile implements Serializable {
	public static final int OPERATION_COPY = 0;
	public static final int OPERATION_CUT = 1;
	public static final int FROM_LOCAL = 0;
	public static final int FROM_DROPBOX = 1;
	public static final int FROM_SKYDRIVE = 2;
	public static final int FROM_GDRIVE = 3;
	public static final int FROM_BOX = 4;
	public static final int FROM_KUAIPAN = 5;
	public static final int FROM_SMB = 6;
	
	public String path = null;
	public String name = null;
	public long length = 0;
	public boolean isDirectory = false;
	public int operationType = OPERATION_COPY;
	public int FromWhere = FROM_LOCAL;
	public Date lastModified = null;
	/**
	 * For a missing file, File reports a length of 0 and a modification time of 0.
	 */
	public OFile(File f)
	{
		path = f.getAbsolutePath();
		name = f.getName();
		length = f.length();
		lastModified = new Date(f.lastModified());
		isDirectory = f.isDirectory();
		FromWhere = FROM_LOCAL;
	}

	public OFile(SmbFile smbfile) {
		path = smbfile.toString();
		name = smbfile.getName();
		FromWhere = FROM_SMB;
		// Directory detection relies only on the name ending in "/", so it holds also when the
		// reads below fail.
		isDirectory =
		name.endsWith("/")?true:false;
		// A failure here is only printed; any field not yet read keeps its default, length 0 and
		// lastModified null.
		try {
			length = smbfile.length();
			lastModified = new Date(smbfile.lastModified());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * FromWhere is not assigned here, so it keeps FROM_LOCAL.
	 */
	public OFile(CloudFile cloudFile) {
		path = cloudFile.path ;
		name = cloudFile.name;
		length = cloudFile.length;
		lastModified = cloudFile.lastModified;
		isDirectory = cloudFile.isDirectory;
	}

}
