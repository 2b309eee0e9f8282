/*
 * Searches files by name across external storage and offers actions on each result. When the
 * static ResourceManager.all_list is empty, onCreate walks every storage path breadth-first on a
 * worker thread, passing each visible entry to Util.addfile. It then posts LOAD_FILE_SUCC to close
 * the loading dialog. Each edit of the title-bar box re-filters all_list into newlist and installs
 * a fresh adapter with tap and long-press listeners, and long-press choices all run through
 * intview by option index. Worker threads report through handler, which updates the result count,
 * the property dialog's size line, or the list after a folder delete.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.adapter.SearchListAdapter;
import com.velvatra.common.Filetype;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FileSearchActivity extends SherlockActivity {

	/**
	 * Current search results; getNewData clears and refills this same list, and the click
	 * listeners read rows from it by position.
	 */
	private List<File> newlist = new ArrayList<File>();
	private EditText edit_search;
	private ListView lv;
	private View view;
	private SearchListAdapter adapter;
	private TextView result_txt;
	private TextView file_size;
	/**
	 * Labels of the last long-press menu; their order decides which intview case each choice runs.
	 */
	private String[] menuoptions;
	private GestureDetector gesture;
	protected Dialog loadingdialog;
	protected final int LOAD_FILE_SUCC = 0;// READ_FILE成功
	protected final int READFILE_SUCC = 1;
	protected final int DELETE_SUCC = 2;
	/**
	 * Counters written by the folder-property worker and shown by handler on READFILE_SUCC;
	 * readFilemessage resets them before each count.
	 */
	private int foldernum=0;
	// the folder count that may add into the counters; an older one ends at its next entry
	private volatile Thread readFileThread = null;
	private int filenum=0;
	private long foldersize=0;
	private String folderlength="0B";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		Util.SETSCREEN_ORIENTATION(this);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.top_actionbar));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The custom title view holds the search box, so it must be set before init looks the box
		// up inside it.
		view = LayoutInflater.from(this).inflate(
				R.layout.activity_search_titlebar, null);
		getSupportActionBar().setCustomView(view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		init();
		// all_list is static, so a scan from an earlier visit is reused; only an empty list starts
		// a new scan.
		if (ResourceManager.all_list.size() == 0) {
			readFile();
		}
	}

	/** show loading dialog **/
	private void startLoading() {
		// Replaces the field on each call; the back key cancels the dialog but touches outside it
		// do not.
		loadingdialog = new Dialog(this, R.style.theme_dialog_alert);
		View view = LayoutInflater.from(this).inflate(
				R.layout.loadingdialog_layout, null);
		loadingdialog.setContentView(view);
		loadingdialog.setCancelable(true);
		loadingdialog.setCanceledOnTouchOutside(false);
		loadingdialog.show();
	}

	/** close loading **/
	private void stopLoading() {
		try {
			// Nulling the field turns a second call into a no-op; any exception from dismiss is
			// ignored.
			if (loadingdialog != null) {
				loadingdialog.dismiss();
				loadingdialog = null;
			}
		} catch (Exception e) {
		}
	}

	private void readFile() {
		// With no storage paths nothing is scanned and no dialog is shown.
		if (ResourceManager.ExternalStoragepaths.size() == 0)
			return;
		startLoading();
		// Emptied on the UI thread before the worker starts, so the scan rebuilds the index from
		// scratch.
		ResourceManager.all_list.clear();
		new Thread() {
			public void run() {
				List<String> files = ResourceManager.ExternalStoragepaths;
				for (int i = 0; i < files.size(); i++) {
					scanDirNoRecursion(files.get(i));
				}
				// Posted once every path has been walked, even if some listings failed; the
				// handler then closes the dialog.
				FileSearchActivity.this.handler.sendEmptyMessage(LOAD_FILE_SUCC);
			};
		}.start();

	}

	/**
	 * 非递归遍历目录
	 */
	private void scanDirNoRecursion(String strPath) {
		// Breadth-first walk that uses list as a FIFO queue of folders still to open, so deep
		// trees need no recursion.
		final ResourceManager res = ResourceManager.instance();
		LinkedList<File> list = new LinkedList<File>();
		File dir = new File(strPath);
		File[] file = dir.listFiles();
		// A missing or unreadable root gives null and ends the walk for this path.
		if (file == null) {
			return;
		}
		for (int i = 0; i < file.length; i++) {
			if (res.displayHideFile == true) {
				if (file[i].isDirectory())
					list.add(file[i]);
				Util.addfile(file[i]);
			} else {
				// Names starting with a dot are skipped unless displayHideFile is set, and a
				// skipped folder is never queued, so nothing beneath it is reached.
				if (!file[i].getName().startsWith(".")) {
					if (file[i].isDirectory())
						list.add(file[i]);
					Util.addfile(file[i]);
				}
			}
		}

		while (!list.isEmpty()) {
			File tmp = list.removeFirst();// 首个目录
			if (tmp.isDirectory()) {
				file = tmp.listFiles();
				// A folder that cannot be listed is skipped while the rest of the queue still
				// runs.
				if (file == null) {
					continue;
				}
				for (int i = 0; i < file.length; i++) {
					if (res.displayHideFile == true) {
						if (file[i].isDirectory()) {
							list.add(file[i]);
						}
						Util.addfile(file[i]);
					} else {
						if (!file[i].getName().startsWith(".")) {
							if (file[i].isDirectory()) {
								list.add(file[i]);
							}
							Util.addfile(file[i]);
						}
					}
				}
			}
		}
	}

	/** handle msg **/
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The handler is built while the activity is constructed, so these view updates run on
			// the UI thread.
			switch (msg.what) {
			case LOAD_FILE_SUCC:
				stopLoading();
				break;
			case READFILE_SUCC:
				// file_size points at the size line of the most recent property dialog.
				file_size.setText(String.format(
						getString(R.string.foldrinfo), folderlength, foldernum, filenum));
				break;
			case DELETE_SUCC:
				// After the folder delete finishes on its worker, the filter is re-run with the
				// current box text.
				newlist = getNewData(edit_search.getText().toString());
				adapter.notifyDataSetChanged();
				result_txt.setText(String.format(
						getString(R.string.searchresult), newlist.size()));
				stopLoading();
				break;
			}
		};
	};

	private void init() {
		result_txt = (TextView) findViewById(R.id.result_txt);
		// newlist is still empty here, so the count starts at zero.
		result_txt.setText(String.format(getString(R.string.searchresult),
				newlist.size()));
		edit_search = (EditText) view.findViewById(R.id.app_titile_txt);
		edit_search.addTextChangedListener(new TextWatcher_Enum());
		newlist.clear();
		lv = (ListView) findViewById(R.id.appListview);

		// 创建手势检测
		gesture = new GestureDetector(FileSearchActivity.this,
				new GestureListener());
		// The detector's return value is passed back, so any touch it consumes is not handled by
		// the list.
		lv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});
	}

	/**
	 * Case-insensitive substring match of each all_list name against the input: for "doc",
	 * "MyDoc.txt" and "DOCS" match but "dc.txt" does not. It returns the newlist object itself
	 * rather than a new list.
	 */
	private List<File> getNewData(final String input_info) {
		newlist.clear();
		File file = null;
		String key = input_info.toUpperCase();
		for (int i = 0; i < ResourceManager.all_list.size(); i++) {
			file = ResourceManager.all_list.get(i);
			if (file.getName().toUpperCase().contains(key.toUpperCase())) {
				newlist.add(file);
			}
		}
		return newlist;
	}

	/**
	 * Runs one action on mfile chosen by which: 0 open, 1 share, 2 copy, 3 cut, 4 delete, 5
	 * properties, 6 hand the path back to the caller.
	 */
	private void intview(File mfile, int which) {
		switch (which) {
		case 0:
			try {
				// The system picks a viewer by the MIME type derived from the name; if none
				// exists, a toast is shown instead.
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(mfile),
						Util.getMIMEType(mfile.getName()));
				startActivity(it);
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
				Toast.makeText(FileSearchActivity.this,
						getString(R.string.nowaytoopen), Toast.LENGTH_LONG)
						.show();
			}
			break;
		case 1:
			call_system_share(mfile);
			break;
		case 2:
			// copy_list holds one entry at most. The copy entry gets operationType OPERATION_COPY
			// and the cut entry gets OPERATION_CUT.
			ResourceManager.copy_list.clear();
			OFile file = new OFile(mfile);
			file.FromWhere = OFile.FROM_LOCAL;
			file.operationType = OFile.OPERATION_COPY;
			ResourceManager.copy_list.add(file);
			Toast.makeText(FileSearchActivity.this,
					getResources().getString(R.string.copyorcut_succ),
					Toast.LENGTH_SHORT).show();
			break;
		case 3:
			ResourceManager.copy_list.clear();
			file = new OFile(mfile);
			file.FromWhere = OFile.FROM_LOCAL;
			file.operationType = OFile.OPERATION_CUT;
			ResourceManager.copy_list.add(file);
			Toast.makeText(FileSearchActivity.this,
					getResources().getString(R.string.copyorcut_succ),
					Toast.LENGTH_SHORT).show();
			break;
		case 4:
			delete(mfile);
			break;
		case 5:
			showattribute(mfile);
			break;
		case 6:
			Intent returnIntend = new Intent();
			// The caller receives mfile's own absolute path under JUMP_PATH, and then this
			// activity closes.
			returnIntend.putExtra("JUMP_PATH", mfile.getAbsolutePath());
			setResult(RESULT_OK, returnIntend);
			FileSearchActivity.this.finish();
			break;
		}
		// adapter is always set when this runs, because the list listeners that reach intview are
		// installed together with it.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Position of file among the picture entries, matched by absolute path; when nothing matches
	 * it falls back to 0, so the viewer opens at the first picture.
	 */
	private int indexOfArray(File file, List<OFile> files) {
		for (int i = 0; i < files.size(); i++) {
			String path = files.get(i).path;
			if (file.getAbsolutePath().equals(path)) {
				return i;
			}
		}
		return 0;
	}

	private void delete(final File mfile) {
		// A folder is deleted on a worker under the loading dialog, and DELETE_SUCC refreshes the
		// list; a single file is deleted inline.
		if (mfile.isDirectory()) {
			startLoading();
			new Thread() {
				public void run() {
					Util.deleteFileOrDirectory(mfile.getAbsolutePath());
					FileSearchActivity.this.handler.sendEmptyMessage(DELETE_SUCC);
				};
			}.start();
		} else {
			// Removed from the shared index and from the results, so the caller's
			// notifyDataSetChanged redraws without it.
			Util.removefile(mfile);
			mfile.delete();
			newlist.remove(mfile);
			result_txt.setText(String.format(
					getString(R.string.searchresult), newlist.size()));
		}
	}

	private void showattribute(final File file) {
		LayoutInflater picinflater = getLayoutInflater();
		View attrwindow = picinflater.inflate(R.layout.dialog_fileproperty,
				(ViewGroup) findViewById(R.id.dialog));
		TextView file_name = (TextView) attrwindow.findViewById(R.id.file_name);
		TextView file_path = (TextView) attrwindow.findViewById(R.id.file_path);
		file_size = (TextView) attrwindow.findViewById(R.id.file_size);
		TextView file_time = (TextView) attrwindow.findViewById(R.id.file_time);

		// A folder's size and counts come from a background walk that posts to the size line; a
		// file's size is formatted directly from its length.
		if (file.isDirectory()) {
			file_name.setText(file.getName() + "   (" + getString(R.string.folder)
					+ ")");
			readFilemessage(file.getAbsolutePath());
		} else {
			file_name.setText(file.getName());
			file_size.setText(Util.getdata(file.length()));
		}
		file_path.setText(file.getAbsolutePath());
		// Modification time to the minute, in the default time zone.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = date.format(file.lastModified());
		file_time.setText(time);

		Dialog dialog = new AlertDialog.Builder(FileSearchActivity.this)
				.setTitle(getString(R.string.fileproperty) + "：")
				.setView(attrwindow)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Resets the counters and posts once so the dialog shows zero totals before the walk begins. A
	 * new count ends the one still running and waits for it before the reset.
	 */
	private void readFilemessage(final String path) {
		// The old thread is captured before the field is replaced, so the new thread can join it;
		// the join stops the older walk from adding to the counters after the reset below.
		final Thread previous = readFileThread;
		readFileThread = new Thread() {
			@Override
			public void run() {
				// An interrupted wait still goes on to the reset.
				try {
					if (previous != null)
						previous.join();
				} catch (InterruptedException e) {
				}
				foldernum=0;
				filenum=0;
				foldersize=0;
				folderlength="0B";
				handler.sendEmptyMessage(READFILE_SUCC);
				File file=new File(path);
                File[] files=file.listFiles();
                getFilemessage(files);
			}
		};
		readFileThread.start();

	}
	
	/**
	 * Depth-first recursive tally below the given listing that posts READFILE_SUCC after each
	 * entry, so the dialog updates as it goes. For example, a folder holding sub/ with files of 1
	 * and 2 bytes ends at foldernum 1, filenum 2, foldersize 3. A null or empty listing adds
	 * nothing.
	 */
	private void getFilemessage(File[] files){
		if(files!=null) {
			if(files.length>0) {
				for(int i=0;i<files.length;i++) {
					// Checked before every entry, so a superseded walk stops adding at any
					// recursion depth.
					if(Thread.currentThread() != readFileThread)
						return;
					if(files[i].isDirectory()) {
						foldernum=foldernum+1;
						File[] fileson=files[i].listFiles();
						getFilemessage(fileson);
					}else {
						filenum=filenum+1;
						foldersize=foldersize+files[i].length();
						// The size text is reformatted after each file, so every posted update
						// shows the running total.
						folderlength=Util.getdata(foldersize);
					}
					handler.sendEmptyMessage(READFILE_SUCC);
				}
			}
		}
	}

	/**
	 * Sends the file as EXTRA_STREAM, typed by its path's MIME type, through a system chooser.
	 */
	private void call_system_share(File file) {
		String mimeType = Util.getMIMEType(file.getAbsolutePath());
		Uri u = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, u);
		startActivity(Intent.createChooser(intent,
				getResources().getString(R.string.system_share)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, though only the home button does anything.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the enter and exit animations for the transition this back press starts.
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.slide_out_right);
	}

	
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onFling(MotionEvent event_down, MotionEvent event_up,
				float velocityX, float velocityY) {
			try {
				// 当左右滑动的时候
				if (((event_up.getX() - event_down.getX()) > 200)
						&& Math.abs((event_up.getY() - event_down.getY())) < 150
						&& velocityX > 500) {
					FileSearchActivity.this.onBackPressed();
				}
			} catch (Exception e) {
			}
			// Returns false whether or not it went back.
			return false;
		}
	}

	class TextWatcher_Enum implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the box itself rather than s; empty text takes the else branch.
			final String input_info = edit_search.getText().toString();
			if (!input_info.equals("")) {
				// Each change installs a new adapter and new listeners, and the listeners read
				// newlist by position when clicked.
				newlist = getNewData(input_info);
				adapter = new SearchListAdapter(FileSearchActivity.this,
						newlist, input_info);
				lv.setAdapter(adapter);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						final File file = newlist.get(arg2);
						if (file.isDirectory()) {
							intview(file, 6);
						} else if (Filetype.isTxtType(file)) {
							TxtActivity.txt_path = file.getAbsolutePath();
							TxtActivity.txt_title = file.getName();
							Intent intent = new Intent(FileSearchActivity.this,
									TxtActivity.class);
							startActivity(intent);
						} else if (Filetype.isPhotoType(file)) {
							List<OFile> pathArray = new ArrayList<OFile>();
							// The viewer receives only the picture entries from the current
							// results, plus the tapped file's index among them.
							pathArray.addAll(Util
									.getlocalpicturefilepath(newlist));
							Intent intent = new Intent();
							intent.setClass(FileSearchActivity.this,
									ImageViewActivity.class);
							int id = indexOfArray(file, pathArray);
							intent.putExtra("id", id);
							intent.putExtra("data", (Serializable) pathArray);
							startActivity(intent);
						} else {
							try {
								Intent it = new Intent(Intent.ACTION_VIEW);
								it.setDataAndType(Uri.fromFile(file),
										Util.getMIMEType(file.getName()));
								startActivity(it);
							} catch (ActivityNotFoundException ex) {
								ex.printStackTrace();
								Toast.makeText(
										FileSearchActivity.this,
										getString(R.string.nowaytoopen),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				});

				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						final File file = newlist.get(arg2);
						if (file.isDirectory()) {
							// Folders get five options and files seven, because folders lack the
							// open and share entries.
							menuoptions = new String[5];
							menuoptions[0] = getString(R.string.copy);
							menuoptions[1] = getString(R.string.shear);
							menuoptions[2] = getString(R.string.delete);
							menuoptions[3] = getString(R.string.fileproperty);
							menuoptions[4] = getString(R.string.intofileparent);
						} else {
							menuoptions = new String[7];
							menuoptions[0] = getString(R.string.openstyle);
							menuoptions[1] = getString(R.string.share);
							menuoptions[2] = getString(R.string.copy);
							menuoptions[3] = getString(R.string.shear);
							menuoptions[4] = getString(R.string.delete);
							menuoptions[5] = getString(R.string.fileproperty);
							menuoptions[6] = getString(R.string.intofileparent);
						}

						Dialog dialog = new AlertDialog.Builder(
								FileSearchActivity.this)
								.setTitle(getString(R.string.operation))
								.setItems(menuoptions,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Folder indices are shifted by two: for example,
												// folder option 2 (delete) reaches intview case 4,
												// the same case as file option 4.
												if (file.isDirectory()) {
													intview(file, which + 2);
												} else {
													intview(file, which);
												}
											}
										}).create();
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						// consumed, so the release does not also open the item
						return true;
					}
				});
			} else {
				// an emptied box shows no results, as at the start
				newlist.clear();
				adapter = new SearchListAdapter(FileSearchActivity.this,
						newlist, input_info);
				lv.setAdapter(adapter);
			}
			// Both branches end here, so the count always matches newlist.
			result_txt.setText(String.format(
					getString(R.string.searchresult), newlist.size()));
		}
	}
}
