/*
 * Plain data holder for one safe-box entry: paths, name, size, a type flag that isDirectory reads,
 * an encrypt flag, a time and an optional thumbnail.
 */
package com.velvatra.common;

import android.graphics.Bitmap;

public class SafeBoxFile {
	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIR = 1;
	
	public int id = 0;
	public String path = "";
	public String parentpath = "";
	public String name = "";
	public long   filesize = 0;
	
	public int type = TYPE_FILE;
	public int encrypt = 1;
	public int time = 0;
	public Bitmap thumb = null;
	
	public boolean isDirectory() {
		return type == TYPE_DIR;
	}
}
