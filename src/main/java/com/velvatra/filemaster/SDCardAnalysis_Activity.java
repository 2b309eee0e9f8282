/*
 * Scans a storage volume one folder level at a time and lists each entry with its size as a share
 * of the whole disk, while splitting used space into photo, music, video, document and other
 * segments. readFile runs the scan on a worker thread that fills templist and shared totals, then
 * posts LOAD_SUCC messages to handler, which updates a progress dialog and, on the last entry,
 * moves templist into arraylist, caches a copy in maps under the folder path and resizes the bars.
 * Tapping a folder drills down and back climbs to the parent through that cache. A long press
 * starts a selection that delete() removes on another thread before DELETE_SUCC updates the list
 * and disk figures.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.AnalysisFileInfo;
import com.velvatra.common.AnalysisFileInfoComparator;
import com.velvatra.common.Filetype;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SDCardAnalysis_Activity extends SherlockFragmentActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * Widgets of the scan dialog; startLoading rebuilds all of them for every scan, and handler
	 * writes progress into them.
	 */
	private ProgressBar mProgress = null;

	private TextView path_txt, pro_txt,size_txt;

	private AlertDialog mDownloadDialog;

	/**
	 * Finished scans keyed by folder path; readFile reuses a non-empty entry unless a refresh is
	 * asked, and DELETE_SUCC and onDestroy clear it.
	 */
	private HashMap<String, List<AnalysisFileInfo>> maps = new HashMap<String, List<AnalysisFileInfo>>();

	/**
	 * arraylist is the list on screen and the one the adapter reads.
	 */
	private List<AnalysisFileInfo> arraylist = new ArrayList<AnalysisFileInfo>();
	/**
	 * Filled by the worker thread during a scan and moved into arraylist by handler once the scan
	 * ends.
	 */
	private List<AnalysisFileInfo> templist = new ArrayList<AnalysisFileInfo>();
	/**
	 * Entries picked in selection mode, matched by contains and remove.
	 */
	private List<AnalysisFileInfo> selectedlist = new ArrayList<AnalysisFileInfo>();

	/**
	 * totalsize and usedsize come from StatFs in getDiskSizeInfo; the "other" part of the usage is
	 * usedsize minus the four category totals below.
	 */
	private long totalsize = 0;
	private long usedsize = 0;
	/**
	 * Bytes of the top-level entries scanned so far, shown against totalsize in the dialog.
	 */
	private long curallsize = 0;
	/**
	 * Category byte counts of the current scan, including files inside subfolders, since
	 * getFilemessage also calls getcatesize.
	 */
	private long p_totalsize = 0;
	private long v_totalsize = 0;
	private long m_totalsize = 0;
	private long d_totalsize = 0;

	/**
	 * Filled only when more than one storage path exists, and indexed by CurExternalStorage_ID.
	 */
	private String[] sdcard_path;

	/**
	 * curanalysispath is the last scanned entry shown in the dialog; curdirpath is the folder
	 * being shown and the key of its cache entry.
	 */
	private String curanalysispath = "";
	private String curdirpath = "";

	/**
	 * files_count is the number of top-level entries in the scan; curpro is the percent done.
	 */
	private int files_count = 0;
	private int curpro = 0;

	/**
	 * Counters filled by getFilemessage for one subfolder; readFilemessage resets them before each
	 * subfolder.
	 */
	private int foldernum = 0;
	private int filenum = 0;
	private long foldersize = 0;
	private String folderlength = "0B";

	private int CurExternalStorage_ID = 0;

	/**
	 * Pixel width of the bar layout, read in onWindowFocusChanged; until then every segment is
	 * sized zero wide.
	 */
	private int totalbar_width = 0;

	private TextView txt_totalsize;
	private TextView txt_usedsize;
	private TextView txt_freesize;

	private ImageView p_probar;
	private ImageView m_probar;
	private ImageView v_probar;
	private ImageView d_probar;
	private ImageView o_probar;

	private LinearLayout probar_layout;

	/**
	 * isfinished marks the message for a scan's last entry; isStopRead asks the worker to stop and
	 * is also set when a scan completes, so refresh and back treat true as idle.
	 */
	private boolean isfinished = false;
	private boolean isSelected = false;
	private boolean isStopRead = false;

	private ListView listView;
	private GridView gridView;

	private ListAdapter listAdapter;
	private GridAdapter gridAdapter;

	private View bottom_view;
	private GestureDetector gesture;

	/**
	 * Dialog shown while a delete runs.
	 */
	private Dialog loadingdialog;

	/**
	 * Message codes for the handler; DELETE_SUCC carries the refresh flag in arg1 and the deleted
	 * entries in obj.
	 */
	protected final int LOAD_SUCC = 0;
	protected final int LOAD_STOP = 1;
	protected final int DELETE_SUCC = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdcard_analysis);
		setTitle(R.string.menu_sdanalysis);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initView();
		initBottomView();
		// With several volumes, their names fill an action bar drop-down and no scan starts here;
		// it runs from onNavigationItemSelected for the chosen volume.
		if (ResourceManager.ExternalStoragepaths.size() > 1) {
			sdcard_path = ResourceManager.ExternalStoragepaths
					.toArray(new String[ResourceManager.ExternalStoragepaths
							.size()]);
			String[] titles = new String[sdcard_path.length];
			for (int v = 0; v < sdcard_path.length; v++) {
				// Each title is the last path segment of its volume.
				titles[v] = new File(sdcard_path[v]).getName();
			}
			Context context = getSupportActionBar().getThemedContext();
			ArrayAdapter<CharSequence> list = new ArrayAdapter<CharSequence>(
					context, R.layout.sherlock_spinner_item, titles);
			list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(list, this);
			getSupportActionBar().setTitle("");
			getSupportActionBar().setSelectedNavigationItem(0);
		} else {
			// Disk figures are read before the scan, because the dialog text and the bars use
			// totalsize.
			getDiskSizeInfo(ResourceManager.ExternalStoragepaths.get(0));
			readFile(ResourceManager.ExternalStoragepaths.get(0), true);
		}
	}

	/**
	 * Wires list taps, long presses and swipe detection.
	 */
	private void initView() {
		listView = (ListView) findViewById(R.id.listview);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// A long press only enters selection mode; once the mode is on, the long press is
				// left unhandled.
				if (!isSelected) {
					isSelected = true;
					selectedlist.add(arraylist.get(arg2));
					listAdapter.notifyDataSetChanged();
					supportInvalidateOptionsMenu();
					return true;
				}
				return false;
			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// In selection mode a tap toggles the entry; removing the last one leaves the mode
				// and rebuilds the menu so refresh replaces delete.
				if (isSelected) {
					if (selectedlist.contains(arraylist.get(arg2))) {
						selectedlist.remove(arraylist.get(arg2));
						if (selectedlist.size() == 0) {
							isSelected = false;
							supportInvalidateOptionsMenu();
						}
					} else {
						selectedlist.add(arraylist.get(arg2));
					}
				} else {
					if (arraylist.get(arg2).isDirectory()) {
						curdirpath = arraylist.get(arg2).path;
						// A folder with no files and no subfolders needs no scan, so the list is
						// just emptied; curdirpath still moves into it, so back returns to the
						// parent.
						if (arraylist.get(arg2).childfile == 0
								&& arraylist.get(arg2).childfolder == 0) {
							arraylist.clear();
							listAdapter.notifyDataSetChanged();
							return;
						}
						// Uses the folder's cached listing when one exists.
						readFile(curdirpath, false);
					} else {
						File file = new File(arraylist.get(arg2).path);
						// Text and XML open in TxtActivity through its static fields, photos in
						// ImageViewActivity with a one-item list, and anything else through
						// ACTION_VIEW with a MIME type from the file name; a toast shows when no
						// app accepts it.
						if (Filetype.isTxtType(file)
								|| Filetype.isXmlType(file)) {
							TxtActivity.txt_path = file.getAbsolutePath();
							TxtActivity.txt_title = file.getName();
							startActivity(new Intent(
									SDCardAnalysis_Activity.this,
									TxtActivity.class));
						} else if (Filetype.isPhotoType(file)) {
							List<OFile> pathArray = new ArrayList<OFile>();
							pathArray.add(new OFile(file));
							Intent intent = new Intent();
							intent.setClass(SDCardAnalysis_Activity.this,
									ImageViewActivity.class);
							intent.putExtra("issafeboxfile", true);
							intent.putExtra("id", 0);
							intent.putExtra("data", (Serializable) pathArray);
							startActivity(intent);
						} else {
							try {
								Intent it = new Intent(Intent.ACTION_VIEW);
								it.setDataAndType(Uri.fromFile(file),
										Util.getMIMEType(file.getName()));
								startActivity(it);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								Toast.makeText(
										SDCardAnalysis_Activity.this,
										getString(R.string.nowaytoopen),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				listAdapter.notifyDataSetChanged();
			}
		});

		gesture = new GestureDetector(this, new GestureListener());
		// Every touch on the list also reaches the gesture detector, whose fling handler acts like
		// back.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});

	}

	/**
	 * The bottom panel holds the disk totals, the usage bar and a five-cell legend grid.
	 */
	private void initBottomView() {
		bottom_view = findViewById(R.id.bottom_view);
		txt_totalsize = (TextView) bottom_view.findViewById(R.id.txt_allsize);
		txt_usedsize = (TextView) bottom_view.findViewById(R.id.txt_usedsize);
		txt_freesize = (TextView) bottom_view.findViewById(R.id.txt_freesize);
		probar_layout = (LinearLayout) bottom_view
				.findViewById(R.id.probar_layout);
		gridView = (GridView) bottom_view.findViewById(R.id.bottom_gridview);
		gridAdapter = new GridAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setClickable(false);
	}

	/**
	 * The layout width is known only after layout, so the bar is sized once the window gets focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		totalbar_width = probar_layout.getWidth();
		makeBar();
	}

	/**
	 * Looks up the five segments each time and sizes them; skipped while totalsize is zero, before
	 * any disk figures exist.
	 */
	private void makeBar() {
		p_probar = (ImageView) bottom_view.findViewById(R.id.p_probar);
		m_probar = (ImageView) bottom_view.findViewById(R.id.m_probar);
		v_probar = (ImageView) bottom_view.findViewById(R.id.v_probar);
		d_probar = (ImageView) bottom_view.findViewById(R.id.d_probar);
		o_probar = (ImageView) bottom_view.findViewById(R.id.o_probar);
		if (totalsize != 0) {
			makeBar(p_probar, p_totalsize);
			makeBar(m_probar, m_totalsize);
			makeBar(v_probar, v_totalsize);
			makeBar(d_probar, d_totalsize);
			// Other is whatever used space the four categories do not cover.
			makeBar(o_probar, usedsize - p_totalsize - m_totalsize
					- v_totalsize - d_totalsize);
		}
	}

	// Sizes one segment of the usage bar in proportion to the disk size
	private void makeBar(ImageView mbar, long length) {
		// For example a 1000-pixel bar with 2 GB of photos on a 16 GB disk gives 1000 * 2 / 16 =
		// 125 pixels; multiplying before dividing keeps small segments from rounding to zero.
		int mwidth = (int) (totalbar_width * length / totalsize);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mwidth, LinearLayout.LayoutParams.MATCH_PARENT);
		mbar.setLayoutParams(params);
	}

	/**
	 * Shows the folder at path, rescanning it when refresh is true or no non-empty cached listing
	 * exists, else showing the cache sorted by size, largest first.
	 */
	private void readFile(final String path, boolean refresh) {
		curdirpath = path;
		if (refresh || maps.get(curdirpath) == null
				|| maps.get(curdirpath).isEmpty()) {
			// Counters and flags are reset and the dialog shown before the thread starts, because
			// the thread and handler read them straight away.
			isStopRead = false;
			isfinished = false;
			templist.clear();
			curallsize = 0;
			p_totalsize = 0;
			v_totalsize = 0;
			m_totalsize = 0;
			d_totalsize = 0;
			startLoading();
			// The thread writes templist and the totals while handler reads them on the main
			// thread; isfinished and isStopRead carry the end of the scan.
			new Thread() {
				@Override
				public void run() {
					File[] files = new File(path).listFiles();
					// A folder that cannot be listed is shown as an empty one.
					if (files == null)
						files = new File[0];
					files_count = files.length;
					// Each top-level entry adds exactly one AnalysisFileInfo, so templist.get(i)
					// is the entry just added; subfolders are walked in full by readFilemessage to
					// get their sizes.
					for (int i = 0; i < files_count; i++) {
						// Once isStopRead is set, the remaining entries are skipped.
						if (!isStopRead) {
							if (files[i].isDirectory()) {
								readFilemessage(files[i].getAbsolutePath());
							} else {
								AnalysisFileInfo info = new AnalysisFileInfo(
										files[i]);
								templist.add(info);
							}
							getcatesize(files[i]);
							curallsize += templist.get(i).length;
							curanalysispath = files[i].getAbsolutePath();
							// For example entry 3 of 8 gives 3 * 100 / 8 = 37 percent.
							curpro = (i + 1) * 100 / files_count;
							Message msg = new Message();
							msg.what = LOAD_SUCC;
							// Only the last entry's message has isfinished true, which makes
							// handler publish the list.
							if (i == files_count - 1) {
								isfinished = true;
							} else {
								isfinished = false;
							}
							handler.sendMessage(msg);
						}
					}
					// A stopped scan sends LOAD_STOP so the partial list is dropped and the dialog
					// closed.
					if(isStopRead) handler.sendEmptyMessage(LOAD_STOP);
					// With no entry, no message above ends the scan, so the empty list is
					// published here.
					else if (files_count == 0) {
						isfinished = true;
						handler.sendEmptyMessage(LOAD_SUCC);
					}
				}
			}.start();
		} else {
			// arraylist is refilled from the cached list instead of pointing at it, so sorting or
			// deleting on screen leaves the cache's order and contents as they were.
			arraylist.clear();
			arraylist.addAll(maps.get(curdirpath));
			AnalysisFileInfoComparator.downsizeSort(arraylist);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds the file's size to the first category it matches; a file matching none counts as other
	 * only through the subtraction in makeBar and the grid.
	 */
	private void getcatesize(File file) {
		if (Filetype.isPhotoType(file)) {
			p_totalsize += file.length();
		} else if (Filetype.isMusicType(file)) {
			m_totalsize += file.length();
		} else if (Filetype.isVideoType(file)) {
			v_totalsize += file.length();
		} else if (Filetype.isDocumentType(file)) {
			d_totalsize += file.length();
		}
	}

	/**
	 * Builds one entry for a subfolder from a full recursive walk; the shared counters are reset
	 * first because getFilemessage only adds to them. For example a folder with a 2 KB photo and a
	 * subfolder holding a 3 KB song gives childfile 2, childfolder 1 and length 5 KB.
	 */
	private void readFilemessage(String path) {
		foldernum = 0;
		filenum = 0;
		foldersize = 0;
		folderlength = "0B";
		File file = new File(path);
		File[] files = file.listFiles();
		getFilemessage(files);
		AnalysisFileInfo info = new AnalysisFileInfo();
		info.path = path;
		info.length = foldersize;
		// The text is from the last Util.getdata call, or "0B" when the walk found no file.
		info.size = folderlength;
		info.childfile = filenum;
		info.childfolder = foldernum;
		templist.add(info);
	}

	/**
	 * Walks depth first; a null array from an unlistable folder or an empty one ends that branch.
	 */
	private void getFilemessage(File[] files) {
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					foldernum++;
					getFilemessage(files[i].listFiles());
				} else {
					filenum++;
					foldersize += files[i].length();
					// The size text is rebuilt after each file so it always matches foldersize.
					folderlength = Util.getdata(foldersize);
					getcatesize(files[i]);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Disk figures come from block counts, for example 1000 blocks of 4096 bytes with 250
	 * available: total 4,096,000, free 1,024,000 and used 3,072,000 bytes.
	 */
	private void getDiskSizeInfo(String path) {

		File file = new File(path);
		StatFs stat = new StatFs(file.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long allBlocks = stat.getBlockCount();
		totalsize = allBlocks * blockSize;
		long freesize = availableBlocks * blockSize;
		usedsize = totalsize - freesize;
		txt_totalsize.setText(getString(R.string.totalsize)
				+ Util.getdata(totalsize));
		txt_usedsize.setText(getString(R.string.unavailablesize)
				+ Util.getdata(usedsize));
		txt_freesize.setText(getString(R.string.availablesize)
				+ Util.getdata(freesize));
	}

	/**
	 * Each scan builds a new dialog and rebinds the widgets handler writes to; touching outside
	 * does not close it.
	 */
	private void startLoading() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(
				R.layout.analysis_scaning_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progressBar);
		path_txt = (TextView) v.findViewById(R.id.path_txt);
		pro_txt = (TextView) v.findViewById(R.id.pro_txt);
		size_txt = (TextView) v.findViewById(R.id.size_txt);
		mProgress.setMax(100);
		builder.setView(v);
		mDownloadDialog = builder.create();
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
	}

	private void stopLoading() {
		try{mDownloadDialog.dismiss();}catch(Exception e){}
	}

	/**
	 * Created with the activity on the main thread, so messages from the worker threads are
	 * handled there and may touch views.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SUCC:
				// On a scan's final message the bars are resized, the finished list replaces the
				// shown one, is sorted, and a copy is cached under curdirpath; isStopRead is set
				// to mark the activity idle for refresh and back.
				if (isfinished) {
					makeBar();
					arraylist.clear();
					arraylist.addAll(templist);
					templist.clear();
					AnalysisFileInfoComparator.downsizeSort(arraylist);
					listAdapter.notifyDataSetChanged();
					gridAdapter.notifyDataSetChanged();
					isfinished = false;
					isStopRead = true;
					List<AnalysisFileInfo> maplist = new ArrayList<AnalysisFileInfo>();
					maplist.addAll(arraylist);
					maps.put(curdirpath, maplist);
					stopLoading();
				} else {
					// Otherwise shows the entry being scanned, the percent and the bytes done over
					// the disk total, with the leading figure highlighted.
					path_txt.setText(curanalysispath);
					mProgress.setProgress(curpro);
					pro_txt.setText(Util.gettextstyle(curpro + "%", curpro + "",
							0xfff16b61));
					size_txt.setText(Util.gettextstyle(Util.getdata(curallsize)+"/"+Util.getdata(totalsize), Util.getdata(curallsize), 0xff09cbfc));
				}
				break;
			case LOAD_STOP:
				templist.clear();
				isfinished = false;
				stopLoading();
				break;
			case DELETE_SUCC:
				// Only the entries whose files are gone leave the list. The cached listings of
				// the folders above hold the old sizes, so they are dropped and scanned again;
				// this folder's listing is cached as it is now shown.
				isSelected = false;
				arraylist.removeAll((List<?>) msg.obj);
				selectedlist.clear();
				maps.clear();
				maps.put(curdirpath, new ArrayList<AnalysisFileInfo>(arraylist));
				if (ResourceManager.ExternalStoragepaths.size() > 1) {
					getDiskSizeInfo(sdcard_path[CurExternalStorage_ID]);
				} else {
					getDiskSizeInfo(ResourceManager.ExternalStoragepaths.get(0));
				}
				listAdapter.notifyDataSetChanged();
				supportInvalidateOptionsMenu();
				stopDeleteLoading();
				if(msg.arg1 == 1){
					refresh();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Five fixed legend cells in the order photo, music, video, document, other; they read the
	 * totals directly, so notifyDataSetChanged after a scan is enough to update them.
	 */
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only cell 0 reports itself enabled.
			if (position > 0) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			View view = LayoutInflater.from(SDCardAnalysis_Activity.this)
					.inflate(
							R.layout.activity_sdcard_analysis_bottom_gridcell,
							null);
			TextView grid_name = (TextView) view.findViewById(R.id.grid_name);
			ImageView grid_icon = (ImageView) view.findViewById(R.id.grid_icon);
			switch (position) {
			case 0:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_photo));
				grid_name.setText(getString(R.string.image) + ":"
						+ Util.getdata(p_totalsize));
				break;
			case 1:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_music));
				grid_name.setText(getString(R.string.audio) + ":"
						+ Util.getdata(m_totalsize));
				break;
			case 2:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_video));
				grid_name.setText(getString(R.string.video) + ":"
						+ Util.getdata(v_totalsize));
				break;
			case 3:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_document));
				grid_name.setText(getString(R.string.document) + ":"
						+ Util.getdata(d_totalsize));
				break;
			case 4:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_other));
				grid_name
						.setText(getString(R.string.other)
								+ ":"
								+ Util.getdata(usedsize - p_totalsize
										- m_totalsize - v_totalsize
										- d_totalsize));
				break;
			}
			return view;
		}

	}

	/**
	 * Reads arraylist directly and reuses cells the list hands back.
	 */
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View cellView, ViewGroup arg2) {
			ImageView file_img;
			if (cellView == null) {
				cellView = LayoutInflater.from(SDCardAnalysis_Activity.this)
						.inflate(R.layout.activity_sdcard_analysis_listcell,
								null);
				file_img = (ImageView) cellView.findViewById(R.id.file_img);
			} else {
				// A reused cell may still have a pending image load from an earlier photo, so that
				// load is cancelled before the cell is filled again.
				file_img = (ImageView) cellView.findViewById(R.id.file_img);
				ImageLoader.getInstance().cancelDisplayTask(file_img);
			}
			cellView.setBackgroundResource(R.drawable.safebox_listview_selector);

			TextView lab_filename = (TextView) cellView
					.findViewById(R.id.lab_filename);
			TextView lab_message = (TextView) cellView
					.findViewById(R.id.lab_message);
			TextView lab_size = (TextView) cellView.findViewById(R.id.lab_size);
			TextView progressMessage = (TextView) cellView
					.findViewById(R.id.progressMessage);
			ProgressBar progressBar = (ProgressBar) cellView
					.findViewById(R.id.progressBar);
			RelativeLayout select_check = (RelativeLayout) cellView
					.findViewById(R.id.select_check);
			ImageView select_icon = (ImageView) cellView
					.findViewById(R.id.select_icon);
			// The check icon is visible only in selection mode.
			if (isSelected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}

			final AnalysisFileInfo info = arraylist.get(position);
			lab_filename.setText(info.getName());
			lab_size.setText(info.size);
			progressBar.setMax(100);
			// The entry's share of the whole disk, whole for the bar and two decimals for the
			// text: 512 MB of 16 GB gives 3 and "3.12%".
			int pro = (int) (info.length * 100 / totalsize);
			progressBar.setProgress(pro);
			DecimalFormat df = new DecimalFormat("###.##");
			double per = info.length * 100 / new Double(totalsize);
			progressMessage.setText(df.format(per) + "%");
			// Shows the child file count over the child folder count.
			lab_message.setText(info.childfile + "/" + info.childfolder);
			if (selectedlist.contains(info)) {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.box_listview_selectoron_color));
				select_icon
						.setBackgroundResource(R.drawable.item_selected);
			} else {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.nullcolor));
				select_icon.setBackgroundResource(R.drawable.item_unselected);
			}
			// The icon follows the file type; video, photo and APK files show real thumbnails only
			// when showThumb is on.
			if (info.isDirectory()) {
				file_img.setImageResource(R.drawable.foldericon);
			} else {
				File file = new File(info.path);
				if (Filetype.isMusicType(file)) {
					file_img.setImageResource(R.drawable.musicicon);
				} else if (Filetype.isVideoType(file)) {
					Bitmap icon = null;
					if (ResourceManager.instance().showThumb) {
						icon = Util.getThumb(file.getAbsolutePath());
					}
					if (icon != null) {
						file_img.setImageBitmap(icon);
					} else {
						file_img.setImageResource(R.drawable.video);
					}
				} else if (Filetype.isPhotoType(file)) {
					if (ResourceManager.instance().showThumb) {
						ImageLoader.getInstance().displayImage(
								"file://" + file.getAbsolutePath(), file_img,
								ResourceManager.instance().options);
					} else {
						file_img.setImageResource(R.drawable.photo);
					}
				} else if (Filetype.isApkType(file)) {
					Drawable icon = null;
					if (ResourceManager.instance().showThumb) {
						icon = Util.loadApkFileIcon(
								SDCardAnalysis_Activity.this,
								file.getAbsolutePath());
					}
					if (icon != null) {
						file_img.setImageDrawable(icon);
					} else {
						file_img.setImageResource(R.drawable.apkicon);
					}
				} else if (Filetype.isWordType(file)) {
					file_img.setImageResource(R.drawable.word);
				} else if (Filetype.isExcelType(file)) {
					file_img.setImageResource(R.drawable.excel);
				} else if (Filetype.isPdfType(file)) {
					file_img.setImageResource(R.drawable.pdf);
				} else if (Filetype.isPptType(file)) {
					file_img.setImageResource(R.drawable.ppt);
				} else if (Filetype.isTxtType(file)) {
					file_img.setImageResource(R.drawable.txt);
				} else if (Filetype.isXmlType(file)) {
					file_img.setImageResource(R.drawable.xml);
				} else if (Filetype.isZipType(file)) {
					file_img.setImageResource(R.drawable.zip);
				} else if (Filetype.isRarType(file)) {
					file_img.setImageResource(R.drawable.rar);
				} else if (Filetype.isEbookType(file)) {
					file_img.setImageResource(R.drawable.e_book);
				} else if (Filetype.isHtmlType(file)) {
					file_img.setImageResource(R.drawable.html);
				} else {
					file_img.setImageResource(R.drawable.unknow);
				}
			}
			return cellView;
		}

	}

	/**
	 * Switching volume reads its disk figures and rescans from its root; the index is kept so
	 * refresh, back and delete work on the same volume.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (ResourceManager.ExternalStoragepaths.size() > 1) {
			getDiskSizeInfo(sdcard_path[itemPosition]);
			readFile(sdcard_path[itemPosition], true);
			CurExternalStorage_ID = itemPosition;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids: SORT_NAME_UP/DOWN name, SORT_SIZE_UP/DOWN size and SORT_TYPE_UP/DOWN type
		// sorting; TOPMENU_DELETEONLY/TOPMENU_DELETEANDREFRESH delete with or without a rescan;
		// TOPMENU_REFRESH refresh.
		SubMenu subMenu1 = menu.addSubMenu(Menu.NONE, MenuInfo.TOPMENU_SORT, 0,
				getString(R.string.sort));
		subMenu1.add(1, MenuInfo.SORT_NAME_UP, 0,
				getString(R.string.sort_mod_name_up));
		subMenu1.add(1, MenuInfo.SORT_NAME_DOWN, 1,
				getString(R.string.sort_mod_name_down));
		subMenu1.add(1, MenuInfo.SORT_SIZE_UP, 2,
				getString(R.string.sort_mod_size_up));
		subMenu1.add(1, MenuInfo.SORT_SIZE_DOWN, 3,
				getString(R.string.sort_mod_size_down));
		subMenu1.add(1, MenuInfo.SORT_TYPE_UP, 4,
				getString(R.string.sort_mod_type_up));
		subMenu1.add(1, MenuInfo.SORT_TYPE_DOWN, 5,
				getString(R.string.sort_mod_type_down));

		subMenu1.getItem().setIcon(R.drawable.main_sort)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (isSelected) {
			SubMenu subMenu2 = menu.addSubMenu(Menu.NONE, MenuInfo.TOPMENU_DELETE, 0,
					getString(R.string.delete));
			subMenu2.add(1, MenuInfo.TOPMENU_DELETEONLY, 6,
					getString(R.string.delete));
			subMenu2.add(1, MenuInfo.TOPMENU_DELETEANDREFRESH, 7,
					getString(R.string.deleteandrefresh));
			subMenu2.getItem().setIcon(R.drawable.moremenu_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			MenuItem refresh = menu.add(Menu.NONE, MenuInfo.TOPMENU_REFRESH, 1,
					getString(R.string.refresh));
			refresh.setIcon(R.drawable.refresh).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	/**
	 * Sort items reorder arraylist in place without touching the cache; the two delete items pass
	 * 0 or 1, which comes back in arg1 to decide on a rescan.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case MenuInfo.TOPMENU_REFRESH:
			refresh();
			break;
		case MenuInfo.SORT_NAME_UP:
			AnalysisFileInfoComparator.upnameSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case MenuInfo.SORT_NAME_DOWN:
			AnalysisFileInfoComparator.downnameSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case MenuInfo.SORT_TYPE_UP:
			AnalysisFileInfoComparator.uptypeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case MenuInfo.SORT_TYPE_DOWN:
			AnalysisFileInfoComparator.downtypeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case MenuInfo.SORT_SIZE_UP:
			AnalysisFileInfoComparator.upsizeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case MenuInfo.SORT_SIZE_DOWN:
			AnalysisFileInfoComparator.downsizeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case MenuInfo.TOPMENU_DELETEONLY:
			delete(0);
			break;
		case MenuInfo.TOPMENU_DELETEANDREFRESH:
			delete(1);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Runs only while no scan is going, and rescans from the volume root, so curdirpath goes back
	 * to the root.
	 */
	private void refresh() {
		if (isStopRead) {
			if (ResourceManager.ExternalStoragepaths.size() > 1) {
				getDiskSizeInfo(sdcard_path[CurExternalStorage_ID]);
				readFile(sdcard_path[CurExternalStorage_ID], true);
			} else {
				getDiskSizeInfo(ResourceManager.ExternalStoragepaths.get(0));
				readFile(ResourceManager.ExternalStoragepaths.get(0), true);
			}
		}
	}

	/**
	 * Deletes each copied entry, folders through Util.deleteFileOrDirectory and files through
	 * Util.removefile and then File.delete; only entries whose files no longer exist are sent back
	 * in msg.obj.
	 */
	private void delete(final int refreshornot) {
		startDeleteLoading();
		// The thread works on its own copy, since taps still change selectedlist meanwhile.
		final List<AnalysisFileInfo> deleting = new ArrayList<AnalysisFileInfo>(selectedlist);
		new Thread() {
			@Override
			public void run() {
				List<AnalysisFileInfo> deleted = new ArrayList<AnalysisFileInfo>();
				for (int i = 0; i < deleting.size(); i++) {
					File file = new File(deleting.get(i).path);
					if (file.isDirectory()) {
						Util.deleteFileOrDirectory(deleting.get(i).path);
					} else {
						Util.removefile(file);
						file.delete();
					}
					if (!file.exists())
						deleted.add(deleting.get(i));
				}
				Message msg = new Message();
				msg.what = DELETE_SUCC;
				msg.arg1 = refreshornot;
				msg.obj = deleted;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The dialog can be closed with back but not by touching outside it.
	 */
	protected void startDeleteLoading() {
		loadingdialog = new Dialog(this, R.style.theme_dialog_alert);
		View view = LayoutInflater.from(this).inflate(
				R.layout.loadingdialog_layout, null);
		loadingdialog.setContentView(view);
		loadingdialog.setCancelable(true);
		loadingdialog.setCanceledOnTouchOutside(false);
		loadingdialog.show();
	}

	protected void stopDeleteLoading() {
		try {
			if (loadingdialog != null) {
				loadingdialog.dismiss();
				loadingdialog = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A scan still running stops at its next entry.
		isStopRead = true;
		maps.clear();
	}

	/**
	 * Order matters: stop a running scan first, then leave selection mode, then go up one folder
	 * while the path is longer than the volume root, and only at the root close the activity. For
	 * example from root/DCIM the parent root is shown from its cached listing.
	 */
	@Override
	public void onBackPressed() {
		// Stopping the scan uses up this back press.
		if (!isStopRead) {
			isStopRead = true;
			return;
		}
		if (isSelected) {
			isSelected = false;
			selectedlist.clear();
			listAdapter.notifyDataSetChanged();
			supportInvalidateOptionsMenu();
			return;
		}
		if (ResourceManager.ExternalStoragepaths.size() > 1) {
			if (curdirpath.length() > sdcard_path[CurExternalStorage_ID]
					.length()) {
				curdirpath = new File(curdirpath).getParent();
				readFile(curdirpath, false);
				return;
			}
		} else {
			if (curdirpath.length() > ResourceManager.ExternalStoragepaths
					.get(0).length()) {
				curdirpath = new File(curdirpath).getParent();
				readFile(curdirpath, false);
				return;
			}
		}
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.slide_out_right);
	}

	/**
	 * A fling counts as back when it moves over 200 pixels to the right, under 150 pixels
	 * vertically and faster than 500 horizontally; any exception is ignored, and false is always
	 * returned.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent event_down, MotionEvent event_up,
				float velocityX, float velocityY) {
			try {
				// 从左向右滑
				if ((event_up.getX() - event_down.getX()) > 200
						&& Math.abs(event_up.getY() - event_down.getY()) < 150) {
					if (velocityX > 500) {
						onBackPressed();
					}
				}
			} catch (Exception e) {
			}
			return false;
		}
	}
}
