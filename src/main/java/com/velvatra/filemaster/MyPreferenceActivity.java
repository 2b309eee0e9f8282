/*
 * Runs the app's settings screen, built from an XML preference resource. Clicks on preferences are
 * routed by key to actions: copying toggle values into ResourceManager, clearing caches on a
 * worker thread, checking for updates, opening feedback or thanks screens, and picking a language.
 * The language choice goes into ResourceManager's static fields and the "language_setting"
 * preferences, then the app returns to HomeActivity. A rightward fling across the list acts like
 * the back key.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import java.util.Locale;

public class MyPreferenceActivity extends SherlockPreferenceActivity
{
	/**
	 * Matched in onPreferenceTreeClick with endsWith, so any preference key ending in one of these
	 * strings triggers that action, and the first matching branch wins.
	 */
	public static final String KEY_SHOW_HIDE_FILE = "KEY_SHOW_HIDE_FILE";
	public static final String kEY_CHECK_UPDATE = "kEY_CHECK_UPDATE";
	public static final String kEY_EVALUATE = "kEY_EVALUATE";
	public static final String kEY_FEEDBACK = "kEY_FEEDBACK";
	public static final String kEY_CURRENT_VERSION = "kEY_CURRENT_VERSION";
	public static final String kEY_HELP = "kEY_HELP";
	public static final String KEY_SHOW_THUMB ="KEY_SHOW_THUMB";
	public static final String kEY_CLEAR_BUFFER = "kEY_CLEAR_BUFFER";
	public static final String KEY_LOCALNAME = "KEY_LOCALNAME";	
	public static final String kEY_Language_Settings = "kEY_Language_Settings";
	public static final String kEY_Thanks ="kEY_Thanks";
	/**
	 * Message code the cache-clearing thread sends to handler once deletion finishes.
	 */
	private final int CLEAR_BUFFER_SUCC = 0;
	
	/**
	 * Receives every touch on the preference list so that a horizontal fling can close the screen.
	 */
	private GestureDetector gesture;
	/**
	 * Created by startLoading while caches are cleared, and set back to null by stopLoading.
	 */
	private Dialog loadingdialog;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.my_preference);
		
		setTitle(R.string.menu_setting);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		Preference pre_current_version = findPreference(kEY_CURRENT_VERSION);
		{
			// If the package lookup fails, the trace is printed and the summary keeps whatever the
			// XML resource gave it.
			try
			{
				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;		
		        pre_current_version.setSummary(versionName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		{
			Preference pre_localname = findPreference(KEY_LOCALNAME);
			pre_localname.setSummary(ResourceManager.localName);
			// Returning false rejects the edit so nothing is saved; for example, an empty string
			// shows a toast and leaves ResourceManager.localName unchanged.
			pre_localname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean success = false;
					if (newValue == null || newValue.toString().length() == 0)
					{
						success = false;
						Toast.makeText(MyPreferenceActivity.this, getString(R.string.localname_empty_fail), Toast.LENGTH_SHORT).show();
					}
					else
					{
						success = true;
						ResourceManager.localName = newValue.toString();
						preference.setSummary(ResourceManager.localName);
					}
					
					return success;
				}
			});
		}
		
		gesture = new GestureDetector(this, new GestureListener());
		
		getListView().setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// When the detector returns false, the list's own touch handling still runs, so
				// taps and scrolling keep working.
				return  gesture.onTouchEvent(event);
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The home button also goes through this method, so both exits use the same fade and
		// slide-right animation.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				onBackPressed();
				break;
			}
		}
		
		// Reports every menu item as handled, not just home.
		return true;
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if (preference != null)
		{
			if (preference != null && preference.hasKey())
			{
				String key = preference.getKey();
				if (key.endsWith(KEY_SHOW_HIDE_FILE))
				{
					// Reads the value stored for this key; a missing value counts as false here,
					// while thumbnails below default to true.
					boolean isShow = preference.getSharedPreferences().getBoolean(key, false);
					ResourceManager.instance().displayHideFile = isShow;
				}
				else if(key.endsWith(KEY_SHOW_THUMB))
				{
					ResourceManager.instance().showThumb = preference.getSharedPreferences().getBoolean(key, true);
				}
				else if (key.endsWith(kEY_CLEAR_BUFFER))
				{
					clearBuffer();
				}
				else if (key.endsWith(kEY_EVALUATE))
				{
					Util.evaluate(this);
				}
				else if (key.endsWith(kEY_FEEDBACK))
				{
					FeedbackAgent agent = new FeedbackAgent(this);
					agent.startFeedbackActivity();
				}
				else if (key.endsWith(kEY_CHECK_UPDATE))
				{
					// Auto popup is turned off so the listener decides what to show; it removes
					// itself after the first result so later checks do not report through this
					// screen.
					UmengUpdateAgent.update(this);
					UmengUpdateAgent.setUpdateAutoPopup(false);
					UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
					{
						@Override
						public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
						{
							// Status codes follow the inline notes; any other value shows nothing
							// but still removes the listener.
							switch (updateStatus)
							{
								case 0: // has update
								    Util.showUpdateDialog(MyPreferenceActivity.this);
								    break;
								case 1: // has no update
								    Toast.makeText(MyPreferenceActivity.this, getString(R.string.no_update), Toast.LENGTH_SHORT).show();
								    break;
								case 2: // none wifi
								    Toast.makeText(MyPreferenceActivity.this, getString(R.string.checkupdate_nowifi), Toast.LENGTH_SHORT).show();
								    break;
								case 3: // time out
								    Toast.makeText(MyPreferenceActivity.this, getString(R.string.connect_timeout), Toast.LENGTH_SHORT).show();
								    break;
							}
							UmengUpdateAgent.setUpdateListener(null);
						}
					});
				}
				else if (key.endsWith(kEY_Language_Settings)){
					// showDialog builds dialog 1001 through onCreateDialog once and reuses it on
					// later calls within this activity.
					showDialog(1001);
				}
				else if (key.endsWith(kEY_HELP))
				{
					// help has no action
				}
				else if (key.endsWith(kEY_Thanks))
				{
					startActivity(new Intent(this, ThanksActivity.class));
				}
			}
		}
		
		// Returning false leaves default handling, such as opening nested screens, to the
		// superclass.
		return false;
	}
	
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			switch(id)
			{
				case 1001:					
					String[] itemsStrings = this.getResources().getStringArray(R.array.languages_list);
					// Index 0 holds the automatic option, so list position n maps to
					// languages_list entry n-1; three languages give four items.
					String[] items = new String[itemsStrings.length + 1];
					items[0] = getString(R.string.autochooselanguage);
					for (int i = 0; i < itemsStrings.length; i++)
					{
						items[i+1] = itemsStrings[i];
					}
					SharedPreferences languagepreference = getSharedPreferences("language_setting",
							Activity.MODE_PRIVATE);
					if (languagepreference!=null) {
						// The saved values override the statics, and the current static values
						// serve as defaults when nothing is saved.
						ResourceManager.selectlanguage_which = languagepreference.getInt("selectlanguage_which",ResourceManager.selectlanguage_which);
						ResourceManager.selectlanguage_code = languagepreference.getString("selectlanguage_code",ResourceManager.selectlanguage_code);
					}
					int curwhich = ResourceManager.selectlanguage_which ;
					// The value 1000 is treated as the automatic option when choosing which item
					// starts checked.
					if (ResourceManager.selectlanguage_which == 1000) {
						curwhich = 0;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.Languagesettings);
					builder.setSingleChoiceItems(items,curwhich , new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The stored index is compared, not the checked one; with a stored
							// 1000, tapping item 0 still calls updateLange because 1000 differs
							// from 0.
							if (ResourceManager.selectlanguage_which == which)
							{
								dialog.dismiss();
							}
							else
							{							
								// Indices 1 to 7 map to fixed language codes and 0 to an empty
								// code; any higher index only dismisses the dialog.
								switch(which)
								{
									case 0:
										updateLange("",which,true);
										break;
									case 1:
										updateLange("zh",which,true);
										break;
									case 2:
										updateLange("en",which,true);
										break;
									case 3:
										updateLange("ru",which,true);
										break;
									case 4:
										updateLange("es",which,true);
										break;
									case 5:
										updateLange("pt",which,true);
										break;		
									case 6:
										updateLange("ko",which,true);
										break;		
									case 7:
										updateLange("de",which,true);
										break;			
								}
								dialog.dismiss();
							}
						}
					});
					
				    dialog = builder.create();
					break;
					
			}
			return dialog;
		}
	    /**
	     * Applies the locale to the app's resources, records it in the statics and in
	     * "language_setting", then, if the flag is set, restarts at HomeActivity with CLEAR_TOP so
	     * activities above it in the task are removed.
	     */
	    private void updateLange(String code,int which,boolean istotopActivity){
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			if (which == 0) {
				// For index 0 the code is ignored and the device default locale is used.
				conf.locale = Locale.getDefault();
			}else{
				conf.locale = new Locale(code);
			}
			res.updateConfiguration(conf, dm);

			ResourceManager.selectlanguage_which = which;
			ResourceManager.selectlanguage_code = code;
			
			SharedPreferences languagepreference = getSharedPreferences("language_setting",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = languagepreference.edit();
			editor.putString("selectlanguage_code",ResourceManager.selectlanguage_code);
			editor.putInt("selectlanguage_which",ResourceManager.selectlanguage_which);
			
			// commit writes synchronously, so the choice is stored before the activity finishes.
			editor.commit();
		    if(istotopActivity){
	            Intent intent = new Intent();
	            intent.setClass(this, HomeActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            finish();  
		    }
		}
	
	private void clearBuffer()
	{
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.clear_buffer))
			.setMessage(getString(R.string.clear_buffer_confirm))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The loading dialog appears first and the deletion runs off the UI thread;
					// the thread signals handler, which dismisses the dialog and shows the toast
					// on the main thread.
					startLoading();
					new Thread()
					{
						@Override
						public void run()
						{
							Util.deleteSubFiles(ResourceManager.TEMP_PATH);
							ImageLoader.getInstance().clearMemoryCache();
							ImageLoader.getInstance().clearDiscCache();
							handler.sendEmptyMessage(CLEAR_BUFFER_SUCC);
						}
					}.start();
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).create();
		
		// Only the buttons or the back key close the confirmation, not a tap outside it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the main
	 * looper.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case CLEAR_BUFFER_SUCC:
				{
					stopLoading();
					Toast.makeText(MyPreferenceActivity.this, MyPreferenceActivity.this.getString(R.string.clear_buffer_succ), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause to mark the analytics session for this screen.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
	
	protected void startLoading()
	{
		loadingdialog = new Dialog(this, R.style.theme_dialog_alert);
		View view = LayoutInflater.from(this).inflate(R.layout.loadingdialog_layout, null);
		loadingdialog.setContentView(view);
		// The user can dismiss this with back before clearing ends; stopLoading then still runs
		// when the message arrives.
		loadingdialog.setCancelable(true);
		loadingdialog.show();
	}
	
	protected void stopLoading()
	{
		// Any exception, for example a null dialog when none was started, is swallowed.
		try
		{
			loadingdialog.dismiss();
			loadingdialog = null;
		}
		catch (Exception e)
		{
			
		}
	}
	
	class GestureListener extends GestureDetector.SimpleOnGestureListener 
	{
	   @Override
	   public boolean onFling(MotionEvent event_down, MotionEvent event_up, float velocityX, float velocityY)
	   {
		   try
		   {
			   // A fling counts as back when it moves over 200 px right, drifts under 150 px
			   // vertically and is faster than 500 px/s; down x=50 and up x=300 with dy=40 and
			   // vx=800 qualifies.
			   if (event_up.getX() - event_down.getX() > 200 && Math.abs(event_up.getY() - event_down.getY())< 150)
			   {
				   if (velocityX > 500)
				   {
					   onBackPressed();
				   } 
			   } 
		   }
		   catch (Exception e)
		   { 
			   
		   } 
		   // Always false, so the detector never consumes the fling.
		   return false;
	   }
	}
}
