/*
 * Gives the one KuaiPan session, built on the first instance() call; activityRequest 0 sends the
 * sign-in result to the fragment, with request code FROM_KUAIPAN.
 */
package com.velvatra.cloud;

import android.content.Context;

import com.velvatra.common.OFile;

public class CloudKuaiPan extends CloudBase {
	private static CloudKuaiPan _instance = null;

	public static synchronized CloudKuaiPan instance(Context context) {
		if (_instance == null) {
			_instance = new CloudKuaiPan(context);
		}
		return _instance;
	}

	private CloudKuaiPan(Context context) {
		super(context, "KuaiPan", OFile.FROM_KUAIPAN, 0);
	}
}
