/*
 * Shows the installed apps that lack the system flag as a list or a grid. The user can open one,
 * long-press to select several, uninstall the selection, or send their APK files over Wi‑Fi to
 * hosts that have been found. refresh() scans the package manager on a background thread and posts
 * the result to handler. handler stores it in the shared ResourceManager cache and in arraylist,
 * then sorts and redraws both adapters. arraylist, selectlist and dir_isselected are shared by the
 * click handlers and both adapters. hostList and selectHosts feed the server dialog that
 * onCreateView builds once and sendFiles reopens.
 */
package com.velvatra.filemaster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.AppInfo;
import com.velvatra.common.HostInfo;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.http.FindHostCallback;
import com.velvatra.http.WifiFileTrans;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AppFragment extends CommonFragment implements FindHostCallback{
	/**
	 * Used only by showInstalledAppDetails below API 9, where the details screen is reached by
	 * explicit component. The extra key is APP_PKG_NAME_22 on API 8 and APP_PKG_NAME_21 on older
	 * levels.
	 */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String SCHEME = "package";
    /**
     * Starting at SHOWVIEW_INIT makes the first switchViewType call apply the global mode, unless
     * that mode is itself SHOWVIEW_INIT.
     */
    private int curViewType = MenuInfo.SHOWVIEW_INIT;
    private ListView applistview;
	protected GridView app_gridView;
	private AppGridAdapter gridAdapter;
	private AppListAdapter listadapter;
	private RelativeLayout bottom_layout;
	private LinearLayout sendLayout;
	private LinearLayout uninstallLayout;
	
	/**
	 * True while in multi-select mode. longClick sets it and cancel_select clears it, and both
	 * adapters read it to show or hide the select icons.
	 */
	public boolean dir_isselected = false;
	/**
	 * handler reapplies this after every load, so a rescan keeps the order the user last chose.
	 */
	private int curSortType = MenuInfo.SORT_DATE_DOWN;
	
	/**
	 * The apps in display order. Both adapters count and index it, and click and longClick use the
	 * adapter position as an index into it, so it should change only on the UI thread, followed by
	 * a notify.
	 */
	private List<AppInfo> arraylist = new ArrayList<AppInfo>();
	/**
	 * Apps picked in select mode. uninstall and sendFiles act on it, and cancel_select empties it.
	 */
	private List<AppInfo> selectlist = new ArrayList<AppInfo>();
	
	private Dialog dialog_select_server = null;
	private LinearLayout waiting_layout = null;
	private WifiListAdapter listAdapter = null;
	/**
	 * hostList is rebuilt from WifiFileTrans.hostArray by sendFiles and hostUpdate. selectHosts
	 * holds the hosts ticked in the dialog.
	 */
	private ArrayList<HostInfo> hostList = new ArrayList<HostInfo>();
	private ArrayList<HostInfo> selectHosts = new ArrayList<HostInfo>();
	
	/**
	 * Set when uninstall prompts are launched, so that onResume rescans once when the user
	 * returns.
	 */
	private boolean isToUninstall = false;
	
	protected final int LOAD_SUCC = 0;
	/**
	 * Built without a looper, so it binds to the thread that creates the fragment. The background
	 * scan in refresh() posts its apps here so that the lists the adapters read, stopWaiting() and
	 * the sort and redraw change only on that thread.
	 */
	protected Handler handler = new Handler()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// A null obj comes from getdata, which has already copied the cache into arraylist, so
			// only the stop and sort run. A non-null obj comes from refresh and replaces both the
			// cache and arraylist.
			case LOAD_SUCC:
			{
				if (msg.obj != null)
				{
					ResourceManager.myappList = (List<AppInfo>) msg.obj;
					arraylist.clear();
					arraylist.addAll(ResourceManager.myappList);
				}
				stopWaiting();
				updata_sortview(curSortType);
				break;
			}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// init must run first: it creates the views switchViewType toggles and the adapters that
		// the LOAD_SUCC handling notifies.
		rootView = inflater.inflate(R.layout.fragment_app, container, false);
		init(rootView);
		switchViewType();
		getdata();
		
        // sendFiles and hostUpdate use waiting_layout, this adapter and dialog_select_server, all
        // set here, so they need onCreateView to have run.
        listAdapter = new WifiListAdapter();
        
		final View dialog_layout= inflater.inflate(R.layout.dialog_selectserver, null);
		ListView listView = (ListView)dialog_layout.findViewById(R.id.server_list);
		waiting_layout = (LinearLayout)dialog_layout.findViewById(R.id.waiting_layout);
		listView.setAdapter(listAdapter);
		
        // Built once and reused by every sendFiles call. Touches outside do not close it, so the
        // host picks survive until a button is pressed.
        dialog_select_server = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.serverlist))
		.setView(dialog_layout)
		.setPositiveButton(getString(R.string.sendto), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog_select_server.dismiss();
			
			// On an empty pick, the toast shows after the dialog has closed, so the user must
			// start again from sendFiles.
			if ( selectHosts != null && selectHosts.size() > 0 ){
				MobclickAgent.onEvent(getActivity(), "TRANS_COUNT");
				
				// The result of JUMP_REQUEST_CODE goes to the hosting activity, because it starts the
				// activity. Both selections are cleared whether or not a host was accepted.
				if ( ResourceManager.wifiTrans.selectHost(selectHosts) )
					getActivity().startActivityForResult(new Intent(getActivity(), FileTransferActivity.class), ResourceManager.JUMP_REQUEST_CODE);
				// A successful dispatch ends app select mode as well.
				selectHosts.clear();
				cancel_select();
			}else{
				Toast.makeText(getActivity(), getString(R.string.no_person_selected), Toast.LENGTH_SHORT).show();
			}
		}
		}).setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){				
				// Cancelling drops only the host picks and keeps the app selection, so the user
				// can retry sending.
				selectHosts.clear();
				dialog_select_server.dismiss();
			}
		}).create();
        dialog_select_server.setCanceledOnTouchOutside(false);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
				public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id){
					// Tapping a row toggles that host, and the notify redraws every checkbox from
					// selectHosts.
					HostInfo hostInfo = hostList.get(position);
					if (selectHosts.contains(hostInfo)){
						selectHosts.remove(hostInfo);
					}else{
						selectHosts.add(hostInfo);
					}
					listAdapter.notifyDataSetChanged();
			}});
		return rootView;
	}
	
	/**
	 * Both adapters read ResourceManager.instance().showThumb in each getView, so a redraw is
	 * enough to apply a thumbnail setting change.
	 */
	public void refreshWhenThumbChange(){
		adapter_notify();
	}
	
	
	private void init(View view)
	{
		applistview = (ListView) view.findViewById(R.id.app_listview);
		listadapter = new AppListAdapter();
		applistview.setAdapter(listadapter);
		applistview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3)
			{
				// Both views pass the same position to click and longClick, because both adapters
				// index arraylist the same way.
				click(arg2);
			}
		});
		applistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3)
			{
				longClick(arg2);
				// Returning true marks the long press as consumed, so the item click listener does
				// not also fire for it.
				return true;
			}
		});
		
		app_gridView = (GridView) view.findViewById(R.id.app_gridview);
		gridAdapter = new AppGridAdapter();
		app_gridView.setAdapter(gridAdapter);
		app_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3)
			{
				click(arg2);
			}
		});
		app_gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3)
			{
				longClick(arg2);
				return true;
			}
		});

		// The bottom bar with send and uninstall is visible only in select mode: longClick shows
		// it and cancel_select hides it.
		bottom_layout = (RelativeLayout)view.findViewById(R.id.bottom_layout);
		sendLayout = (LinearLayout) view.findViewById(R.id.sendLayout);
		uninstallLayout = (LinearLayout) view.findViewById(R.id.uninstallLayout);

		uninstallLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				uninstall();
			}
		});
		sendLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendFiles();
			}
		});
	}
	
	protected void switchViewType()
	{
		// Acts only when the global mode differs from the one last applied. SHOWVIEW_GRID shows the
		// grid, and any other value shows the list.
		if (curViewType != ResourceManager.view_mode)
		{
			curViewType = ResourceManager.view_mode;
			if (curViewType == MenuInfo.SHOWVIEW_GRID)
			{
				applistview.setVisibility(View.GONE);
				app_gridView.setVisibility(View.VISIBLE);
			}
			else
			{
				applistview.setVisibility(View.VISIBLE);
				app_gridView.setVisibility(View.GONE);
			}
		}
	}
	
	private void adapter_notify()
	{
		// Both adapters are notified even though only one view is visible, so switching view mode
		// shows the current state.
		listadapter.notifyDataSetChanged();
		gridAdapter.notifyDataSetChanged();
	}

	private void getdata()
	{
		// With a non-empty cache, the apps are copied now and an empty LOAD_SUCC is posted, so
		// stopping and sorting happen on a later turn of the message loop. With an empty cache, a
		// full scan runs.
		if (ResourceManager.myappList.size() > 0)
		{
			arraylist.clear();
			arraylist.addAll(ResourceManager.myappList);
			handler.sendEmptyMessage(LOAD_SUCC);
		}
		else
		{
			refresh();
		}
	}
	
	@Override
	protected void refresh()
	{
		// The matching stopWaiting runs in handler once the scan posts its result.
		startWaiting();
		new Thread()
		{
			@Override
			public void run()
			{
				// The apps are gathered in applist, which replaces the shared cache on the UI
				// thread. If the scan throws part way, the cache keeps only the apps added so far,
				// and the next getdata() rescans only when that cache is empty.
				List<AppInfo> applist = new ArrayList<AppInfo>();
				try
				{
					// Flags 0 asks only for basic package info, which still carries names,
					// versions, applicationInfo and update times.
					List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(0);
					for (int i = 0; i < packages.size(); i++)
					{
						PackageInfo packageInfo = packages.get(i);

						AppInfo tmpInfo = new AppInfo();
						tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();
						tmpInfo.packageName = packageInfo.packageName;
						tmpInfo.versionName = packageInfo.versionName;
						tmpInfo.versionCode = packageInfo.versionCode;
						tmpInfo.path = packageInfo.applicationInfo.publicSourceDir;
						// The icon and update time sit in their own try, so a failure there still
						// keeps the app. The adapters fall back to the apkicon drawable when
						// appIcon is null.
						try
						{
							tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(getActivity().getPackageManager());
							// PackageInfo.lastUpdateTime exists only from API 9.
							if (Build.VERSION.SDK_INT >= 9)
							{
								tmpInfo.lastUpdateTime = packageInfo.lastUpdateTime;
							}
						}
						catch (Exception e)
						{
						}
						// Apps carrying FLAG_SYSTEM are left out, and that includes updated system
						// apps, which keep the flag.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
						{
							applist.add(tmpInfo);
						}
					}
				}
				catch (Exception e)
				{
				}
				// Posted even when empty. The handler then stores an empty cache, and the next
				// getdata rescans.
				handler.obtainMessage(LOAD_SUCC, applist).sendToTarget();
			}
		}.start();
	}

	/**
     * 打开系统的应用详情页面
     */
	private void showInstalledAppDetails(String packageName){
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
        // From API 9 the public settings action is used with a URI built by Uri.fromParts, such as
        // package:com.foo for package com.foo.
        if (apiLevel >= 9) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		} else {
			final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, packageName);
		}
        startActivity(intent);
    }
	
	
	/**
     * 选取当前或进入应用
     * 
     */  
	private void click(int position)
	{
		// Safe as long as arraylist has not changed since the adapters last reported getCount.
		AppInfo appinfo = arraylist.get(position);
		if (dir_isselected)
		{
			if (selectlist.contains(appinfo))
			{
				selectlist.remove(appinfo);
			}
			else
			{
				selectlist.add(appinfo);
			}
			// Deselecting the last app leaves select mode entirely and hides the bottom bar.
			if (selectlist.size() == 0)
			{
				cancel_select();
			}
			else
			{
                adapter_notify();
			}
		}
		else
		{
            // Compared by package name, so tapping this app itself only shows a toast.
            if( !appinfo.packageName.equals(getActivity().getPackageName())){
            	//进入应用
            	makesureopendialog(appinfo);
            }
            else{
                Toast.makeText( getActivity(), getString(R.string.filemaster_is_running) ,Toast.LENGTH_SHORT).show();
            }
		}
	}
	
	
	private void makesureopendialog(final AppInfo appinfo){
		final Dialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.makesure_openthisapp) + "："+appinfo.appName +"?")
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getLaunchIntentForPackage returns null for packages with no launcher activity;
				// those open the details page instead.
				Intent intent =  getActivity().getPackageManager().getLaunchIntentForPackage(appinfo.packageName);
        		if( intent != null){
        			startActivity(intent);
        		}
        		else{
        			showInstalledAppDetails(appinfo.packageName);
        		}
			}
		}).setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		}).create();
        dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	
	/**
     * 长按应用取得第一个选取
     * 
     */
	private void longClick(int position)
	{
		// The first long press enters select mode with that app. Once in select mode, a long press
		// toggles like a normal tap.
		if (!dir_isselected)
		{
			AppInfo appInfo = arraylist.get(position);
			selectlist.add(appInfo);
			bottom_layout.setVisibility(View.VISIBLE);
			dir_isselected = true;
		}
		else
		{
			click(position);
		}

		adapter_notify();
	}

	private void cancel_select()
	{
		dir_isselected = false;
		selectlist.clear();
		bottom_layout.setVisibility(View.GONE);
		adapter_notify();
	}
	
	/**取消选择*/
	@Override
	public boolean onBackPressed()
	{
		// Returns true only when it left select mode, so the caller handles back in every other
		// case.
		boolean consumed = false;
		if (dir_isselected)
		{
			cancel_select();
			consumed = true;
		}
		return consumed;
	}
	
	private void uninstall()
	{
		if (selectlist.size() == 0)
		{
			Toast.makeText(getActivity(), getString(R.string.no_app_selected), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// One ACTION_DELETE activity is started per selected app, back to back, and the system
			// shows a confirmation for each. The flag makes onResume rescan and clear the
			// selection afterwards.
			isToUninstall = true;
			for (AppInfo appInfo : selectlist){
				// For package com.foo this builds "package:com.foo".
				final String uri = "package:" + appInfo.packageName;
				Uri packageUri = Uri.parse(uri);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
				startActivity(intent);
			}
		}
	}
	
	protected void topmenu_control(int num)
	{
		switch (num)
		{
		case MenuInfo.TOPMENU_SORT:
			showsortdialog(curSortType);
			break;
		case MenuInfo.TOPMENU_REFRESH:
			refresh();
			break;
		}
	}
	
	public void sendFiles(){
		// A non-empty address marks Wi‑Fi as connected and starts listening for host broadcasts.
		// An empty address leaves the flag as it was, possibly set earlier.
		String locIp = Util.getHostIp();
		if ( locIp.length() > 0 ){
			ResourceManager.is_wifi_connected = true;
			ResourceManager.wifiTrans.recvBroadcast();
		}
				
		if ( !ResourceManager.is_wifi_connected ){
			creatNoWiFiDialog();
		}else{
			// With no apps selected, nothing happens and no dialog opens.
			if ( selectlist.size() > 0 && ResourceManager.is_wifi_connected ){
				ArrayList<File> sendFiles = new ArrayList<File>();
				for (AppInfo appInfo : selectlist){
					// Each app is sent as its APK at publicSourceDir.
					sendFiles.add(new File(appInfo.path));
				}
				// When sendFile returns false, a toast shows and the method returns before any
				// host is registered or the dialog opens.
				if ( !ResourceManager.wifiTrans.sendFile(sendFiles, false) ){
					Toast.makeText(getActivity(), getString(R.string.empty_file_folder), Toast.LENGTH_SHORT).show();
					return ;
				}
				// Registers this fragment so hostUpdate refreshes the dialog as hosts are found.
				// The hosts already known are loaded now, and the waiting view shows only while
				// there are none.
				ResourceManager.wifiTrans.findHostCallback = this;
				hostList.clear();
				hostList.addAll(WifiFileTrans.hostArray.values());
				if ( hostList.size() > 0 )
					waiting_layout.setVisibility(android.view.View.GONE);
				else
					waiting_layout.setVisibility(android.view.View.VISIBLE);
				dialog_select_server.show();
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Also runs on the first resume, when the flag is false and nothing happens. After
		// uninstall prompts it rescans once and leaves select mode.
		if ( isToUninstall ){
			isToUninstall = false;
			refresh();
			cancel_select();
		}
	}
	
	@Override
	protected void updata_sortview(int sort_type)
	{
		// Stored so the next LOAD_SUCC reapplies this order. Any value that matches no case still
		// leads to a redraw with the order unchanged.
		curSortType = sort_type;
		switch (sort_type)
		{
		case MenuInfo.SORT_NAME_UP:
			AppComparator.upnameSort(arraylist);
			break;
		case MenuInfo.SORT_NAME_DOWN:
			AppComparator.downnameSort(arraylist);
			break;
		case MenuInfo.SORT_TYPE_UP:
			AppComparator.uptypeSort(arraylist);
			break;
		case MenuInfo.SORT_TYPE_DOWN:
			AppComparator.downtypeSort(arraylist);
			break;
		case MenuInfo.SORT_SIZE_UP:
			AppComparator.upsizeSort(arraylist);
			break;
		case MenuInfo.SORT_SIZE_DOWN:
			AppComparator.downsizeSort(arraylist);
			break;
		case MenuInfo.SORT_DATE_UP:
			AppComparator.downdateSort(arraylist);
			break;
		case MenuInfo.SORT_DATE_DOWN:
			AppComparator.updateSort(arraylist);
			break;
		}
		adapter_notify();
	}
	
	/**
	 * getCount and getView drive the grid; getItem and getItemId return fixed values here.
	 */
	protected class AppGridAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return arraylist.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent)
		{
			// Cells are recycled, so each branch below sets both the background and the select
			// icon to clear what an earlier row left behind.
			if (convertview == null)
			{
				convertview = getActivity().getLayoutInflater().inflate(R.layout.gridview_cell, null);
			}
			TextView fileName = (TextView) convertview.findViewById(R.id.filename);
			ImageView fileimage = (ImageView) convertview.findViewById(R.id.fileicon);
			ImageView select_icon = (ImageView) convertview.findViewById(R.id.select_icon);
			if (dir_isselected){
				select_icon.setVisibility(View.VISIBLE);
			}else{
				select_icon.setVisibility(View.GONE);
			}
			
			AppInfo appinfo = arraylist.get(position);
			if (selectlist.contains(appinfo)){
				convertview.setBackgroundColor(getResources().getColor(R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				fileName.setTextColor(Color.WHITE);
			}else{
				convertview.setBackgroundResource(R.drawable.listview_selector);
				select_icon.setBackgroundResource(R.drawable.item_unselected);
				fileName.setTextColor(getResources().getColorStateList(R.color.cell_text_selector));
			}
			// The real icon shows only when thumbnails are on and the icon loaded; otherwise the
			// generic APK icon is used.
			if (ResourceManager.instance().showThumb && appinfo.appIcon != null){
				fileimage.setImageDrawable(appinfo.appIcon);
			}else{
				fileimage.setImageResource(R.drawable.apkicon);
			}
			
			fileName.setText(appinfo.appName);
			return convertview;
		}
	}
	
	protected class AppListAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount()
		{
			return arraylist.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent)
		{
			// As in the grid, recycled rows need every colour and icon reset in both branches.
			if (convertview == null)
			{
				convertview = getActivity().getLayoutInflater().inflate(R.layout.app_listview_cell, null);
			}
			ImageView fileimage = (ImageView) convertview.findViewById(R.id.file_img);
			TextView lab_file = (TextView) convertview.findViewById(R.id.lab_file);
			TextView lab_time = (TextView) convertview.findViewById(R.id.lab_time);
			TextView lab_size = (TextView) convertview.findViewById(R.id.lab_size);
			TextView lab_version = (TextView) convertview.findViewById(R.id.lab_version);
			ImageView select_icon = (ImageView) convertview.findViewById(R.id.select_icon);
			RelativeLayout select_check = (RelativeLayout) convertview.findViewById(R.id.select_check);
			if (dir_isselected)
			{
				select_icon.setVisibility(View.VISIBLE);
			}
			else
			{
				select_icon.setVisibility(View.GONE);
			}
			AppInfo appinfo = arraylist.get(position);
			if (selectlist.contains(appinfo))
			{
				select_check.setBackgroundColor(getResources().getColor(R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				lab_file.setTextColor(Color.WHITE);
				lab_time.setTextColor(Color.WHITE);
				lab_size.setTextColor(Color.WHITE);
				lab_version.setTextColor(Color.WHITE);
			}
			else
			{
				select_check.setBackgroundResource(R.drawable.listview_selector);
				select_icon.setBackgroundResource(R.drawable.item_unselected);
				lab_file.setTextColor(getResources().getColorStateList(R.color.cell_text_selector));
				lab_time.setTextColor(getResources().getColorStateList(R.color.cell_subtext_selector));
				lab_size.setTextColor(getResources().getColorStateList(R.color.cell_subtext_selector));
				lab_version.setTextColor(getResources().getColorStateList(R.color.cell_text_selector));
			}
			if (ResourceManager.instance().showThumb && appinfo.appIcon != null){
				fileimage.setImageDrawable(appinfo.appIcon);
			}else{
				fileimage.setImageResource(R.drawable.apkicon);
			}
			
			lab_file.setText(appinfo.appName);
			lab_version.setText(appinfo.versionName);
			// The size is read from the APK file each time the row is drawn; File.length gives 0
			// when the file is missing or unreadable.
			File file = new File(appinfo.path);
			lab_size.setText(Util.getdata(file.length()));
			// lastUpdateTime is milliseconds since the epoch, formatted in the device's default
			// time zone, for example as 2020-01-31 14:05.
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time = date.format(appinfo.lastUpdateTime);
			lab_time.setText(time);
			return convertview;
		}
	}

	@Override
	public void hostUpdate() {
		hostList.clear();
		hostList.addAll(WifiFileTrans.hostArray.values());
		if ( hostList.size() > 0 )
			waiting_layout.setVisibility(android.view.View.GONE);
		else
			waiting_layout.setVisibility(android.view.View.VISIBLE);
		
		listAdapter.notifyDataSetChanged();
	}
	
	private class WifiListAdapter extends BaseAdapter{

		/**
		 * Taken from the activity in the constructor, so the adapter must be built while the
		 * fragment is attached, as onCreateView does.
		 */
		private LayoutInflater inflater;

		public WifiListAdapter(){
			inflater = LayoutInflater.from(getActivity());
		}

		public int getCount(){
			return hostList.size();
		}

		public Object getItem(int position){
			return null;
		}

		public long getItemId(int position){
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent){
			final HostInfo host = hostList.get(position);
			// A fresh row is inflated on every call, ignoring convertView, so each checkbox gets
			// its own listener.
			View view = inflater.inflate(R.layout.server_cell, null);
			TextView lab_server = (TextView)view.findViewById(R.id.lab_server);
			TextView lab_ip = (TextView)view.findViewById(R.id.lab_ip);
			ImageView server_image = (ImageView)view.findViewById(R.id.server_img);
			CheckBox select_check = (CheckBox)view.findViewById(R.id.select_check);

			if (selectHosts.contains(host))
				select_check.setChecked(true);
			else
				select_check.setChecked(false);
				
			lab_server.setText(host.device);
			lab_ip.setText(host.ip);
			
			// Matched ignoring case: "ios" gets the Apple icon and any other type the Android
			// icon.
			if ( host.deviceType.equalsIgnoreCase("ios") )
				server_image.setImageResource(R.drawable.transport_apple);
			else
				server_image.setImageResource(R.drawable.transport_android);
			
			
			//复选框单独处理点击，切换对应主机的选中状态
			select_check.setTag(position);
			// The tag holds the row position, so the listener looks up the host in hostList at
			// click time.
			select_check.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){					
					HostInfo hostInfo = hostList.get((Integer)v.getTag());
					if (selectHosts.contains(hostInfo)){
						selectHosts.remove(hostInfo);
					}else{
						selectHosts.add(hostInfo);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			return view;
		}
	}
}
