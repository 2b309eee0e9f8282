/*
 * Lists a MenuInfo array as rows of icon and title, taking each row's id from its MenuInfo so
 * item-click callbacks receive the menu id rather than the position.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.common.MenuInfo;
import com.velvatra.filemaster.R;

public class MenuAdapter extends BaseAdapter {

	private Context mcontext;
	private MenuInfo[] menus;

	public MenuAdapter(Context context, MenuInfo[] menus) {
		this.mcontext = context;
		this.menus = menus;
	}

	@Override
	public int getCount() {
		// A null array yields an empty list instead of an exception.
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
		// A new row is inflated on every call; convertView is never reused.
		View view = LayoutInflater.from(mcontext).inflate(R.layout.menu_cell,
				null);
		ImageView menu_icon = (ImageView) view.findViewById(R.id.menu_icon);
		TextView menu_name = (TextView) view.findViewById(R.id.menu_name);
		view.setBackgroundResource(R.drawable.listview_selector);
		menu_icon.setImageResource(menus[position].iconResId);
		menu_name.setText(menus[position].title);
		return view;
	}

	/**
	 * Only swaps the array; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void updateMenus(MenuInfo[] menus) {
		this.menus = menus;
	}
}
