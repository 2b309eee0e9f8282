/*
 * Gives the one Box session of the process: instance() builds it on the first call, under the
 * class lock, and returns it after that, so the context of later calls is not used.
 */
package com.velvatra.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;

public class CloudBox extends CloudBase {
	private static CloudBox _instance = null;

	public static synchronized CloudBox instance(Context context) {
		if (_instance == null) {
			_instance = new CloudBox(context);
		}
		return _instance;
	}

	private CloudBox(Context context) {
		// the sign-in answers HomeActivity, which calls storeKeys and finishAuth
		super(context, "Box", OFile.FROM_BOX, ResourceManager.BOX_AUTH_REQUEST_CODE);
	}

	/**
	 * Stores the sign-in's key and secret under "Box" for finishAuth to read; null data leaves the
	 * stored keys unchanged.
	 */
	public static void storeKeys(Activity activity, Intent data) {
		instance(activity).keepKeys(data);
	}
}
