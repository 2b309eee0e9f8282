/*
 * Gives the one SkyDrive session, built on the first instance() call; activityRequest 0 sends the
 * sign-in result to the fragment, with request code FROM_SKYDRIVE.
 */
package com.velvatra.cloud;

import android.content.Context;

import com.velvatra.common.OFile;

public class CloudSkyDrive extends CloudBase {
	private static CloudSkyDrive _instance = null;

	public static synchronized CloudSkyDrive instance(Context context) {
		if (_instance == null) {
			_instance = new CloudSkyDrive(context);
		}
		return _instance;
	}

	private CloudSkyDrive(Context context) {
		super(context, "SkyDrive", OFile.FROM_SKYDRIVE, 0);
	}
}
