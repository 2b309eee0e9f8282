/*
 * Subclasses supply the data and the moves between levels through the abstract hooks, while this
 * class owns the views. Its one ListView uses an adapter that asks atTop() on every call to choose
 * between the top() list and files. A tap goes through click(), which hands it to topClick, calls
 * open on a folder, or toggles a file in selected. Subclasses change files or selected and then
 * call update(), which refreshes the path line, the empty note, the copy/cut bar and the list
 * together.
 */
package com.velvatra.filemaster;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.CloudFile;
import com.velvatra.common.Filetype;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * What the cloud drives and the LAN shares have in common: a list that shows a top level (services,
 * servers) or the entries of a folder, a tap opens a folder or picks a file, and the files picked are
 * copied or cut (see copy) for the folder view to paste.
 */
public abstract class RemoteFileFragment<F extends CloudFile> extends CommonFragment {
	private TextView path_txt, empty_txt;
	private LinearLayout bottom_layout;
	/**
	 * Created with the fragment, so it exists before onCreateView attaches it to the list.
	 */
	private RemoteListAdapter adapter = new RemoteListAdapter();

	protected List<F> files = new ArrayList<F>();
	/**
	 * Files ticked for copy or cut. Only non-folder rows can enter it, and it is tested with
	 * contains(), so the element type's equals decides what counts as the same file.
	 */
	protected List<F> selected = new ArrayList<F>();

	// whether the top level is shown, and what it lists
	protected abstract boolean atTop();

	protected abstract List<?> top();

	/**
	 * Fills a recycled top-level row; the select mark has already been hidden when this is called.
	 */
	protected abstract void topRow(int position, ImageView icon, TextView name, TextView info);

	protected abstract void topClick(int position);

	// lists the folder at path; the listing is shown when it has been read
	protected abstract void open(String path);

	// puts the selected files into ResourceManager.copy_list
	protected abstract void copy(int operation);

	// the path line and the note shown when the list is empty
	protected abstract String title();

	protected abstract int emptyText();

	// the second line of a folder's row
	protected String folderInfo() {
		return getString(R.string.folder);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_remote, container, false);
		path_txt = (TextView) rootView.findViewById(R.id.remote_path);
		empty_txt = (TextView) rootView.findViewById(R.id.remote_empty);
		bottom_layout = (LinearLayout) rootView.findViewById(R.id.remote_bottom_layout);
		ListView listview = (ListView) rootView.findViewById(R.id.remote_listview);
		listview.setAdapter(adapter);
		// Every tap goes through click() with the row's position, whether the top level or a
		// folder is shown.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				click(position);
			}
		});
		// Both buttons sit in bottom_layout, which update() hides while selected is empty.
		rootView.findViewById(R.id.remote_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(OFile.OPERATION_COPY);
			}
		});
		rootView.findViewById(R.id.remote_cut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(OFile.OPERATION_CUT);
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the options menu each time the fragment comes back, so onCreateOptionMenu can
		// replace the menu another screen left.
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionMenu(Menu menu) {
		// Skips the menu when the fragment is detached, because getString needs an attached
		// context.
		if (isAdded()) {
			menu.clear();
			menu.add(0, MenuInfo.TOPMENU_REFRESH, 1, getString(R.string.refresh)).setIcon(R.drawable.refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	protected void loadingUI() {
		rootView.setVisibility(View.INVISIBLE);
	}

	// folders first, then by name
	protected static void sort(List<? extends CloudFile> list) {
		Collections.sort(list, new Comparator<CloudFile>() {
			@Override
			public int compare(CloudFile a, CloudFile b) {
				// Any folder sorts before any file: for a folder a and a file b this returns -1.
				// Names are compared only within the same kind and ignore case, so apple comes
				// before Banana.
				if (a.isDirectory != b.isDirectory) {
					return a.isDirectory ? -1 : 1;
				}
				return a.name.compareToIgnoreCase(b.name);
			}
		});
	}

	/**
	 * position indexes whatever the adapter listed, so the atTop() check here must agree with the
	 * one getCount() used when the row was drawn.
	 */
	private void click(int position) {
		if (atTop()) {
			topClick(position);
			return;
		}
		F file = files.get(position);
		if (file.isDirectory) {
			open(file.path);
		} else {
			if (selected.contains(file)) {
				selected.remove(file);
			} else {
				selected.add(file);
			}
			// The toggle only changes selected; update() then redraws the ticks and shows or hides
			// the copy/cut bar.
			update();
		}
	}

	protected void update() {
		path_txt.setText(title());
		empty_txt.setText(emptyText());
		// The empty note follows the adapter's count, so it tracks either the top level or the
		// folder, whichever atTop() picks.
		empty_txt.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		bottom_layout.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
		// Comes last, so the list redraws after the labels are set; without it, changes to files
		// or selected would not appear.
		adapter.notifyDataSetChanged();
	}

	private class RemoteListAdapter extends BaseAdapter {
		/**
		 * Gives stamps to the minute as year-month-day hour:minute. It is used only from getView.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		@Override
		public int getCount() {
			return atTop() ? top().size() : files.size();
		}

		@Override
		public Object getItem(int position) {
			return atTop() ? top().get(position) : files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable when the listing changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.remote_file_cell, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.remote_icon);
			TextView name = (TextView) convertView.findViewById(R.id.remote_name);
			TextView info = (TextView) convertView.findViewById(R.id.remote_info);
			ImageView select = (ImageView) convertView.findViewById(R.id.remote_select);
			// Hidden first because a recycled row may have shown a ticked file; only file rows
			// turn it back on.
			select.setVisibility(View.GONE);
			if (atTop()) {
				topRow(position, icon, name, info);
				return convertView;
			}
			F file = files.get(position);
			name.setText(file.name);
			if (file.isDirectory) {
				icon.setImageResource(R.drawable.foldericon);
				info.setText(folderInfo());
			} else {
				// The checks run in the order photo, music, video, text, so a name that matches
				// more than one type gets the first match's icon; any other name gets the unknown
				// icon.
				icon.setImageResource(Filetype.isPhotoType(file.name) ? R.drawable.photo
						: Filetype.isMusicType(file.name) ? R.drawable.musicicon
						: Filetype.isVideoType(file.name) ? R.drawable.video
						: Filetype.isTxtType(file.name) ? R.drawable.txt : R.drawable.unknow);
				info.setText(Util.getdata(file.length) + "  " + format.format(file.lastModified));
				select.setVisibility(View.VISIBLE);
				// The tick reflects selected at draw time, which is why click() calls update()
				// after each toggle.
				select.setImageResource(selected.contains(file) ? R.drawable.item_selected : R.drawable.item_unselected);
			}
			return convertView;
		}
	}
}
