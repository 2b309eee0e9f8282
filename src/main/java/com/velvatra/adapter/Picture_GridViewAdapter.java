/*
 * Feeds a grid of picture thumbnails from the fragment's shared arraylist, with a check icon and
 * highlight overlay reflecting the fragment's selection state. The constructor fixes the cell
 * height once from the screen width and thumbnail dimensions, and getView applies it to every cell
 * before loading the image through the shared image loader. The fragment changes the list or
 * selection and then calls updata or notifyDataSetChanged to refresh the grid.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemaster.R;

import java.io.File;
import java.util.List;

public class Picture_GridViewAdapter extends BaseAdapter {

	private List<File> picturelist;
	private LayoutInflater mInflater;
	private Context mcontext;
	/**
	 * Built once in the constructor and shared by every cell.
	 */
	private AbsListView.LayoutParams mImageViewLayoutParams;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	/**
	 * -1 marks the action bar height as not yet resolved; getView resolves it on its first call.
	 */
	private int mActionBarHeight = -1;
	private LocalFileManagerFragment mParent;

	public Picture_GridViewAdapter(Context context,
			LocalFileManagerFragment parent) {
		mParent = parent;
		mInflater = LayoutInflater.from(context);
		this.picturelist = parent.arraylist;
		this.mcontext = context;

		mImageThumbSize = mcontext.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = mcontext.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		// Columns are how many thumbnail-plus-spacing slots fit across the screen, and each cell
		// is as tall as a column is wide: with screen_w 720, size 100 and spacing 8 this gives 720
		// / 108 = 6 columns and a height of 720 / 6 - 8 = 112 pixels. screen_w must be at least
		// size plus spacing, or numcolumn is 0 and the next division throws.
		int numcolumn = (int) Math.floor(ResourceManager.screen_w
				/ (mImageThumbSize + mImageThumbSpacing));
		int columnWidth = (ResourceManager.screen_w / numcolumn)
				- mImageThumbSpacing;
		mImageViewLayoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, columnWidth);
	}

	/**
	 * Passes the shared list to Util.clear_noexistdata, then notifies the grid so every cell is
	 * rebound.
	 */
	public void updata() {
		Util.clear_noexistdata(picturelist);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return picturelist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the File at the position, which must lie below getCount.
		return picturelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentview, ViewGroup parent) {

		if (contentview == null) {
			contentview = mInflater.inflate(R.layout.pictureview_cell, null);
		}

		ImageView imageView = (ImageView) contentview
				.findViewById(R.id.imageItem);
		ImageView select_img = (ImageView) contentview
				.findViewById(R.id.select_img);
		ImageView select_bg_img = (ImageView) contentview
				.findViewById(R.id.select_bg_img);

		contentview.setBackgroundResource(R.drawable.listview_selector);
		// Resolved once: the theme's actionBarSize is converted to pixels, or set to 0 if the
		// theme lacks it, and later calls skip this block.
		if (mActionBarHeight < 0) {
			TypedValue tv = new TypedValue();
			if (mcontext.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true)) {
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, mcontext.getResources().getDisplayMetrics());
			} else {
				mActionBarHeight = 0;
			}
		}

		contentview.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));
		// Every cell ends up MATCH_PARENT wide and columnWidth tall, matching the column width
		// computed in the constructor.
		contentview.setLayoutParams(mImageViewLayoutParams);
		if (mParent.dir_isselected)
			select_img.setVisibility(View.VISIBLE);
		else
			select_img.setVisibility(View.GONE);

		File file = picturelist.get(position);
		// With showThumb off no image is loaded and every cell shows the same photo placeholder.
		if (ResourceManager.instance().showThumb)
			ImageLoader.getInstance().displayImage(
					"file://" + file.getAbsolutePath(), imageView,
					ResourceManager.instance().options);
		else
			imageView.setImageResource(R.drawable.photo);
		// Selected pictures get the selected check and a visible overlay; the else branch resets
		// both so a recycled cell does not keep an earlier cell's selection.
		if (mParent.dir_selected_list.contains(file)) {
			select_img.setBackgroundResource(R.drawable.item_selected);
			select_bg_img.setVisibility(View.VISIBLE);
		} else {
			select_img.setBackgroundResource(R.drawable.item_unselected);
			select_bg_img.setVisibility(View.GONE);
		}

		return contentview;
	}
}
