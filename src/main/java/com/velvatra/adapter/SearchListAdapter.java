/*
 * Shows search results as rows of file name and type icon, with the search key marked in red
 * inside each name. The caller owns the result list and key; getView reads the list on every bind,
 * so the caller must notify after changing it. Rows are recycled through a ViewHolder kept in the
 * view's tag, and the icon comes from a fixed order of file-type checks, with video, photo and APK
 * previews only when showThumb is on.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.Filetype;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.R;

import java.io.File;
import java.util.List;

public class SearchListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mcontext;
	private List<File> data;
	/**
	 * Text whose occurrences in file names are styled red through Util.gettextstyle; it is fixed
	 * for the adapter's lifetime, so a new search key needs a new adapter.
	 */
	private String key;

	public SearchListAdapter(Context context, List<File> data, String key) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.key = key;
		this.mcontext = context;
	}

	/**
	 * Caches the two child views of a row so recycled rows skip findViewById; stored as the row's
	 * tag.
	 */
	class ViewHolder {
		TextView textView;
		ImageView icon;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the File; callers look the file up in
		// their own list.
		return position;
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Both previews start null on every call, so a disabled or failed preview always falls
		// back to the type icon.
		Drawable icon = null;
		Bitmap icon_b = null;
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_searchlist_cell,
					null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.tvData);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.filetype_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Stops any pending image load for the file this recycled row showed before, so it
			// cannot overwrite the new icon.
			ImageLoader.getInstance().cancelDisplayTask(holder.icon);
		}
		final File file = data.get(position);
		
		holder.textView.setText(Util.gettextstyle(file.getName(), key,
				Color.RED));
		// Directories are tested before any file type, so a folder always gets the folder icon.
		if (file.isDirectory()) {
			holder.icon.setImageResource(R.drawable.foldericon);
		} else if (Filetype.isMusicType(file))
		{
			holder.icon.setImageResource(R.drawable.musicicon);
		} else if (Filetype.isVideoType(file))
		{
			// A video thumbnail is built synchronously during the bind, and only when showThumb is
			// on.
			if (ResourceManager.instance().showThumb)
				icon_b = Util.getThumb(file.getAbsolutePath());
			if (icon_b != null) {
				holder.icon.setImageBitmap(icon_b);
			} else {
				holder.icon.setImageResource(R.drawable.video);
			}
		} else if (Filetype.isPhotoType(file)) {
			if (ResourceManager.instance().showThumb) {
				ImageLoader.getInstance().displayImage(
						"file://" + file.getAbsolutePath(), holder.icon,
						ResourceManager.instance().options);
			} else {
				holder.icon.setImageResource(R.drawable.photo);
			}

		} else if (Filetype.isApkType(file))
		{
			// Falls back to the generic apk icon when previews are off or no icon could be loaded.
			if (ResourceManager.instance().showThumb)
				icon = Util.loadApkFileIcon(mcontext, file.getAbsolutePath());
			if (icon != null) {
				holder.icon.setImageDrawable(icon);
			} else {
				holder.icon.setImageResource(R.drawable.apkicon);
			}
		} else if (Filetype.isWordType(file)) {
			holder.icon.setImageResource(R.drawable.word);
		} else if (Filetype.isExcelType(file)) {
			holder.icon.setImageResource(R.drawable.excel);
		} else if (Filetype.isPdfType(file)) {
			holder.icon.setImageResource(R.drawable.pdf);
		} else if (Filetype.isPptType(file)) {
			holder.icon.setImageResource(R.drawable.ppt);
		} else if (Filetype.isTxtType(file)) {
			holder.icon.setImageResource(R.drawable.txt);
		} else if (Filetype.isXmlType(file)) {
			holder.icon.setImageResource(R.drawable.xml);
		} else if (Filetype.isZipType(file)) {
			holder.icon.setImageResource(R.drawable.zip);
		} else if (Filetype.isRarType(file)) {
			holder.icon.setImageResource(R.drawable.rar);
		} else if (Filetype.isEbookType(file)) {
			holder.icon.setImageResource(R.drawable.e_book);
		} else if (Filetype.isHtmlType(file)) {
			holder.icon.setImageResource(R.drawable.html);
		} else {
			// Files matching none of the checks get the unknow icon.
			holder.icon.setImageResource(R.drawable.unknow);
		}

		return convertView;
	}
}
