/*
 * Builds the side menu: an editable device-name header, a list of entries from LeftMenuAdapter,
 * and shortcuts to search, settings and system Wi-Fi settings. List clicks are routed by item id.
 * Header and empty entries are ignored. Paid entries check KEY_PURCHASED and open either the guide
 * page or the feature. The rest switch HomeActivity's content and highlight the clicked row. The
 * device name lives in ResourceManager.localName and is saved under KEY_LOCALNAME in the default
 * shared preferences. On the first resume after the view is built, onResume presses back on the
 * host after 1.5 seconds.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatra.adapter.LeftMenuAdapter;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.safebox.SafeBoxGuideActivity;
import com.velvatra.safebox.SafeBoxPassWordActivity;

public class LeftMenuFragment extends CommonFragment {
	
	protected TextView txt_path;
	protected ListView left_menuList;
	protected LeftMenuAdapter leftmenuadapter;
	private RelativeLayout localname_layout;
	private LinearLayout btn_search,btn_setting,btn_hotspot;
	
	
	private View view;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	/**
	 * Reset in every onCreateView, so a rebuilt view gets the delayed back press again on its next
	 * resume.
	 */
	protected boolean isfromback = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.left_menu_view, container, false);
		txt_path = (TextView)view.findViewById(R.id.txt_path);
		txt_path.setText(ResourceManager.localName);
		localname_layout = (RelativeLayout)view.findViewById(R.id.localname_layout);		
		localname_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setlocalname();				
			}
		});		
		left_menuList = (ListView)view.findViewById(R.id.leftmenulist);
		// The adapter is sized 20 pixels narrower than the menu width kept in ResourceManager.
		leftmenuadapter = new LeftMenuAdapter(getActivity(), ResourceManager.leftmenu_width - 20);
		left_menuList.setAdapter(leftmenuadapter);
		// Marks list position 2 as current, the same state jumpToPath restores whatever path it
		// receives.
		leftmenuadapter.updataUI(2);
		left_menuList.setOnItemClickListener(leftmenuItemClickListener);
		btn_search = (LinearLayout)view.findViewById(R.id.leftmenu_search);
		btn_search.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Started through the activity, so request JUMP_REQUEST_CODE is answered in the activity's
				// onActivityResult, not this fragment's.
				getActivity().startActivityForResult(new Intent(getActivity(),FileSearchActivity.class),ResourceManager.JUMP_REQUEST_CODE);
			}			
		});
		btn_setting = (LinearLayout)view.findViewById(R.id.leftmenu_setting);
		btn_setting.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),MyPreferenceActivity.class));
			}			
		});
		btn_hotspot = (LinearLayout)view.findViewById(R.id.leftmenu_hotspot);
		btn_hotspot.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Started from the fragment with request code 0, unlike search, so any result
				// comes back to this fragment.
				startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0); 
			}			
		});
		isfromback = false;
		return view;
	}
	@Override	
	public void jumpToPath(String path) {		
		leftmenuadapter.updataUI(2);
	}
	
	public AdapterView.OnItemClickListener leftmenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Routing uses the adapter's item id compared against MenuInfo constants, while the
			// raw list position is still what updataUI receives for highlighting.
			int curitem = (int) leftmenuadapter.getItemId(position);			
			// Read on every click, so a purchase recorded elsewhere changes routing without
			// rebuilding the menu.
			int isPurchased = LeftMenuFragment.this.getActivity().getSharedPreferences("KEY_PURCHASED",Activity.MODE_PRIVATE).getInt("KEY_PURCHASED", 0);
			// not purchased: premium items open the guide page instead
			switch (curitem) {
			case MenuInfo.LEFTMENU_MENUCATE:
			case MenuInfo.LEFTMENU_NULL:
				{
					return;
				}
			// Value 0 opens the guide and value 1 opens the feature. Any other stored value makes
			// LEFTMENU_BOX, LEFTMENU_CACHECLEAN, LEFTMENU_RECYCLEBOX and LEFTMENU_SDANALYSIS do nothing.
			case MenuInfo.LEFTMENU_BOX :{
				if(isPurchased == 0){
					startActivity(new Intent(getActivity(),SafeBoxGuideActivity.class));
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else if(isPurchased == 1){
					startActivity(new Intent(getActivity(),SafeBoxPassWordActivity.class));
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}				
			}
				break;
			case MenuInfo.LEFTMENU_CACHECLEAN :{
				if(isPurchased == 0){
					startActivity(new Intent(getActivity(),SafeBoxGuideActivity.class));
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else if(isPurchased == 1){
					startActivity(new Intent(getActivity(),CacheCleanActivity.class));
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}		
				
				break;
			}
			// Always opens the guide page, whatever the purchase value.
			case MenuInfo.LEFTMENU_REMOVEADS :{
				startActivity(new Intent(getActivity(),SafeBoxGuideActivity.class));
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			// When unlocked, swaps HomeActivity's content in place like the default branch instead
			// of starting a new activity.
			case MenuInfo.LEFTMENU_RECYCLEBOX:{
				if(isPurchased == 0){
					startActivity(new Intent(getActivity(),SafeBoxGuideActivity.class));
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else if(isPurchased == 1){
					if(getActivity() instanceof HomeActivity){
						leftmenuadapter.updataUI(position);
						HomeActivity homeAct = (HomeActivity)getActivity();
						homeAct.switchContent(curitem);
					}
				}
				break;
			}
			case MenuInfo.LEFTMENU_SDANALYSIS :{
				if(isPurchased == 0){
					startActivity(new Intent(getActivity(),SafeBoxGuideActivity.class));
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else if(isPurchased == 1){
					startActivity(new Intent(getActivity(),SDCardAnalysis_Activity.class));
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}	
				break;
			}	
			// Only a HomeActivity host can switch content. Under any other host these entries
			// neither highlight nor switch.
			default: 
				if(getActivity() instanceof HomeActivity){
					leftmenuadapter.updataUI(position);
					HomeActivity homeAct = (HomeActivity)getActivity();
					homeAct.switchContent(curitem);
				}
				break;
			}
		}
	};	

	@Override
	public void onResume() {
		super.onResume();		
		txt_path.setText(ResourceManager.localName);		
		// Disk sizes are recomputed on each resume, so storage changes made while away show on
		// return.
		Util.getdiskSize(ResourceManager.ExternalStoragepaths);	
		// The back press is scheduled only while isfromback is false. If the fragment has no
		// activity when the timer fires, the flag stays false and the next resume schedules it
		// again.
		if(!isfromback){
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					// The fragment may have left its activity in the meantime.
					if (getActivity() == null)
						return;
					((HomeActivity)getActivity()).onBackPressed();
					// Set only after the back press, so later resumes of this view skip it.
					isfromback = true;
				}				
			},1500);
		}
	}
	private void setlocalname() {
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View layout = picinflater.inflate(R.layout.dialog_rename,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		final EditText localname_txt = (EditText) layout.findViewById(R.id.name_txt);
		localname_txt.setText(ResourceManager.localName);
		// Puts the cursor after the existing name so typing appends to it.
		if(ResourceManager.localName != null)
			localname_txt.setSelection(ResourceManager.localName.length());
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(
						getString(R.string.local_name)
								+ "\uff1a").setView(layout)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String localname = localname_txt.getText().toString();
								// Empty input is ignored and the previous name stays both in
								// memory and in preferences.
								if (localname.length() > 0) {
									ResourceManager.localName = localname_txt.getText().toString();
									txt_path.setText(ResourceManager.localName);
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("KEY_LOCALNAME", ResourceManager.localName);
									// commit writes synchronously, so the saved name is on disk
									// before the dialog closes.
									editor.commit();
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		// Only the two buttons close the dialog; touches outside it do not.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}	
}
