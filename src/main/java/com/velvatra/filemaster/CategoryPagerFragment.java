/*
 * Shows five category pages (pictures, video, music, documents, apps) in a ViewPager with a tab
 * indicator, inside the HomeActivity sliding menu. The inner adapter builds one child fragment per
 * category, and this fragment passes refresh, view-type, back and menu actions on to those
 * children. Selecting a page notifies that child and changes how the sliding menu reacts to
 * swipes. When the stored purchase flag is 0, a banner ad is added and then destroyed with the
 * view. onCreateView must run before the other methods, since it creates mAdapter and mViewPage.
 */
package com.velvatra.filemaster;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.slidingmenu.lib.SlidingMenu;
import com.velvatra.common.FragmentType;
import com.velvatra.common.MenuInfo;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class CategoryPagerFragment extends CommonFragment {

	/**
	 * Tab titles in the adapter's page order; an entry stays null if initContent fails, and
	 * getPageTitle then shows an empty title.
	 */
	private String[] CONTENT = new String[5];
	private ViewPager mViewPage;
	public ColorPagerAdapter mAdapter;
	private SlidingMenu mSlidingMenu;
	protected AdView adview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast throws ClassCastException if the host is not a HomeActivity.
		HomeActivity homeAct=(HomeActivity)getActivity();
		mSlidingMenu = homeAct.getSlidingMenu();
		// Titles are filled before the indicator is attached, because setViewPager asks
		// getPageTitle for every tab.
		initContent();
		// The child fragment manager ties the pages to this fragment's lifecycle rather than the
		// activity's.
		mAdapter = new ColorPagerAdapter(getChildFragmentManager());

		rootView = inflater.inflate(R.layout.category_pager_fragment, null);
		mViewPage = (ViewPager) rootView.findViewById(R.id.pager);
		mViewPage.setAdapter(mAdapter);
		TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
		indicator.setViewPager(mViewPage);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				CommonFragment fragment = (CommonFragment) mAdapter.mFragments.get(position);
				fragment.onPageSelected();
				// Only the first tab lets the sliding menu be opened by a full-screen swipe
				switch (position) {
				case 0:
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The id comes from a constant string, so it is the same on every creation and saved pager
		// state is found again on restore.
		mViewPage.setId("VP".hashCode());
		mViewPage.setCurrentItem(0);
		// With five pages, a limit of 4 keeps every page alive from any position, so no child is
		// destroyed while swiping.
		mViewPage.setOffscreenPageLimit(4);
		// setCurrentItem(0) on the starting page fires no selection callback, so the touch mode
		// for page 0 is set here directly.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		// A missing key reads as 0, so the ad is shown unless the flag was saved as nonzero.
		int isPurchased = getActivity().getSharedPreferences("KEY_PURCHASED", 0).getInt("KEY_PURCHASED", 0);
		if (isPurchased == 0) {
			LinearLayout ad_layout=(LinearLayout)rootView.findViewById(R.id.ad_layout);
			adview = new AdView(getActivity(), AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			ad_layout.addView(adview);
			adview.loadAd(new AdRequest());
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Each new view makes its own banner, so the old one goes with its view.
		if (adview != null)
			adview.destroy();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces the action bar menu to be rebuilt each time this screen comes back into view.
		getActivity().supportInvalidateOptionsMenu();
	}

	private void initContent() {
		// Any failure here is swallowed and leaves the remaining entries null.
		try {
			CONTENT[0] = getString(R.string.image);// 图片
			CONTENT[1] = getString(R.string.video);// 视频
			CONTENT[2] = getString(R.string.audio);// 音频
			CONTENT[3] = getString(R.string.document);// 文档
			CONTENT[4] = getString(R.string.app);// 应用
		} catch (Exception e) {
		}
	}

	public class ColorPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		public ColorPagerAdapter(FragmentManager fm) {
			super(fm);
			CommonFragment fragment1 = new LocalFileManagerFragment();
			fragment1.setFragmentType(FragmentType.TYPE_PICTURE);
			mFragments.add(fragment1);
			CommonFragment fragment2 = new LocalFileManagerFragment();
			fragment2.setFragmentType(FragmentType.TYPE_VIDEO);
			mFragments.add(fragment2);
			CommonFragment fragment3 = new LocalFileManagerFragment();
			fragment3.setFragmentType(FragmentType.TYPE_MUSIC);
			mFragments.add(fragment3);
			CommonFragment fragment4 = new LocalFileManagerFragment();
			fragment4.setFragmentType(FragmentType.TYPE_DOCUMENT);
			mFragments.add(fragment4);
			CommonFragment fragment5 = new AppFragment();
			fragment5.setFragmentType(FragmentType.TYPE_APP);
			mFragments.add(fragment5);

		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {

			return mFragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A restored pager shows the pages the fragment manager kept, so the list takes those.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			mFragments.set(position, fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index within 0–4; for example, position 7 would read
			// CONTENT[2].
			String title = CONTENT[position % CONTENT.length];
			return title != null ? title.toUpperCase() : "";
		}
	}

	@Override
	public void refreshWhenThumbChange() {
		for (int i = 0; i < mAdapter.mFragments.size(); i++) {
			CommonFragment fragment = (CommonFragment) mAdapter.mFragments.get(i);
			fragment.refreshWhenThumbChange();
		}
	}

	@Override
	public void onCreateOptionMenu(Menu menu) {
		// getString needs an attached fragment, so a detached call adds no items.
		if (!isAdded()) {
			return;
		}
		// Clearing first stops repeated calls from adding the same items twice.
		menu.clear();
		menu.add(0, MenuInfo.TOPMENU_REFRESH, 1, this.getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MenuInfo.TOPMENU_SEARCH, 2, getString(R.string.search)).setIcon(R.drawable.main_top_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MenuInfo.TOPMENU_SHOWVIEW, 3, getString(R.string.showview)).setIcon(R.drawable.main_top_view_way).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);// 选择显示方式

		menu.add(0, MenuInfo.TOPMENU_SORT, 4, getString(R.string.sort)).setIcon(R.drawable.main_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	protected void loadingUI() {
		// INVISIBLE hides the pages but keeps their layout space.
		rootView.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onBackPressed() {
		// The pager's current index is also the list index, because pages were added in tab order.
		CommonFragment fragment = (CommonFragment) mAdapter.mFragments.get(mViewPage.getCurrentItem());
		return fragment.onBackPressed();
	}

	@Override
	protected void topmenu_control(int num) {
		CommonFragment fragment = (CommonFragment) mAdapter.mFragments.get(mViewPage.getCurrentItem());
		// The view-mode menu item is handled here; everything else goes to the current page
		if (num == MenuInfo.TOPMENU_SHOWVIEW) {
			showviewdialog(fragment.frag_type);
		} else {
			fragment.topmenu_control(num);
		}
	}

	@Override
	protected void switchViewType() {
		// All pages switch, not only the visible one, so the pages off screen match when swiped
		// to.
		for (int i = 0; i < mAdapter.mFragments.size(); i++) {
			CommonFragment fragment = (CommonFragment) mAdapter.mFragments.get(i);
			fragment.switchViewType();
		}
	}
}
