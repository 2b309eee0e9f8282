/*
 * Gives the one Dropbox session, built on the first instance() call; activityRequest 0 sends the
 * sign-in result to the fragment, with request code FROM_DROPBOX.
 */
package com.velvatra.cloud;

import android.content.Context;

import com.velvatra.common.OFile;

public class CloudDropbox extends CloudBase {
	private static CloudDropbox _instance = null;

	public static synchronized CloudDropbox instance(Context context) {
		if (_instance == null) {
			_instance = new CloudDropbox(context);
		}
		return _instance;
	}

	private CloudDropbox(Context context) {
		super(context, "Dropbox", OFile.FROM_DROPBOX, 0);
	}
}
