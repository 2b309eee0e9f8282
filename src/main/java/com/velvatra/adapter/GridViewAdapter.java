/*
 * Feeds a grid of files from the parent fragment's arraylist. Because the field holds that same
 * List object, changes the fragment makes appear after updata or notifyDataSetChanged. Each cell
 * shows the file name and a type icon. Photo thumbnails load through ImageLoader, and video and
 * APK icons through Util, when ResourceManager's showThumb is set. Cells are recycled with a
 * ViewHolder kept as the view's tag, and selection mode and highlight are read from the fragment
 * on every bind.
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
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	private Context context;
    private LayoutInflater mInflater;
    /**
     * Same List object as the fragment's arraylist, assigned by reference in the constructor, so
     * adding to or clearing it there changes this grid.
     */
    private List<File> list;
    private LocalFileManagerFragment mParent;

    public GridViewAdapter(Context mContext, LocalFileManagerFragment parent) {
    	mParent = parent;
        context = mContext;
        mInflater = LayoutInflater.from(context);
        list = parent.arraylist;
    }
    
    /**
     * Passes the shared list to Util.clear_noexistdata, then has the grid query its count again
     * and rebind every visible cell.
     */
    public void updata() {
    	Util.clear_noexistdata(list);
    	notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		// The count is the live size of the shared list, so it must not change between this call
		// and the getView calls that follow without a notify.
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Always null, and getItemId always 0; callers read the file from the fragment's list by
		// position instead.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int arg0, View convertview, ViewGroup arg2) {
		ViewHolder holder;
        // Child views are looked up only when a cell is first inflated. The holder stored as the
        // tag saves later binds from calling findViewById.
        if (convertview == null) {
        	convertview = mInflater.inflate(R.layout.gridview_cell, null);
        	holder = new ViewHolder();
            holder.fileName = (TextView) convertview.findViewById(R.id.filename);
            holder.fileimage = (ImageView) convertview.findViewById(R.id.fileicon);
            holder.bglayout = (RelativeLayout) convertview.findViewById(R.id.bglayout);
            holder.select_icon = (ImageView) convertview.findViewById(R.id.select_icon);
            holder.file_img_bglayout = (RelativeLayout) convertview.findViewById(R.id.file_img_bglayout);
            
            convertview.setTag(holder);
        } else {
        	holder = (ViewHolder) convertview.getTag();
        	// A recycled cell may still have a photo load pending from its previous file. It is
        	// cancelled so that result cannot land on this cell.
        	ImageLoader.getInstance().cancelDisplayTask(holder.fileimage);
        }
        // Cleared on every bind, because only the photo and video branches set thumb_bg and a
        // recycled cell would otherwise keep it.
        holder.file_img_bglayout.setBackgroundResource(R.color.nullcolor);
		
		if (mParent.dir_isselected) {
			holder.select_icon.setVisibility(View.VISIBLE);
		} else {
			holder.select_icon.setVisibility(View.GONE);
		}
       
		convertview.setBackgroundResource(R.drawable.listview_selector);
        
		File file = list.get(arg0);
		
		holder.fileName.setText(file.getName());
		// File.equals compares pathnames, so selection works even when the list holds a different
		// File instance for the same path.
		if (mParent.dir_selected_list.contains(file)) {
			holder.bglayout.setBackgroundColor(context.getResources().getColor(R.color.select_on_color));
			holder.select_icon.setBackgroundResource(R.drawable.item_selected);
			holder.fileName.setTextColor(Color.WHITE);
		} else {
			holder.bglayout.setBackgroundColor(this.context.getResources().getColor(R.color.nullcolor));
			holder.select_icon.setBackgroundResource(R.drawable.item_unselected);
			holder.fileName.setTextColor(this.context.getResources().getColorStateList(
					R.color.cell_text_selector));
		}
		
		if (file.isDirectory()) {
			
			holder.fileimage.setImageResource(R.drawable.foldericon);			
			
		} else {
             // First matching type wins. Here XML is tested before TXT, so a file passing both
             // checks gets the XML icon.
             if (Filetype.isMusicType(file)) {
				
            	 holder.fileimage.setImageResource(R.drawable.musicicon);
				
			} else if (Filetype.isVideoType(file)) {
				Bitmap icon = null;
				// Util.getThumb runs during the bind only when showThumb is on; a null result
				// falls back to the generic video icon.
				if(ResourceManager.instance().showThumb) {
					icon = Util.getThumb(file.getAbsolutePath());
				}
				if(icon != null) {
					holder.fileimage.setImageBitmap(icon);
					holder.file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
				} else {
					holder.fileimage.setImageResource(R.drawable.video);
				}

			} else if (Filetype.isPhotoType(file)) {
				if(ResourceManager.instance().showThumb) {
					ImageLoader.getInstance().
					displayImage("file://"
							+ file.getAbsolutePath(), holder.fileimage, ResourceManager.instance().options);
					holder.file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
				} else {
					holder.fileimage.setImageResource(R.drawable.photo);
				}
			} else if (Filetype.isApkType(file)) {
				   Drawable icon = null;
				   if(ResourceManager.instance().showThumb) {
				   icon = Util.loadApkFileIcon(this.context, file.getAbsolutePath());
				   }
				   if(icon != null) {
					   holder.fileimage.setImageDrawable(icon); 
					} else {
						holder.fileimage.setImageResource(R.drawable.apkicon);
					}
			} else if (Filetype.isWordType(file)) {

				holder.fileimage.setImageResource(R.drawable.word);

			} else if(Filetype.isExcelType(file)){
				  holder.fileimage.setImageResource(R.drawable.excel);
			} else if(Filetype.isPdfType(file)){
				  holder.fileimage.setImageResource(R.drawable.pdf);
			} else if(Filetype.isPptType(file)){
				  holder.fileimage.setImageResource(R.drawable.ppt);
			} else if(Filetype.isXmlType(file)){
				  holder.fileimage.setImageResource(R.drawable.xml);
			} else if(Filetype.isTxtType(file)){
				  holder.fileimage.setImageResource(R.drawable.txt);
			} else if(Filetype.isZipType(file)){
				  holder.fileimage.setImageResource(R.drawable.zip);
			} else if(Filetype.isRarType(file)){
				  holder.fileimage.setImageResource(R.drawable.rar);
			} else if(Filetype.isEbookType(file)){
				  holder.fileimage.setImageResource(R.drawable.e_book);
			} else if(Filetype.isHtmlType(file)){
				  holder.fileimage.setImageResource(R.drawable.html);
			} else {
				  holder.fileimage.setImageResource(R.drawable.unknow);
			}
	  }
		
		
		return convertview;
	}
	
	/**
	 * Holds one cell's child views, created on first inflate and stored as that cell's tag.
	 */
	protected static class ViewHolder {
		public TextView fileName;
		public ImageView fileimage;
		public RelativeLayout bglayout;
		public ImageView select_icon;
		public RelativeLayout file_img_bglayout;
    }
	

}
