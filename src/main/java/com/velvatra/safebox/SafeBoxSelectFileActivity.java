/*
 * Lets the user choose files of one category and moves them into the safe box. Files come either
 * from a folder browser that starts at the DIRPATH extra (showdir) or from a background scan of
 * every storage root (scan). Both paths end in setlist, which refills arraylist for FileAdapter.
 * Tapping a file toggles it in selectFiles, and the add button's label and enabled state follow
 * that list. addtobox runs tobox for each chosen file on a worker thread; tobox reports the bytes
 * it copies through handler, which drives the progress dialog and, at the end, closes the screen
 * or shows an error.
 */
package com.velvatra.safebox;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.DB;
import com.velvatra.common.EncryptInputStream;
import com.velvatra.common.Filetype;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.Util;
import com.velvatra.customview.RoundProgressBar;
import com.velvatra.filemaster.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks files to move into the safe box. With a "DIRPATH" it browses folders from there; without
 * one it lists every file of the category ("MenuInfo.BOXCATE_": 901 pictures, 902 music, 903
 * video, 904 documents) found on the storage roots. The add button encrypts the chosen files into
 * ResourceManager.BOX_PATH, records them at the box's root and removes the originals.
 */
public class SafeBoxSelectFileActivity extends SafeBoxLockedActivity implements AdapterView.OnItemClickListener {
	/**
	 * Handler codes: LOAD_SUCC carries the scan result in obj, ADD_UPDATE redraws progress, and
	 * ADD_DONE carries 1 in arg1 when every file went in and 0 otherwise.
	 */
	private static final int LOAD_SUCC = 0;
	private static final int ADD_UPDATE = 1;
	private static final int ADD_DONE = 2;

	private int TYPE_BOXCATE = MenuInfo.BOXCATE_ALL;
	/**
	 * Stays null in category mode, where back leaves the screen at once.
	 */
	private File currentDir = null;
	private ArrayList<File> arraylist = new ArrayList<File>();
	/**
	 * contains and remove compare Files by path, so the same file tapped from another folder view
	 * still toggles off.
	 */
	private ArrayList<File> selectFiles = new ArrayList<File>();
	private BaseAdapter adapter;
	private TextView box_selectfile_path_txt;
	private TextView box_selectfile_empty_txt;
	private Button btn_box_selectfile_add;

