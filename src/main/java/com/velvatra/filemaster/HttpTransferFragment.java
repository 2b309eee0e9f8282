/*
 * Runs a toggle that starts and stops the HTTP file-transfer server and shows the device address
 * that browsers can reach on port 8000. A button click flips is_wifi_state and restyles the screen
 * through setCheckstyle. When switched on with no host IP, it opens the system Wi-Fi settings.
 * With an IP, it starts the broadcast receiver, the server and startwifi. startwifi polls for the
 * address from Timer threads and posts results to handler, which alone updates the text views.
 * onResume rebuilds the toggle from the shared connection flag and the server's running state. A
 * banner ad is added only when the stored KEY_PURCHASED value is 0.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.http.HttpServer;

import java.util.Timer;
import java.util.TimerTask;

public class HttpTransferFragment extends CommonFragment {
	protected AdView adview;
	
	private RelativeLayout content_layout;
	private Button wifi_control;
	private TextView wifi_info_txt;
	private TextView wifi_ip_txt;
	private ImageView wifi_img;
	/**
	 * Only a starting value: onResume always overwrites it before the screen is shown.
	 */
	private boolean is_wifi_state = true;
	private boolean isDestory = false;
	
	/**
	 * Written by startwifi just before it posts GET_WIFI_IP_SUCC and read by handler to build the
	 * URL.
	 */
	private String wifi_ip = "0.0.0.0";
	
	protected final int GET_WIFI_IP_SUCC = 0;
	protected final int GETING_WIFI_IP = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_httptransfer, container, false);
		content_layout = (RelativeLayout)view.findViewById(R.id.content_layout);
		wifi_info_txt = (TextView)view.findViewById(R.id.wifi_info_txt);
		wifi_ip_txt = (TextView)view.findViewById(R.id.wifi_ip_txt);
		wifi_img = (ImageView)view.findViewById(R.id.wifi_img);
		
		wifi_control = (Button)view.findViewById(R.id.btn_openorclose);
		wifi_img.setBackgroundResource(R.drawable.wifi_unconnect);
		wifi_control.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state flips before connectivity is checked. With no IP the button shows "on"
				// while Wi-Fi settings open; the next onResume sees is_wifi_connected false and
				// turns it back off.
				is_wifi_state = !is_wifi_state;
				setCheckstyle(is_wifi_state);
				if(is_wifi_state){
					String localIp = Util.getHostIp();	
					// An empty host IP is taken as "no Wi-Fi". The shared flag recorded here is
					// what onResume later trusts.
					if(localIp.length() == 0){
						ResourceManager.is_wifi_connected = false;
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
					else{
						ResourceManager.is_wifi_connected = true;
						ResourceManager.wifiTrans.recvBroadcast();
						HttpServer.startHttp();
				    	startwifi();
					}
				}
				else{
					HttpServer.stopHttp();
				}
				
			}
		});
		
		int isPurchased = getActivity().getSharedPreferences("KEY_PURCHASED",Activity.MODE_PRIVATE).getInt("KEY_PURCHASED", 0);
		if(isPurchased == 0){
			LinearLayout ad_layout = (LinearLayout) view.findViewById(R.id.ad_layout);
			adview = new AdView(getActivity(), AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

			ad_layout.addView(adview);
			adview.loadAd(new AdRequest());
		}
	    
	    return view;
	}
	 private void setCheckstyle(boolean iswifion) {
	    	// Styling reads the field while visibility reads the parameter. Every caller passes
	    	// is_wifi_state, so the two agree.
	    	wifi_control.setText(is_wifi_state?getString(R.string.close):getString(R.string.open));
	    	wifi_control.setTextColor(is_wifi_state?getResources().getColor(R.color.http_helptxt_color):Color.WHITE);
	    	wifi_control.setBackgroundResource(is_wifi_state?R.drawable.btn_http_close_selector:R.drawable.btn_http_open_selector);
	    	wifi_img.setBackgroundResource(is_wifi_state?R.drawable.wifi_connect:R.drawable.wifi_unconnect);
	    	if(!iswifion){
	    		wifi_info_txt.setVisibility(View.INVISIBLE);
	 	    	wifi_ip_txt.setVisibility(View.INVISIBLE);
	    	}
	    	else{
	    		wifi_info_txt.setVisibility(View.VISIBLE);
	    		wifi_ip_txt.setVisibility(View.VISIBLE);
	    	}
	 }
	 /**
	  * Built without an explicit Looper, so it runs on the thread that creates the fragment.
	  * startwifi's retries run on Timer threads, which is why they send messages here instead of
	  * touching views.
	  */
	 protected Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case GET_WIFI_IP_SUCC:
					wifi_ip_txt.setVisibility(View.VISIBLE);
					wifi_info_txt.setVisibility(View.VISIBLE);
					wifi_info_txt.setText(getString(R.string.wifi_info));
					wifi_ip_txt.setText("http://" + wifi_ip+":8000");
					break;
				case GETING_WIFI_IP:
					wifi_info_txt.setVisibility(View.VISIBLE);
					wifi_info_txt.setText(getString(R.string.ip_loading));
					break;
				}
			}
		};
	 /**
	  * Polls every 500 ms until the host IP is non-empty. Each retry creates a new one-shot Timer
	  * that ends after its run, and polling stops once isDestory is set.
	  */
	 protected void startwifi(){
		if(!isDestory){
			String ip = Util.getHostIp();
			if(ip == null || ip.length() == 0){
				handler.sendEmptyMessage(GETING_WIFI_IP);

				// retry until an address is available
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						startwifi();
					}
				};
				timer.schedule(task, 500);
			}else {
				wifi_ip = ip;
				handler.sendEmptyMessage(GET_WIFI_IP_SUCC);
			}
		}
	}
	@Override
	protected void loadingUI() {
		content_layout.setVisibility(View.GONE);
	}
	@Override
    public void onDestroy() {   
        // A retry already scheduled still fires once, but startwifi then returns at its isDestory
        // check without rescheduling.
        isDestory = true;
        if(adview != null)adview.destroy();
        super.onDestroy();   
    }
	@Override
	public void onResume() {
		super.onResume();
		getActivity().supportInvalidateOptionsMenu();
		// The server only counts as on when both the connection flag and HttpServer.isRunning()
		// are true; either false shows the off style and hides the address.
		if (ResourceManager.is_wifi_connected) {
			if (HttpServer.isRunning()) {
				is_wifi_state = true;
				setCheckstyle(is_wifi_state);
				startwifi();
			} else {
				is_wifi_state = false;
				setCheckstyle(is_wifi_state);
			}
		} else {
			is_wifi_state = false;
			setCheckstyle(is_wifi_state);
		}
	}
}
