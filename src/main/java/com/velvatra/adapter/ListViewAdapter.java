/*
 * Binds each File of the fragment's shared arraylist to a list row showing name, modification
 * time, size and a type icon or thumbnail. The adapter holds the same List object as
 * LocalFileManagerFragment, so edits the fragment makes to that list appear once updata or
 * notifyDataSetChanged is called. Selection state is read on every bind from the fragment's
 * dir_isselected flag and dir_selected_list, so the fragment changes selection first and then
 * notifies the adapter to repaint.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.Filetype;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemaster.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ListViewAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Same List instance as the fragment's arraylist, not a copy; getCount and getView read it
	 * live, so if the fragment later assigns a new list to arraylist this adapter keeps showing
	 * the old one.
	 */
	private List<File> list;
	private LayoutInflater mInflater;
	private LocalFileManagerFragment mParent;

	public ListViewAdapter(Context mContext, LocalFileManagerFragment parent) {
		this.context = mContext;
		this.mParent = parent;
		this.list = parent.arraylist;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Passes the shared list to Util.clear_noexistdata and then asks the attached view to rebind
	 * its rows from the list's current contents.
	 */
	public void updata() {
		Util.clear_noexistdata(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {

		ImageView fileimage = null;
		if (convertview == null) {
			convertview = mInflater.inflate(R.layout.listview_cell, null);
			fileimage = (ImageView) convertview.findViewById(R.id.file_img);
		} else {
			fileimage = (ImageView) convertview.findViewById(R.id.file_img);
			// A recycled row may still have an image-loader request pending for the file it showed
			// before; cancelling it keeps that late image from landing on this row.
			ImageLoader.getInstance().cancelDisplayTask(fileimage);
		}
		TextView lab_file = (TextView) convertview.findViewById(R.id.lab_file);
		TextView lab_time = (TextView) convertview.findViewById(R.id.lab_time);
		TextView lab_size = (TextView) convertview.findViewById(R.id.lab_size);
		RelativeLayout select_check = (RelativeLayout) convertview
				.findViewById(R.id.select_check);
		ImageView select_icon = (ImageView) convertview
				.findViewById(R.id.select_icon);
		RelativeLayout file_img_bglayout = (RelativeLayout) convertview
				.findViewById(R.id.file_img_bglayout);

		// Backgrounds are reset on every bind because a recycled row can still carry the thumb_bg
		// frame set for an earlier photo or video row.
		convertview.setBackgroundResource(R.drawable.listview_selector);
		file_img_bglayout.setBackgroundResource(R.color.nullcolor);
		// Check icons show on all rows only while the fragment is in selection mode.
		if (mParent.dir_isselected)
			select_icon.setVisibility(View.VISIBLE);
		else
			select_icon.setVisibility(View.GONE);

		final File file = list.get(position);
		// File.equals compares abstract paths, so a row counts as selected when the selected list
		// holds a File with the same path; selected rows get a solid colour and white text, others
		// go back to the selector colour lists.
		if (mParent.dir_selected_list.contains(file)) {
			select_check.setBackgroundColor(context.getResources().getColor(
					R.color.select_on_color));
			select_icon
					.setBackgroundResource(R.drawable.item_selected);
			lab_file.setTextColor(Color.WHITE);
			lab_time.setTextColor(Color.WHITE);
			lab_size.setTextColor(Color.WHITE);
		} else {
			select_check.setBackgroundColor(context.getResources().getColor(
					R.color.nullcolor));
			select_icon
					.setBackgroundResource(R.drawable.item_unselected);
			lab_file.setTextColor(context.getResources().getColorStateList(
					R.color.cell_text_selector));
			lab_time.setTextColor(context.getResources().getColorStateList(
					R.color.cell_subtext_selector));
			lab_size.setTextColor(context.getResources().getColorStateList(
					R.color.cell_subtext_selector));
		}
		// Directories show an empty size; files get their byte length formatted through
		// Util.getdata.
		if (file.isDirectory()) {
			fileimage.setImageResource(R.drawable.foldericon);
			lab_size.setText("");
		} else {
			long filesize = file.length();
			lab_size.setText(Util.getdata(filesize));
			// The type checks run in this order and the first match wins, so a file matching two
			// types gets the earlier icon, and one matching none gets the unknow icon.
			if (Filetype.isMusicType(file))
			{
				fileimage.setImageResource(R.drawable.musicicon);
			} else if (Filetype.isVideoType(file))
			{
				Bitmap icon = null;
				// With showThumb off no thumbnail is built; a null thumbnail also falls back to
				// the plain video icon without the thumb_bg frame.
				if (ResourceManager.instance().showThumb)
					icon = Util.getThumb(file.getAbsolutePath());
				if (icon != null) {
					fileimage.setImageBitmap(icon);
					file_img_bglayout
							.setBackgroundResource(R.drawable.thumb_bg);
				} else {
					fileimage.setImageResource(R.drawable.video);
				}
			} else if (Filetype.isPhotoType(file))
			{
				if (ResourceManager.instance().showThumb) {
					ImageLoader.getInstance().displayImage(
							"file://" + file.getAbsolutePath(), fileimage,
							ResourceManager.instance().options);
					file_img_bglayout
							.setBackgroundResource(R.drawable.thumb_bg);
				} else {
					fileimage.setImageResource(R.drawable.photo);
				}
			} else if (Filetype.isApkType(file))
			{
				Drawable icon = null;
				// The APK's own icon is used only when showThumb is on and loading returns
				// non-null; otherwise the generic apk icon is shown.
				if (ResourceManager.instance().showThumb)
					icon = Util.loadApkFileIcon(context, file.getAbsolutePath());
				if (icon != null) {
					fileimage.setImageDrawable(icon);
				} else {
					fileimage.setImageResource(R.drawable.apkicon);
				}
			} else if (Filetype.isWordType(file))
			{
				fileimage.setImageResource(R.drawable.word);
			} else if (Filetype.isExcelType(file))
			{
				fileimage.setImageResource(R.drawable.excel);
			} else if (Filetype.isPdfType(file))
			{
				fileimage.setImageResource(R.drawable.pdf);
			} else if (Filetype.isPptType(file))
			{
				fileimage.setImageResource(R.drawable.ppt);
			} else if (Filetype.isTxtType(file))
			{
				fileimage.setImageResource(R.drawable.txt);
			} else if (Filetype.isXmlType(file))
			{
				fileimage.setImageResource(R.drawable.xml);
			} else if (Filetype.isZipType(file))
			{
				fileimage.setImageResource(R.drawable.zip);
			} else if (Filetype.isRarType(file))
			{
				fileimage.setImageResource(R.drawable.rar);
			} else if (Filetype.isEbookType(file))
			{
				fileimage.setImageResource(R.drawable.e_book);
			} else if (Filetype.isHtmlType(file))
			{
				fileimage.setImageResource(R.drawable.html);
			} else {
				fileimage.setImageResource(R.drawable.unknow);
			}
		}

		// Gives a four-digit year, month, day and 24-hour hours and minutes; File.lastModified
		// returns 0 for a missing file, which shows the start of the epoch in the device's time
		// zone.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = date.format(new Date(file.lastModified()));
		lab_time.setText(time);
		lab_file.setText(file.getName());
		return convertview;
	}
}
