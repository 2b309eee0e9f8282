/*
 * Shows a looping four-page guide to the paid safe box and starts the purchase. The Adapter
 * reports Integer.MAX_VALUE pages and maps each position modulo four onto pageInfos.
 * onPageSelected records the position and updates the caption and the four dot indicators.
 * autochange starts a background thread that posts message 1001 every three seconds; the handler
 * then moves the pager one page on the main thread. A touch stops the thread and lifting the
 * finger starts a new one. The buy button starts a purchase through the IabHelper held by
 * ResourceManager's homeActivity, and the outcome is stored in shared preferences.
 */
package com.velvatra.safebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemaster.R;

import java.util.ArrayList;

public class SafeBoxGuideActivity extends Activity {

	private ImageView mPage0, mPage1, mPage2, mPage3;
	private ViewPager mViewPager;

	private Adapter adapter = null;
	private ArrayList<MenuInfo> pageInfos = new ArrayList<MenuInfo>();

	/**
	 * Holds whole seconds, since both readings are divided by 1000, and is reset each time a
	 * thread starts.
	 */
	private long lastSendTime = 0;
	/**
	 * Volatile because the main thread writes it while the background loop reads it.
	 */
	private volatile boolean isrunning = false;
	/** The one page-changing thread that may run; an older one ends when a newer one starts. */
	private volatile Thread autoThread = null;

	/**
	 * Absolute pager position, not the modulo index; refreshUI increments it and onPageSelected
	 * overwrites it.
	 */
	private int curpage = 0;

	private TextView pageinfo_txt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.safebox_guide);

		init();

		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		mPage3 = (ImageView) findViewById(R.id.page3);
		pageinfo_txt = (TextView) findViewById(R.id.pageinfo_txt);

		mViewPager = (ViewPager) findViewById(R.id.box_guide_viewpager);

		adapter = new Adapter();
		mViewPager.setAdapter(adapter);
		// Keeps three pages on each side of the current one alive, so the next auto-advanced page
		// is usually built already.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing stops the running loop so auto-advance cannot move the page under
					// the user's finger.
					isrunning = false;
					break;
				case MotionEvent.ACTION_UP:
					// Lifting the finger starts a fresh thread, and the autoThread check ends any
					// older one that is still looping.
					autochange();
					break;
				}
				// Returning false lets the ViewPager still receive the touch and handle the swipe.
				return false;
			}
		});

		autochange();
	}

	private void init() {
		pageInfos.add(new MenuInfo(MenuInfo.BOX_GUIDE_PAGE0, getResources().getString(R.string.box_buynow_page_txt1), R.drawable.box_buynow_page_iv1));
		pageInfos.add(new MenuInfo(MenuInfo.BOX_GUIDE_PAGE1, getResources().getString(R.string.box_buynow_page_txt2), R.drawable.box_buynow_page_iv2));
		pageInfos.add(new MenuInfo(MenuInfo.BOX_GUIDE_PAGE2, getResources().getString(R.string.box_buynow_page_txt3), R.drawable.box_buynow_page_iv3));
		pageInfos.add(new MenuInfo(MenuInfo.BOX_GUIDE_PAGE3, getResources().getString(R.string.box_buynow_page_txt4), R.drawable.box_buynow_page_iv4));
	}

	// Advances the guide page every 3 seconds while running
	private void autochange() {
		// Set before the thread starts so the loop condition holds on its first check.
		isrunning = true;
		autoThread = new Thread() {
			public void run() {
				lastSendTime = System.currentTimeMillis() / 1000;
				// Exits when isrunning is cleared or when autochange has replaced autoThread with
				// a newer thread.
				while (isrunning && autoThread == this) {
					long now = System.currentTimeMillis() / 1000;
					// Compares whole seconds for equality: with lastSendTime 100 the message goes
					// out once the clock reads 103, and 103 becomes the new base.
					if (now - lastSendTime == 3) {
						lastSendTime = now;
						// Posts to the handler instead of calling the pager, because the ViewPager
						// must be changed on the main thread.
						handler.sendEmptyMessage(1001);
					}
				}
			};
		};
		autoThread.start();
	}

	private void refreshUI() {
		curpage++;
		// setCurrentItem fires onPageSelected, which sets curpage to the same value again and
		// refreshes the caption and dots.
		mViewPager.setCurrentItem(curpage);
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so its messages are
	 * handled on that thread.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1001: {
				refreshUI();
				break;
			}
			}
		}

	};

	private class Adapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			// An effectively unbounded count lets the user and the timer keep moving forward while
			// the four images repeat.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView imageView = new ImageView(SafeBoxGuideActivity.this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Wraps the position onto the four entries; position 6, for example, shows the third
			// image.
			imageView.setImageResource(pageInfos.get(position % pageInfos.size()).iconResId);
			((ViewPager) container).addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The view removed here is the one instantiateItem added, which is why
			// isViewFromObject can compare by identity.
			ImageView imageView = (ImageView) object;
			((ViewPager) container).removeView(imageView);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			curpage = position;
			pageinfo_txt.setText(pageInfos.get(position % pageInfos.size()).title);

			// Exactly one dot gets the current-page drawable and the other three get the plain
			// one.
			switch (position % pageInfos.size()) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.box_page_now));

				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				mPage3.setImageDrawable(getResources().getDrawable(R.drawable.box_page));

				break;
			case 1:
				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.box_page_now));

				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				mPage3.setImageDrawable(getResources().getDrawable(R.drawable.box_page));

				break;
			case 2:
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.box_page_now));

				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				mPage3.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				break;
			case 3:
				mPage3.setImageDrawable(getResources().getDrawable(R.drawable.box_page_now));
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.box_page));
				break;
			}
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.box_btn_buynow:
			// The helper belongs to the home activity; if it is missing or its setup is not done,
			// the click is ignored.
			IabHelper mHelper = ResourceManager.instance().homeActivity.mHelper;
			if (mHelper == null || !mHelper.isIabHelperDone()) {
				return;
			}
			// Auto-advance stops while the purchase flow is shown; the failure path starts it
			// again.
			isrunning = false;
			// Request code 10001 comes back through onActivityResult, which passes it to the same
			// helper.
			mHelper.launchPurchaseFlow(this, "sku_safebox", 10001, mPurchaseFinishedListener);
			break;

		default:
			break;
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// Handle error
				autochange();
				
				// A failure stores 0 in the preferences file named KEY_PURCHASED, under a key of
				// the same name.
				SharedPreferences sp = getSharedPreferences("KEY_PURCHASED", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putInt("KEY_PURCHASED", 0);
				ed.commit();

				return;
			} else {
				MobclickAgent.onEvent(SafeBoxGuideActivity.this, "SAFEBOX_BUY_SUCC_COUNT");// 购买成功
				isrunning = false;
				// Success stores 1 in the same place, opens the password screen and finishes, so
				// back does not return to the guide.
				SharedPreferences sp = getSharedPreferences("KEY_PURCHASED", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putInt("KEY_PURCHASED", 1);
				ed.commit();

				startActivity(new Intent(SafeBoxGuideActivity.this, SafeBoxPassWordActivity.class));
				finish();
			}
		}
	};

	/**
	 * Passes every result to the home activity's helper first and lets the platform handle only
	 * what it declines.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!ResourceManager.instance().homeActivity.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag ends the background loop, which would otherwise keep posting after the
		// activity is gone.
		isrunning = false;
	}
}
