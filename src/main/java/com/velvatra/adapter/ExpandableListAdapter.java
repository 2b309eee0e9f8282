/*
 * Backs a two-level expandable file list: six fixed group headings read from string resources,
 * each paired by index with one inner list of File objects that Util.sortlist builds from the
 * parent fragment's arraylist. Group rows show the heading, the child count and an open or closed
 * arrow. Child rows show name, size, modified time and an icon chosen by file type, with
 * thumbnails when ResourceManager.instance().showThumb is set. Selection mode and highlight are
 * read from the fragment on every bind, so the fragment has to call notifyDataSetChanged after
 * changing them.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter{

	private Context mcontext;

	private LayoutInflater mInflater;
	// 父列表
	private String[] titles;
	// 子列表
	private List<List<File>> mainlists;
	/**
	 * Owning fragment; its arraylist seeds the groups, and its dir_isselected flag and
	 * dir_selected_list are read on each child bind.
	 */
	private LocalFileManagerFragment  mParent;
	
	/**
	 * Titles are read in a fixed order (folder, document, audio, image, video, other). Index i of
	 * titles labels mainlists.get(i), so Util.sortlist must return at least six inner lists in
	 * that same order, or getChildrenCount throws.
	 */
	public ExpandableListAdapter(Context context, LocalFileManagerFragment parent){
		mcontext = context;
		mParent = parent;
		Resources r = mcontext.getResources();
		mInflater = LayoutInflater.from(context);
	     String[] title = {
	                r.getString(R.string.folder),
	                r.getString(R.string.document),
	                r.getString(R.string.audio),
	                r.getString(R.string.image),
	                r.getString(R.string.video),
	                r.getString(R.string.other)
	            };
	     this.titles = title;
	     // Groups are built once here; later refreshes go through changedata.
	     this.mainlists = Util.sortlist(mParent.arraylist);
	}
	
	/**
	 * Runs the new list through Util.clear_noexistdata, then regroups it with Util.sortlist and
	 * returns the new groups. It does not call notifyDataSetChanged, so the caller must do that.
	 */
	public List<List<File>> changedata(List<File> list){
		// The old outer list is emptied in place, so any caller still holding the list returned by
		// an earlier call sees it become empty.
		mainlists.clear();
		Util.clear_noexistdata(list);
		mainlists = Util.sortlist(list);
		return mainlists;
	}
	
	@Override	//获取父列表项的数量
	public int getGroupCount() {		
		// Always six groups, even when a group has no files; an empty group still draws with a
		// count of "(0)".
		return titles.length;
	}

	@Override	//获取指定父列表项的子列表项数量
	public int getChildrenCount(int groupPosition) {
		return mainlists.get(groupPosition).size();
	}

	@Override	//获取指定父列表项的数据
	public Object getGroup(int groupPosition) {
		return titles[groupPosition];
	}

	@Override	//获取指定父列表项的指定子列表项数据
	public File getChild(int groupPosition, int childPosition) {
		return mainlists.get(groupPosition).get(childPosition);
	}

	@Override	//获取父列表项id
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override	//获取子列表项id
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are child positions only, so they repeat across groups: the first child of
		// every group has id 0.
		return childPosition;
	}
	
	@Override   
	public boolean hasStableIds() {  
	        return true;
	} 
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override	//获取父列表项对应的试图
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, because every field below is set again on each call.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.expandablelist_cell, null);
		} 		
		    TextView title_txt = (TextView) convertView.findViewById(R.id.title_txt);
		    TextView count_txt = (TextView) convertView.findViewById(R.id.count_txt);
		    ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
		    title_txt.setText(titles[groupPosition]);
		    // The count is the live size of this group's list, for example "(12)" for twelve
		    // files.
		    count_txt.setText("(" + mainlists.get(groupPosition).size() + ")");
		    convertView.setTag(R.id.dir_expandablelistview, groupPosition);
		    // Group rows store -1 under dir_gridview, while child rows store their child index
		    // under the same tag id. The -1 tells a group row apart from a child row.
		    convertView.setTag(R.id.dir_gridview, -1);
		    if (isExpanded) {
		        iv.setBackgroundResource(R.drawable.expandablelistadapter_group_open);
		    } else {
		        iv.setBackgroundResource(R.drawable.expandablelistadapter_group_closed);
		    }
		return convertView;
	}

	@Override	//获取子列表项对应的试图
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertview, ViewGroup parent) {
		ImageView fileimage ;
		// Only a recycled row can still have an ImageLoader task loading another file's photo into
		// it. That task is cancelled first so a late result cannot overwrite this row's icon.
		if(convertview == null){
			convertview = mInflater.inflate(R.layout.listview_cell, null);
			fileimage = (ImageView) convertview.findViewById(R.id.file_img);
		} else {
			fileimage = (ImageView) convertview.findViewById(R.id.file_img);
			ImageLoader.getInstance().cancelDisplayTask(fileimage);
		}
		TextView lab_file = (TextView) convertview.findViewById(R.id.lab_file);		
		TextView lab_time = (TextView) convertview.findViewById(R.id.lab_time);		
		TextView lab_size = (TextView)convertview.findViewById(R.id.lab_size);
		RelativeLayout select_check = (RelativeLayout) convertview.findViewById(R.id.select_check);
		ImageView select_icon = (ImageView) convertview.findViewById(R.id.select_icon);
		RelativeLayout file_img_bglayout = (RelativeLayout) convertview.findViewById(R.id.file_img_bglayout);
		// Reset on every bind, because the photo and video branches below set thumb_bg; without
		// this, a recycled row would keep the frame on a plain icon.
		file_img_bglayout.setBackgroundResource(R.color.nullcolor);
		
		
            convertview.setBackgroundResource(R.drawable.listview_selector);
		
		if (mParent.dir_isselected) {
			select_icon.setVisibility(View.VISIBLE);
		} else {
			select_icon.setVisibility(View.GONE);
		}
		File file = mainlists.get(groupPosition).get(childPosition);
		// Highlight depends on membership in the fragment's selection list. File.equals compares
		// pathnames, so a different File object for the same path still counts as selected.
		if (mParent.dir_selected_list.contains(file)) {
			select_check.setBackgroundColor(mcontext.getResources().getColor(R.color.select_on_color));
			select_icon.setBackgroundResource(R.drawable.item_selected);
			lab_file.setTextColor(Color.WHITE);
			lab_time.setTextColor(Color.WHITE);
			lab_size.setTextColor(Color.WHITE);
		} else {
			select_check.setBackgroundColor(mcontext.getResources().getColor(R.color.nullcolor));
			select_icon.setBackgroundResource(R.drawable.item_unselected);
			lab_file.setTextColor(this.mcontext.getResources().getColorStateList(
					R.color.cell_text_selector));
			lab_time.setTextColor(this.mcontext.getResources().getColorStateList(
					R.color.cell_subtext_selector));
			lab_size.setTextColor(this.mcontext.getResources().getColorStateList(
					R.color.cell_subtext_selector));
		}
		// Directories get the folder icon and an empty size text; only regular files show
		// File.length() formatted by Util.getdata.
		if (file.isDirectory()) {
			
			fileimage.setImageResource(R.drawable.foldericon);
			lab_size.setText("");
		} else {
			long filesize = file.length();
			
			lab_size.setText(Util.getdata(filesize));
			
             // The type tests run top to bottom and the first match wins, so a file that passes
             // several Filetype checks gets the earlier icon.
             if (Filetype.isMusicType(file)) {
				
				fileimage.setImageResource(R.drawable.musicicon);
				
			} else if (Filetype.isVideoType(file)) {
				Bitmap icon = null;
				// Util.getThumb is called on the binding thread only when showThumb is on. A null
				// result, or showThumb off, falls back to the generic video icon.
				if(ResourceManager.instance().showThumb) {
				icon = Util.getThumb(file.getAbsolutePath());
				}
				if(icon != null) {
					fileimage.setImageBitmap(icon);
					file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
				} else {
					fileimage.setImageResource(R.drawable.video);
				}

			} else if (Filetype.isPhotoType(file)) {
				if(ResourceManager.instance().showThumb) {
					ImageLoader.getInstance().
					displayImage("file://"
							+ file.getAbsolutePath(), fileimage, ResourceManager.instance().options);
					file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
				} else {
					fileimage.setImageResource(R.drawable.photo);
				}
			} else if (Filetype.isApkType(file)) {
				   Drawable icon = null;
				   // The APK icon comes from Util.loadApkFileIcon only when showThumb is on; a
				   // null result falls back to apkicon.
				   if(ResourceManager.instance().showThumb) {
				   icon = Util.loadApkFileIcon(mcontext, file.getAbsolutePath());
				   }
				   if(icon != null) {
						fileimage.setImageDrawable(icon); 
					} else {
						fileimage.setImageResource(R.drawable.apkicon);
					}

			} else if (Filetype.isWordType(file)) {

				fileimage.setImageResource(R.drawable.word);

			} else if(Filetype.isExcelType(file)){
				fileimage.setImageResource(R.drawable.excel);
			} else if(Filetype.isPdfType(file)){
				fileimage.setImageResource(R.drawable.pdf);
			} else if(Filetype.isPptType(file)){
				fileimage.setImageResource(R.drawable.ppt);
			} else if(Filetype.isTxtType(file)){
				fileimage.setImageResource(R.drawable.txt);
			} else if(Filetype.isXmlType(file)){
				fileimage.setImageResource(R.drawable.xml);
			} else if(Filetype.isZipType(file)){
				fileimage.setImageResource(R.drawable.zip);
			} else if(Filetype.isRarType(file)){
				fileimage.setImageResource(R.drawable.rar);
			} else if(Filetype.isEbookType(file)){
				fileimage.setImageResource(R.drawable.e_book);
			} else if(Filetype.isHtmlType(file)){
				fileimage.setImageResource(R.drawable.html);
			} else{
				fileimage.setImageResource(R.drawable.unknow);
			}
	}
		// The modified time uses the pattern year-month-day hour:minute, in the default locale and
		// time zone.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = date.format(file.lastModified());
		lab_time.setText(time);
		lab_file.setText(file.getName());
		// Child rows carry both the group index and the child index under the same two tag ids as
		// group rows.
		convertview.setTag(R.id.dir_expandablelistview, groupPosition);
	    convertview.setTag(R.id.dir_gridview, childPosition);
		return convertview;
	}

}
