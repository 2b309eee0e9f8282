package com.velvatra.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;

public class CloudGoogleDrive extends CloudBase {
	private static CloudGoogleDrive _instance = null;

	public static synchronized CloudGoogleDrive instance(Context context) {
		if (_instance == null) {
			_instance = new CloudGoogleDrive(context);
		}
		return _instance;
	}

	private CloudGoogleDrive(Context context) {
		super(context, "GoogleDrive", OFile.FROM_GDRIVE);
	}

	// the sign-in answers HomeActivity (request GDRIVE_AUTH_REQUEST_CODE), which calls storeKeys and finishAuth
	@Override
	protected void openSignIn(Fragment fragment) {
		fragment.getActivity().startActivityForResult(authIntent(), ResourceManager.GDRIVE_AUTH_REQUEST_CODE);
	}

	public static void storeKeys(Activity activity, Intent data) {
		instance(activity).keepKeys(data);
	}
}
