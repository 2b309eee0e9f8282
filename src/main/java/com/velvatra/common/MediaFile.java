/*
 * Plain holder of one media item's id, name, path, thumbnail and size.
 */
package com.velvatra.common;

import android.graphics.Bitmap;

public class MediaFile
{
	public int id;
	public String displayName;
	public String path;
	public Bitmap thumb;
	public long size;
}