	private AlertDialog mDownloadDialog;
	private RoundProgressBar mProgress;
	private TextView lab_message;
	/**
	 * Set by the dialog's cancel button on the main thread and read by the worker between reads.
	 */
	private volatile boolean isthreadcanceled = false;
	private long totalLength = 0;
	private long currentLength = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safebox_selectfile);

		TYPE_BOXCATE = getIntent().getIntExtra("MenuInfo.BOXCATE_", MenuInfo.BOXCATE_ALL);
		String dirpath = getIntent().getStringExtra("DIRPATH");

		box_selectfile_path_txt = (TextView) findViewById(R.id.box_selectfile_path_txt);
		box_selectfile_empty_txt = (TextView) findViewById(R.id.box_selectfile_empty_txt);
		btn_box_selectfile_add = (Button) findViewById(R.id.btn_box_selectfile_add);
		ListView listview = (ListView) findViewById(R.id.box_selectfile_listview);
		adapter = new FileAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		if (dirpath != null && dirpath.length() > 0) {
			showdir(new File(dirpath));
		} else {
			// Any category other than pictures, music or video, BOXCATE_ALL included, shows the
			// document title.
			box_selectfile_path_txt.setText(getString(TYPE_BOXCATE == MenuInfo.BOXCATE_IMAGE ? R.string.image : TYPE_BOXCATE == MenuInfo.BOXCATE_MUSIC ? R.string.audio
					: TYPE_BOXCATE == MenuInfo.BOXCATE_VIDEO ? R.string.video : R.string.document));
			// Walking every root can take long, so it runs here. The result reaches setlist
			// through handler on the main thread, and until it arrives the list stays empty.
			new Thread() {
				public void run() {
					final ArrayList<File> found = new ArrayList<File>();
					ArrayList<String> roots = new ArrayList<String>(ResourceManager.ExternalStoragepaths);
					if (roots.isEmpty())
						roots.add(ResourceManager.SD_ROOT);
					for (String root : roots)
						scan(new File(root), found);
					handler.obtainMessage(LOAD_SUCC, found).sendToTarget();
				}
			}.start();
		}
		// With nothing chosen yet, this shows a count of 0 and disables the button.
		updatebutton();
	}

	/** Collects the files of this screen's category under dir, leaving out hidden ones and the box itself. */
	private void scan(File dir, ArrayList<File> found) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// Skipping hidden names also keeps the scan out of hidden folders.
			if (f.getName().startsWith("."))
				continue;
			if (f.isDirectory())
				scan(f, found);
			else if (Util.isBoxCate(f.getName(), TYPE_BOXCATE))
				found.add(f);
		}
	}

	private void showdir(File dir) {
		currentDir = dir;
		box_selectfile_path_txt.setText(dir.getAbsolutePath());
		File[] files = dir.listFiles();
		ArrayList<File> list = new ArrayList<File>();
		if (files != null) {
			// File.compareTo orders by path string, so folders and files are mixed and case
			// counts.
			Arrays.sort(files);
			for (File f : files) {
				// Every visible folder is listed so the user can go down into it; files show only
				// when they fit the category.
				if (!f.getName().startsWith(".") && (f.isDirectory() || Util.isBoxCate(f.getName(), TYPE_BOXCATE)))
					list.add(f);
			}
		}
		setlist(list);
	}

	private void setlist(ArrayList<File> list) {
		arraylist.clear();
		arraylist.addAll(list);
		box_selectfile_empty_txt.setVisibility(arraylist.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	private void updatebutton() {
		btn_box_selectfile_add.setText(String.format(getString(R.string.box_selectfile_add_txt), selectFiles.size()));
		btn_box_selectfile_add.setEnabled(selectFiles.size() > 0);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = arraylist.get(position);
		// Opening a folder keeps selectFiles, so choices from several folders add up.
		if (f.isDirectory()) {
			showdir(f);
			return;
		}
		if (selectFiles.contains(f))
			selectFiles.remove(f);
		else
			selectFiles.add(f);
		updatebutton();
		adapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.box_btn_back:
			onBackPressed();
			break;
		case R.id.btn_box_selectfile_add:
			addtobox();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		String root = getIntent().getStringExtra("DIRPATH");
		// Goes up one folder until it reaches the folder it started in, then leaves. With DIRPATH
		// /sdcard/DCIM and current /sdcard/DCIM/Camera, back shows /sdcard/DCIM, and the next back
		// leaves the screen.
		if (currentDir != null && !currentDir.getAbsolutePath().equals(new File(root).getAbsolutePath())
				&& currentDir.getParentFile() != null)
			showdir(currentDir.getParentFile());
		else
			super.onBackPressed();
	}

	private void addtobox() {
		// A snapshot, so later taps cannot change what the worker walks.
		final ArrayList<File> files = new ArrayList<File>(selectFiles);
		totalLength = 0;
		currentLength = 0;
		for (File f : files)
			totalLength += f.length();
		isthreadcanceled = false;
		startLoading();
		new Thread() {
			public void run() {
				boolean ok = true;
				for (File f : files) {
					// Cancel stops before the next file; tobox also checks it before each read.
					if (isthreadcanceled)
						break;
					try {
						tobox(f);
					} catch (Exception e) {
						e.printStackTrace();
						ok = false;
					}
				}
				handler.obtainMessage(ADD_DONE, ok ? 1 : 0, 0).sendToTarget();
			}
		}.start();
	}

	/** Encrypts one file into the box, stored under the md5 of its path as SafeBoxActivity does. */
	private void tobox(File file) throws Exception {
		// The same absolute path always gives the same box name.
		String name = Util.md5(file.getAbsolutePath());
		File boxfile = new File(ResourceManager.BOX_PATH + "/" + name);
		InputStream in = new EncryptInputStream(new FileInputStream(file));
		OutputStream out = new FileOutputStream(boxfile);
		byte[] buff = new byte[1024];
		int len;
		try {
			while (!isthreadcanceled && (len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
				currentLength += len;
				handler.sendEmptyMessage(ADD_UPDATE);
			}
		} finally {
			in.close();
			out.close();
		}
		// A cancel in the middle of a file deletes the partial box copy and leaves the original
		// and the database as they were.
		if (isthreadcanceled) {
			boxfile.delete();
			return;
		}
		SafeBoxFile boxFile = new SafeBoxFile();
		boxFile.name = name;
		boxFile.path = file.getAbsolutePath();
		// An empty parent path files the entry at the box's root.
		boxFile.parentpath = "";
		boxFile.filesize = file.length();
		boxFile.type = SafeBoxFile.TYPE_FILE;
		if (Filetype.isVideoType(file) || Filetype.isPhotoType(file)) {
			Bitmap icon = Util.getThumb(file.getAbsolutePath());
			// When a photo has no thumbnail, one is decoded, saved under the box name and fetched
			// again; if that fails it is only logged and the file still goes into the box.
			if (icon == null && Filetype.isPhotoType(file)) {
				try {
					Util.saveBitmap(Util.decodeFile(file, 60), name);
					icon = Util.getThumb(file.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			boxFile.thumb = icon;
		}
		// The record is added only after the encrypted copy is complete, and the original goes
		// only after that. An exception before this point leaves the original where it was.
		DB.instance().addBox(boxFile);
		Util.removefile(file);
		file.delete();
	}

	private void startLoading() {
		View v = LayoutInflater.from(this).inflate(R.layout.safebox_loading_progress, null);
		mProgress = (RoundProgressBar) v.findViewById(R.id.update_progress);
		lab_message = (TextView) v.findViewById(R.id.message);
		((TextView) v.findViewById(R.id.title_txt)).setText(getString(R.string.box_adding));
		// The button only raises the flag. The dialog stays open until ADD_DONE dismisses it.
		v.findViewById(R.id.btn_box_pro_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isthreadcanceled = true;
			}
		});
		mDownloadDialog = new AlertDialog.Builder(this).setView(v).create();
		// Back cannot close the dialog while the worker is still running.
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
	}

	/**
	 * Created on the main thread with the activity, so every message is handled there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_SUCC:
				setlist((ArrayList<File>) msg.obj);
				break;
			case ADD_UPDATE:
				// When every chosen file is empty, totalLength is 0 and no percent is drawn.
				// Example: 512000 of 1024000 bytes gives 50.
				if (totalLength > 0 && mProgress != null) {
					int progress = (int) (currentLength * 100 / totalLength);
					mProgress.setProgress(progress);
					lab_message.setText(progress + "%");
				}
				break;
			case ADD_DONE:
				if (mDownloadDialog != null)
					mDownloadDialog.dismiss();
				// On failure the selection is cleared and the folder is listed again, because
				// files already moved are gone from it. In category mode currentDir is null, so
				// the list is not redrawn.
				if (msg.arg1 == 0) {
					new AlertDialog.Builder(SafeBoxSelectFileActivity.this).setTitle(getString(R.string.error))
							.setMessage(getString(R.string.box_addboxfailed_txt)).setPositiveButton(getString(R.string.ok), null).show();
					selectFiles.clear();
					updatebutton();
					if (currentDir != null)
						showdir(currentDir);
				} else {
					finish();
				}
				break;
			}
		}
	};

	class FileAdapter extends BaseAdapter {
		public int getCount() {
			return arraylist.size();
		}

		public Object getItem(int position) {
			return arraylist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(SafeBoxSelectFileActivity.this).inflate(R.layout.safebox_selectfile_cell, parent, false);
			File f = arraylist.get(position);
			((TextView) convertView.findViewById(R.id.lab_file)).setText(f.getName());
			((TextView) convertView.findViewById(R.id.lab_size)).setText(f.isDirectory() ? "" : Util.getdata(f.length()));
			((ImageView) convertView.findViewById(R.id.file_img)).setImageResource(f.isDirectory() ? R.drawable.foldericon
					: Filetype.isPhotoType(f) ? R.drawable.photo : Filetype.isMusicType(f) ? R.drawable.musicicon
					: Filetype.isVideoType(f) ? R.drawable.video : R.drawable.unknow);
			ImageView select_icon = (ImageView) convertView.findViewById(R.id.select_icon);
			select_icon.setVisibility(f.isDirectory() ? View.INVISIBLE : View.VISIBLE);
			select_icon.setImageResource(selectFiles.contains(f) ? R.drawable.box_showpassword_check_on : R.drawable.box_showpassword_check);
			return convertView;
		}
	}
}
