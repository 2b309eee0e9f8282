/*
 * Shows the local file browser as swipeable tabs: one or two storage pages, then root directory,
 * favorite and inbox pages, each a LocalFileManagerFragment. onCreateView fills the tab titles,
 * builds the adapter that creates the page fragments, wires the tab indicator, and applies any
 * path that jumpToPath stored before the view existed. Menu, back, view-mode and refresh calls
 * from the host go to the current page or to every page through the adapter's fragment list. A
 * banner ad is added unless the "KEY_PURCHASED" preference is nonzero, and it is destroyed with
 * its view.
 */
package com.velvatra.filemaster;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.viewpagerindicator.TabPageIndicator;
import com.velvatra.common.FragmentType;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;

import java.util.ArrayList;

public class FolderViewPagerFragment extends CommonFragment {

	/**
	 * Rebuilt on every onCreateView; the methods below read its private mFragments list directly,
	 * which the enclosing class may do with an inner class.
	 */
	public ColorPagerAdapter mAdapter;
	private ViewPager mViewPage;
	/**
	 * The storage tabs: the first external path, and the second when there is one. The three
	 * fixed tabs follow them.
	 */
	private final int storageTabs = Math.min(ResourceManager.ExternalStoragepaths.size(), 2);
	/**
	 * Sized for the storage tabs plus three fixed tabs, so titles line up with the adapter's pages.
	 */
	private final String[] CONTENT = new String[storageTabs + 3];
	private SlidingMenu mSlidingMenu;
	/**
	 * Holds a path requested by jumpToPath while the pager or adapter is not yet built;
	 * onCreateView applies it.
	 */
	private String jumpPath = null;
	protected AdView adview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The cast requires HomeActivity as host; its sliding menu's touch mode follows the
		// selected page.
		HomeActivity homeAct = (HomeActivity) getActivity();
		mSlidingMenu = homeAct.getSlidingMenu();

		// Titles must be filled before the indicator asks getPageTitle for them.
		initContent();

		rootView = inflater.inflate(R.layout.category_pager_fragment, null);

		mViewPage = (ViewPager) rootView.findViewById(R.id.pager);
		// Built after mViewPage is assigned, because the adapter constructor hands mViewPage to
		// every page. The child fragment manager nests the pages inside this fragment.
		mAdapter = new ColorPagerAdapter(getChildFragmentManager());
		mViewPage.setAdapter(mAdapter);

