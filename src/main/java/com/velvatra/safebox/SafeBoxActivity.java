/*
 * Shows the files and folders recorded in the encrypted box, filtered by the category passed in
 * the starting intent, and moves files into and out of the box. The list comes from DB records
 * keyed by parent path. currentPath picks the level shown, and paths is a stack of earlier levels
 * that the back key pops. Adding, opening and restoring each copy data in 1024-byte chunks through
 * an EncryptInputStream or DecryptInputStream on a background thread, add to the shared
 * currentLength, and post progress, success, failure or cancel codes to handler, which updates the
 * dialog and the list on the main thread. The shared isthreadcanceled flag is cleared before each
 * job and set by the dialog's cancel button, and every copy loop stops once it is set.
 */
package com.velvatra.safebox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.common.DB;
import com.velvatra.common.DecryptInputStream;
import com.velvatra.common.EncryptInputStream;
import com.velvatra.common.Filetype;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.Util;
import com.velvatra.customview.RoundProgressBar;
import com.velvatra.filemaster.ImageViewActivity;
import com.velvatra.filemaster.R;
import com.velvatra.filemaster.TxtActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 安全箱
 */
public class SafeBoxActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * category_null_layout is shown only when the current list is empty. box_selectorall_layout
	 * and edit_layout are shown while multi-select is on, and input_layout while it is off.
	 */
	LinearLayout category_null_layout;
	RelativeLayout box_selectorall_layout;
	ImageView box_selectall_iv;
	TextView box_title_txt;
	LinearLayout edit_layout;
	RelativeLayout input_layout;

	/**
	 * The adapter reads arraylist and selectFiles directly, so any change to either must be
	 * followed by allnotify() to be seen.
	 */
	private ListView listview;
	private BoxListViewAdapter adapter;

	/**
	 * arraylist holds the records shown at currentPath after category filtering, and list
	 * positions index it directly. paths is the stack of earlier currentPath values. selectFiles
	 * holds the records chosen in multi-select and is matched with contains/remove.
	 */
	private ArrayList<SafeBoxFile> arraylist = new ArrayList<SafeBoxFile>();
	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<SafeBoxFile> selectFiles = new ArrayList<SafeBoxFile>();
	/**
	 * Read once in onCreate. It decides the filter and title in getdata and which add options
	 * toselectfiles offers.
	 */
	private int TYPE_BOXCATE = MenuInfo.BOXCATE_ALL;
	/**
	 * An empty string means the box root. Opening a folder record makes its path the current
	 * level, so child records are found by this value as their parent path.
	 */
	private String currentPath = "";
	/**
	 * Written by the opening thread with the path of the decrypted temp copy, and read by handler
	 * when DECRYPT_SUCC arrives.
	 */
	private String selectFilePath = null;
	private boolean isMutilSelected = false;

	/**
	 * Filled by each startLoading call, so progress updates always reach the most recently shown
	 * dialog. progress keeps the last percentage.
	 */
	RoundProgressBar mProgress = null;
	TextView lab_message = null;
	AlertDialog mDownloadDialog = null;
	AlertDialog ChooseRootDirDialog = null;
	int progress = 0;

	/** 待处理文件总大小 **/
	long totalLength = 0;
	/** 已处理大小 **/
	double currentLength = 0;

	/**
	 * Output path handed to the camera. onActivityResult reads it back for REQUEST_CODE_IMAGE,
	 * because that branch does not use the returned intent.
	 */
	private String curimagepath = "";
	/**
	 * Matched in onActivityResult. The image code uses curimagepath, and the video and audio codes
	 * resolve the returned data URI to a path.
	 */
	protected final int REQUEST_CODE_IMAGE = 11;
	protected final int REQUEST_CODE_VIDEO = 12;
	protected final int REQUEST_CODE_AUDIO = 13;

	/**
	 * True while selectFiles holds the whole list. Both selectall and onItemClick keep it and the
	 * select-all icon in step.
	 */
	boolean isSelectAll = false;

	/**
	 * True when no job runs or after the cancel button. Each job clears it before its thread
	 * starts, and the copy loops and post-copy steps check it. It is written on the main thread
	 * and read on the worker.
	 */
	private boolean isthreadcanceled = true;
	/**
	 * Cleared before handing control to the camera, the recorder or a file viewer, so that onStop
	 * does not send the user to the password screen. onResume and a RESULT_OK set it again.
	 */
	private boolean isAppHomeToBackground = true;

	/**
	 * Message codes for handler. The update codes carry no payload, so handler computes the
	 * percentage from the shared totalLength and currentLength.
	 */
	protected final int LOAD_SUCC = 0;
	protected final int DECRYPT_SUCC = 1;
	protected final int DECRYPT_FAILED = 2;
	protected final int DECRYPT_CANCEL = 3;
	protected final int DECRYPT_UPDATE = 4;
	protected final int RESTORE_SUCC = 5;
	protected final int ADD_BOX_SUCC = 6;
	protected final int ADD_BOX_FAILED = 7;
	protected final int ADD_BOX_UPDATE = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The list is not filled here. onResume, which follows onCreate, resets currentPath and
		// loads it.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safebox);
		// 获得点击的类型
		TYPE_BOXCATE = getIntent().getIntExtra("MenuInfo.BOXCATE_", MenuInfo.BOXCATE_ALL);

		// 如果安全目录不存在，则创建
		File BOX_PATHDir = new File(ResourceManager.BOX_PATH);
		if (!BOX_PATHDir.exists()) {
			BOX_PATHDir.mkdirs();
		}
		// 如果安全目录缓存不存在，则创建
		File BOX_TEMP_PATHDir = new File(ResourceManager.BOX_TEMP_PATH);
		if (!BOX_TEMP_PATHDir.exists()) {
			BOX_TEMP_PATHDir.mkdirs();
		}
		// 如果缓存目录不存在，则创建
		File tempDir = new File(ResourceManager.TEMP_PATH);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		box_title_txt = (TextView) findViewById(R.id.box_title_txt);
		input_layout = (RelativeLayout) findViewById(R.id.input_layout);
		edit_layout = (LinearLayout) findViewById(R.id.edit_layout);
		category_null_layout = (LinearLayout) findViewById(R.id.category_null_layout);
		box_selectorall_layout = (RelativeLayout) findViewById(R.id.box_selectorall_layout);
		box_selectall_iv = (ImageView) findViewById(R.id.box_selectall_iv);
		// The select-all bar stays hidden until a long press starts multi-select.
		box_selectorall_layout.setVisibility(View.GONE);

		listview = (ListView) findViewById(R.id.listview);
		adapter = new BoxListViewAdapter();
		listview.setAdapter(adapter);
		// The activity handles both click kinds itself. The long press starts selection and the
		// plain click toggles, navigates or opens.
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);

	}

	/** 从数据库中获取数据 **/
	private void getdata() {
		// DB fills arraylist with the records whose parent is currentPath. For one category, the
		// Util filter reads arraylist and its result replaces the list, copied through templist
		// because arraylist is both the source and the target.
		DB.instance().queryBoxFiles(arraylist, currentPath);
		ArrayList<SafeBoxFile> templist = new ArrayList<SafeBoxFile>();
		// For example, BOXCATE_IMAGE keeps only what getBoxPictures returns. BOXCATE_ALL keeps
		// every record, folders included, and only sets the title.
		switch (TYPE_BOXCATE) {
		case MenuInfo.BOXCATE_IMAGE:
			box_title_txt.setText(getString(R.string.image));
			templist.addAll(Util.getBoxPictures(arraylist));
			arraylist.clear();
			arraylist.addAll(templist);
			break;
		case MenuInfo.BOXCATE_MUSIC:
			box_title_txt.setText(getString(R.string.audio));
			templist.addAll(Util.getBoxMusics(arraylist));
			arraylist.clear();
			arraylist.addAll(templist);
			break;
		case MenuInfo.BOXCATE_VIDEO:
			box_title_txt.setText(getString(R.string.video));
			templist.addAll(Util.getBoxVideos(arraylist));
			arraylist.clear();
			arraylist.addAll(templist);
			break;
		case MenuInfo.BOXCATE_DOCUMENT:
			box_title_txt.setText(getString(R.string.document));
			templist.addAll(Util.getBoxDocuments(arraylist));
			arraylist.clear();
			arraylist.addAll(templist);
			break;
		case MenuInfo.BOXCATE_ALL:
			box_title_txt.setText(getString(R.string.allfiles));
			break;
		}

		// Called after filtering, so the adapter and the empty view reflect the final list.
		allnotify();
	}

	/** 适配器更新 **/
	private void allnotify() {
		adapter.notifyDataSetChanged();
		// For example, a folder with no matching records shows category_null_layout instead of an
		// empty list.
		if (arraylist.size() == 0) {
			category_null_layout.setVisibility(View.VISIBLE);
		} else {
			category_null_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		// 清空安全箱缓存目录
		File tmpFile = new File(ResourceManager.BOX_TEMP_PATH);
		// Only direct children are deleted. This removes decrypted copies left by opening files,
		// including partial ones from a cancelled open.
		if (tmpFile.exists()) {
			File[] files = tmpFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		// 文件夹归位
		currentPath = "";
		getdata();
		// Re-arms the password redirect in onStop for the next time the app leaves the foreground.
		if (!isAppHomeToBackground) {
			isAppHomeToBackground = true;
		}
		super.onResume();
	}

	/** 获得文件名 **/
	private String getFileName(String path) {
		// Returns the text after the last '/'. "/sdcard/a/b.jpg" gives "b.jpg", a path without '/'
		// comes back whole since lastIndexOf gives -1, and null or empty gives "".
		String s = "";
		if (path == null || path.length() == 0) {
			return s;
		}
		int position = path.lastIndexOf("/");
		s = path.substring(position + 1);
		return s;
	}

	/**
	 * 监听点击事件
	 * */
	public void onClick(View v) {
		// Dispatches by view id: back, the select-all toggle, adding files, delete confirmation
		// and restore. Other ids are ignored.
		switch (v.getId()) {
		case R.id.box_btn_back:
			onBackPressed();
			break;
		case R.id.box_selectorall_layout:
			selectall();
			break;
		case R.id.input_layout:
			toselectfiles();
			break;
		case R.id.delete_layout:
			showdeletedialog();
			break;
		case R.id.restore_layout:
			restore();
			break;
		default:
			break;
		}
	}

	/** 全选与非全选 **/
	private void selectall() {
		// When everything is already selected, the second press does not just uncheck items. It
		// clears the selection and leaves multi-select entirely. Otherwise it copies the whole
		// arraylist into selectFiles.
		if (isSelectAll) {
			box_selectorall_layout.setVisibility(View.GONE);
			selectFiles.clear();
			isMutilSelected = false;
			input_layout.setVisibility(View.VISIBLE);
			edit_layout.setVisibility(View.GONE);
			allnotify();
		} else {
			box_selectall_iv.setBackgroundResource(R.drawable.box_showpassword_check_on);
			selectFiles.clear();
			selectFiles.addAll(arraylist);
			allnotify();
		}
		isSelectAll = !isSelectAll;
	}

	/** 去选择文件 **/
	private void toselectfiles() {
		// Builds a two-option dialog whose icons, labels and actions depend on TYPE_BOXCATE.
		// Documents skip the dialog and open the picker at once. ChooseRootDirDialog is assigned
		// before show(), so the listeners can dismiss it through the field.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View v = LayoutInflater.from(this).inflate(
				R.layout.safebox_choose_rootdir_dialog, null);

		LinearLayout box_choose_layout00 = (LinearLayout) v
				.findViewById(R.id.box_choose_layout00);
		LinearLayout box_choose_layout01 = (LinearLayout) v
				.findViewById(R.id.box_choose_layout01);

		ImageView box_choose_iv00 = (ImageView) v
				.findViewById(R.id.box_choose_iv00);
		ImageView box_choose_iv01 = (ImageView) v
				.findViewById(R.id.box_choose_iv01);

		TextView box_choose_txt00 = (TextView) v
				.findViewById(R.id.box_choose_txt00);
		TextView box_choose_txt01 = (TextView) v
				.findViewById(R.id.box_choose_txt01);

		switch (TYPE_BOXCATE) {
		case MenuInfo.BOXCATE_IMAGE:
			box_choose_iv00.setImageResource(R.drawable.box_choose_local_photo);
			box_choose_iv01.setImageResource(R.drawable.box_choose_camera);
			box_choose_txt00.setText(getString(R.string.box_localphoto));
			box_choose_txt01.setText(getString(R.string.box_photograph));

			box_choose_layout00.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					Intent intent = new Intent();
					intent.setClass(SafeBoxActivity.this,
							SafeBoxSelectFileActivity.class);
					// The picker gets the same category and an empty DIRPATH for the media
					// categories.
					intent.putExtra("MenuInfo.BOXCATE_", TYPE_BOXCATE);
					intent.putExtra("DIRPATH", "");
					startActivity(intent);
				}
			});

			box_choose_layout01.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					// 调用系统相机应用程序
					try {
						// onStop runs when the camera covers this activity, so the flag must be
						// cleared before launching it.
						isAppHomeToBackground = false;
						// The timestamp gives each capture a new file name down to the second,
						// under CAMERA_ROOT.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy_MM_dd_HH_mm_ss");
						Date curDate = new Date(System.currentTimeMillis());
						String str = formatter.format(curDate);
						curimagepath = ResourceManager.CAMERA_ROOT + "/IMAGE_"
								+ str + ".jpg";
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						Uri uri_curimage = Uri.fromFile(new File(curimagepath));
						// With EXTRA_OUTPUT set, the camera writes to this file, and the result
						// handler reads the path from curimagepath instead of the returned intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_curimage);
						startActivityForResult(intent, REQUEST_CODE_IMAGE);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setView(v);
			ChooseRootDirDialog = builder.create();
			ChooseRootDirDialog.setCanceledOnTouchOutside(true);
			ChooseRootDirDialog.show();
			break;
		case MenuInfo.BOXCATE_MUSIC:
			box_choose_iv00.setImageResource(R.drawable.box_choose_local_music);
			box_choose_iv01.setImageResource(R.drawable.box_choose_record);
			box_choose_txt00.setText(getString(R.string.box_localmusic));
			box_choose_txt01.setText(getString(R.string.box_record));

			box_choose_layout00.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					Intent intent = new Intent();
					intent.setClass(SafeBoxActivity.this,
							SafeBoxSelectFileActivity.class);
					intent.putExtra("MenuInfo.BOXCATE_", TYPE_BOXCATE);
					intent.putExtra("DIRPATH", "");
					startActivity(intent);
				}
			});

			box_choose_layout01.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					// 调用系统录音应用程序
					try {
						// The recorder returns a content URI in its result, and onActivityResult
						// queries it for the file path.
						isAppHomeToBackground = false;
						// Audio.Media.RECORD_SOUND_ACTION(其实是"android.provider.MediaStore.RECORD_SOUND")
						Intent intent = new Intent(
								"android.provider.MediaStore.RECORD_SOUND");
						startActivityForResult(intent, REQUEST_CODE_AUDIO);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			builder.setView(v);
			ChooseRootDirDialog = builder.create();
			ChooseRootDirDialog.setCanceledOnTouchOutside(true);
			ChooseRootDirDialog.show();

			break;
		case MenuInfo.BOXCATE_VIDEO:
			box_choose_iv00.setImageResource(R.drawable.box_choose_local_video);
			box_choose_iv01
					.setImageResource(R.drawable.box_choose_camera_video);
			box_choose_txt00.setText(getString(R.string.box_localvideo));
			box_choose_txt01.setText(getString(R.string.box_video));

			box_choose_layout00.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					Intent intent = new Intent();
					intent.setClass(SafeBoxActivity.this,
							SafeBoxSelectFileActivity.class);
					intent.putExtra("MenuInfo.BOXCATE_", TYPE_BOXCATE);
					intent.putExtra("DIRPATH", "");
					startActivity(intent);
				}
			});

			box_choose_layout01.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					// 调用系统录像应用程序
					try {
						isAppHomeToBackground = false;
						// No output file is given here. The recorded video's URI comes back in the
						// result and is resolved through the content resolver.
						Intent intent = new Intent(
								"android.media.action.VIDEO_CAPTURE");
						startActivityForResult(intent, REQUEST_CODE_VIDEO);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			builder.setView(v);
			ChooseRootDirDialog = builder.create();
			ChooseRootDirDialog.setCanceledOnTouchOutside(true);
			ChooseRootDirDialog.show();
			break;
		case MenuInfo.BOXCATE_DOCUMENT:
			Intent newintent = new Intent();
			newintent.setClass(SafeBoxActivity.this,
					SafeBoxSelectFileActivity.class);
			newintent.putExtra("MenuInfo.BOXCATE_", TYPE_BOXCATE);
			newintent.putExtra("DIRPATH", "");
			startActivity(newintent);
			break;
		case MenuInfo.BOXCATE_ALL:

			// With a second storage path, the dialog offers SD_ROOT and
			// ExternalStoragepaths.get(1), labelled with their folder names. With only one, the
			// picker opens at SD_ROOT without a dialog.
			if (ResourceManager.ExternalStoragepaths.size() > 1) {
				box_choose_iv00.setImageResource(R.drawable.box_choose_sdcard);
				box_choose_iv01.setImageResource(R.drawable.box_choose_sdcard);

				box_choose_txt00.setText(new File(ResourceManager.SD_ROOT)
						.getName());
				box_choose_txt01.setText(new File(
						ResourceManager.ExternalStoragepaths.get(1)).getName());

				box_choose_layout00.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						ChooseRootDirDialog.dismiss();

						Intent intent = new Intent();
						intent.setClass(SafeBoxActivity.this,
								SafeBoxSelectFileActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", TYPE_BOXCATE);
						intent.putExtra("DIRPATH", ResourceManager.SD_ROOT);
						startActivity(intent);

					}
				});

				box_choose_layout01.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ChooseRootDirDialog.dismiss();

						Intent intent = new Intent();
						intent.setClass(SafeBoxActivity.this,
								SafeBoxSelectFileActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", TYPE_BOXCATE);
						intent.putExtra("DIRPATH",
								ResourceManager.ExternalStoragepaths.get(1));
						startActivity(intent);

					}
				});

				builder.setView(v);
				ChooseRootDirDialog = builder.create();
				ChooseRootDirDialog.setCanceledOnTouchOutside(true);
				ChooseRootDirDialog.show();

			} else {
				Intent intent = new Intent();
				intent.setClass(SafeBoxActivity.this,
						SafeBoxSelectFileActivity.class);
				intent.putExtra("MenuInfo.BOXCATE_", TYPE_BOXCATE);
				intent.putExtra("DIRPATH", ResourceManager.SD_ROOT);
				startActivity(intent);

			}

			break;
		}
	}

	/** 还原文件（夹） **/
	private void restore() {
		/* 判断是否运行中 */
		isthreadcanceled = false;

		/* 获取选择文件总量 */
		totalLength = 0;
		// The total is computed before the dialog appears. Folders are summed recursively through
		// getFileSize: selecting a 300-byte file and a folder holding 700 bytes gives 1000. An
		// exception while sizing leaves the partial sum in place.
		currentLength = 0;
		try {

			for (int i = 0; i < selectFiles.size(); i++) {
				totalLength += getFileSize(selectFiles.get(i));
			}
		} catch (Exception e) {

		}

		// The dialog is shown on the main thread before the worker starts, so mProgress and
		// lab_message exist when the first update arrives.
		startLoading(getString(R.string.box_restoring));
		new Thread() {

			public void run() {
				try {

					// Records are skipped once cancel is set, but RESTORE_SUCC is still sent after
					// the loop, so the list is reloaded either way.
					for (int i = 0; i < selectFiles.size(); i++) {
						if (!isthreadcanceled) {
							SafeBoxFile boxFile = selectFiles.get(i);

							// The record's parent directory is created before writing, because
							// restoreFile opens its target with FileOutputStream. Records with an
							// empty parentpath skip this step.
							if (boxFile.parentpath != null
									&& boxFile.parentpath.length() > 0) {
								File parentFile = new File(boxFile.parentpath);

								parentFile.mkdirs();
							}
							restoreFile(boxFile);
						}

					}
					handler.sendEmptyMessage(RESTORE_SUCC);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception ends the whole loop and reports DECRYPT_FAILED. Records
					// restored before it are already out of the box.
					handler.sendEmptyMessage(DECRYPT_FAILED);
				}
			};
		}.start();
	}

	/**
	 * 还原文件
	 * 
	 * @throws Exception
	 */
	private void restoreFile(SafeBoxFile file) throws Exception {
		if (file == null) {
			return;
		} else {
			// A folder (type 1) is recreated first. Its children, looked up by the folder's path
			// as their parent, are restored before the folder's own record is deleted. After a
			// cancel the record stays, so the children left in the box can still be reached.
			if (file.type == SafeBoxFile.TYPE_DIR) {// 如果是文件夹
				// mkdir creates only the last level, so it relies on the parent folder existing.
				// restore creates it from parentpath for top-level records, and recursion handles
				// nested ones.
				File f = new File(file.path);
				f.mkdir();
				ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
				DB.instance().queryBoxFiles(files, file.path);
				for (int i = 0; i < files.size(); i++) {
					restoreFile(files.get(i));
				}

				// 删除数据库中该文件夹的记录
				if (!isthreadcanceled)
					DB.instance().deleteBox(file.id);
			} else {
				// 文件还原
				String oldFilePath = ResourceManager.BOX_PATH + "/"
						+ file.name;
				String newFilePath = file.path;

				FileInputStream in = new FileInputStream(oldFilePath);
				DecryptInputStream decryptIn = new DecryptInputStream(in);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(newFilePath);
					// Transfer bytes from in to out
					byte[] buff = new byte[1024];
					int len = decryptIn.read(buff);
					// The cancel flag is checked once per 1024-byte chunk, so a cancel stops the
					// copy within one chunk. The streams are closed below, also after an error.
					while (len != -1 && !isthreadcanceled) {
						out.write(buff, 0, len);

						/* 进度显示 */
						currentLength += len;
						// One update is posted per chunk. handler turns currentLength into a
						// percentage of totalLength, which restore summed across all selected
						// records.
						handler.sendEmptyMessage(DECRYPT_UPDATE);

						len = decryptIn.read(buff);
					}
				} finally {
					in.close();
					decryptIn.close();
					if (out != null)
						out.close();
				}

				// Only a complete copy removes the encrypted file and the record. On cancel, the
				// partly written target is deleted and the item stays in the box unchanged.
				if (!isthreadcanceled) {
					// 恢复完毕后删除加密文件
					new File(oldFilePath).delete();

					// 进行数据库删除
					DB.instance().deleteBox(file.id);
				} else {
					if ((new File(newFilePath).exists()))
						new File(newFilePath).delete();
				}

			}
		}

	}

	/**
	 * 计算文件大小 需要递归算总大小
	 */
	public long getFileSize(SafeBoxFile file) throws Exception {
		// A plain file returns its stored filesize. Anything else is treated as a folder, and its
		// children's sizes are summed by recursion through DB. For example, a folder with a
		// 100-byte file and a subfolder holding 50 bytes gives 150.
		if (file.type == SafeBoxFile.TYPE_FILE) {// 非文件夹形式
			return file.filesize;
		} else {// 文件夹形式 递归下去
			long size = 0;

			ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
			DB.instance().queryBoxFiles(files, file.path);
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).type == SafeBoxFile.TYPE_DIR) {
					size += getFileSize(files.get(i));
				} else {
					size += files.get(i).filesize;
				}
			}

			return size;
		}
	}

	/** 取消选择 **/
	private void cancel_select() {
		// Leaves multi-select but does not reset isSelectAll or hide the select-all bar. The
		// callers do both themselves.
		isMutilSelected = false;
		selectFiles.clear();

		input_layout.setVisibility(View.VISIBLE);
		edit_layout.setVisibility(View.GONE);
		allnotify();
	}

	/** 显示删除选择 **/
	private void showdeletedialog() {
		int size = selectFiles.size();
		// The confirmation text gets the number of selected records as its format argument.
		String message = String.format(getString(R.string.makesuredelete), size);

		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.delete))
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								delete();
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
				}).create();
		dialog.show();

	}

	/** 进行删除 **/
	private void delete() {
		try {
			// Runs on the main thread without a progress dialog. An exception from any record ends
			// the loop, and the list reload and selection reset below are skipped with it.
			for (int i = 0; i < selectFiles.size(); i++) {
				deleteFile(selectFiles.get(i));
			}
			getdata();
			cancel_select();
			isSelectAll = false;
			box_selectorall_layout.setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	private void deleteFile(SafeBoxFile file) throws Exception {
		if (file != null) {
			// A folder's children are deleted first, found by the folder's path as their parent,
			// and then the folder's own record. Only records and encrypted copies are touched,
			// never the original paths.
			if (file.isDirectory()) {
				ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
				DB.instance().queryBoxFiles(files, file.path);
				for (int i = 0; i < files.size(); i++) {
					deleteFile(files.get(i));
				}
				// 删除数据库中该文件夹的记录
				DB.instance().deleteBox(file.id);
			} else {
				// 删除文件
				String oldFilePath = ResourceManager.BOX_PATH + "/"
						+ file.name;
				File f = new File(oldFilePath);
				// The encrypted copy is removed by the same md5-derived name used when it was
				// added.
				f.delete();

				// 同时需要删除数据库中该文件的信息
				DB.instance().deleteBox(file.id);
			}
		}

	}

	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		// The first long press turns on multi-select with the pressed item already chosen and
		// returns true. While already selecting it returns false, leaving the event unhandled.
		if (!isMutilSelected) {
			isMutilSelected = true;
			isSelectAll = false;
			box_selectorall_layout.setVisibility(View.VISIBLE);
			box_selectall_iv
					.setBackgroundResource(R.drawable.box_showpassword_check);
			selectFiles.add(arraylist.get(position));
			input_layout.setVisibility(View.GONE);
			edit_layout.setVisibility(View.VISIBLE);
			allnotify();
			return true;
		} else {
			return false;
		}
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Multi-select toggles the item. A folder is entered with the current level pushed onto
		// paths. A file is decrypted to the temp folder and opened.
		final SafeBoxFile boxFile = arraylist.get(position);
		if (isMutilSelected) {
			if (selectFiles.contains(boxFile)) {// 找得到
				if (isSelectAll) {
					isSelectAll = false;
					box_selectall_iv
							.setBackgroundResource(R.drawable.box_showpassword_check);
				}
				// Removing the last selected item ends multi-select and restores the browsing
				// layout.
				selectFiles.remove(boxFile);
				if (selectFiles.size() == 0) {// 如果没有一个被选到，应该恢复初始状态
					isMutilSelected = false;
					input_layout.setVisibility(View.VISIBLE);
					edit_layout.setVisibility(View.GONE);
					box_selectorall_layout.setVisibility(View.GONE);
				}
			} else {
				selectFiles.add(boxFile);
				// Selecting items one by one until the counts match marks all selected. For
				// example, in a list of 3, picking the third of 3 gives 3 == 3 and the checked
				// icon.
				if (selectFiles.size() == arraylist.size()) {
					isSelectAll = true;
					box_selectall_iv
							.setBackgroundResource(R.drawable.box_showpassword_check_on);
				}
			}
			allnotify();
		} else if (boxFile.isDirectory()) {
			// The current level is pushed before switching, so onBackPressed can pop back to it.
			paths.add(currentPath);
			currentPath = boxFile.path;
			getdata();
		} else {
			/* 判断是否运行中 */
			isthreadcanceled = false;

			// Progress for a single open is measured against that file's stored size.
			totalLength = boxFile.filesize;
			currentLength = 0;

			startLoading(getString(R.string.box_opening));
			new Thread() {
				public void run() {
					try {
						String oldFilePath = ResourceManager.BOX_PATH
								+ "/" + boxFile.name;
						// The copy is named after the original file name, so its extension still
						// drives the choice of viewer in handler.
						String newFilePath = ResourceManager.BOX_TEMP_PATH
								+ "/" + getFileName(boxFile.path);

						// Set before the copy starts, and read by handler only after DECRYPT_SUCC
						// is posted at the end of this thread.
						selectFilePath = newFilePath;

						FileInputStream in = new FileInputStream(oldFilePath);
						DecryptInputStream decryptIn = new DecryptInputStream(
								in);
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(newFilePath);

							// Transfer bytes from in to out
							byte[] buff = new byte[1024];
							int len = decryptIn.read(buff);
							while (len != -1 && !isthreadcanceled) {
								out.write(buff, 0, len);

								/* 进度显示 */
								currentLength += len;
								handler.sendEmptyMessage(DECRYPT_UPDATE);

								len = decryptIn.read(buff);
							}
						} finally {
							in.close();
							decryptIn.close();
							if (out != null)
								out.close();
						}

						// A cancel leaves a partial temp file. onResume or onDestroy deletes it
						// later.
						if (!isthreadcanceled) {
							handler.sendEmptyMessage(DECRYPT_SUCC);
						} else {
							handler.sendEmptyMessage(DECRYPT_CANCEL);
						}

					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(DECRYPT_FAILED);
					}

				};
			}.start();
		}

	}

	/**
	 * Each call builds a fresh dialog and replaces the fields handler updates. The dialog cannot
	 * be dismissed by back or by outside touches, so the cancel button is the only way out.
	 */
	protected void startLoading(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View v = LayoutInflater.from(this).inflate(
				R.layout.safebox_loading_progress, null);

		mProgress = (RoundProgressBar) v.findViewById(R.id.update_progress);
		lab_message = (TextView) v.findViewById(R.id.message);
		TextView title_txt = (TextView) v.findViewById(R.id.title_txt);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_box_pro_cancel);

		title_txt.setText(message);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting the flag stops the worker at its next chunk. The dialog closes at once,
				// without waiting for the thread.
				isthreadcanceled = true;
				mDownloadDialog.dismiss();
			}

		});

		builder.setView(v);
		mDownloadDialog = builder.create();
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();

	}

	/**
	 * Any exception from dismiss, such as a null dialog field when no job was started, is ignored.
	 */
	protected void stopLoading() {
		try {
			mDownloadDialog.dismiss();
		} catch (Exception e) {

		}
	}

	protected void showErrorDialog(String message) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error))
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		// The error dialog closes only through its OK button.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. A cancelled capture or recording adds nothing.
		if (resultCode == Activity.RESULT_OK) {
			isAppHomeToBackground = true;

			if (requestCode == REQUEST_CODE_IMAGE) {
				File file = new File(curimagepath);
				ToBox(file);
			} else {
				Uri uri = data.getData();
				Cursor cursor = null;
				int index = 0;
				if (requestCode == REQUEST_CODE_VIDEO) {
					// For a recorded video, both the file path and the media id are read. The id
					// is used to fetch a micro thumbnail.
					String[] proj = { MediaStore.Images.Media.DATA, "_id" };
					cursor = getContentResolver().query(uri, proj, null, null,
							null);
					if (cursor == null) {
						return;
					}
					cursor.moveToNext();
					index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

					int id_ = cursor.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(
							getContentResolver(), id_,
							MediaStore.Video.Thumbnails.MICRO_KIND, options);
					// The thumbnail is saved under the md5 of the video's path. changeFileToBox
					// uses the same key when it looks the thumbnail up.
					if (thumb != null) {
						Util.saveBitmap(thumb,
								Util.md5(cursor.getString(index)));
					}
				} else if (requestCode == REQUEST_CODE_AUDIO) {
					String[] proj = { MediaStore.Audio.Media.DATA };
					cursor = getContentResolver().query(uri, proj, null, null,
							null);
					if (cursor == null) {
						return;
					} else {
						index = cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					}
				}

				// Both the video and the audio branch end here: the first row's path column, by
				// the index found in the branch, names the file moved into the box.
				cursor.moveToFirst();
				File file = new File(cursor.getString(index));
				ToBox(file);
				cursor.close();
			}
		}

	}

	/** 文件进入安全箱 **/
	private void ToBox(final File file) {
		/* 判断是否运行中 */
		isthreadcanceled = false;

		/* 获取文件总量 */
		totalLength = file.length();
		// Progress for adding is measured against the single file's length.
		currentLength = 0;
		startLoading(getString(R.string.box_adding));

		new Thread() {
			public void run() {
				try {
					// If a cancel arrived before the thread ran, nothing is copied, yet
					// ADD_BOX_SUCC still reloads the list.
					if (!isthreadcanceled) {
						changeFileToBox(file, "");
					}

					handler.sendEmptyMessage(ADD_BOX_SUCC);

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ADD_BOX_FAILED);
				}
			}
		}.start();
	}

	/**
	 * 移动文件进安全箱 （包括加密）
	 * 
	 * @param file
	 *            传入的文件
	 * @param parentPath
	 *            该文件的父类路径 若是从根目录加入，传入""
	 * @throws Exception
	 */
	private void changeFileToBox(File file, String parentPath) throws Exception {
		SafeBoxFile boxFile = new SafeBoxFile();
		// The md5 of the original absolute path is both the encrypted file's name under BOX_PATH
		// and the record's name. Restore, delete and open locate the data by it.
		String name = Util.md5(file.getAbsolutePath());
		String newFilePath = ResourceManager.BOX_PATH + "/" + name;
		try {
			FileInputStream in = new FileInputStream(file.getAbsolutePath());
			EncryptInputStream encryptIn = new EncryptInputStream(in);

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(newFilePath);

				// Transfer bytes from in to out
				byte[] buff = new byte[1024];
				int len = encryptIn.read(buff);
				// The cancel flag is checked per chunk, as in the decrypt loops.
				while (len != -1 && !isthreadcanceled) {
					out.write(buff, 0, len);

					/* 进度显示 */
					currentLength += len;
					handler.sendEmptyMessage(ADD_BOX_UPDATE);

					len = encryptIn.read(buff);
				}
			} finally {
				in.close();
				encryptIn.close();
				if (out != null)
					out.close();
			}

			// The record is built only after a complete copy, with the original path, the given
			// parent path and the original size, so restore can put the file back where it was.
			if (!isthreadcanceled) {
				boxFile.name = name;
				boxFile.path = file.getAbsolutePath();
				boxFile.parentpath = parentPath;
				boxFile.filesize = file.length();
				boxFile.type = SafeBoxFile.TYPE_FILE;// /设置为文件

				// Photos and videos keep a thumbnail in the record. For a photo with none cached,
				// one is decoded and saved under the same md5 key, then read back with getThumb.
				// APK files keep their icon as a bitmap.
				if (Filetype.isVideoType(file)
						|| Filetype.isPhotoType(file)) {// 要存缩略图
					Bitmap icon = Util.getThumb(file.getAbsolutePath());
					if (icon == null && Filetype.isPhotoType(file)) {
						try {
							Bitmap unthumbicon = Util.decodeFile(file, 60);
							Util.saveBitmap(unthumbicon,
									Util.md5(file.getAbsolutePath()));
							icon = Util.getThumb(file.getAbsolutePath());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					boxFile.thumb = icon;
				} else if (Filetype.isApkType(file)) {// 需要缩略图
					Drawable icon = Util.loadApkFileIcon(this,
							file.getAbsolutePath());
					boxFile.thumb = Util.drawableToBitmap(icon);
				}
				// The original is deleted only after the record is stored. If addBox throws, the
				// original stays in place next to its encrypted copy.
				DB.instance().addBox(boxFile);

				file.delete();
			} else {
				// On cancel, the partial encrypted copy is removed and the original is left
				// untouched.
				if ((new File(newFilePath).exists()))
					new File(newFilePath).delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes leftover decrypted copies when the activity ends, the same way onResume does.
		File tmpFile = new File(ResourceManager.BOX_TEMP_PATH);
		if (tmpFile.exists()) {
			File[] files = tmpFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	public void onStop() {
		super.onStop();
		// 如果软件不在前台则返回密码界面
		if (!(Util.isAppOnForeground(this)) && isAppHomeToBackground) {
			Intent intent = new Intent();
			intent.setClass(SafeBoxActivity.this,
					SafeBoxPassWordActivity.class);
			intent.putExtra("isAppOnFromBack", true);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Checked in order: leave multi-select first, then pop the folder stack, and only at the
		// root let the activity finish. For example, root then /a then /a/b leaves paths as ["",
		// "/a"]. Back restores "/a", then "", then closes.
		if (isMutilSelected) {
			cancel_select();
			isSelectAll = false;
			box_selectorall_layout.setVisibility(View.GONE);
		} else if (paths.size() > 0) {
			currentPath = paths.remove(paths.size() - 1);
			getdata();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 安全箱显示内容适配器
	 * */
	class BoxListViewAdapter extends BaseAdapter {
		/**
		 * Rows mirror arraylist. getItem and getItemId are not used for lookup, because the click
		 * handlers index arraylist by position.
		 */
		public int getCount() {
			return arraylist.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertview, ViewGroup arg2) {
			// A new cell is inflated for every row, so no state from an earlier row can carry
			// over.
			View cellView = null;
			cellView = LayoutInflater.from(SafeBoxActivity.this).inflate(
					R.layout.safebox_listview_cell, null);
			ImageView fileimage = (ImageView) cellView
					.findViewById(R.id.file_img);
			TextView lab_file = (TextView) cellView.findViewById(R.id.lab_file);
			TextView lab_time = (TextView) cellView.findViewById(R.id.lab_time);
			TextView lab_size = (TextView) cellView.findViewById(R.id.lab_size);
			RelativeLayout select_check = (RelativeLayout) cellView
					.findViewById(R.id.select_check);
			ImageView select_icon = (ImageView) cellView
					.findViewById(R.id.select_icon);
			RelativeLayout file_img_bglayout = (RelativeLayout) cellView
					.findViewById(R.id.file_img_bglayout);

			cellView.setBackgroundResource(R.drawable.safebox_listview_selector);
			file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			// The check icon appears only in multi-select. The highlight and the checked image
			// follow membership in selectFiles.
			if (isMutilSelected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}
			SafeBoxFile boxFile = arraylist.get(position);

			if (selectFiles.contains(boxFile)) {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.box_listview_selectoron_color));
				select_icon
						.setBackgroundResource(R.drawable.box_showpassword_check_on);
			} else {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.nullcolor));
				select_icon
						.setBackgroundResource(R.drawable.box_showpassword_check);
			}

			String path = boxFile.path;
			String name = getFileName(path);
			lab_file.setText(name);
			// Folders show only the folder icon and no size. For files, the icon is picked by the
			// name's extension, checked in this order, and the first match wins. A stored
			// thumbnail takes precedence for video, photo and APK files.
			if (boxFile.isDirectory()) {
				fileimage.setImageResource(R.drawable.foldericon);
			} else {
				lab_size.setText(Util.getdata(boxFile.filesize));
				if (Filetype.isMusicType(name)) {
					fileimage.setImageResource(R.drawable.musicicon);
				} else if (Filetype.isVideoType(name)) {

					if (boxFile.thumb != null) {
						fileimage.setImageBitmap(boxFile.thumb);
						file_img_bglayout
								.setBackgroundResource(R.drawable.thumb_bg);
					} else {
						fileimage.setImageResource(R.drawable.video);
					}
				} else if (Filetype.isPhotoType(name)) {
					if (boxFile.thumb != null) {
						fileimage.setImageBitmap(boxFile.thumb);
						file_img_bglayout
								.setBackgroundResource(R.drawable.thumb_bg);
					} else {
						fileimage.setImageResource(R.drawable.photo);
					}
				} else if (Filetype.isApkType(name)) {
					if (boxFile.thumb != null) {
						fileimage.setImageBitmap(boxFile.thumb);
					} else {
						fileimage.setImageResource(R.drawable.apkicon);
					}
				} else if (Filetype.isWordType(name)) {
					fileimage.setImageResource(R.drawable.word);
				} else if (Filetype.isExcelType(name)) {
					fileimage.setImageResource(R.drawable.excel);
				} else if (Filetype.isPdfType(name)) {
					fileimage.setImageResource(R.drawable.pdf);
				} else if (Filetype.isPptType(name)) {
					fileimage.setImageResource(R.drawable.ppt);
				} else if (Filetype.isTxtType(name)) {
					fileimage.setImageResource(R.drawable.txt);
				} else if (Filetype.isCompressedType(name)) {
					fileimage.setImageResource(R.drawable.zip);
				} else {
					fileimage.setImageResource(R.drawable.unknow);
				}

			}
			// The record's time is in seconds. Multiplying by 1000L turns it into milliseconds in
			// long arithmetic, which the formatter expects.
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time = date.format(boxFile.time * 1000L);
			lab_time.setText(time);

			return cellView;
		}
	}

	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Opens the decrypted temp copy. Text and XML go to TxtActivity through its static
			// fields, photos go to ImageViewActivity as a one-item list flagged as a box file, and
			// other types go to ACTION_VIEW with the MIME type from Util, or a toast when no app
			// handles it.
			case DECRYPT_SUCC:
				stopLoading();
				isthreadcanceled = true;
				// Cleared so that leaving for the viewer does not trigger the password redirect in
				// onStop.
				isAppHomeToBackground = false;

				File file = new File(selectFilePath);
				if (Filetype.isTxtType(file) || Filetype.isXmlType(file)) {
					TxtActivity.txt_path = file.getAbsolutePath();
					TxtActivity.txt_title = file.getName();
					startActivity(new Intent(SafeBoxActivity.this,
							TxtActivity.class));
				} else if (Filetype.isPhotoType(file)) {

					List<OFile> pathArray = new ArrayList<OFile>();
					pathArray.add(new OFile(file));
					Intent intent2 = new Intent();
					intent2.setClass(SafeBoxActivity.this,
							ImageViewActivity.class);
					intent2.putExtra("issafeboxfile", true);
					intent2.putExtra("id", 0);
					intent2.putExtra("data", (Serializable) (pathArray));
					startActivity(intent2);
				} else {
					try {

						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setDataAndType(Uri.fromFile(file),
								Util.getMIMEType(selectFilePath));
						startActivity(it);

					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(SafeBoxActivity.this,
								getString(R.string.nowaytoopen),
								Toast.LENGTH_LONG).show();
					}
				}

				break;
			case DECRYPT_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.box_decryptfailed_txt));
				isthreadcanceled = true;
				break;
			case DECRYPT_CANCEL:
				stopLoading();
				isthreadcanceled = true;
				break;
			case DECRYPT_UPDATE:
				if (totalLength != 0) {
					// currentLength is a double, so the division keeps its fraction. 512 of 2048
					// bytes gives 0.25 * 100 = 25. With a zero total, the label and progress keep
					// their last value.
					progress = (int) (currentLength / totalLength * 100);
					lab_message.setText(progress + "%");
				}
				mProgress.setProgress(progress);
				break;
			case RESTORE_SUCC:
				// The list is reloaded before the selection is cleared, so restored records
				// disappear from the view.
				getdata();
				cancel_select();
				stopLoading();
				isthreadcanceled = true;
				box_selectorall_layout.setVisibility(View.GONE);
				break;
			case ADD_BOX_SUCC:
				isthreadcanceled = true;
				// After an add, the view returns to the box root, where the new record was stored
				// with an empty parent path.
				currentPath = "";
				getdata();
				stopLoading();
				break;
			case ADD_BOX_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.box_addboxfailed_txt));
				break;
			case ADD_BOX_UPDATE:
				if (totalLength != 0) {
					progress = (int) (currentLength / totalLength * 100);
					lab_message.setText(progress + "%");
				}
				mProgress.setProgress(progress);
				break;
			}
		}
	};

}
