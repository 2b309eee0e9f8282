/*
 * Splash screen shown for one second. In that time it detects storage directories, records whether
 * this is a first launch and preloads the picture, music and video lists. It then opens either the
 * what's-new screen or the home screen and finishes itself. The delayed message is posted in
 * onCreate and handled by handler, and onDestroy removes it if the activity goes away first.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

public class SplashActivity extends Activity{

	
	public static final String KEY_FIRST_START = "KEY_FIRST_START";
	
	@Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        Util.checklanguage(this);
        try{
        //查找所有内部和外部存储目录
        Util.FindAllExternalStorageDirectorys(this);
        //判断是否为第一次启动
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        boolean isContain = prefs.contains(KEY_FIRST_START);
	        // A missing key counts as a first start.
	        ResourceManager.isFirstStart = prefs.getBoolean(KEY_FIRST_START, true);
	        
	        // KEY_OLDUSER is written only while absent. It becomes true when KEY_FIRST_START was
	        // already stored as false, meaning an earlier launch got past its first start, and
	        // false otherwise, as on a fresh install where neither key exists.
	        boolean isContainOldUser = prefs.contains("KEY_OLDUSER");
	        if(!isContainOldUser){
	        	if (isContain&&!ResourceManager.isFirstStart){
	        		Editor prefsPrivateEditor = prefs.edit();
	        		prefsPrivateEditor.putBoolean("KEY_OLDUSER", true);
	        		prefsPrivateEditor.commit();
	        	}else{
	        		Editor prefsPrivateEditor = prefs.edit();
	        		prefsPrivateEditor.putBoolean("KEY_OLDUSER", false);
	        		prefsPrivateEditor.commit();
	        	}
	        }
        
        }catch(Exception e){
        	e.printStackTrace();
        }	
        // The handler ignores the message code and always continues to the next screen.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			_continue();
		};
	};
	
	@Override
	protected void onDestroy() {
		// Leaving within the second opens nothing afterwards.
		handler.removeMessages(0);
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
		try{
		// The preload runs on every onStart, and any failure is ignored so the splash still moves
		// on.
		ResourceManager.instance().getPicturefile(this,false);
		ResourceManager.instance().getMusicfile(this,false);
		ResourceManager.instance().getVideofile(this,false);
		}catch(Exception e){
			
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	private void _continue() {
		// On a first start the flag is stored as false before the what's-new screen opens, so the
		// next launch goes straight home. finish() keeps the splash out of the back stack either
		// way.
		if (ResourceManager.isFirstStart) {
			try{
			  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			  Editor prefsPrivateEditor = prefs.edit();
			  prefsPrivateEditor.putBoolean(KEY_FIRST_START, false);
			  prefsPrivateEditor.commit();
			}catch(Exception e){
				e.printStackTrace();
			}
			startActivity(new Intent(this, Whatsnew.class));
		} else {
			startActivity(new Intent(this, HomeActivity.class));
		}
		finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
