/*
 * Shows the recycle bin. Recycled-file records are loaded from DB into arraylist, sorted by
 * curSortType and drawn by RecycleListAdapter. Tapping or long-pressing a row toggles it in
 * selectlist, and the bottom bar with restore and delete stays visible while anything is selected.
 * Restore and delete run on a background thread that goes through selectlist, puts each entry back
 * at frompath or removes it, and deletes its DB record. The thread then posts DELETE_SUCC to
 * localhandler, which clears the selection, reloads the list and ends the loading indicator. The
 * menu's clean and restore-all actions first fill selectlist with every loaded entry and then take
 * the same two paths.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.DB;
import com.velvatra.common.Filetype;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.RecycleComparator;
import com.velvatra.common.RecycleFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecycleBinFragment extends CommonFragment{

	/**
	 * Sort code last applied. The initial SORT_DATE_DOWN makes updata_sortview call updateSort, and
	 * getdata reapplies this value on every reload.
	 */
	private int curSortType = MenuInfo.SORT_DATE_DOWN;
	private ListView recycle_listview;
	private LinearLayout empty_layout;

	private RelativeLayout bottom_layout;
	private LinearLayout restoreLayout;
	private LinearLayout deleteLayout;

	private RecycleListAdapter listadapter;

	/**
	 * Rows shown by the adapter, filled from DB by getdata and reordered in place by
	 * updata_sortview; an adapter position is an index into this list.
	 */
	private ArrayList<RecycleFile> arraylist = new ArrayList<RecycleFile>();
	
	/**
	 * Entries the user has picked. Membership decides each row's highlighted look and whether the
	 * bottom bar shows, and the restore and delete threads work through it and then empty it.
	 */
	private ArrayList<RecycleFile> selectlist = new ArrayList<RecycleFile>();

	/**
	 * Message code that both the restore thread and the delete thread post when they finish;
	 * localhandler reacts only to this code.
	 */
	protected final int DELETE_SUCC = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view must be inflated and init run before getdata, because getdata sets visibility
		// on empty_layout and bottom_layout.
		this.rootView = inflater.inflate(R.layout.fragment_recycle,
				container, false);
		init(rootView);
		getdata();
		return rootView;
	}

	private void init(View view) {
		recycle_listview = (ListView) view.findViewById(R.id.app_listview);
		listadapter = new RecycleListAdapter();
		recycle_listview.setAdapter(listadapter);
		// A tap toggles selection of the row at the given adapter position.
		recycle_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				click(arg2);
			}
		});
		// A long press does the same as a tap; returning true consumes it so no plain click
		// follows.
		recycle_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				longClick(arg2);
				return true;
			}
		});
		empty_layout = (LinearLayout) view.findViewById(R.id.empty_layout);
		bottom_layout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
		deleteLayout = (LinearLayout) view.findViewById(R.id.deleteLayout);
		restoreLayout = (LinearLayout) view.findViewById(R.id.restoreLayout);
	
		// Restore starts at once, with no confirmation, unlike delete below.
		restoreLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				restorecycle();
			}});
		deleteLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showdeletedialog(getString(R.string.delete));
			}});
	}
	/**
	 * For a directory, the whole tree is copied to frompath and then the recycled copy is deleted.
	 * For a single file, it is copied and then both Util.removefile and File.delete are applied.
	 * Each entry's DB record is then deleted by its id.
	 */
	private void restorecycle(){
		// The indicator started here is only stopped by localhandler once DELETE_SUCC arrives.
		startLoading();
		new Thread() {
			public void run() {
				for (int i = 0; i < selectlist.size(); i++) {
					File f = new File(selectlist.get(i).recyclepath);
					if(f.isDirectory()){
						Util.copyFolder(selectlist.get(i).recyclepath,selectlist.get(i).frompath);
						Util.deleteFileOrDirectory(selectlist.get(i).recyclepath);
					}else{
						Util.copyFile(selectlist.get(i).recyclepath,selectlist.get(i).frompath);
						Util.removefile(f);
						f.delete();
					}
					DB.instance().deleteRecycle(selectlist.get(i).id);
				}
				// Emptied here, so cancel_select in the handler has nothing left to clear and only
				// hides the bar and redraws.
				selectlist.clear();
				// This work runs off the UI thread, so the view updates are passed to localhandler
				// and run on the thread that created it.
				localhandler.sendEmptyMessage(DELETE_SUCC);
			};
		}.start();
	}
	
	/**
	 * Confirms before deleting. The title differs between the bottom-bar delete and the clean-all
	 * menu action, and the message is the same. Only OK calls deleterecycle; cancel dismisses and
	 * leaves selectlist as it is.
	 */
	protected void showdeletedialog(String title) {
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(getString(R.string.delete_confirm))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleterecycle();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		// A tap outside the dialog does not close it, so the user has to choose a button.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Same loop as restorecycle without the copy step. Directories go through
	 * Util.deleteFileOrDirectory, files through Util.removefile plus File.delete, and each DB
	 * record is removed by id.
	 */
	private void deleterecycle(){
		startLoading();
		new Thread() {
			public void run() {
				for (int i = 0; i < selectlist.size(); i++) {
					File f = new File(selectlist.get(i).recyclepath);
					if(f.isDirectory()){
						Util.deleteFileOrDirectory(selectlist.get(i).recyclepath);
					}else{
						Util.removefile(f);
						f.delete();
					}
					DB.instance().deleteRecycle(selectlist.get(i).id);
				}
				selectlist.clear();
				localhandler.sendEmptyMessage(DELETE_SUCC);
			};
		}.start();
	}
	
	/**
	 * Handles the end of a restore or delete. cancel_select hides the bottom bar, refresh reloads
	 * from DB so the removed entries disappear, and stopLoading ends the indicator started before
	 * the thread.
	 */
	protected Handler localhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DELETE_SUCC:
				cancel_select();
				refresh();
				stopLoading();
				break;
			default:
				break;

			}
		};
	};
	
	private void adapter_notify() {
		listadapter.notifyDataSetChanged();
	}

	
	/**
	 * refresh clears arraylist before calling this, and onCreateView calls it on a fresh list.
	 * Zero rows shows the empty placeholder. The current sort is reapplied at the end, which also
	 * notifies the adapter.
	 */
	private void getdata() {
		DB.instance().queryRecycleFiles(arraylist);
		if(arraylist.size()==0){
			empty_layout.setVisibility(View.VISIBLE);
		}else{
			empty_layout.setVisibility(View.GONE);
		}
		bottom_layout.setVisibility(View.GONE);// 刷新的时候,底部布局隐藏
		updata_sortview(curSortType);
	}

	@Override
	protected void refresh() {
		arraylist.clear();
		getdata();
	}
	/**
	 * Toggles the entry at position in selectlist, matched through contains and remove. The first
	 * selection shows the bottom bar, and removing the last one goes through cancel_select, which
	 * hides it. Example: select rows 0 and 2, then tap 0 again, and the size is 1 so the bar
	 * stays; tap 2 and the size is 0, so the bar hides.
	 */
	private void click(int position) {
		RecycleFile file = arraylist.get(position);
		if (selectlist.contains(file)) {
			selectlist.remove(file);
			if (selectlist.size() == 0) {
				cancel_select();
			}
		} else {
			selectlist.add(file);
			if (selectlist.size() == 1) {
				bottom_layout.setVisibility(View.VISIBLE);
			}
		}
		adapter_notify();
	}
	private void longClick(int position) {
		click(position);
	}
	/**
	 * Empties the selection, hides the bottom bar and redraws every row in its unselected look.
	 */
	private void cancel_select() {
		selectlist.clear();
		bottom_layout.setVisibility(View.GONE);
		adapter_notify();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Asks the activity to rebuild the options menu so this fragment's items are put in place
		// when it becomes visible.
		this.getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * SORT_NAME_UP–SORT_SIZE_DOWN are up/down pairs for name, type and size, SORT_DATE_UP is
	 * downdate and SORT_DATE_DOWN is updateSort. Any other code leaves the order unchanged but is
	 * still stored and redrawn.
	 */
	@Override
	protected void updata_sortview(int sort_type) {
		this.curSortType = sort_type;
		switch (sort_type) {
		case MenuInfo.SORT_NAME_UP:
			RecycleComparator.upnameSort(arraylist);
			break;
		case MenuInfo.SORT_NAME_DOWN:
			RecycleComparator.downnameSort(arraylist);
			break;
		case MenuInfo.SORT_TYPE_UP:
			RecycleComparator.uptypeSort(arraylist);
			break;
		case MenuInfo.SORT_TYPE_DOWN:
			RecycleComparator.downtypeSort(arraylist);
			break;
		case MenuInfo.SORT_SIZE_UP:
			RecycleComparator.upsizeSort(arraylist);
			break;
		case MenuInfo.SORT_SIZE_DOWN:
			RecycleComparator.downsizeSort(arraylist);
			break;
		case MenuInfo.SORT_DATE_UP:
			RecycleComparator.downdateSort(arraylist);
			break;
		case MenuInfo.SORT_DATE_DOWN:
			RecycleComparator.updateSort(arraylist);
			break;
		}
		adapter_notify();
	}
	@Override
	public void onCreateOptionMenu(Menu menu) {
		// Builds the menu only while attached, since getString needs the fragment's activity;
		// clear() drops any items already there. Refresh and sort show as action buttons when
		// there is room, and clean and restore-all always go to the overflow.
		if(isAdded()){
		menu.clear();
		menu.add(0, MenuInfo.TOPMENU_REFRESH, 1, getString(R.string.refresh))
				.setIcon(R.drawable.refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MenuInfo.TOPMENU_SORT, 2, getString(R.string.sort))
				.setIcon(R.drawable.main_sort)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MenuInfo.TOPMENU_CLEANRECYCLE, 3, getString(R.string.clean_recycle))
				.setIcon(R.drawable.box_delete)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MenuInfo.TOPMENU_RESTORERECYCLEBIN, 4, getString(R.string.restore_allrecycle))
				.setIcon(R.drawable.box_restore)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	protected void topmenu_control(int num) {
		// Clean and restore-all replace the selection with every loaded entry and then reuse the
		// selection-based paths: clean still asks for confirmation, and restore-all starts at
		// once.
		switch(num){
		case MenuInfo.TOPMENU_SORT:
			showsortdialog(curSortType);
			break;
		case MenuInfo.TOPMENU_REFRESH:
			refresh();
			break;
		case MenuInfo.TOPMENU_CLEANRECYCLE:
			selectlist.clear();
			selectlist.addAll(arraylist);
			showdeletedialog(getString(R.string.clean_recycle));
			break;
		case MenuInfo.TOPMENU_RESTORERECYCLEBIN:
			selectlist.clear();
			selectlist.addAll(arraylist);
			restorecycle();
			break;
		}
	}
	

	/**
	 * Reads arraylist and selectlist directly. getItem and getItemId return null and 0, so rows
	 * are identified only by their position.
	 */
	protected class RecycleListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arraylist.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled, so the thumbnail background is reset to nullcolor first and
			// only set again for thumbnails, and both colour branches set every label.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.recycle_listview_cell, null);
			}
			
			// Field names and the ids they look up differ: lab_path shows the origin path in the
			// lab_time view, lab_time shows the recycle time in lab_size, and lab_size shows the
			// size in lab_version.
			ImageView fileimage = (ImageView) convertView
					.findViewById(R.id.file_img);
			TextView lab_file = (TextView) convertView
					.findViewById(R.id.lab_file);
			TextView lab_path = (TextView) convertView
					.findViewById(R.id.lab_time);
			TextView lab_time = (TextView) convertView
					.findViewById(R.id.lab_size);
			TextView lab_size = (TextView) convertView
					.findViewById(R.id.lab_version);
			
			ImageView select_icon = (ImageView) convertView
					.findViewById(R.id.select_icon);
			
			RelativeLayout select_check = (RelativeLayout) convertView
					.findViewById(R.id.select_check);
			
			RelativeLayout file_img_bglayout = (RelativeLayout) convertView
					.findViewById(R.id.file_img_bglayout);
			file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			RecycleFile file = arraylist.get(position);

			// Selected rows get a solid highlight and plain white text; other rows use selectors
			// so they still react to presses.
			if (selectlist.contains(file)) {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				lab_file.setTextColor(0xFFFFFFFF);
				lab_time.setTextColor(0xFFFFFFFF);
				lab_size.setTextColor(0xFFFFFFFF);
				lab_path.setTextColor(0xFFFFFFFF);
			} else {
				select_check.setBackgroundResource(R.drawable.listview_selector);
				select_icon.setBackgroundResource(R.drawable.item_unselected);
				lab_file.setTextColor(getResources().getColorStateList(
						R.color.cell_text_selector));
				lab_time.setTextColor(getResources().getColorStateList(
						R.color.cell_subtext_selector));
				lab_path.setTextColor(getResources().getColorStateList(
						R.color.cell_subtext_selector));
				lab_size.setTextColor(getResources().getColorStateList(
						R.color.cell_text_selector));
			}
			lab_file.setText(file.name);
			File mfile = new File(file.recyclepath);
			// This value is set again below: cleared for a directory, repeated for a file.
			lab_size.setText(Util.getdata(mfile.length()));
			lab_path.setText(getString(R.string.recycle_frompath)+file.frompath);
			
			// recycletime goes through Long.valueOf and is formatted as year-month-day hour:minute
			// in the device's default time zone.
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time  = date.format(Long.valueOf(file.recycletime));
			lab_time.setText(getString(R.string.recycle_recycletime)+time);
			
			// Directories get the folder icon and no size. Files choose an icon by type, checked
			// in this order, with unknow as the fallback.
			if (mfile.isDirectory()) {
				fileimage.setImageResource(R.drawable.foldericon);
				lab_size.setText("");
				
			} else {
				lab_size.setText(Util.getdata(mfile.length()));
				if (Filetype.isMusicType(mfile)) {
					fileimage.setImageResource(R.drawable.musicicon);
				} else if (Filetype.isVideoType(mfile)) {
					// A video thumbnail is fetched through Util.getThumb only when showThumb is
					// on; a null result falls back to the video icon.
					Bitmap icon = null;
					if(ResourceManager.instance().showThumb){
						icon = Util.getThumb(mfile.getAbsolutePath());
					}
					if (icon != null) {
						fileimage.setImageBitmap(icon);
						file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
					} else
						fileimage.setImageResource(R.drawable.video);
				} else if (Filetype.isPhotoType(mfile)) {
					if(ResourceManager.instance().showThumb){
						ImageLoader.getInstance().displayImage("file://" + mfile.getAbsolutePath(),
								fileimage, ResourceManager.instance().options);
						file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
					}else{
						fileimage.setImageResource(R.drawable.photo);
					}
				} else if (Filetype.isApkType(mfile)) {
					// An APK's own icon is used when showThumb is on and loading it succeeds,
					// otherwise the generic apk icon.
					Drawable icon = null;
					if(ResourceManager.instance().showThumb){
						icon = Util.loadApkFileIcon(getActivity(),
							mfile.getAbsolutePath());
					}
					if(icon != null)
						fileimage.setImageDrawable(icon);
					else
						fileimage.setImageResource(R.drawable.apkicon);
				} else if (Filetype.isWordType(mfile)) {
					fileimage.setImageResource(R.drawable.word);
				} else if (Filetype.isExcelType(mfile)) {
					fileimage.setImageResource(R.drawable.excel);
				} else if (Filetype.isPdfType(mfile)) {
					fileimage.setImageResource(R.drawable.pdf);
				} else if (Filetype.isPptType(mfile)) {
					fileimage.setImageResource(R.drawable.ppt);
				} else if (Filetype.isTxtType(mfile)) {
					fileimage.setImageResource(R.drawable.txt);
				} else if (Filetype.isXmlType(mfile)) {
					fileimage.setImageResource(R.drawable.xml);
				} else if (Filetype.isZipType(mfile)) {
					fileimage.setImageResource(R.drawable.zip);
				} else if (Filetype.isRarType(mfile)) {
					fileimage.setImageResource(R.drawable.rar);
				} else if (Filetype.isEbookType(mfile)) {
					fileimage.setImageResource(R.drawable.e_book);
				} else if (Filetype.isHtmlType(mfile)) {
					fileimage.setImageResource(R.drawable.html);
				} else {
					fileimage.setImageResource(R.drawable.unknow);
				}
			}
			return convertView;
		}

	};

	
}
