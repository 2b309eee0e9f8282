/*
 * Shows how full the internal data partition and the recorded external storage paths are, scans
 * installed packages for their cache sizes, and offers a one-tap clean. Each refresh reads StatFs
 * figures, then a worker thread builds one AppInfo per package and asks PackageManager's hidden
 * getPackageSizeInfo for each. PkgSizeObserver answers are applied on the main thread through
 * handler, which lists apps with cache and finishes the scan once count equals templist.size().
 * Cleaning calls freeStorage by reflection and deletes external cache folders on another thread,
 * then sends CLEAN_ALLCACHE_SUCC, which reports the freed total and rescans.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.AppInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.customview.RoundProgressBar;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheCleanActivity extends Activity {
	
	/**
	 * Used as the URI scheme with the package name, giving a "package:<name>" URI for the API 9+
	 * app details action.
	 */
	private String SCHEME = "package"; 

	/** 2.1使用的intent  **/
    private String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName"; 
    
    /** 2.2使用的intent **/
   private String APP_PKG_NAME_22 = "pkg"; 
    
    /** InstalledAppDetails所在包名 **/ 
    private String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
 
    /** InstalledAppDetails类名  **/
    private String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	
    Button btn_autoclean;
    TextView txt_clean_over;
    
	RelativeLayout scan_loading_layout;
	ImageView scan_loading_icon;
	AnimationDrawable scan_animationDrawable;
	
	/** 框架控件  **/
	RoundProgressBar memorybar_phone;
	TextView memorybar_phone_name;
	TextView txt_memory_info00;
	TextView txt_nofree_memory00;
	TextView txt_free_memory00;
	
	RoundProgressBar memorybar_sdcard;
	TextView memorybar_sdcard_name;
	TextView txt_memory_info01;
	TextView txt_nofree_memory01;
	TextView txt_free_memory01;
	
	/** cleaning dialog相关  **/
	Dialog mCleaningDialog = null;
	Dialog mCleanDialog = null;
	Dialog mCleanOverDialog = null;
	
	ImageView clean_anim_icon;
	
	/** 应用列表  **/
	GridView appinfo_GridView;
	private AppInfoAdapter adapter = null;
	
	/**
	 * packages and templist cover every installed app in the current scan; mlistAppInfo holds only
	 * apps whose cachesize came back above zero, and it is the list the grid shows.
	 */
	private List<PackageInfo> packages = new ArrayList<PackageInfo>();
	private List<AppInfo> mlistAppInfo = new ArrayList<AppInfo>();
	private List<AppInfo> templist = new ArrayList<AppInfo>();
	
	/** 记录外部存储路径列表  **/
	private List<String> ExternalStorage_list = new ArrayList<String>();
	
	/**
	 * totalcache is the byte sum of cachesize over mlistAppInfo; queryAppInfo resets it to zero at
	 * the start of each scan.
	 */
	private long totalcache = 0;
	/**
	 * Byte sums over every path in ExternalStorage_list, reset by readSDcard before it sums again.
	 */
	private long allsize = 0;
	private long availablesize = 0;
	
	/**
	 * Number of packages whose size answer has been applied; the scan counts as finished when it
	 * equals templist.size().
	 */
	private int count = 0;
	
	private int onekey_clean_color = 0xFFF6EE96;
	private int memorybar_phone_color = 0xFF3ABAEB;
	private int memorybar_sdcard_color = 0xFFF1C40F;
	
	private int memorybar_bg_color = 0xFFD6D7DA;
	
	/** 是一键清理吗  **/
	private boolean isCleanAll = false;
	/**
	 * Cleared before opening an app's details so the onResume that follows the return skips a
	 * rescan; onResume sets it back to true.
	 */
	private boolean needtorefresh = true;
	
    private boolean isQueryAppInfoing= false; //是否正在扫描软件，如果是则再次点击刷新应该没有任何执行
    
    /**
     * Message codes for handler: one per applied size answer, and one when cleaning has finished.
     */
    protected final int LOAD_SUCC = 0;
    protected final int CLEAN_ALLCACHE_SUCC = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//无title设置，这句话一定要在setContentView之前
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cacheclean);
		MobclickAgent.onEvent(this, "IN_CACHECLEAN_ACTIVITY");
		
		/** 记录外部存储列表  **/
		ExternalStorage_list.clear();
		// A copy made once per creation; readSDcard iterates this list, not the source.
		ExternalStorage_list.addAll(ResourceManager.ExternalStoragepaths);
    	
		btn_autoclean = (Button)findViewById(R.id.btn_autoclean);
		txt_clean_over = (TextView)findViewById(R.id.txt_clean_over);
		
		scan_loading_layout = (RelativeLayout)findViewById(R.id.scan_loading_layout);
		scan_loading_icon = (ImageView)findViewById(R.id.scan_loading_icon);
		// The scan icon in the layout must hold an AnimationDrawable, or this cast throws during
		// creation.
		scan_animationDrawable = (AnimationDrawable)scan_loading_icon.getDrawable();
		
		/** 框架控件  **/
		View view00 = findViewById(R.id.memorylayout00);
		memorybar_phone = (RoundProgressBar)view00.findViewById(R.id.memory_bar);
		memorybar_phone_name = (TextView)view00.findViewById(R.id.txt_name_memory);
		txt_memory_info00 = (TextView)view00.findViewById(R.id.txt_memory_info);
		txt_nofree_memory00 = (TextView)view00.findViewById(R.id.txt_nofree_memory);
		txt_free_memory00 = (TextView)view00.findViewById(R.id.txt_free_memory);
		
		memorybar_phone_name.setText(getString(R.string.memory_phone));
		memorybar_phone.intcolor_value(memorybar_phone_color, memorybar_bg_color);
		
		/** 外部存储的情况  **/
		View view01 = findViewById(R.id.memorylayout01);
		memorybar_sdcard = (RoundProgressBar)view01.findViewById(R.id.memory_bar);
		memorybar_sdcard_name = (TextView)view01.findViewById(R.id.txt_name_memory);
		txt_memory_info01 = (TextView)view01.findViewById(R.id.txt_memory_info);
		txt_nofree_memory01 = (TextView)view01.findViewById(R.id.txt_nofree_memory);
		txt_free_memory01 = (TextView)view01.findViewById(R.id.txt_free_memory);
		
		if (ExternalStorage_list.size() > 1) {
			//有多个外部存储
			memorybar_sdcard_name.setText(getString(R.string.memory_sdcard));
		}
		else {
			memorybar_sdcard_name.setText(getString(R.string.memory_sdcard));
		}
		memorybar_sdcard.intcolor_value(memorybar_sdcard_color, memorybar_bg_color);
		
		/** 应用列表  **/
		appinfo_GridView = (GridView)findViewById(R.id.appinfo_gridview);
		adapter = new AppInfoAdapter();
		appinfo_GridView.setAdapter(adapter);
		// position indexes mlistAppInfo, the same list the adapter serves, so a tapped cell maps
		// to its own AppInfo.
		appinfo_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppInfo appInfo = mlistAppInfo.get(position);
				showInstalledAppDetails(appInfo.packageName);
			}
		});
		
	}
	
    /**
     * Opens the system details screen for one package. API 9 and up use the public action with a
     * package URI; lower levels name the settings component directly, with an extra key that is
     * "pkg" on API 8 and the long key below that. Any failure to start is swallowed, so the tap
     * just does nothing.
     */
    private void showInstalledAppDetails(String packageName) {
    	try{
        	// Set before starting, so it is already false when onResume runs on return.
        	needtorefresh = false;
            Intent intent = new Intent();
            final int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel >= 9) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts(SCHEME, packageName, null);
                intent.setData(uri);
            } else { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
                // 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
                final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22
                        : APP_PKG_NAME_21);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName(APP_DETAILS_PACKAGE_NAME,
                        APP_DETAILS_CLASS_NAME);
                intent.putExtra(appPkgName, packageName);
            }
            startActivity(intent);
        }catch(Exception ex){
        }
	}

	/**
	 * Must run on the main thread, since it touches views before handing the package work to a
	 * thread.
	 */
	private void queryAppInfo(){
		isQueryAppInfoing = true;
		scan_loading_layout.setVisibility(View.VISIBLE);
		scan_animationDrawable.start();
		
		totalcache = 0;
		count = 0;
		// Shows a zero total on the button while the scan restarts.
		btn_autoclean.setText(Util.gettextstyle(getString(R.string.onekey_clean)
				+ "(" + formateFileSize(totalcache) +")",
				formateFileSize(totalcache), onekey_clean_color));
		
		templist = new ArrayList<AppInfo>();
		mlistAppInfo = new ArrayList<AppInfo>();
    	
		//查询应用之前，设置按钮不可点击，查询完毕之后，再设置为可点击
		btn_autoclean.setClickable(false);
		
		// templist is filled completely before the first size request goes out, so every later
		// answer finds its entry.
		new Thread(){
    		public void run() {
    			try {
    				if(isQueryAppInfoing)
					{
    					packages = new ArrayList<PackageInfo>();
	     				packages = getPackageManager().getInstalledPackages(0);
	     				for(int i = 0; i < packages.size(); i++) {
	    	                PackageInfo packageInfo = packages.get(i);
	    	                AppInfo tmpInfo =new AppInfo();
	    	                tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
	    	                tmpInfo.packageName = packageInfo.packageName;
	    	                tmpInfo.versionName = packageInfo.versionName;
	    	                tmpInfo.versionCode = packageInfo.versionCode;
	    	                tmpInfo.path = packageInfo.applicationInfo.publicSourceDir;
	    	                // -1 marks an app with no size answer yet; the observer applies only
	    	                // the first answer per app, so a repeated answer is not counted twice.
	    	                tmpInfo.cachesize = -1;
	    	                // If loading the icon fails, appIcon stays null and the adapter shows
	    	                // the default icon; lastUpdateTime exists on PackageInfo only from API
	    	                // 9.
	    	                try{
		    	                tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
		    	                if(Build.VERSION.SDK_INT>=9)
		    	                {
		    	                	tmpInfo.lastUpdateTime = packageInfo.lastUpdateTime;
		    	                	
		    	                }
	    	                }catch(Exception e){}
	                                templist.add(tmpInfo);
		     			}
	    	               for (int i = 0; i < templist.size(); i++) {
	    	                       // The tag is the app's index in templist.
	    	                       Log.e(""+i, templist.get(i).packageName);
	    	                       queryAppCache(templist.get(i).packageName);
	    	               }

					}
    				
    			} catch(Exception e) {   				
    			};
    		};
    	}.start();
    }

	/**
	 * Catches and prints so the loop in queryAppInfo goes on with the remaining packages.
	 */
	private void queryAppCache(String pkgName) {
        try {
        	queryPacakgeSize(pkgName);
        } catch (Exception e) {
                e.printStackTrace();
        }
	}
	
	/**
	 * getPackageSizeInfo is found by reflection with the (String, IPackageStatsObserver)
	 * signature; its answer arrives later through a new PkgSizeObserver. A null name sends no
	 * request.
	 */
	private void queryPacakgeSize(String pkgName) throws Exception {
        if ( pkgName != null) {
                PackageManager pm = getPackageManager();
                try {
                        // 使用反射机制得到PackageManager类的隐藏函数getPackageSizeInfo
                        Method mGetSizeInfo = pm.getClass().getMethod(
                                        "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                        mGetSizeInfo.invoke(pm, pkgName, new PkgSizeObserver());
                } catch (Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                }
        }
	}
	
    private void cleanAllCache()
    {
    	// Tells the scan that follows the clean not to show the "no app needs cleaning" text.
    	isCleanAll = true;
    	
    	new Thread(){
    		public void run() {
                    PackageManager pm = getPackageManager();
    				Method[] methods = pm.getClass().getDeclaredMethods();
    				for (Method m : methods) {
    				      // freeStorage is matched by name only. The first match is invoked once
    				      // with (null, Long.MAX_VALUE, null), asking for as much space as possible to
    				      // be freed, and the loop stops whether or not the call threw.
    				      if (m.getName().equals("freeStorage")) {
    				         try {
    				             long desiredFreeStorage = Long.MAX_VALUE; 
    				             m.invoke(pm, null, desiredFreeStorage, null);
    				         } catch (Exception e) {
    				        	 e.printStackTrace();
    				         }
    				         break;
    				      }
    				}
    				
    				//对于/mnt/sdcard/Android/data/ 目录 的清理
    		    	for (int j = 0; j < mlistAppInfo.size(); j++){
    					if (mlistAppInfo.get(j).externalCacheSize > 0){
    						String externalCachePath = Environment.getExternalStorageDirectory().getPath() + 
    								"/Android/data/" + mlistAppInfo.get(j).packageName + "/cache";
    						File cachefile = new File(externalCachePath);
    						if (cachefile.exists()){
    							deleteDirectory(externalCachePath);
    						}
    					}
    				}
                	
                	// Sent after both steps, whatever either one did, so the loading dialog is
                	// always closed.
                	handler.sendEmptyMessage(CLEAN_ALLCACHE_SUCC);
    		}
    	}.start();
    }
    
    /**
     * Empties the folder, then removes the folder itself; any exception is printed and stops only
     * this call.
     */
    private void deleteDirectory(String folderPath) {
    	   try {
    		    deleteAllFile(folderPath); //删除完里面所有内容
    		    File lastFile = new File(folderPath);
    		    if (lastFile.exists()){
    		    	lastFile.delete(); //删除文件夹
    		    }
    		   }
    		  catch (Exception e) {
    			  e.printStackTrace();
    		  }
    		 }
    
    /**
     * Works recursively: a plain file is deleted, and in a directory each file is deleted while
     * each subdirectory is emptied and then removed. A missing path returns at once.
     */
    private void deleteAllFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
        	file.delete();
            return;
        }
        if (file.isDirectory()) {
            String[] tempList = file.list();
            File temp = null;
            for (int i = 0; i < tempList.length; i++) {
                // Avoids a doubled separator when the path already ends with one.
                if (path.endsWith(File.separator)) {
                    temp = new File(path + tempList[i]);
                } else {
                    temp = new File(path + File.separator + tempList[i]);
                }
                if (temp.isFile()) {
                    temp.delete();
                }
                if (temp.isDirectory()) {
                	deleteAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
                	deleteDirectory(path + "/" + tempList[i]);// 再删除空文件夹
                }
            }
        }
    }
    
    /**
     * Reads the data partition with StatFs. Used percent is (blocks - available) * 100 / blocks;
     * for example 1000 blocks with 250 available gives 75%. The blockCount check only guards the
     * division, so the size labels are set in every case.
     */
    private void readSystem() {
    	File root = Environment.getDataDirectory();// 取得data目录路径
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();
		
		/** 已经使用的百分比  **/
		if (blockCount > 0){
			int memoryuse = (int)(((blockCount - availCount) * 100) / blockCount);
			txt_memory_info00.setText(memoryuse + "%");
			memorybar_phone.setProgress(memoryuse);
		}
		txt_nofree_memory00.setText(Util.gettextstyle(getString(R.string.unavailablesize) + 
				formateFileSize(blockSize*blockCount - availCount*blockSize),
				formateFileSize(blockSize * blockCount - availCount * blockSize), memorybar_phone_color));
		txt_free_memory00.setText(getString(R.string.availablesize) + formateFileSize(availCount * blockSize));
    }
    
    /**
     * Sums every external path first and takes one percentage over the totals. For example,
     * volumes of 8 GB and 32 GB with 2 GB and 10 GB free give 40 GB total and 12 GB free, so 28 GB
     * used and 70%. With no paths, allsize stays zero and the labels keep their old text.
     */
    private void readSDcard() {
    	availablesize = 0;
    	allsize = 0;
    	for (int m = 0; m < ExternalStorage_list.size(); m++){
    		readSDCARD(ExternalStorage_list.get(m));
    	}
    	
    	if (allsize != 0){
    		int memoryuse = (int)(((allsize - availablesize) * 100) / allsize);
    		txt_memory_info01.setText(memoryuse + "%");
    		memorybar_sdcard.setProgress(memoryuse);
    		txt_nofree_memory01.setText(Util.gettextstyle(getString(R.string.unavailablesize) + formateFileSize(allsize - availablesize), 
    				formateFileSize(allsize - availablesize), memorybar_sdcard_color));
    		txt_free_memory01.setText(getString(R.string.availablesize) + formateFileSize(availablesize));
    	}
    }
    
    /**
     * Adds to allsize and availablesize instead of returning, so readSDcard must zero them before
     * the loop.
     */
    private void readSDCARD(String path){
    	// 取得SdCard文件路径
		File file = new File(path);
		StatFs stat = new StatFs(file.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long allBlocks = stat.getBlockCount();
		
		availablesize += availableBlocks * blockSize;
		allsize += allBlocks * blockSize;
    }
    
	/**
	 * Formatter turns a byte count into a short string with units for the current locale.
	 */
	private String formateFileSize(long lsize) {
		return Formatter.formatFileSize(this, lsize); 
    }
	 
 	 private void changesizeSort(List<AppInfo> list) {
		   Comparator<AppInfo> comp = new sizeComparator();
 		   Collections.sort(list, comp);
 	}
     /** 按缓存大小从大到小排序  **/
     private class sizeComparator implements Comparator<AppInfo> {
            @Override
            public int compare(AppInfo appinfo1, AppInfo appinfo2) {
                    return appinfo1.cachesize - appinfo2.cachesize < 0 ? 1 : (appinfo1.cachesize - appinfo2.cachesize == 0 ? 0 : -1);
            }
     }
     
     /**
      * Created with the activity on the main thread, so its messages and posted runnables run
      * there, where views and the lists may be changed.
      */
     protected Handler handler = new Handler() {

    	 @Override
    	 public void handleMessage(Message msg) {
    		 super.handleMessage(msg);
    		 
    		 switch (msg.what) {
	    		// Arrives once per applied answer. Each one refreshes the grid and button total,
	    		// and the block below runs only for the answer that brings count up to
	    		// templist.size().
	    		case LOAD_SUCC:{
	    			
	    			if (count == templist.size()){
	     				//缓冲大小排列
	     				changesizeSort(mlistAppInfo);
	     				
	     				//查询完毕之后，设置按钮可点击
	     				btn_autoclean.setClickable(true);
	     				
	     				scan_animationDrawable.stop();
	     				scan_loading_layout.setVisibility(View.GONE);
	     				
	    				// With no cache found the button stays disabled; after a clean, isCleanAll
	    				// hides the empty-result text.
	    				if (totalcache == 0){
	    					if (!isCleanAll){
		    					txt_clean_over.setVisibility(View.VISIBLE);
		    					txt_clean_over.setText(getString(R.string.noapp_needto_clean));
	    					}
	    					
	    					//无应用缓冲，无需清理，按钮不可点击
	        				btn_autoclean.setClickable(false);
	    				}
				        
	     				
	        			/** GridView动画设置   **/
	        			Animation animation = AnimationUtils.loadAnimation(CacheCleanActivity.this, R.anim.cacheclean_griditem_anim);
	        			LayoutAnimationController lac = new LayoutAnimationController(animation);
	        			lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
	        			// The delay is a fraction of the animation's duration, so 1 starts each
	        			// cell one full duration after the one before.
	        			lac.setDelay(1);  
	        			appinfo_GridView.setLayoutAnimation(lac);
	        			
	        			// Clearing this lets refresh run again and makes any later observer posts
	        			// be ignored.
	        			isQueryAppInfoing = false;
	        			
	    			}
	    			
	     			adapter.notifyDataSetChanged();
	     			btn_autoclean.setText(Util.gettextstyle(getString(R.string.onekey_clean)
	     					+ "("+formateFileSize(totalcache) +")", formateFileSize(totalcache), 
	     					onekey_clean_color));

	    		}
	    			break;
	    			
	    		// totalcache still holds the total from before cleaning, and that is the figure
	    		// shown as freed; refresh then resets it.
	    		case CLEAN_ALLCACHE_SUCC : {
	        			templist.clear();
	     				mlistAppInfo.clear();
	    				adapter.notifyDataSetChanged();
	    				
	    				txt_clean_over.setVisibility(View.VISIBLE);
	    				txt_clean_over.setText(String.format(getString(R.string.clean_over_txt), formateFileSize(totalcache)));
	    				
	    				stopLoading();
	    				
	    				//一键清理之后，自动刷新列表
	    				refresh();
	    				
	    		}
	    			break;
	    		
	    		default:
	    			break;
    		 }
    	 }};
    	
    /**
     * Serves mlistAppInfo to the grid, one cell per app with its icon and cache size.
     */
    class AppInfoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mlistAppInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mlistAppInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		
		class ViewHolder{
			ImageView appIcon;
			TextView app_cache;

			public ViewHolder(View view){
				appIcon = (ImageView)view.findViewById(R.id.appinfo_icon);
				app_cache = (TextView)view.findViewById(R.id.appinfo_cache_txt);
			}
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				View view = null;
				// A recycled view is reused only when its tag holds a ViewHolder; otherwise a new
				// cell is inflated and tagged.
				if(convertView != null && convertView.getTag() != null) {
					view = convertView;
					holder = (ViewHolder) convertView.getTag();
				} else {
					view = LayoutInflater.from(CacheCleanActivity.this).inflate(R.layout.cacheclean_appinfo_cell, null);
					holder = new ViewHolder(view);
					view.setTag(holder);
				}
				view.setBackgroundResource(R.drawable.listview_selector);
				AppInfo appInfo = (AppInfo) getItem(position);
				if(appInfo.appIcon != null){
					holder.appIcon.setImageDrawable(appInfo.appIcon);
				}else {
					holder.appIcon.setImageResource(R.drawable.apkicon);
				}
				
				holder.app_cache.setText(formateFileSize(appInfo.cachesize));
				// Colour bands: below 5 MiB uses the menu colour, 5 MiB up to 10 MiB the middle
				// colour, and 10 MiB or more red. For example, 7,340,032 bytes (7 MiB) gets the
				// middle colour.
				if (appInfo.cachesize < 5 * 1024 * 1024){
					holder.app_cache.setTextColor(getResources().getColor(R.color.menu_color));
				}
				
				if (appInfo.cachesize >= 5*1024*1024 && 
						appInfo.cachesize < 10*1024*1024){
					holder.app_cache.setTextColor(getResources().getColor(R.color.cachesize_middle_color));
				}
				else if (appInfo.cachesize >= 10*1024*1024){
					holder.app_cache.setTextColor(Color.RED);
				}
				
			return view;
		}   	
    }
    
    /**
     * 查询应用缓存大小的回调
     *
     */
    public class PkgSizeObserver extends IPackageStatsObserver.Stub{
        /*** 回调函数* @param pStats ,返回数据封装在PackageStats对象中* @param succeeded 代表回调成功
         */
        @Override
        public void onGetStatsCompleted(final PackageStats pStats, boolean succeeded)	throws RemoteException {
        	// The answers come on binder threads, so the lists, counters and views are changed
        	// on the main thread, where the adapter and the sort read them.
        	handler.post(new Runnable() {
        	public void run() {
        		// Answers that arrive after the scan has ended are dropped.
        		if (isQueryAppInfoing){
	        		 // Finds the app by a linear search on package name through templist.
	        		 for(AppInfo appInfo : templist) {
	 						if (appInfo.packageName.equals(pStats.packageName)){
	 							if (appInfo.cachesize == -1){
	 	 							try {
	 		    						count++;
	 		    						// PackageStats has externalCacheSize from API 11, so above
	 		    						// API 10 the shown size is internal plus external cache;
	 		    						// lower levels use internal cache alone.
	 		    						if(Build.VERSION.SDK_INT > 10){
	 		    							appInfo.datacachesize = pStats.cacheSize;
	 		    							appInfo.externalCacheSize = pStats.externalCacheSize;
	 		    							appInfo.cachesize = pStats.cacheSize + pStats.externalCacheSize;
	 		    							
	 			    						// Only apps with some cache join the grid and the
	 			    						// total; count still goes up for apps with none, so
	 			    						// the scan can finish.
	 			    						if (appInfo.cachesize > 0) {
	 			    							totalcache += appInfo.cachesize;
	 			    							mlistAppInfo.add(appInfo);
	 			    						}
	 		    						}
	 		    						else {
	 		    							appInfo.cachesize = pStats.cacheSize;
	 		    							if (appInfo.cachesize > 0) {
	 		    								totalcache += appInfo.cachesize;
	 		    								mlistAppInfo.add(appInfo);
	 		    							}
	 		    						}
	 		    						
	 		    						if ((count) <= templist.size())
	 		    							handler.sendEmptyMessage(LOAD_SUCC);	
	 								} catch (Exception e) {
	 									e.printStackTrace();
	 								}
	 							}
	 						}
	        		}
        		}
        	}
        	});
        }
    };
    
    /** 重绘频幕上的布局   **/
    private void refresh(){
       // Does nothing while a scan is running, so repeated refreshes during a scan are ignored.
       if (!isQueryAppInfoing) {
           readSystem();
           readSDcard();
           
           mlistAppInfo.clear();
           adapter.notifyDataSetChanged();
           
           queryAppInfo();
       }
    }
    
    /** 弹出清理缓存dialog   **/
    private void showCleanCacheDialog(){
    	// Builds a new confirm dialog on each call; the button listeners use mCleanDialog, which
    	// is assigned before the dialog is shown.
    	View v = LayoutInflater.from(this).inflate(R.layout.cacheclean_makesure_clean_dialog, null);
    	
    	/** 对话框中间部分的菜单项  **/
    	TextView txt_clean = (TextView)v.findViewById(R.id.txt_clean_allcache);
    	txt_clean.setText(getString(R.string.makesure_clean_allcache) + "(" 
    			+ formateFileSize(totalcache) + ")");
    	/** 清理   **/
    	Button btn_cleancache_ok = (Button)v.findViewById(R.id.btn_cleancache_ok);
    	btn_cleancache_ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Closes the confirm dialog, shows the loading dialog, then starts the cleaning
				// thread; the handler closes the loading dialog through stopLoading.
				mCleanDialog.dismiss();
				
				//显示进度条
				startLoading();
				
				cleanAllCache();
			}
    		
    	});
    	
    	/** 取消  **/
    	Button btn_cleancache_cancel = (Button)v.findViewById(R.id.btn_cleancache_cancel);
    	btn_cleancache_cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mCleanDialog.dismiss();
			}});
    	
    	
    	mCleanDialog = new Dialog(this, R.style.customdialog);
    	mCleanDialog.setContentView(v);
    	mCleanDialog.setCanceledOnTouchOutside(false);
    	
    	mCleanDialog.show();
    }
    
    /**
     * Shows a dialog with a running frame animation that back and outside touches can't close; it
     * stays up until stopLoading dismisses it.
     */
    private void startLoading(){
    	
    	View v = LayoutInflater.from(this).inflate(R.layout.cacheclean_loading_dialog, null);
    	clean_anim_icon = (ImageView)v.findViewById(R.id.clean_anim_icon);
    	
    	final AnimationDrawable animationDrawable = (AnimationDrawable)clean_anim_icon.getDrawable();
    	animationDrawable.start();
    	
    	
    	mCleaningDialog = new Dialog(this, R.style.customdialog);
    	mCleaningDialog.setContentView(v);
    	mCleaningDialog.setCancelable(false);
    	mCleaningDialog.setCanceledOnTouchOutside(false);
    	mCleaningDialog.show();
    	mCleaningDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				if (animationDrawable != null){
					animationDrawable.stop();
				}
			}
    		
    	});
    }
    
    /**
     * Any exception from dismiss is swallowed.
     */
    private void stopLoading(){
    	try{
	    	if (mCleaningDialog != null){
	    		mCleaningDialog.dismiss();
	    	}
    	}catch(Exception e){}
    }
    
	/**
	 * Public with a single View parameter, the form a layout's android:onClick attribute calls.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_refresh:{
				
				// A manual refresh clears the clean flag, so an empty result shows its text again.
				isCleanAll = false;
				txt_clean_over.setVisibility(View.GONE);
				
				refresh();
				
				break;
			}
			
			case R.id.btn_autoclean:{
				//一键清理按钮
				MobclickAgent.onEvent(CacheCleanActivity.this, "CACHE_CLEAR_ALL");
				showCleanCacheDialog();
				
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Also runs on first start, so the first scan begins here rather than in onCreate.
		if (needtorefresh) {
			isCleanAll = false;
			txt_clean_over.setVisibility(View.GONE);
			refresh();
		}
		needtorefresh = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the exit uses these fade and slide animations.
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.slide_out_right);
	}
}
