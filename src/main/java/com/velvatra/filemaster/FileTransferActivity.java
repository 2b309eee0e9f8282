package com.velvatra.filemaster;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.Util;

/**
 * The transfer task list on its own screen, opened after a send or an accept. The fragment
 * returns a folder to jump to as the JUMP_PATH result.
 */
public class FileTransferActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filetransfer);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Util.SETSCREEN_ORIENTATION(this);
		setTitle(getString(R.string.menu_tranfor));
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.transfer_frame, new FileTransferFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return true;
	}
}
