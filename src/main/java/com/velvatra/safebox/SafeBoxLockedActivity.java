package com.velvatra.safebox;

import android.app.Activity;
import android.content.Intent;

import com.velvatra.common.Util;

/** Like the other box screens: leaving the app for the background asks for the password again. */
public abstract class SafeBoxLockedActivity extends Activity {
	@Override
	public void onStop() {
		super.onStop();
		if (!Util.isAppOnForeground(this) && !isFinishing()) {
			Intent intent = new Intent(this, SafeBoxPassWordActivity.class);
			intent.putExtra("isAppOnFromBack", true);
			startActivity(intent);
		}
	}
}
