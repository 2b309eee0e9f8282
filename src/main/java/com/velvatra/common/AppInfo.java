package com.velvatra.common;

import android.graphics.drawable.Drawable;

/**
 * One installed app as AppFragment and CacheCleanActivity list it. cachesize is 0 until the
 * package's cache size has been read.
 */
public class AppInfo {
	public String appName = "";
	public String packageName = "";
	public String versionName = "";
	public int versionCode = 0;
	public String path = "";
	public Drawable appIcon = null;
	public long lastUpdateTime = 0;
	public long cachesize = 0;
	public long datacachesize = 0;
	public long externalCacheSize = 0;
}
