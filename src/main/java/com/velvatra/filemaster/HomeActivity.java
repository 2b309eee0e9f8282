/*
 * Runs the app's main screen: a sliding left menu beside a content frame whose fragment is swapped
 * when a menu entry is picked, plus the Wi-Fi transfer and HTTP server side, update, feedback and
 * rating prompts, and a purchase check. onCreate loads saved settings into the shared
 * ResourceManager statics, builds the sliding menu and starts networking through startservice(). A
 * menu pick goes through switchContent(), which only builds the new fragment and raises
 * isFragmentChange. The fragment transaction is committed later by switchFragment(), when the
 * menu's close listener fires or when jumpToPath() calls it. As a FileTransCallback it asks the
 * user to accept or refuse incoming Wi-Fi transfers, and onDestroy undoes the receiver and server
 * work.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.http.FileInfo;
import com.velvatra.http.FileTransCallback;
import com.velvatra.http.HttpServer;
import com.velvatra.http.WifiFileInfo;
import com.velvatra.http.WifiFileTrans;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

public class HomeActivity extends SlidingFragmentActivity implements FileTransCallback {
	
	/**
	 * Compared with DEVICE_HONEYCOMB (API 11) in onCreate and onKeyUp to choose the menu-key
	 * handling.
	 */
	public final int 	DEVICE_VERSION = android.os.Build.VERSION.SDK_INT;
	public final int    DEVICE_HONEYCOMB = 11;
	
	
	/**
	 * Replaced by switchContent before any transaction commits, so until switchFragment runs it
	 * can be ahead of what the content frame shows.
	 */
	private CommonFragment currentFragment;
	private LeftMenuFragment leftMenuFragment;
	/**
	 * Time of the back press that last showed the exit toast; 0 means no such press yet.
	 */
	private long curtime=0;
	/**
	 * Raised by switchContent only when a new fragment was built and cleared by switchFragment, so
	 * a menu close with no new pick commits nothing.
	 */
	private boolean isFragmentChange = false;
	
	private WifiWorkReceiver wifiReceive = null;
	/**
	 * Last incoming-transfer dialog; cancelTrans dismisses it.
	 */
	AlertDialog recivedDialog = null;
	/**
	 * Snapshots of the ResourceManager settings; onResume compares them with the live values to
	 * spot changes made while this screen was away.
	 */
	private boolean displayHideFile, showThumb;
	/**
	 * True from onResume to onStop; receiveNewFileTrans adds a toast when it is false.
	 */
	boolean isShowing = false;
    /**
     * Created only when no purchase is recorded, so it stays null otherwise; onDestroy checks for
     * null before disposing it.
     */
    public IabHelper mHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.SETSCREEN_ORIENTATION(HomeActivity.this);
		Util.checklanguage(HomeActivity.this);
		
		// Cleared here so that startservice() alone decides it from the host address.
		ResourceManager.is_wifi_connected = false;
		
		SharedPreferences viewmode = getSharedPreferences("SHOWVIEW", Activity.MODE_PRIVATE);
		if (viewmode != null) {
			ResourceManager.view_mode = viewmode.getInt("SHOWVIEWMODE", MenuInfo.SHOWVIEW_LIST);
		}

		ResourceManager.favorite_list.clear();
		SharedPreferences favorites = getSharedPreferences("favorite", Activity.MODE_PRIVATE);
		if (favorites != null) {
			// Favourites are stored under the keys "0", "1", ... with one key per entry, so three
			// entries read "0", "1" and "2"; a missing key yields a File with an empty path.
			for (int i = 0; i < favorites.getAll().size(); i++) {
				ResourceManager.favorite_list.add(new File(favorites.getString("" + i, "")));
			}
		}

		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			ResourceManager.instance().displayHideFile = sp.getBoolean("KEY_SHOW_HIDE_FILE", false);
			ResourceManager.instance().showThumb = sp.getBoolean(
					"KEY_SHOW_THUMB", true);
			ResourceManager.instance().homeActivity = this;
			
			ResourceManager.localName = sp.getString("KEY_LOCALNAME", null);
			// A missing or empty name falls back to the device name, which is saved so later
			// starts read it back.
			if (ResourceManager.localName == null || ResourceManager.localName.length()==0)
			{
					ResourceManager.localName = android.os.Build.DEVICE;
					Editor edit = sp.edit();
					edit.putString("KEY_LOCALNAME", ResourceManager.localName);
					edit.commit();
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// The path list is static, so the storage search runs only while that list is empty.
		if (ResourceManager.ExternalStoragepaths.size() == 0)
		{
			Util.FindAllExternalStorageDirectorys(this);
		}
		

		

		// Taken after the settings are loaded above, so onResume reacts only to later changes.
		displayHideFile = ResourceManager.instance().displayHideFile ;
		showThumb = ResourceManager.instance().showThumb ;
		
		SlidingMenu sm = getSlidingMenu();
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBackgroundColor(getResources().getColor(R.color.leftmenu_mainbgcolor));
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);

		ResourceManager.screen_w = Util.getscreenwidth(HomeActivity.this);
		// The menu takes three quarters of the width and the content keeps the rest as the offset,
		// e.g. 720 px gives a 540 px menu and a 180 px offset.
		ResourceManager.leftmenu_width = (ResourceManager.screen_w * 3)/ 4;
		sm.setBehindOffset(ResourceManager.screen_w - ResourceManager.leftmenu_width);
		sm.setFadeDegree(0.35f);
		sm.setFadeEnabled(true);
		sm.setMode(SlidingMenu.LEFT);
		sm.setOnClosedListener(onClosedListener);
		
		
		getSupportActionBar().setNavigationMode(8);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_actionbar));
			getSupportActionBar().setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_bottom_solid_light_holo));
			
		}
		
		
		// Sets the framework's private sHasPermanentMenuKey field to false through reflection, so
		// the configuration reports no hardware menu key; any failure is ignored and leaves the
		// value unchanged.
		if (DEVICE_VERSION >= DEVICE_HONEYCOMB){
			try{
				ViewConfiguration config = ViewConfiguration.get(this);
		        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		        if(menuKeyField != null) {
		            menuKeyField.setAccessible(true);
		            menuKeyField.setBoolean(config, false);
		        }
			}catch (Exception ex) {}
		}
		
		 // Sets ResourceManager.wifiTrans and registers wifiReceive, both of which onDestroy later
		 // relies on.
		 startservice();
		 

	        File f = new File(ResourceManager.TEMP_PATH);
	        if (!f.exists())
	        	f.mkdirs();
		 
		//默认资源管理器
		currentFragment = new FolderViewPagerFragment();
		setTitle(getResources().getString(R.string.menu_folderview));
		setContentView(R.layout.content_frame);
		// The first fragment is committed directly because no menu close has happened yet to
		// trigger switchFragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment ).commit();
		
		leftMenuFragment = new LeftMenuFragment();
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, leftMenuFragment).commit();
		
		
		UmengUpdateAgent.update(this);
		// Automatic popups are off; the listener below shows the app's own dialog when the status
		// is 0.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			           @Override
			           public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
			               switch (updateStatus) {
			               case 0: // has update
			            	   Util.showUpdateDialog(HomeActivity.this);
			                   break;
			               default:
			                   break;
			               }
			               // Removing the listener after the first reply makes it act only once.
			               UmengUpdateAgent.setUpdateListener(null);
			           }

			       });
		
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
		
		// A failure in the rating prompt is swallowed so it cannot stop onCreate.
		try {
			RateMeMaybe rmm = new RateMeMaybe(HomeActivity.this);
			rmm.setPromptMinimums(3, 2, 10, 3);
			rmm.setDialogMessage(getString(R.string.rate_message));
			rmm.setDialogTitle(getString(R.string.evaluate));
			rmm.setPositiveBtn(getString(R.string.rate_now));
			rmm.setNeutralBtn(getString(R.string.rate_next_time));
			rmm.setNegativeBtn(getString(R.string.never_rate));
			rmm.run();
		} catch (Exception e) {

		}
	    
	    checkhasPurchase();
	}

    /**
     * Reads the KEY_PURCHASED flag (0 when never written). Only when it is 0 does it set up
     * billing; a successful setup starts the inventory query, whose listener writes the flag back,
     * so once it holds 1 billing is never set up again.
     */
    private void checkhasPurchase() {
    	SharedPreferences settings = getSharedPreferences("KEY_PURCHASED", Activity.MODE_PRIVATE);
    	int isPurchased= settings.getInt("KEY_PURCHASED", 0);
    
    	if (isPurchased == 0)
    	{
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            mHelper = new IabHelper(this, base64EncodedPublicKey);
            mHelper.startSetup(new 
                    IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.e("............................................", "Problem setting up In-app Billing: " + result);
                    }
                    else{
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                             
                }
            });
    	}
	}

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Writes 1 when sku_safebox is owned and 0 when it is not; a failed query logs and leaves
        // the stored flag as it was.
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            if (result.isFailure()) {
            	Log.e("err...............",result.getMessage());
            }
            else {
                // does the user have the premium upgrade?
                boolean mIsPremium = inventory.hasPurchase("sku_safebox");
                Log.e("TAG", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
                if (inventory.hasPurchase("sku_safebox"))
                {
                	SharedPreferences settings;
	    			settings = getSharedPreferences("KEY_PURCHASED", Activity.MODE_PRIVATE);
	    			Editor editor = settings.edit();
	    			editor.putInt("KEY_PURCHASED", 1);
	    			editor.commit();

                }
	    		else{
	    			SharedPreferences settings;
	    			settings = getSharedPreferences("KEY_PURCHASED", Activity.MODE_PRIVATE);
	    			Editor editor = settings.edit();
	    			editor.putInt("KEY_PURCHASED", 0);
	    			editor.commit();
	    		}
            }
            
        }
    };
    
	
    /**
     * Closing the menu is what commits a fragment change chosen in switchContent.
     */
    protected SlidingMenu.OnClosedListener onClosedListener = new SlidingMenu.OnClosedListener() {
		
		@Override
		public void onClosed() {
			switchFragment();
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the menu width for the current orientation, e.g. 1280 px in landscape gives a
		// 640 px menu and a 640 px offset. Other orientation values keep the previous width, and
		// the menu adapter gets that width minus 20.
		int type = this.getResources().getConfiguration().orientation;
		ResourceManager.screen_w = Util.getscreenwidth(HomeActivity.this);
		if (type== Configuration.ORIENTATION_LANDSCAPE)
		{
			
			ResourceManager.leftmenu_width = (ResourceManager.screen_w * 1)/2;
		}
		else
		if (type== Configuration.ORIENTATION_PORTRAIT)
		{
			ResourceManager.leftmenu_width = (ResourceManager.screen_w * 3)/4;
		}
					
		getSlidingMenu().setBehindOffset(ResourceManager.screen_w - ResourceManager.leftmenu_width);
		leftMenuFragment.leftmenuadapter.updata(ResourceManager.leftmenu_width-20);
		Util.checklanguage(HomeActivity.this);

		super.onConfigurationChanged(newConfig);
	}
	
	
	
	/**
	 * For each known entry whose fragment type differs from the current one, it sets the title,
	 * calls loadingUI on the old fragment, builds the new one and raises isFragmentChange. The
	 * same type or an unknown entry changes nothing. In every case showContent closes the menu,
	 * which runs switchFragment through onClosedListener.
	 */
	public void switchContent(int curitem)
	{
		

		
		switch(curitem)
		{
			case MenuInfo.LEFTMENU_FOLDERVIEW:
				if (!(currentFragment instanceof FolderViewPagerFragment))
				{
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_folderview));
					currentFragment.loadingUI();
					currentFragment = new FolderViewPagerFragment();
				}
				break; 
				
			case MenuInfo.LEFTMENU_CATEVIEW:
				if (!(currentFragment instanceof CategoryPagerFragment))
				{
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_cateview));
					currentFragment.loadingUI();
					currentFragment = new CategoryPagerFragment();
				}
				break;
			case MenuInfo.LEFTMENU_TRANSFER:
				if (!(currentFragment instanceof FileTransferFragment))
				{
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_tranfor));
					currentFragment.loadingUI();
					currentFragment = new FileTransferFragment();
				}
				break;
			case MenuInfo.LEFTMENU_RECYCLEBOX:
				if (!(currentFragment instanceof RecycleBinFragment))
				{
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_recyclebox));
					currentFragment.loadingUI();
					currentFragment = new RecycleBinFragment();
				}
				break;
				

			case MenuInfo.LEFTMENU_SAMBA:
				if (!(currentFragment instanceof SmbFileFragment))
				{
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_samba));
					currentFragment.loadingUI();
					currentFragment = new SmbFileFragment();
				}
				break;
				
			case MenuInfo.LEFTMENU_CLOUD:
				if (!(currentFragment instanceof CloudFragment))
				{
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_cloud));
					currentFragment.loadingUI();
					currentFragment = new CloudFragment();
				}
				break;
				
			case MenuInfo.LEFTMENU_WIFI:
				if (!(currentFragment instanceof HttpTransferFragment))
				{
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_wifi));
					currentFragment.loadingUI();
					currentFragment = new HttpTransferFragment();
				}
				break;
			
			default:
				break;
		}
		
		
		
		getSlidingMenu().showContent();
		
	}
	
	/**
	 * Clears the flag before committing, so if the commit throws, the exception is dropped and the
	 * change is not retried on the next close.
	 */
	protected void switchFragment() {
		try
		{
			if (isFragmentChange)
			{
				isFragmentChange = false;
				getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment).commit();
			}
		}catch(Exception e)
		{
			
		}
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Delegated to the current fragment on every prepare, so the items follow whichever
		// fragment is set.
		currentFragment.onCreateOptionMenu(menu);
		return true;
	}
	
	  @Override
      public boolean onOptionsItemSelected(MenuItem item) {

          switch (item.getItemId()) {
              // The home button behaves the same as the back key.
              case android.R.id.home:
            	  	onBackPressed();
                  break;
              case MenuInfo.TOPMENU_SEARCH:
              	Intent intent = new Intent( HomeActivity.this, FileSearchActivity.class);
              	// The chosen path comes back through onActivityResult under the JUMP_PATH extra.
              	startActivityForResult(intent, ResourceManager.JUMP_REQUEST_CODE);
            	  break;
             default:
            	 currentFragment.topmenu_control(item.getItemId());
                  break;
          }        
          return true;
      }
	  
	/**
	 * Publishes the assets, the Wi-Fi manager and a new WifiFileTrans in ResourceManager, and
	 * registers this activity as its callback. Broadcast receiving and the HTTP server start at
	 * once only when getHostIp returns a non-empty address. The receiver then follows
	 * network-state and locale changes until onDestroy unregisters it.
	 */
	private void startservice()
	{
		ResourceManager.asset = getAssets();
		
		ResourceManager.wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		ResourceManager.wifiTrans = new WifiFileTrans();
		ResourceManager.wifiTrans.context = this;
		
		ResourceManager.wifiTrans.addCallbackObject(this);
				
		HttpServer.context = this;
		
		String loc  = Util.getHostIp();
		if (loc.length()>0)
		{
			ResourceManager.is_wifi_connected = true;
			ResourceManager.wifiTrans.recvBroadcast();
			HttpServer.startHttp();
			Util.getConnectWifiInfo();
			
		}
		else
		{
			ResourceManager.is_wifi_connected = false;
		}
		
		wifiReceive = new WifiWorkReceiver(); 

		IntentFilter intentFilter = new IntentFilter(   
        WifiManager.NETWORK_STATE_CHANGED_ACTION); 

        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        
        
        registerReceiver(wifiReceive, intentFilter);
	}

	public void openleftmenu() {
		getSlidingMenu().showMenu();
	}
	
	  @Override
	    public void onBackPressed() {
		  // The fragment gets the first chance at the key, and a true result consumes it.
		  if (currentFragment == null)
		  {
			
		  }
		  else
		  {
			  if (currentFragment.onBackPressed())
				  return;
		  }
		  
		  // With the menu closed, back opens it; with it open, two presses within 2000 ms exit. A
		  // press 1500 ms after the toast finishes, while one 2500 ms later shows the toast again
		  // and restarts the window.
		  if (!getSlidingMenu().isFirstMenuShowing())
		  {
			  getSlidingMenu().showMenu();
		  }
		  else
		  {
			long  time;
            Date  curDate  =  new  Date(System.currentTimeMillis());
            time  =  curDate.getTime();
              
            if (curtime==0)
            {
          	  curtime = time;
          	  Toast.makeText(HomeActivity.this, getString(R.string.exitapp), Toast.LENGTH_LONG).show();
            }
            else
            {
          	   if ((time-curtime)>2000)
          	   {
          	 	  curtime = time;
          	 	  Toast.makeText(HomeActivity.this, getString(R.string.exitapp), Toast.LENGTH_LONG).show();
          	   }
          	   else
          	   {
          			finish();
          	   }
            }
		  }
	  }
	  
		@Override
		public void onResume() {
			super.onResume();
			isShowing = true;
			
			MobclickAgent.onResume(this);
			
			// Each setting is compared on its own, so only the fragment refresh matching the
			// changed setting runs.
			if (displayHideFile != ResourceManager.instance().displayHideFile)
			{
				displayHideFile =  ResourceManager.instance().displayHideFile;
				if (currentFragment != null)
				{
					currentFragment.refreshWhenHideChange();
				}
			}
			
			if (showThumb != ResourceManager.instance().showThumb)
			{
				showThumb = ResourceManager.instance().showThumb;
				if (currentFragment != null)
				{
					currentFragment.refreshWhenThumbChange();
				}
			}
			
		}
		@Override
		public void onPause() {
			super.onPause();
			
			MobclickAgent.onPause(this);
		}
		@Override
		public void onStop(){
			isShowing = false;
			super.onStop();
		}
		
		// Don't show menu
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// The menu key is swallowed while the menu is open and on auto-repeat, so holding it
			// sends only one press.
			if (event.getKeyCode() ==  KeyEvent.KEYCODE_MENU) {
				if (getSlidingMenu().isFirstMenuShowing()||event.getRepeatCount() > 0)
					return true;
			}
			return super.dispatchKeyEvent(event);
		}
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean ret = true;
			
			// Before API 11 the release of the menu key opens the options menu; other keys and
			// newer devices go to the default handling.
			if (DEVICE_VERSION < DEVICE_HONEYCOMB) {
				switch (event.getAction()) {
				case KeyEvent.ACTION_UP:
					switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						openOptionsMenu();
						break;
					default:
						ret = super.onKeyUp(keyCode, event);
						break;
					}
					break;
				default:
					ret = super.onKeyUp(keyCode, event);
					break;
				}
			} else
				ret = super.onKeyUp(keyCode, event);
			
			return ret;
		}
		 
		@Override
		public void onDestroy() {
			
			ResourceManager.is_wifi_connected = false;
			// Unregistered first, so no network change can restart the server while it is being
			// stopped below.
			unregisterReceiver(wifiReceive);
			// A newer HomeActivity (a language change) has already taken the server over.
			if (HttpServer.context == this) {
				HttpServer.stopHttp();
				HttpServer.context = null;
			}
			// Undoes addCallbackObject from startservice().
			ResourceManager.wifiTrans.delCallbackObject(this);
			
			// The hotspot is turned off only when this app turned it on.
			if (ResourceManager.isCreateApMySelf)
				Util.setWifiApDisabled();
				
			// The view mode is saved so the next onCreate restores it from SHOWVIEWMODE.
			SharedPreferences viewmode = getSharedPreferences("SHOWVIEW", Activity.MODE_PRIVATE);
			Editor editor = viewmode.edit();
			editor.putInt("SHOWVIEWMODE", ResourceManager.view_mode);
			editor.commit();
			
			if (mHelper !=null)
				mHelper.dispose();
			mHelper = null;
			
			super.onDestroy();
		}
		
		
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Each request code has its own branch: a search result must be RESULT_OK and carry a
			// non-empty path, while the two cloud logins need a result code of 1 before their keys
			// are stored and the login is finished.
			if (requestCode == ResourceManager.JUMP_REQUEST_CODE) {
				if (resultCode == Activity.RESULT_OK) {
					String path = data.getStringExtra("JUMP_PATH");
					
					if(path!=null && path.length()>0) {
						jumpToPath(path);
					}
				}
			} else if (requestCode == ResourceManager.BOX_AUTH_REQUEST_CODE) {
				if (resultCode == 1) {
					CloudBox.storeKeys(HomeActivity.this, data);
					CloudBox.instance(HomeActivity.this).finishAuth();
				}

			} else if (requestCode == ResourceManager.GDRIVE_AUTH_REQUEST_CODE) {
				if (resultCode == 1) {
					CloudGoogleDrive.storeKeys(HomeActivity.this, data);
					CloudGoogleDrive.instance(HomeActivity.this).finishAuth();
				}
			}
		}
		
		/**
		 * Updates the menu's selection, ensures the folder view, hands it the path and commits at
		 * once instead of waiting for a menu close. If the folder view is already current,
		 * isFragmentChange stays false and switchFragment does nothing, so the existing fragment
		 * takes the path.
		 */
		protected void jumpToPath(String path) {
			leftMenuFragment.jumpToPath(path);
			
			switchContent(MenuInfo.LEFTMENU_FOLDERVIEW);
			currentFragment.jumpToPath(path);
			
			switchFragment();
		}

		/**
		 * The transfer progress callbacks do nothing here.
		 */
		@Override
		public void startTCP(int id, HashMap<Integer, FileInfo> files) {
			
		}

		@Override
		public void progressBarTCP(int i, Integer id, float percent) {
			
		}

		@Override
		public void finishTCP(int id, int type) {
			
		}

		@Override
		public void receiveNewFileTrans(final WifiFileInfo info) {
			
			// The request is read from the first entry of WifiFileTrans.wifiTransFiles, not from
			// the info argument.
			final WifiFileInfo recivedWifiInfo = WifiFileTrans.wifiTransFiles.get(0);
			
			// Type 1 entries are skipped, so they get no vibration, count event or dialog.
			if (recivedWifiInfo.type != 1)
			{
					MobclickAgent.onEvent(HomeActivity.this, "RECIEVE_COUNT");

					
				Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(300);
				
				// The transfer screen is already in front, so no dialog is shown.
				if (FileTransferFragment.isShowing)
				{


					
				}
				else
				{
					if (isShowing == false)
					{
						Toast.makeText(getApplicationContext(), 
								(recivedWifiInfo.srcDevice + getString(R.string.recieve_file_when_not_in_home))
								, Toast.LENGTH_LONG).show();
					}
					
					String text;
					
					// Both messages are built from the first file's path, whatever the number of
					// files; only the choice of format string depends on the count.
					FileInfo finfo = recivedWifiInfo.fileInfos.get(0);

					if (recivedWifiInfo.fileInfos.size()>1)
					{
						
						text = getString(R.string.recieve_more_file_confirm);
						// the remote device name is not part of the format pattern
						String displaytext = recivedWifiInfo.srcDevice + String.format(text,finfo.path);

						recivedDialog =
								new AlertDialog.Builder(HomeActivity.this)
									.setTitle(getString(R.string.ok))
									.setMessage(displaytext)
					 			   .setPositiveButton(getString(R.string.accept),
					 					   new DialogInterface.OnClickListener() {
					               		public void onClick(DialogInterface dialog, int whichButton) {
					   	               		// Accepting starts the receive and opens the transfer
					   	               		// screen, whose result also comes back through the
					   	               		// JUMP_REQUEST_CODE branch.
					   	               		ResourceManager.wifiTrans.recvFile(recivedWifiInfo);
					   	               		dialog.dismiss();
					 	               	
							  	           	Intent intent = new Intent(HomeActivity.this, FileTransferActivity.class);
											startActivityForResult(intent, ResourceManager.JUMP_REQUEST_CODE);
							                  }
							              })
						               .setNegativeButton(getString(R.string.cancel),
						            		   new DialogInterface.OnClickListener() {
						               		public void onClick(DialogInterface dialog, int whichButton) {
						            		  ResourceManager.wifiTrans.cancelFile(recivedWifiInfo);
						            		  dialog.dismiss();
						              }
						              })
						              .create();
					}
					else
					{
						text = getString(R.string.recieve_one_file_confirm);
						String displaytext = recivedWifiInfo.srcDevice + String.format(text,finfo.path);
						
						recivedDialog =
								new AlertDialog.Builder(HomeActivity.this)
									.setTitle(getString(R.string.ok))
									.setMessage(displaytext)
					 			   .setPositiveButton(getString(R.string.accept),
					 					   new DialogInterface.OnClickListener() {
					               		public void onClick(DialogInterface dialog, int whichButton) {
					               		 ResourceManager.wifiTrans.recvFile(recivedWifiInfo);
					               		dialog.dismiss();
					            		Intent intent = new Intent(HomeActivity.this, FileTransferActivity.class);
										startActivityForResult(intent, ResourceManager.JUMP_REQUEST_CODE);

					   	                  }
					              })
						               .setNegativeButton(getString(R.string.cancel),
						            		   new DialogInterface.OnClickListener() {
						               		public void onClick(DialogInterface dialog, int whichButton) {
						            		   ResourceManager.wifiTrans.cancelFile(recivedWifiInfo);
						            		   dialog.dismiss();
						              }
						              })
						              .create();
					
					}
					
					// Outside touches are ignored, so the dialog closes only through a button or
					// cancelTrans.
					recivedDialog.setCanceledOnTouchOutside(false);
					recivedDialog.show();
				}
			}
		}

		/**
		 * Dismisses the last dialog whatever the index is; an error while dismissing is ignored.
		 */
		@Override
		public void cancelTrans(int index) {
			if (recivedDialog !=null)
			{
				try{
					recivedDialog.dismiss();
				}catch(Exception e){}
			}
		}

		// Follows Wi-Fi coming and going the way startservice() does at start, and keeps the
		// chosen language in force when the system locale changes.
		class WifiWorkReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A locale change only re-applies the chosen language and touches none of the
				// Wi-Fi state.
				if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
					Util.checklanguage(HomeActivity.this);
					return;
				}
				boolean connected = Util.getHostIp().length() > 0;
				// Both follow the current address: they move to a new one and close without one.
				ResourceManager.wifiTrans.recvBroadcast();
				HttpServer.startHttp();
				// Only a real change flips the flag, so getConnectWifiInfo runs once per move from
				// disconnected to connected.
				if (connected && !ResourceManager.is_wifi_connected) {
					ResourceManager.is_wifi_connected = true;
					Util.getConnectWifiInfo();
				} else if (!connected && ResourceManager.is_wifi_connected) {
					ResourceManager.is_wifi_connected = false;
				}
			}
		}
}
