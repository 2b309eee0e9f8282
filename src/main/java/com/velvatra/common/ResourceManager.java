/*
 * Holds app-wide shared state in static fields plus a lazily built singleton, and loads video,
 * music, picture and document file lists on background threads. Each loader has its own status
 * flag. A call made while a load is running returns at once. A call with a cached list and no
 * force only re-sends the completion code. Any other call clears the list, starts a thread that
 * fills the static list, and then posts a LOAD_*_SUCC message. The instance handler passes that
 * code to every registered FileLoadCallback.
 */
package com.velvatra.common;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemaster.R;
import com.velvatra.http.WifiFileTrans;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jcifs.smb.SmbFile;

public class ResourceManager 
{
	/**
	 * Completion codes, one per loader, carried as msg.what and handed to loadFileSuccess.
	 */
	public static final int LOAD_PICTURE_SUCC = 1;
	public static final int LOAD_MUSIC_SUCC = 2;
	public static final int LOAD_VIDEO_SUCC = 3;
	public static final int LOAD_DOCUMENT_SUCC = 4;
	
	public static final int GDRIVE_AUTH_REQUEST_CODE	= 109;
	public static final int BOX_AUTH_REQUEST_CODE 	= 110;
	public static final int JUMP_REQUEST_CODE = 101;
	public static final String JUMP_PATH = "JUMP_PATH";
	
	/**
	 * Per-loader states. LOADING blocks re-entry, and isDocumentLoaded exposes only the document
	 * loader's FINISHED state.
	 */
	private static final int LOAD_STATUS_NOT_START = 1; 
	private static final int LOAD_STATUS_LOADING = 2;
	private static final int LOAD_STATUS_FINISHED = 3;
	
	private static int mLoadPictureStatus = LOAD_STATUS_NOT_START; 
	private static int mLoadVideoStatus = LOAD_STATUS_NOT_START;
	private static int mLoadMusicStatus = LOAD_STATUS_NOT_START;
	private static int mLoadDocumentStatus = LOAD_STATUS_NOT_START;
	
	/**
	 * Roots that readFile scans, read when its thread runs; if the list is empty the load finishes
	 * with nothing scanned.
	 */
	public static final List<String> ExternalStoragepaths = new ArrayList<String>();
	
	public static final String SD_ROOT = Environment.getExternalStorageDirectory().getPath();
	public static final String DATA_ROOT = "/";
	/**
	 * Built from SD_ROOT, so with a root of /storage/emulated/0 this becomes
	 * /storage/emulated/0/filemaster.
	 */
	public static String DOWNLOAD_PATH = SD_ROOT+"/filemaster";
	public static String TEMP_PATH = SD_ROOT+"/filemaster/.temp";
	public static String BOX_PATH = SD_ROOT+"/.filemasterBox";
	/**
	 * Computed once at class load, so assigning BOX_PATH later does not move this path.
	 */
	public static String BOX_TEMP_PATH = BOX_PATH + "/temp";
	public static String RECYCLE_PATH = SD_ROOT+"/filemaster/.recycle";
	public static final String CAMERA_ROOT = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	
	public static WifiFileTrans wifiTrans = null;
	public static WifiManager wifiManager = null;
	public static AssetManager asset = null;
	
	public static boolean is_wifi_connected = false;
	public static boolean isreading = false;
	public static boolean searchkey_ischanged = false;
	public static boolean data_ischanged = false;
	public static boolean shield_chinese_operator = false;
	
	public static String selectlanguage_code = "";
	public static int selectlanguage_which = 0;
	
	public static long allsize = 0;
	public static long availablesize = 0;
	public static String[] sizes = {"", "", "", "", "", ""};
	
	public static int view_mode = MenuInfo.SHOWVIEW_LIST;
	public static int leftmenu_width = 0;
	public static int screen_w = 0;
	
	public static List<OFile> copy_list = new ArrayList<OFile>();
	public static List<OFile> recycle_list = new ArrayList<OFile>();

	public static List<File> all_list = new ArrayList<File>();
	public static List<File> favorite_list = new ArrayList<File>();
	public static List<File> picture_list = new ArrayList<File>();
	public static List<File> document_list = new ArrayList<File>();
	public static List<File> music_list = new ArrayList<File>();
	public static List<File> video_list = new ArrayList<File>();
	
	public static List<AppInfo> myappList = new ArrayList<AppInfo>();
	
	private static ResourceManager _instance = null;
	
	public HomeActivity homeActivity;
	public boolean displayHideFile = false;
	public boolean showThumb = true;
	
	public ArrayList<SmbFile> smbServers = new ArrayList<SmbFile>();
	public HashMap<String,String> apkPathsMap = new HashMap<String,String>();
	
	public static boolean isCreateApMySelf = false;
	public DisplayImageOptions options;
	public static String wifiApName = "";
	public static String wifiName = "";
	public static String localName = null;
	
