/*
 * Builds the side menu: a list of MenuInfo entries assembled once in init, plus one extra trailing
 * row that draws a storage usage bar. Rows whose id is LEFTMENU_MENUCATE are grey, disabled
 * headings. Other rows show an icon and title, and the row at mcurposition is drawn as current.
 * Which entries exist depends on is_chinese_operator() and on the KEY_PURCHASED preference, both
 * read only at construction. The trailing row refreshes the storage totals and scales the used
 * part to mwidth.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.R;

import java.util.ArrayList;

public class  LeftMenuAdapter  extends  BaseAdapter {

    /**
     * Adapter position drawn as current; it counts heading rows too, since it is compared directly
     * with getView's position.
     */
    private int mcurposition;
    /**
     * Read from preferences in init. 0 adds the remove-ads entry, and it also decides whether id
     * 211 or id 212 hides its divider.
     */
    private int isPurchased = 0;
    private ArrayList<MenuInfo> menuoptions = new ArrayList<MenuInfo>();
	private  Context  mcontext;
	private  LayoutInflater  mInflater;
	/**
	 * Full width in pixels of the storage bar, used to scale the used portion.
	 */
	private  int  mwidth;
	public LeftMenuAdapter(Context context,int width){
		mcontext = context;
		mwidth = width;
		mInflater = LayoutInflater.from(mcontext);
		 init();//初始化MenuInfo;
	}
	
	/**
	 * Takes a new bar width and redraws, so the trailing row recomputes its bar length.
	 */
	public void updata(int newwidth){
		
		mwidth = newwidth;
		this.notifyDataSetChanged();
		
	}
	
	/**
	 * Only stores the position; unlike updataUI it does not redraw.
	 */
	public void setPosition(int position) {
		mcurposition = position;
	}

	
	@Override
	public int getCount() {
		// One more than the entries, for the trailing storage row, which has no MenuInfo. For
		// example, 14 entries give a count of 15.
		return menuoptions.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
    
	@Override
	public long  getItemId(int  position) {
		// The trailing row reports LEFTMENU_NULL. Other rows return their MenuInfo id, which stays
		// the same whichever optional entries are present.
		return position == menuoptions.size() ? MenuInfo.LEFTMENU_NULL :menuoptions.get(position).getId();
	}

	@Override
	public View  getView(int position, View  convertView, ViewGroup   parent) {
        // convertView is never reused: each call inflates one of three layouts, chosen by position
        // and entry id.
        View view;
		//最后一个条目显示内存条
        if(position < menuoptions.size()) {
        	if(menuoptions.get(position).getId() ==MenuInfo.LEFTMENU_MENUCATE) {
        		view = mInflater.inflate(R.layout.left_menu_cate_cell,null);
        		TextView menu_cate_txt = (TextView)view.findViewById(R.id.left_menu_cate_txt);
        		ImageView newIcon = (ImageView)view.findViewById(R.id.newIcon);
        		menu_cate_txt.setText(menuoptions.get(position).title);
        		menu_cate_txt.setTextColor(Color.GRAY);
        		// Headings are made inert here, and isEnabled also returns false for them.
        		view.setFocusable(false);
        		view.setEnabled(false);
        		view.setClickable(false);
        		// The new badge is matched by title text, so it appears only on the heading whose
        		// title equals the pro_features string.
        		if(menuoptions.get(position).title.equals(mcontext.getResources().getString(R.string.pro_features))) {
        			newIcon.setBackgroundResource(R.drawable.leftmenu_newicon);
        		}
        		
        		
        		
        	} else {
        		view = mInflater.inflate(R.layout.leftmenu_listcell,null);
        		ImageView  menuIcon = (ImageView)view.findViewById(R.id.menuIcon);
        		ImageView newIcon = (ImageView)view.findViewById(R.id.newIcon);
    		    TextView  menuText = (TextView)view.findViewById(R.id.menuText);
    		    RelativeLayout divider_layout = (RelativeLayout)view.findViewById(R.id.divider_layout);
    		    menuText.setText(menuoptions.get(position).title);
    		    if(menuoptions.get(position).getId()==MenuInfo.LEFTMENU_CLOUD) {
    		    	newIcon.setBackgroundResource(R.drawable.leftmenu_newicon);
    		    }
    		    // Divider hidden after folder view and transfer, and after id 211 when isPurchased
    		    // is 0 or id 212 when it is 1.
    		    if(menuoptions.get(position).getId()==MenuInfo.LEFTMENU_FOLDERVIEW
    		    		|| menuoptions.get(position).getId()==MenuInfo.LEFTMENU_TRANSFER
    		    		|| (isPurchased == 0 && menuoptions.get(position).getId()==211)
    		    		|| (isPurchased == 1 && menuoptions.get(position).getId()==212)) {
    		    	divider_layout.setVisibility(View.GONE);
    		    }
    		    
    		    // The current row gets the fixed iconResId drawable and select_on_color text.
    		    // Other rows get the selectorId drawable and a color state list.
    		    if(position == mcurposition) {
    		    	menuText.setTextColor(mcontext.getResources().getColor(R.color.select_on_color));
    		    	menuIcon.setBackgroundResource(menuoptions.get(position).iconResId);
    		    } else {
    		    	menuText.setTextColor(mcontext.getResources().getColorStateList(
    					R.color.cell_leftmenu_textcolor_selector));
    		    	menuIcon.setBackgroundResource(menuoptions.get(position).selectorId);
    			}
        	}
        } else {
        	view = mInflater.inflate(R.layout.leftmenu_memory_cell,null);
	    	LinearLayout  size_layout_vailable = (LinearLayout)view.findViewById(R.id.size_layout_vailable);
			TextView txt_sd_memory = (TextView) view.findViewById(R.id.txt_sd_memory);
			TextView txt_free_memory = (TextView) view.findViewById(R.id.txt_free_memory);
	        // Must run before the two ResourceManager sizes are read below, because it first calls
	        // Util.getdiskSize on the external storage paths.
	        getdiskSize(txt_sd_memory,txt_free_memory);
		    long usedsize = ResourceManager.allsize - ResourceManager.availablesize;
		    int usedlength = 0;
	    	// The guard avoids dividing by zero and leaves a zero-width bar when the total is 0.
	    	// The product is done in long because usedsize is long. Example: allsize 32000,
	    	// availablesize 8000, mwidth 200 gives used 24000 and a bar of 200*24000/32000 = 150.
	    	if (ResourceManager.allsize > 0) {
		    	usedlength = (int)(mwidth*usedsize/ResourceManager.allsize);	
	    	}
	        makelayout(size_layout_vailable,usedlength);
        }
		return  view;
	}
	
	
	
 /**
  * Calls Util.getdiskSize with ResourceManager.ExternalStoragepaths, then shows "available/total",
  * each size formatted by Util.getdata, in the accent colour.
  */
 protected void getdiskSize(TextView txt_sd_memory,  TextView  txt_free_memory) {

    	java.util.List<String> paths = ResourceManager.ExternalStoragepaths;  

    	Util.getdiskSize(paths);
        String allsize=Util.getdata(ResourceManager.allsize);	
        String availablesize=Util.getdata(ResourceManager.availablesize);


		txt_sd_memory.setText(mcontext.getResources().getString(R.string.sdcardmemory));
		txt_free_memory.setText(availablesize + "/" + allsize);
		txt_free_memory.setTextColor(mcontext.getResources().getColor(R.color.select_on_color));

	}
 
  /**
   * Replaces the layout's params with a fixed width of length pixels and full parent height, which
   * draws the used part of the bar.
   */
  private void makelayout(LinearLayout  layout, int length) {
	  
	 
    LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(length,LinearLayout.LayoutParams.MATCH_PARENT);
	 layout.setLayoutParams(params);
     
			
	}
	/**
	 * The order of the adds fixes each entry's position. Nine entries are always present: three
	 * local, and six under tools ending with the memory heading. The pro section adds five more,
	 * or six when isPurchased is 0, for 9, 14 or 15 entries in all.
	 */
	private  void init(){
		SharedPreferences sharedPref = mcontext.getSharedPreferences("KEY_PURCHASED", Context.MODE_PRIVATE);//KEY_PURCHASED 是提示可用的文件名
		// Defaults to 0 when the key has never been written, which counts as not purchased.
		isPurchased = sharedPref.getInt("KEY_PURCHASED", 0); //KEY_PURCHASED 用作key。0表示默认值
		
		
		menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_MENUCATE, mcontext.getResources().getString(R.string.menu_local),0,0));
		menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_CATEVIEW, mcontext.getResources().getString(R.string.menu_cateview),R.drawable.leftmenu_cateview_click,R.drawable.leftmenu_cateview_selector));
		menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_FOLDERVIEW, mcontext.getResources().getString(R.string.menu_folderview),R.drawable.leftmenu_folderview_click,R.drawable.leftmenu_folderview_selector));

		
		// The whole pro section, including its heading, is skipped when is_chinese_operator()
		// returns true.
		if(!is_chinese_operator()) {
			menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_MENUCATE, mcontext.getResources().getString(R.string.pro_features),0,0));
			menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_BOX, mcontext.getResources().getString(R.string.menu_box),R.drawable.leftmenu_box_click,R.drawable.leftmenu_box_selector));
			menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_SDANALYSIS, mcontext.getResources().getString(R.string.menu_sdanalysis),R.drawable.leftmenu_analysis_click,R.drawable.leftmenu_analysis_selector));
			menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_CACHECLEAN, mcontext.getResources().getString(R.string.menu_cacheclean),R.drawable.leftmenu_cacheclean_click,R.drawable.leftmenu_cacheclean_selector));
			menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_RECYCLEBOX, mcontext.getResources().getString(R.string.menu_recyclebox),R.drawable.leftmenu_recycle_click,R.drawable.leftmenu_recycle_selector));
			if(isPurchased == 0) {
				menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_REMOVEADS, mcontext.getResources().getString(R.string.remove_ads),R.drawable.leftmenu_removeads_click,R.drawable.leftmenu_removeads_selector));
			}
			
			
		}
		
		
		menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_MENUCATE, mcontext.getResources().getString(R.string.menu_tools),0,0));
		menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_CLOUD, mcontext.getResources().getString(R.string.menu_cloud),R.drawable.leftmenu_netdisk_click,R.drawable.leftmenu_netdisk_selector));
		menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_SAMBA, mcontext.getResources().getString(R.string.menu_samba),R.drawable.leftmenu_network_click,R.drawable.leftmenu_network_selector));
	    menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_WIFI, mcontext.getResources().getString(R.string.menu_wifi),R.drawable.leftmenu_netmanager_click,R.drawable.leftmenu_netmanager_selector));
		menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_TRANSFER, mcontext.getResources().getString(R.string.menu_tranfor),R.drawable.leftmenu_tranfer_click,R.drawable.leftmenu_tranfer_selector));
		menuoptions.add(new MenuInfo(MenuInfo.LEFTMENU_MENUCATE, mcontext.getResources().getString(R.string.menu_memory),0,0));
	}
	/**
	 * Returns true at once when ResourceManager.shield_chinese_operator is set, without checking
	 * the SIM. Otherwise it returns true only when the SIM operator string equals one of the five
	 * codes listed below.
	 */
	private boolean is_chinese_operator(){
        if (ResourceManager.shield_chinese_operator) {
            return true;
        }
		TelephonyManager  telManager = (TelephonyManager)mcontext.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getSimOperator();
		return (operator != null && (operator.equals("46000") || operator.equals("46002")  
				|| operator.equals("46007") || operator.equals("46001")
				|| operator.equals("46003")));
	}

	/**
	 * Stores the new current position and redraws, so the old and new rows swap highlight.
	 */
	public void  updataUI(int curposition) {
		mcurposition  = curposition;
		this.notifyDataSetChanged();
	}
	@Override
	public  boolean isEnabled(int position) {

		// Headings and the trailing storage row are not clickable; every other row defers to the
		// base class.
		if(position < menuoptions.size()) {
			if(menuoptions.get(position).getId() ==MenuInfo.LEFTMENU_MENUCATE){
				return false;
			} else return super.isEnabled(position);
		}
		return false;

	}
	   
}
