/*
 * Shows Wi-Fi file transfers as an expandable list, where each group is one WifiFileInfo task and
 * each child is one FileInfo file of that task. The fragment registers itself as a
 * FileTransCallback in onResume. The callbacks startTCP, finishTCP and cancelTrans rebuild
 * taskList as a copy of the shared WifiFileTrans.wifiTransFiles and then notify TransferAdapter.
 * getChildView stores each child cell in viewMaps under a packed 64-bit key, so progressBarTCP can
 * update one visible row without a full refresh. Clicks clear tasks, cancel one task, jump to the
 * download folder or open a file, and received files are resolved under
 * ResourceManager.DOWNLOAD_PATH.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.Filetype;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.http.FileInfo;
import com.velvatra.http.FileTransCallback;
import com.velvatra.http.WifiFileInfo;
import com.velvatra.http.WifiFileTrans;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FileTransferFragment extends CommonFragment implements
		FileTransCallback, View.OnClickListener, ExpandableListView.OnChildClickListener {
	protected ExpandableListView listView = null;
	protected TransferAdapter transferAdapter = null;
	/**
	 * Snapshot of WifiFileTrans.wifiTransFiles that the adapter reads; it is copied again on each
	 * transfer callback, so changes to the shared list appear only after the next copy.
	 */
	protected ArrayList<WifiFileInfo> taskList = new ArrayList<WifiFileInfo>();
	/**
	 * Child cell views keyed by task mask in the upper 32 bits and file subid in the lower bits;
	 * only views built since the last clear can be found, which is why each rebuild of the list
	 * empties this map first.
	 */
	protected HashMap<Long, View> viewMaps = new HashMap<Long, View>();
	//清除完成传输按钮
	protected LinearLayout clearLayout = null;
	//收件箱按钮
	protected LinearLayout inboxLayout = null;
	protected AdView adview;
	protected LinearLayout empty_imageLayout;
	protected RelativeLayout bottom_layout;//底部按钮布局
	AlertDialog recivedDialog = null;
	/**
	 * Static so other code can tell whether this screen is showing: set in onResume, reset in
	 * onStop.
	 */
	public static boolean isShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filetransfer, container,
				false);
		listView = (ExpandableListView)view.findViewById(R.id.listview);
		listView.setGroupIndicator(null);
		listView.setOnChildClickListener(this);
		empty_imageLayout = (LinearLayout)view.findViewById(R.id.empty_layout);
		bottom_layout = (RelativeLayout)view.findViewById(R.id.bottom_layout);
		clearLayout = (LinearLayout)view.findViewById(R.id.clearLayout);
		clearLayout.setOnClickListener(this);
		inboxLayout = (LinearLayout)view.findViewById(R.id.inboxLayout);
		inboxLayout.setOnClickListener(this);
		// The shared list is copied rather than referenced, so taskList changes only at the points
		// where the adapter is notified.
		taskList.clear();
		taskList.addAll(WifiFileTrans.wifiTransFiles);
		if (taskList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		transferAdapter = new TransferAdapter();
		listView.setAdapter(transferAdapter);
		transferAdapter.notifyDataSetChanged();
		// Every group is expanded so each task's files are visible without a tap.
		for (int i = 0; i < taskList.size(); i++) {
			listView.expandGroup(i);
		}		
		// Ads are added only when the stored purchase flag is 0, which is also the default when
		// nothing has been saved.
		int isPurchased = getActivity().getSharedPreferences(
				"KEY_PURCHASED", 0)
				.getInt("KEY_PURCHASED", 0);
		if (isPurchased == 0) {
			LinearLayout ad_layout = (LinearLayout) view.findViewById(R.id.ad_layout);
			adview = new AdView(getActivity(), AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			ad_layout.addView(adview);
			AdRequest request = new AdRequest();
			adview.loadAd(request);
		}
		return view;
	}

	@Override
	public void onResume() {
		isShowing = true;
		// Registering here makes this fragment receive the transfer callbacks below; onDestroy
		// removes it again.
		ResourceManager.wifiTrans.addCallbackObject(this);
		getActivity().supportInvalidateOptionsMenu();
		super.onResume();
	}

	@Override
	public void onStop() {
		isShowing = false;
		super.onStop();
	}
	@Override
	public void onDestroy() {
		ResourceManager.wifiTrans.delCallbackObject(this);
		if (adview != null) {
			adview.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void refreshWhenThumbChange() {
		// The adapter rebuilds every cell, so the cached views would be stale; clearing first lets
		// getChildView fill the map again.
		viewMaps.clear();
		transferAdapter.notifyDataSetChanged();
	}

	@Override
	protected void loadingUI() {
		// Empties the list and hides both the empty-state image and the bottom buttons while
		// loading, so neither shows over a blank list.
		viewMaps.clear();
		taskList.clear();
		transferAdapter.notifyDataSetChanged();
		empty_imageLayout.setVisibility(View.GONE);
		bottom_layout.setVisibility(View.GONE);
	}

	@Override
	public void progressBarTCP(int index,Integer id, float percent) {
		//桥接两个ID
		long mask = (long) index << 32;
		mask = mask + id;
		// A missing entry means the row has not been drawn since the last clear; getChildView
		// reads the progress from the FileInfo when it next builds the row.
		View cellView = viewMaps.get(mask);
		// 该行当前未显示
		if (cellView == null) {
			return;
		}
		TextView progressMessage = (TextView) cellView
				.findViewById(R.id.progressMessage);
		ProgressBar progressBar = (ProgressBar) cellView.findViewById(R.id.progressBar);
		// percent is a fraction: 0.456 becomes 45 after the int cast, so the bar and label show
		// 45%, while getChildView shows the same value as 45.6%.
		progressBar.setProgress((int) (percent * 100));
		progressMessage
				.setText(new StringBuilder(String.valueOf((int) (percent * 100)))
						.append("%").toString());
	}

	@Override
	public void startTCP(int index, HashMap<Integer, FileInfo> fileInfos) {
		// A new transfer changes the shared list, so the snapshot, view cache and empty state are
		// rebuilt and each group is expanded again; the index and fileInfos arguments are not
		// used.
		taskList.clear();
		taskList.addAll(WifiFileTrans.wifiTransFiles);
		viewMaps.clear();
		if (taskList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		transferAdapter.notifyDataSetChanged();
		for (int i = 0; i < taskList.size(); i++) {
			listView.expandGroup(i);
		}
	}

	@Override
	public void finishTCP(int index, int type) {
		// Same rebuild as startTCP, but groups are not expanded again here.
		taskList.clear();
		taskList.addAll(WifiFileTrans.wifiTransFiles);
		viewMaps.clear();
		if (taskList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		transferAdapter.notifyDataSetChanged();
	}

	@Override
	public void receiveNewFileTrans(final WifiFileInfo info) {
		// Reads the first entry of the shared list instead of the info argument, so this relies on
		// the new incoming task being at position 0.
		final WifiFileInfo wifiFileInfo = WifiFileTrans.wifiTransFiles
				.get(0);
		// Type 1 is labelled as a task this device sends (see getGroupView), so no accept prompt
		// is shown for it.
		if (wifiFileInfo.type == 1) {
			return;
		}
		// The first file's path fills the format string in both cases; with several files it
		// stands in the "more files" message.
		FileInfo fileInfo = wifiFileInfo.fileInfos.get(0);
		String message;
		// the remote device name is not part of the format pattern
		if (wifiFileInfo.fileInfos.size() > 1) {
			message = wifiFileInfo.srcDevice + String.format(
					getString(R.string.recieve_more_file_confirm),
					fileInfo.path);
		} else {
			message = wifiFileInfo.srcDevice + String.format(
					getString(R.string.recieve_one_file_confirm), fileInfo.path);
		}
		// Both buttons capture the final wifiFileInfo, so accepting or cancelling acts on the task
		// that was first in the list when the dialog was built.
		recivedDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.ok))
				.setMessage(message)
				.setPositiveButton(getString(R.string.accept),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ResourceManager.wifiTrans
										.recvFile(wifiFileInfo);
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ResourceManager.wifiTrans
										.cancelFile(wifiFileInfo);
								dialog.dismiss();
							}
						}).create();
		// Outside touches cannot close the prompt; it closes through accept, cancel, or
		// cancelTrans dismissing it.
		recivedDialog.setCanceledOnTouchOutside(false);
		recivedDialog.show();
	}

	@Override
	public void cancelTrans(int index) {
		// A cancelled incoming task may still have its accept prompt open; any exception from
		// dismissing it is ignored.
		if (recivedDialog != null) {
			try {
				recivedDialog.dismiss();
			} catch (Exception e) {
			}
		}
		taskList.clear();
		taskList.addAll(WifiFileTrans.wifiTransFiles);
		viewMaps.clear();
		if (taskList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		transferAdapter.notifyDataSetChanged();
	}

	/**
	 * Groups are taskList entries; children are the entries of each task's fileInfos map, ordered
	 * by that map's key set.
	 */
	private class TransferAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return taskList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			View cellView = LayoutInflater.from(getActivity()).inflate(R.layout.transfer_title_cell, null);
			TextView lab_message = (TextView) cellView.findViewById(R.id.lab_message);
			Button btn_cancel = (Button)cellView.findViewById(R.id.btn_cancel);
			
			WifiFileInfo wifiFileInfo = taskList.get(groupPosition);
			// Type 1 labels the task as sent by this device to srcDevice; every other type as sent
			// from srcDevice to this device.
			if (wifiFileInfo.type == 1) {
				String message = String.format(getString(R.string.i_send_file_to),wifiFileInfo.srcDevice );
				lab_message.setText(message);
			}
			else {
				String message = String.format(getString(R.string.send_file_to_me),wifiFileInfo.srcDevice );
				lab_message.setText(message);
			}
			// The task is stored in the cancel button's tag, which onClick reads back in the
			// btn_cancel case.
			btn_cancel.setTag(wifiFileInfo);
			btn_cancel.setOnClickListener(FileTransferFragment.this);    
			return cellView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return taskList.get(groupPosition).fileInfos.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			WifiFileInfo wifiFileInfo = taskList.get(groupPosition);
			// A task with no file map has no children.
			return wifiFileInfo.fileInfos == null ? 0 : wifiFileInfo.fileInfos
						.keySet().size();
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			WifiFileInfo wifiFileInfo = taskList.get(groupPosition);
			// The child position selects a map key by its place in keySet().toArray();
			// onChildClick uses the same lookup, so both agree only while the map does not change
			// between drawing and clicking.
			Integer index = (Integer)wifiFileInfo.fileInfos.keySet().toArray()[childPosition];
			FileInfo fileInfo = wifiFileInfo.fileInfos.get(index);
			
			View cellView = LayoutInflater.from(getActivity()).inflate(R.layout.transfer_cell, null);
			
			cellView.setBackgroundResource(R.drawable.listview_selector);
			ImageView file_img = (ImageView) cellView.findViewById(R.id.file_img); 
			TextView lab_filename = (TextView) cellView.findViewById(R.id.lab_filename);
			TextView lab_message = (TextView) cellView.findViewById(R.id.lab_message);
			TextView lab_size = (TextView) cellView.findViewById(R.id.lab_size);
			TextView progressMessage = (TextView) cellView.findViewById(R.id.progressMessage);
			ProgressBar progressBar = (ProgressBar)cellView.findViewById(R.id.progressBar);
			
			lab_filename.setText(Util.getLastPath(fileInfo.path));			
			lab_size.setText(Util.getdata(fileInfo.length));
			// A max of 100 matches percent * 100, so a fraction of 1.0 fills the bar.
			progressBar.setMax(100);
			progressBar.setProgress((int) (fileInfo.percent * 100));
			// %.1f keeps one decimal: percent 0.456 is shown as 45.6%.
			progressMessage.setText(new StringBuilder(String.valueOf(String.format("%.1f",
							(fileInfo.percent * 100)))).append("%").toString());
			
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// lastTime is multiplied by 1000L, treating it as seconds for the millisecond-based
			// formatter; the long literal keeps the product from overflowing int.
			String time = date.format(wifiFileInfo.lastTime * 1000L);	
			lab_message.setText(time);

			// fileInfo.type 1 marks a folder here, and this is checked before any extension test.
			if (fileInfo.type == 1) {
				file_img.setImageResource(R.drawable.foldericon);
			}else if (Filetype.isPhotoType(fileInfo.path)) {   	
                if (!ResourceManager.instance().showThumb) {
                	file_img.setImageResource(R.drawable.photo);
                }else if (wifiFileInfo.type == 1) {
                	ImageLoader.getInstance().displayImage("file://" + fileInfo.path, file_img, ResourceManager.instance().options);
                }else if (fileInfo.percent >= 1.0) {
                	String localPath = ResourceManager.DOWNLOAD_PATH + "/"+ fileInfo.path;
                	ImageLoader.getInstance().displayImage(
            				new StringBuilder("file://").append(localPath)
            						.toString(), file_img,
            				ResourceManager.instance().options);
                } else {
                	file_img.setImageResource(R.drawable.photo);
                }                
			} else if (Filetype.isApkType(fileInfo.path)) {
				// Stays null when thumbnails are off, when a received file is incomplete, or when
				// loading the icon returns null; in each case the generic APK icon is used.
				Drawable drawable = null;
				if (ResourceManager.instance().showThumb) {
					if (wifiFileInfo.type == 1) {
						drawable = Util.loadApkFileIcon(getActivity(),fileInfo.path);
					} else if (fileInfo.percent >= 1.0) {
						String localPath = ResourceManager.DOWNLOAD_PATH;
						localPath = localPath + "/"+ fileInfo.path;
						drawable = Util.loadApkFileIcon(getActivity(),localPath);
					}
				}					
				if (drawable != null) {
					file_img.setImageDrawable(drawable);
				} else {
					file_img.setImageResource(R.drawable.apkicon);
				}
			} else if (Filetype.isMusicType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.musicicon);
			} else if (Filetype.isVideoType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.video);
			} else if (Filetype.isWordType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.word);
			} else if (Filetype.isExcelType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.excel);
			} else if (Filetype.isPdfType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.pdf);
			} else if (Filetype.isPptType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.ppt);
			} else if (Filetype.isTxtType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.txt);
			} else if (Filetype.isXmlType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.xml);
			} else if (Filetype.isZipType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.zip);
			} else if (Filetype.isRarType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.rar);
			} else if (Filetype.isEbookType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.e_book);
			} else if (Filetype.isHtmlType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.html);
			} else {
				file_img.setImageResource(R.drawable.unknow);
			}
			
			//桥接两个ID
			long mask =  (long)wifiFileInfo.mask << 32;
			mask = mask + fileInfo.subid;
			// Registers this cell for progressBarTCP, which must build its key the same way, with
			// the index it receives equal to this task's mask.
			viewMaps.put(mask, cellView);
			return cellView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return taskList.get(groupPosition);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearLayout:{
			Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.delete))
			.setMessage(getString(R.string.clear_task_confirm))
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Unfinished tasks go through cancelFile; finished ones are removed
							// directly from the shared list.
							for (WifiFileInfo wifiFileInfo : taskList) {
								if (wifiFileInfo.percent < 1.0) {
									ResourceManager.wifiTrans
											.cancelFile(wifiFileInfo);
								} else {
									WifiFileTrans.wifiTransFiles
											.remove(wifiFileInfo);
								}
							}
							// taskList is emptied directly and the empty image shown, without
							// reading the shared list again.
							taskList.clear();
							empty_imageLayout.setVisibility(View.VISIBLE);
							transferAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					})
			.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			break;
		}
		case R.id.inboxLayout:{
			Activity activity = getActivity();
			// When hosted by FileTransferActivity, the path is returned as the JUMP_PATH result
			// and the activity closes; any other host is cast to HomeActivity and navigates
			// itself.
			if (activity instanceof FileTransferActivity) {
				Intent returnIntend = new Intent();
				returnIntend.putExtra("JUMP_PATH", ResourceManager.DOWNLOAD_PATH);
				activity.setResult(Activity.RESULT_OK, returnIntend);
				activity.finish();
			} else {
				HomeActivity homeActivity = (HomeActivity) activity;
				homeActivity.jumpToPath(ResourceManager.DOWNLOAD_PATH);
			}
			break;
		}
		case R.id.btn_cancel:{
			WifiFileInfo wifiFileInfo = (WifiFileInfo)v.getTag();
			// The cancel button stops an unfinished task or removes a finished one; in both cases
			// the row leaves taskList at once.
			if (wifiFileInfo.percent < 1.0) {
				ResourceManager.wifiTrans.cancelFile(wifiFileInfo);
			} else {
				WifiFileTrans.wifiTransFiles.remove(wifiFileInfo);
			}
			taskList.remove(wifiFileInfo);
			
			if (taskList.size() > 0) {
				empty_imageLayout.setVisibility(View.GONE);
			} else {
				empty_imageLayout.setVisibility(View.VISIBLE);
			}
			transferAdapter.notifyDataSetChanged();
			
			//如果是接收的文件询问下是否删除本地内容
			if (wifiFileInfo.type == 2) {
				showDeleteLocalConfirm(wifiFileInfo);
			}		
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Deletes a received task's files from the download folder after confirmation; each path is
	 * checked with isInsideDownloadPath first, so a path that resolves outside that folder is
	 * skipped.
	 */
	private void showDeleteLocalConfirm(final WifiFileInfo wifiFileInfo) {
		Dialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.delete))
		.setMessage(getString(R.string.delete_local_confirm))
		.setPositiveButton(getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						if (wifiFileInfo.type == 2) {
							Collection<FileInfo> values =wifiFileInfo.fileInfos.values();
							for (FileInfo fileInfo : values) {
								String localPath = ResourceManager.DOWNLOAD_PATH
										+ "/" + fileInfo.path;
								if (isInsideDownloadPath(new File(localPath))) {
									Util.deleteFileOrDirectory(localPath);
								}
							}
						}
						dialog.dismiss();
					}
				})
		.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. With base
	 * /sdcard/dl, /sdcard/dl/a.jpg passes, but /sdcard/dl2/a.jpg fails because the required prefix
	 * is /sdcard/dl/. /sdcard/dl/../x resolves outside the base and fails, the base itself fails,
	 * and an IOException also gives false.
	 */
	private static boolean isInsideDownloadPath(File file) {
		try {
			String base = new File(ResourceManager.DOWNLOAD_PATH).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)
					&& !target.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A missing file gives a toast. A directory is handed to the host as in the inbox case, and a
	 * photo opens in ImageViewActivity as a one-item list starting at 0. Anything else goes to an
	 * ACTION_VIEW intent with a MIME type taken from the file name, with a toast when no app can
	 * handle it.
	 */
	private void openFile(File file) {
		if (!file.exists()) {
			Toast.makeText(getActivity(), getString(R.string.file_no_exist),Toast.LENGTH_SHORT).show();
		} else if(file.isDirectory()) {
			Activity activity = getActivity();
			if (activity instanceof FileTransferActivity) {
				Intent returnIntend = new Intent();
				returnIntend.putExtra("JUMP_PATH", file.getAbsolutePath());
				activity.setResult(Activity.RESULT_OK, returnIntend);
				activity.finish();
			} else {
				HomeActivity homeActivity = (HomeActivity) activity;
				homeActivity.jumpToPath(file.getAbsolutePath());
			}
		}else {
			String filename = file.getName();
			if (Filetype.isPhotoType(filename)) {
				List<OFile> pathArray = new ArrayList<OFile>();
				pathArray.add(new OFile(file));
				Intent intent = new Intent();
				intent.setClass(getActivity(), ImageViewActivity.class);
				intent.putExtra("id", 0);
				intent.putExtra("data", (Serializable)pathArray);
				startActivity(intent);
			} else {
				try {
					 Intent it = new Intent(Intent.ACTION_VIEW);
					 it.setDataAndType(Uri.fromFile(file), Util.getMIMEType(file.getName()));
					 startActivity(it);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.nowaytoopen), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		WifiFileInfo wifiFileInfo = taskList.get(groupPosition);
		Integer index = (Integer)wifiFileInfo.fileInfos.keySet().toArray()[childPosition];
		FileInfo fileInfo = wifiFileInfo.fileInfos.get(index);
		if (wifiFileInfo.type == 1) {//我发送的文件只要有路径就打开
			String localPath = fileInfo.path;
			File file = new File(localPath);
			openFile(file);
		} else {
			// Received files open only when complete, and only if the path stays inside the
			// download folder.
			if (fileInfo.percent >= 1.0) {
				String localPath = ResourceManager.DOWNLOAD_PATH + "/" + fileInfo.path;
				File file = new File(localPath);
				if (isInsideDownloadPath(file)) {
					openFile(file);
				} else {
					Toast.makeText(getActivity(), getString(R.string.file_no_exist),Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(
						getActivity(),
						getString(R.string.not_open_when_transfer_no_complete),
						Toast.LENGTH_SHORT).show();
			}
		}
		// Returning false leaves the click unconsumed by this handler.
		return false;
	}
}