	public static boolean isFirstStart = false;
	
	/**
	 * Builds the instance on the first call, together with image options: a placeholder drawable
	 * while loading, for an empty URI and on failure, RGB_565 bitmaps, exact scaling, a memory
	 * cache, and a view reset before each load.
	 */
	public static ResourceManager instance()
	{
		if(_instance == null) {
			_instance = new ResourceManager();
			_instance.options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.photo)          // 设置图片下载期间显示的图片
			.showImageForEmptyUri(R.drawable.photo)  // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.photo)       // 设置图片加载/解码过程中错误时候显示的图片
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory()						// 设置下载的图片是否缓存在内存中
			.resetViewBeforeLoading()
			.build();
		}
		
		return _instance;
	}
	
	/**
	 * Gives up at once during a running video load; with a non-empty list and no force it only
	 * re-sends LOAD_VIDEO_SUCC.
	 */
	public void getVideofile(final Activity activity, boolean force){
		if(mLoadVideoStatus == LOAD_STATUS_LOADING)
			return;
		
		if (video_list.size() > 0 && !force) {
			handler.sendEmptyMessage(LOAD_VIDEO_SUCC);
		} 
		else  {	
			video_list.clear();
			mLoadVideoStatus = LOAD_STATUS_LOADING;
			
			new Thread(){
				public void run() {
					Cursor cur = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
			                null, null, null, null);  
					// A new list replaces the cleared one, so a caller that kept the old reference
					// still holds that emptied list.
					ResourceManager.video_list = new ArrayList<File>();
			    	// moveToFirst guards the do-while, so a null or empty cursor adds nothing.
			    	if (cur != null && cur.moveToFirst()) {    
						do {    
						    MediaFile m = new MediaFile();    
						        m.id = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID));    
						        m.displayName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));    
						        m.path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));    
						        m.size = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));    
						    
						    int vid = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));    
						    BitmapFactory.Options options = new BitmapFactory.Options();    
						    options.inDither = false;    
						    options.inPreferredConfig = Bitmap.Config.ARGB_8888;    
						    // Micro thumbnail looked up by row id; the result can be null.
						    m.thumb = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), vid, MediaStore.Video.Thumbnails.MICRO_KIND, options);    
						
						    File f = new File(m.path);
						    // Rows whose file no longer exists are dropped, and no thumbnail is
						    // saved for them.
						    if ( f.exists()) {	    	
						    	if(m.thumb != null)
						    	{
						    		// The thumbnail is saved under the name Util.md5 derives from
						    		// the path, so it can later be found from the path alone.
						    		String thumbpath = Util.md5(m.path);
									Util.saveBitmap(m.thumb, thumbpath);
						    	}
						    	video_list.add(f);
						    }    
						} while (cur.moveToNext());    
			    	}
			    	if (cur != null)
			    		cur.close();
			    	// Status is set before the message is sent, so the callbacks see the load as
			    	// finished.
			    	mLoadVideoStatus = LOAD_STATUS_FINISHED;
			    	handler.sendEmptyMessage(LOAD_VIDEO_SUCC);
				  };
			}.start();
		}
	}

	/**
	 * This follows the same cached or forced pattern as getVideofile. Without a cursor the list
	 * stays empty, and the state still becomes FINISHED and the message is sent.
	 */
	public void getMusicfile(final Activity activity,boolean force){
		if(mLoadMusicStatus == LOAD_STATUS_LOADING)
			return;
		
		if (music_list.size() > 0 && !force) {
			handler.sendEmptyMessage(LOAD_MUSIC_SUCC);
		} 
		else {	
			music_list.clear();
			mLoadMusicStatus = LOAD_STATUS_LOADING;
			
			new Thread(){
				public void run() {
					Cursor cur = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			                null, null, null, null);  
					ResourceManager.music_list = new ArrayList<File>();
			    	if (cur != null) {
			    		// The cursor starts before the first row, so moveToNext visits every row
			    		// and an empty cursor skips the loop.
			    		while (cur.moveToNext()) {    
						    MediaFile m = new MediaFile();    
						        m.id = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));    
						        m.path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));    
						        m.displayName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));   
						        m.size = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));   
						        
						    File f = new File(m.path);
						    if ( f.exists() ) {	    	
						    	music_list.add(f);
						    }    
						}
						cur.close();
			    	}
					mLoadMusicStatus = LOAD_STATUS_FINISHED;
			    	handler.sendEmptyMessage(LOAD_MUSIC_SUCC);
				  };
			}.start();
		}
	}
	
	/**
	 * Only existing non-directory paths are kept. Completion is reported also when the query
	 * returns no cursor.
	 */
	public void getPicturefile(final Activity activity, boolean force) {	
		if(mLoadPictureStatus == LOAD_STATUS_LOADING)
			return;
		
		if (picture_list.size() > 0 && !force) {
			handler.sendEmptyMessage(LOAD_PICTURE_SUCC);
		} else {
			picture_list.clear();	
			mLoadPictureStatus = LOAD_STATUS_LOADING;
			
			new Thread(){
				public void run() {
					Cursor cur = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			                null, null, null, null);  
					ResourceManager.picture_list = new ArrayList<File>();
					if(cur != null) {
						while (cur.moveToNext() ) {    
							MediaFile m = new MediaFile();    
							// Only the path column is read; an entry that is a directory is
							// skipped below.
							m.path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));    
							File f = new File(m.path);    
							if ( f.exists() && !f.isDirectory() ) {	    	
								picture_list.add(f);
							}    
						}
						cur.close();
					}
					mLoadPictureStatus = LOAD_STATUS_FINISHED;
					handler.sendEmptyMessage(LOAD_PICTURE_SUCC);
				  };
			}.start();	
		}
	}
	
	public boolean isDocumentLoaded() {
		return mLoadDocumentStatus == LOAD_STATUS_FINISHED;
	}
	
	/**
	 * A document load runs when force is set or all_list is empty; with delay set the thread waits
	 * 3 s before scanning. Both all_list and document_list are cleared, and this method refills
	 * neither; each scanned entry goes to Util.addfile.
	 */
	public void readFile(boolean force, boolean delay) { 
		if(mLoadDocumentStatus == LOAD_STATUS_LOADING)
			return;
		
		if (all_list.size() > 0 && !force) {
			handler.sendEmptyMessage(LOAD_DOCUMENT_SUCC);
		} else {
			
			all_list.clear();
			document_list.clear();
			// Kept in a field that the thread reads as it starts; an overlapping call cannot
			// change it because LOADING makes it return first.
			mDelay = delay;
			mLoadDocumentStatus = LOAD_STATUS_LOADING;
			
			new Thread(){
				public void run() {
					if(mDelay) {
						try {
							// An interrupt only cuts the wait short; the scan still runs.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					List<String> paths = ResourceManager.ExternalStoragepaths;
					
					for (int i = 0; i < paths.size(); i++) {
						scanDirNoRecursion(paths.get(i));
					}
					mLoadDocumentStatus = LOAD_STATUS_FINISHED;
					handler.sendEmptyMessage(LOAD_DOCUMENT_SUCC);
				};
			}.start();
		}
	}
	
	// Breadth-first walk of the directory tree, using a queue instead of recursion
	private void scanDirNoRecursion ( String path ) {
		// Reads displayHideFile from the singleton; while it is false, names starting with '.' are
		// skipped and such directories are never entered.
		ResourceManager res = ResourceManager.instance();
		LinkedList<File> list = new LinkedList<File>();
		File dir = new File(path);
		// listFiles gives null for a path that is not a readable directory, so that root adds
		// nothing.
		File[] file = dir.listFiles();
		if(file == null)
			return;
		for (int i = 0; i < file.length; i++) {
			if( !res.displayHideFile && file[i].getName().startsWith(".") )
				continue;
			if (file[i].isDirectory())
				list.add(file[i]);
			// Directories are passed to Util.addfile as well as queued.
			Util.addfile(file[i]);
		}
		File tmp;
		// Example: a root holding a/ and x.txt adds both and queues a; the next pass lists a's
		// children and queues its subdirectories, and so on until the queue is empty.
		while (!list.isEmpty()) {
			tmp = list.removeFirst();
			if (tmp.isDirectory()) {
				file = tmp.listFiles();
				if (file == null)
					continue;
				for (int i = 0; i < file.length; i++) {
					if( !res.displayHideFile && file[i].getName().startsWith(".") )
						continue;
					
					if (file[i].isDirectory())
						list.add(file[i]);
					Util.addfile(file[i]);
				}
			}
		}
	}
	
	protected boolean mDelay;
	/**
	 * Built with the looper of the thread that creates the instance, so callbacks run there rather
	 * than on the loader threads.
	 */
	protected Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each registered callback gets the code, for example 4 after a document load.
			for (int i = 0; i < callback.size(); i++) {
				callback.get(i).loadFileSuccess(msg.what);	
			}
		}
	};
	
	public interface FileLoadCallback {
		public void loadFileSuccess(int flag);
	}
	
	private ArrayList<FileLoadCallback> callback = new ArrayList<FileLoadCallback>();
	/**
	 * Duplicates are ignored, so a listener hears each message once.
	 */
	public synchronized void addCallbackObject(FileLoadCallback cb){
		if(!callback.contains(cb)){
			callback.add(cb);
		}
	}
	
	/**
	 * Removing a listener that was never added does nothing.
	 */
	public synchronized void delCallbackObject(FileLoadCallback cb){
		if(callback.contains(cb)){
			callback.remove(cb);
		}
	}
	
	
}
