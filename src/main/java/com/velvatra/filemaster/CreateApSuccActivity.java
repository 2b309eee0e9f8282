package com.velvatra.filemaster;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

/**
 * Shown once the hotspot is up: the name the other device joins before files can be sent.
 */
public class CreateApSuccActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createap_succ);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Util.SETSCREEN_ORIENTATION(this);
		setTitle(getString(R.string.create_ap));
		((TextView) findViewById(R.id.ap_name_txt)).setText(ResourceManager.wifiApName);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return true;
	}
}
