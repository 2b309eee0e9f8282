package com.velvatra.filemaster;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The program's start: initialises the ImageLoader the adapters and caches use, once per process.
 */
public class FileMasterApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