		TabPageIndicator indicator = (TabPageIndicator) rootView
				.findViewById(R.id.indicator);
		indicator.setViewPager(mViewPage);
		indicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageSelected(int position) {

						// mFragments holds the live instance for each position, because
						// instantiateItem stores what the fragment manager returns.
						CommonFragment fragment = (CommonFragment) mAdapter.mFragments
								.get(position);
						fragment.onPageSelected();

						// only the first page lets the sliding menu open from anywhere
						switch (position) {

						case 0:
							mSlidingMenu
									.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
							break;
						default:
							mSlidingMenu
									.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
							break;
						}
					}
				});

		// Gives the pager the same fixed id on every build, replacing the id from the layout.
		mViewPage.setId("VP".hashCode());
		// A limit equal to the page count keeps every page created, so the loops over mFragments
		// reach pages that exist; with two storage paths this is 5.
		mViewPage.setOffscreenPageLimit(mAdapter.getCount());

		// Matches the mode onPageSelected gives page 0, the page shown by default.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		if (jumpPath == null)
			mViewPage.setCurrentItem(0);
		else {
			jumpToPath(jumpPath);
			// applied once: a later view keeps the user's place
			jumpPath = null;
		}

		/*
		 * banner
		 */
		SharedPreferences settings = getActivity().getSharedPreferences(
				"KEY_PURCHASED", Context.MODE_PRIVATE);
		// A missing key reads as 0, so the banner shows until a nonzero value is stored.
		int isPurchased = settings.getInt("KEY_PURCHASED", 0);

		if (isPurchased == 0) {
			LinearLayout ad_layout = (LinearLayout) rootView
					.findViewById(R.id.ad_layout);
			adview = new AdView(getActivity(), AdSize.BANNER,
					"YOUR_AD_UNIT_ID");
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

		// Rebuilds the action bar so onCreateOptionMenu's items replace those another screen left.
		getActivity().supportInvalidateOptionsMenu();
	}

	private void initContent() {
		try {
			CONTENT[0] = getString(R.string.sdcard);
			// storageTabs is at most 2, so only the two-path case needs a second storage title.
			switch (storageTabs) {
			case 2:
				CONTENT[1] = getString(R.string.sdcard01);
				break;
			}

			// The fixed tabs follow the storage tabs. With one path, phone memory is index 1; with
			// two or more, it is index 2.
			CONTENT[storageTabs] = getString(R.string.phone_memory);
			CONTENT[storageTabs + 1] = getString(R.string.favorite);
			CONTENT[storageTabs + 2] = getString(R.string.inbox);
		
		} catch (Exception ignored) {
		}
	}

	@Override
	public void refreshWhenHideChange() {

		// Each page gets the call, not only the visible one, since all pages stay created.
		for (int i = 0; i < mAdapter.mFragments.size(); i++) {
			CommonFragment fragment = (CommonFragment) mAdapter.mFragments
					.get(i);
			fragment.refreshWhenHideChange();
		}

	}

	@Override
	public void refreshWhenThumbChange() {
		for (int i = 0; i < mAdapter.mFragments.size(); i++) {
			CommonFragment fragment = (CommonFragment) mAdapter.mFragments
					.get(i);
			fragment.refreshWhenThumbChange();
		}
	}

	@Override
	public void onCreateOptionMenu(Menu menu) {
		// getString needs an attached activity, so nothing is added while detached; clear drops
		// items another fragment added.
		if (this.isAdded()) {
			menu.clear();
			
			// Order values 1 to 5 fix the item order; refresh and search always show, the other
			// three move to the overflow when the bar is full.
			menu.add(0, MenuInfo.TOPMENU_REFRESH, 1, getString(R.string.refresh))
					.setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, MenuInfo.TOPMENU_SEARCH, 2, getString(R.string.search))
					.setIcon(R.drawable.main_top_search)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MenuInfo.TOPMENU_SHOWVIEW, 3, getString(R.string.showview))
					.setIcon(R.drawable.main_top_view_way)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, MenuInfo.TOPMENU_SORT, 4, getString(R.string.sort))
					.setIcon(R.drawable.main_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, MenuInfo.TOPMENU_CREATE, 5, getString(R.string.create))
					.setIcon(R.drawable.main_createnew)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	protected void loadingUI() {
		// INVISIBLE hides the pager while keeping its space in the layout.
		rootView.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onBackPressed() {

		// Back goes to the visible page, and its result is returned unchanged to the caller.
		CommonFragment fragment = (CommonFragment) mAdapter.mFragments
				.get(mViewPage.getCurrentItem());
		return fragment.onBackPressed();

	}

	/**
	 * Only TOPMENU_SHOWVIEW (view mode) is handled here. Every other item goes to the current page,
	 * and every page is a LocalFileManagerFragment.
	 */
	@Override
	protected void topmenu_control(int num) {

		// The cast holds because the adapter fills mFragments only with LocalFileManagerFragment.
		LocalFileManagerFragment fragment = (LocalFileManagerFragment) mAdapter.mFragments
				.get(mViewPage.getCurrentItem());

		if (num == MenuInfo.TOPMENU_SHOWVIEW) {
			// View mode is picked here, using the current page's frag_type.
			showviewdialog(fragment.frag_type);

		} else
			fragment.topmenu_control(num);

	}

	@Override
	protected void switchViewType() {

		for (int i = 0; i < mAdapter.mFragments.size(); i++) {
			CommonFragment fragment = (CommonFragment) mAdapter.mFragments
					.get(i);
			fragment.switchViewType();
		}

	}

	@Override
	public void jumpToPath(String path) {

		// Until the pager and adapter exist, the path is kept for onCreateView; the adapter always
		// builds at least four pages, so getItem(1) finds one.
		if (mViewPage == null || mAdapter == null
				|| mAdapter.getItem(1) == null) {
			jumpPath = path;
		} else {

			// Checked before the storage roots, so a download path inside storage opens on the
			// inbox page, index 4 with two storage paths or 3 with one.
			if (path.startsWith(ResourceManager.DOWNLOAD_PATH)) {
				
				mViewPage.setCurrentItem(storageTabs + 2, true);
				CommonFragment f = (CommonFragment) mAdapter.getItem(storageTabs + 2);
				f.jumpToPath(path);
				
			} else if (path.startsWith(ResourceManager.ExternalStoragepaths.get(0))) {
				
				mViewPage.setCurrentItem(0);
				CommonFragment f = (CommonFragment) mAdapter.getItem(0);
				f.jumpToPath(path);
				
			} else if (ResourceManager.ExternalStoragepaths.size() > 1
					&& path.startsWith(ResourceManager.ExternalStoragepaths
							.get(1))) {
				// More than one path means storageTabs is 2, so index 1 is the second storage page
				// here.
				mViewPage.setCurrentItem(1);
				CommonFragment f = (CommonFragment) mAdapter.getItem(1);
				f.jumpToPath(path);
			} else {
				
				// A path under no storage root and not under the download path opens on the root
				// directory page.
				mViewPage.setCurrentItem(storageTabs, true);
				CommonFragment f = (CommonFragment) mAdapter.getItem(storageTabs);
				f.jumpToPath(path);
			}

		}

	}

	public class ColorPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Positions match CONTENT: storage pages first, then root directory, favorite and inbox.
		 */
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public ColorPagerAdapter(FragmentManager fm) {
			super(fm);

			LocalFileManagerFragment fragment0 = new LocalFileManagerFragment();
			fragment0.setFragmentType(FragmentType.TYPE_SDCARD);
			// mViewPage is read from the outer fragment at construction time, so each page gets
			// the pager onCreateView just found.
			fragment0.setViewPager(mViewPage);
			mFragments.add(fragment0);
			// The second storage page is added when there is a second path, matching initContent.
			switch (storageTabs) {
			case 2:
				LocalFileManagerFragment fragment01 = new LocalFileManagerFragment();
				fragment01.setFragmentType(FragmentType.TYPE_SDCARD01);
				fragment01.setViewPager(mViewPage);
				mFragments.add(fragment01);
				break;
			}
			LocalFileManagerFragment fragment = new LocalFileManagerFragment();
			fragment.setFragmentType(FragmentType.TYPE_ROOTDIR);
			fragment.setViewPager(mViewPage);
			mFragments.add(fragment);

			LocalFileManagerFragment fragment2 = new LocalFileManagerFragment();
			fragment2
					.setFragmentType(FragmentType.TYPE_FAVORITE);
			fragment2.setViewPager(mViewPage);
			mFragments.add(fragment2);

			LocalFileManagerFragment fragment3 = new LocalFileManagerFragment();
			fragment3.setFragmentType(FragmentType.TYPE_INBOX);
			fragment3.setViewPager(mViewPage);
			mFragments.add(fragment3);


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
			// Without this, after a restore the list would still point at the new, unattached
			// fragments made in the constructor.
			mFragments.set(position, fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// getCount is mFragments.size(), which equals CONTENT.length (storageTabs + 3), so the
			// modulo leaves each valid position unchanged.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

	}

}
