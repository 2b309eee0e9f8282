/*
 * Shows a menu of icon-and-title rows built from a MenuInfo array, dropping its first entry when
 * is_chinese_operator returns true. The constructor and updateMenus both pass the incoming array
 * through InitMenus, so the possibly trimmed array is what getCount, getItemId and getView read.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemaster.R;

public class MoreMenuAdapter extends BaseAdapter {

	private Context mcontext;
	private MenuInfo[] menus;

	public MoreMenuAdapter(Context context, MenuInfo[] menus) {
		this.mcontext = context;

		this.menus = InitMenus(menus);
	}

	@Override
	public int getCount() {
		return menus == null ? 0 : menus.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return menus[position].getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mcontext).inflate(
				R.layout.menu_more_cell, null);
		TextView menu_txt = (TextView) view.findViewById(R.id.menu_txt);
		ImageView menu_icon = (ImageView) view.findViewById(R.id.menu_icon);
		view.setBackgroundResource(R.drawable.listview_selector);
		menu_icon.setImageResource(menus[position].iconResId);
		menu_txt.setText(menus[position].title);
		return view;
	}

	/**
	 * Also assigns the menus field as a side effect. The trimming branch needs at least one entry:
	 * for four entries, entries 1 to 3 are copied into a three-entry array at positions 0 to 2.
	 */
	private MenuInfo[] InitMenus(MenuInfo[] intmenus) {
		if (is_chinese_operator())
		{
			menus = new MenuInfo[intmenus.length - 1];
			for (int si = 0; si < intmenus.length - 1; si++) {
				menus[si] = intmenus[si + 1];
			}
		} else {
			menus = intmenus;
		}
		return menus;
	}

	private boolean is_chinese_operator() {
		// The static shield_chinese_operator flag forces the trimmed menu without reading the SIM.
		if (ResourceManager.shield_chinese_operator)
			return true;
		TelephonyManager telManager = (TelephonyManager) mcontext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getSimOperator();
		// A null operator string counts as no match and keeps the full menu; only an exact match
		// with one of the five listed codes returns true.
		if (operator != null && (operator.equals("46000")
				|| operator.equals("46002")
				|| operator.equals("46007")
				|| operator.equals("46001")
				|| operator.equals("46003")
		)) {
			return true;
		} else {
			return false;
		}
	}

	public void updateMenus(MenuInfo[] menus) {
		// Unlike the constructor path, this also notifies the view so the rows are redrawn.
		this.menus = InitMenus(menus);
		notifyDataSetChanged();
	}

}
