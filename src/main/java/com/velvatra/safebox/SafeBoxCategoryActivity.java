/*
 * Shows the safe box's file categories as a grid and locks the box again whenever the app leaves
 * the screen. init fills menuoptions before the adapter is attached, and the adapter then draws
 * one cell per entry. Tapping a cell passes that entry's category id to SafeBoxActivity. A screen
 * receiver is registered in onCreate and unregistered in onDestroy; screen-on and unlock events
 * start SafeBoxPassWordActivity with isAppOnFromBack set. onStop does the same when the app is no
 * longer in the foreground, unless the user left with the back key.
 */
package com.velvatra.safebox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.Util;
import com.velvatra.filemaster.R;

import java.util.ArrayList;

public class SafeBoxCategoryActivity extends Activity {
	private GridView box_category_gridview = null;
	private CateAdapter adapter = null;
	/**
	 * Read in onCreate and used by getView to size each cell, so it must be set before the grid
	 * first lays out.
	 */
	private DisplayMetrics dm2 = null;
	/**
	 * Filled once by init; list order is grid order, and adapter positions index straight into it.
	 */
	private ArrayList<MenuInfo> menuoptions = new ArrayList<MenuInfo>();
	private ScreenBroadcastReceiver mScreenReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safebox_category);

		MobclickAgent.onEvent(this, "IN_SAFEBOX");

		// Runs before the adapter is created so getCount already sees all entries.
		init();

		Util.FindAllExternalStorageDirectorys(this);

		dm2 = getResources().getDisplayMetrics();
		box_category_gridview = (GridView) findViewById(R.id.box_category_gridview);

		adapter = new CateAdapter();
		box_category_gridview.setAdapter(adapter);

		box_category_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemId returns the MenuInfo id rather than the position, so SafeBoxActivity
				// gets the category constant, such as MenuInfo.BOXCATE_MUSIC for the second cell.
				int curitem = (int) adapter.getItemId(position);
				Intent intent = new Intent();
				intent.setClass(SafeBoxCategoryActivity.this, SafeBoxActivity.class);
				// The extra key is the literal text "MenuInfo.BOXCATE_", and the receiving
				// activity has to read the same string.
				intent.putExtra("MenuInfo.BOXCATE_", curitem);
				startActivity(intent);
			}
		});

		// Registered here and released in onDestroy, so the relock events only arrive while this
		// activity exists.
		mScreenReceiver = new ScreenBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mScreenReceiver, filter);

	}

	private void init() {
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_IMAGE, getString(R.string.image), R.drawable.boxcate_image));
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_MUSIC, getString(R.string.audio), R.drawable.boxcate_music));
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_VIDEO, getString(R.string.video), R.drawable.boxcate_video));
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_DOCUMENT, getString(R.string.document), R.drawable.boxcate_document));
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_ALL, getString(R.string.allfiles), R.drawable.boxcate_all));
	}

	/**
	 * Handles clicks by view id; only the settings button has an action here.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.box_btn_setting:
			startActivity(new Intent(this, SafeBoxSettingActivity.class));

			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mScreenReceiver != null) {
			unregisterReceiver(mScreenReceiver);
		}
	}

	/**
	 * Set only by onBackPressed, so onStop can tell leaving with back from the app being sent to
	 * the background.
	 */
	private boolean isAppFinish = false;

	@Override
	public void onStop() {
		super.onStop();
		// Example: pressing home makes isAppOnForeground false while isAppFinish stays false, so
		// the password screen is started; pressing back sets isAppFinish first and skips it.
		if (!Util.isAppOnForeground(this) && !isAppFinish) {
			Intent intent = new Intent();
			intent.setClass(this, SafeBoxPassWordActivity.class);
			intent.putExtra("isAppOnFromBack", true);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isAppFinish = true;
	}

	class CateAdapter extends BaseAdapter {

		public int getCount() {
			return menuoptions.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			MenuInfo curMenuInfo = menuoptions.get(position);
			return curMenuInfo.getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View cellView = LayoutInflater.from(SafeBoxCategoryActivity.this).inflate(R.layout.safebox_category_cell, null);
			ImageView box_category_img = (ImageView) cellView.findViewById(R.id.box_category_img);
			TextView box_category_lab = (TextView) cellView.findViewById(R.id.box_category_lab);
			// Each cell is half the screen width wide and three eighths of the width plus 30
			// pixels tall; on a 720-pixel screen that gives 360 by 300.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(dm2.widthPixels / 2, dm2.widthPixels * 3 / 8 + 30);
			cellView.setLayoutParams(params);
			cellView.setBackgroundResource(R.drawable.safebox_listview_selector);
			MenuInfo info = menuoptions.get(position);
			box_category_img.setBackgroundResource(info.iconResId);
			box_category_lab.setText(info.title);
			return cellView;
		}

	}

	public class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-off is ignored, and both screen-on and user-present lead to the same password
			// screen with isAppOnFromBack set.
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				// Screen off: nothing to do
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				// Screen on: ask for the password again
				Intent newintent = new Intent();
				newintent.setClass(SafeBoxCategoryActivity.this, SafeBoxPassWordActivity.class);
				newintent.putExtra("isAppOnFromBack", true);
				startActivity(newintent);
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {// Unlocked
				Intent newintent = new Intent();
				newintent.setClass(SafeBoxCategoryActivity.this, SafeBoxPassWordActivity.class);
				newintent.putExtra("isAppOnFromBack", true);
				startActivity(newintent);
			}
		}
	}
}
