/*
 * Shows a credits list in which each row pairs a language name and flag with a credited person's
 * name. init fills a fixed list of MenuInfo entries before the adapter is attached, and
 * thanksAdapter renders one row per entry with alternating backgrounds. The action bar's home
 * button acts as back.
 */
package com.velvatra.filemaster;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.Util;

import java.util.ArrayList;
import java.util.List;

public class ThanksActivity extends SherlockActivity{

	private ListView listView;
	private List<MenuInfo> list = new ArrayList<MenuInfo>();
	private thanksAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thanks);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.top_actionbar));

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Util.SETSCREEN_ORIENTATION(this);
		setTitle(getString(R.string.thanksfor));
		init();
		listView = (ListView) findViewById(R.id.Listview);
		adapter = new thanksAdapter();
		listView.setAdapter(adapter);
	}
	private void init(){
		// Replaces the field's initial list. It must run before the adapter is set, since getCount
		// reads list. Each entry holds a language code, the language's own name, the credited name
		// and a flag drawable.
		list = new ArrayList<MenuInfo>();
		list.add(new MenuInfo(MenuInfo.LANGUAGE_RU,"русский", "Ivan Petrov", R.drawable.country_ru));
		list.add(new MenuInfo(MenuInfo.LANGUAGE_DE,"Deutsch", "Max Mustermann", R.drawable.country_de));
		list.add(new MenuInfo(MenuInfo.LANGUAGE_ES,"español", "Juan Perez", R.drawable.country_es));
		list.add(new MenuInfo(MenuInfo.LANGUAGE_PT,"português", "Ana Silva", R.drawable.country_pt));
	}
	/**
	 * Home calls onBackPressed. true is returned for every item, so every selection counts as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}
	
	class thanksAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Unused by this screen; rows are looked up by position in getView.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			View view = LayoutInflater.from(ThanksActivity.this).inflate(R.layout.activity_thanks_cell, null);
			TextView content_txt = (TextView) view.findViewById(R.id.content_txt);
			TextView Country_txt = (TextView) view.findViewById(R.id.Country_txt);
			ImageView country_icon = (ImageView)view.findViewById(R.id.country_icon);
			MenuInfo info = list.get(position);
			country_icon.setBackgroundResource(info.iconResId);
			Country_txt.setText(info.title+":  ");
			content_txt.setText(info.content);
			// Odd positions get the splash background colour and even ones white, so rows 1 and 3
			// are tinted and rows 0 and 2 are white.
			if (position % 2 != 0) {
				view.setBackgroundColor(getResources().getColor(R.color.splash_bg_color));
			} else {
				view.setBackgroundColor(0xFFFFFFFF);
			}
			return view;
		}
	}
}
