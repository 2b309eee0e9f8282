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
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.Filetype;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SmbServerScan;
import com.velvatra.common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.SmbFile;

/**
 * LAN shares: scans the /24 of the Wi-Fi address for SMB servers (SmbServerScan), lists them by
 * name and browses a server's shares, folders and files as a guest through jcifs. Files picked are
 * copied or cut into ResourceManager.copy_list (FromWhere 6) for the folder view to paste.
 */
public class SmbFileFragment extends CommonFragment {
	// the scan has no end signal: the server list is redrawn every TICK ms, SCAN_TICKS times
	private static final int TICK = 500, SCAN_TICKS = 30;

	private ListView listview;
	private TextView path_txt, empty_txt;
	private LinearLayout bottom_layout;
	private SmbListAdapter adapter = new SmbListAdapter();

	// the top level lists servers (currentDir null), the others the entries of currentDir
	private List<String> servers = new ArrayList<String>();
	private SmbFile currentDir = null;
	private List<Item> items = new ArrayList<Item>();
	private List<Item> selected = new ArrayList<Item>();
	private int scanTicks = 0;

	// what a row shows, read off the UI thread since jcifs may go to the network for it
	private static class Item {
		SmbFile file;
		String name;
		boolean dir;
		long length, time;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_smb, container, false);
		path_txt = (TextView) rootView.findViewById(R.id.smb_path);
		empty_txt = (TextView) rootView.findViewById(R.id.smb_empty);
		bottom_layout = (LinearLayout) rootView.findViewById(R.id.smb_bottom_layout);
		listview = (ListView) rootView.findViewById(R.id.smb_listview);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				click(position);
			}
		});
		rootView.findViewById(R.id.smb_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(OFile.OPERATION_COPY);
			}
		});
		rootView.findViewById(R.id.smb_cut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(OFile.OPERATION_CUT);
			}
		});
		if (SmbServerScan.serverMaps.isEmpty()) {
			scan();
		} else {
			showServers();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(scanTick);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionMenu(Menu menu) {
		if (isAdded()) {
			menu.clear();
			menu.add(0, 306, 1, getString(R.string.refresh)).setIcon(R.drawable.refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 311, 2, getString(R.string.smb_scan)).setIcon(R.drawable.wifi_connect)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	protected void topmenu_control(int index) {
		if (index == 311 || (index == 306 && currentDir == null)) {
			scan();
		} else if (index == 306) {
			open(currentDir.getPath());
		}
	}

	@Override
	protected void loadingUI() {
		rootView.setVisibility(View.INVISIBLE);
	}

	// back goes up a level: folder, share, server list
	@Override
	public boolean onBackPressed() {
		if (currentDir == null) {
			return false;
		}
		if (currentDir.getShare() == null) {
			showServers();
		} else {
			open(currentDir.getParent());
		}
		return true;
	}

	private void scan() {
		if (Util.getHostIp().length() == 0) {
			creatNoWiFiDialog();
			return;
		}
		new SmbServerScan().scan();
		scanTicks = SCAN_TICKS;
		startWaiting();
		showServers();
		handler.removeCallbacks(scanTick);
		handler.postDelayed(scanTick, TICK);
	}

	private Runnable scanTick = new Runnable() {
		@Override
		public void run() {
			if (currentDir == null) {
				showServers();
			}
			if (--scanTicks > 0) {
				handler.postDelayed(this, TICK);
			} else {
				stopWaiting();
				update();
			}
		}
	};

	private void showServers() {
		currentDir = null;
		items.clear();
		selected.clear();
		try {
			servers = new ArrayList<String>(SmbServerScan.serverMaps.keySet());
		} catch (Exception e) {
			// the scan threads are still adding: the next tick reads again
		}
		Collections.sort(servers);
		update();
	}

	// lists a server's shares or a folder on a background thread
	private void open(final String url) {
		startWaiting();
		new Thread() {
			public void run() {
				final List<Item> list = new ArrayList<Item>();
				SmbFile dir;
				try {
					dir = new SmbFile(url);
					for (SmbFile f : dir.listFiles()) {
						// a server shows its disk shares, not IPC$ or printers
						if (dir.getShare() == null && f.getType() != SmbFile.TYPE_SHARE) {
							continue;
						}
						Item item = new Item();
						item.file = f;
						item.name = f.getName().endsWith("/") ? f.getName().substring(0, f.getName().length() - 1) : f.getName();
						item.dir = f.isDirectory();
						item.length = item.dir ? 0 : f.length();
						item.time = f.lastModified();
						list.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
					dir = null;
				}
				Collections.sort(list, new Comparator<Item>() {
					@Override
					public int compare(Item a, Item b) {
						if (a.dir != b.dir) {
							return a.dir ? -1 : 1;
						}
						return a.name.compareToIgnoreCase(b.name);
					}
				});
				final SmbFile opened = dir;
				handler.post(new Runnable() {
					@Override
					public void run() {
						stopWaiting();
						if (!isAdded()) {
							return;
						}
						if (opened == null) {
							Toast.makeText(getActivity(), getString(R.string.smb_open_failed, url), Toast.LENGTH_SHORT).show();
							return;
						}
						currentDir = opened;
						items = list;
						selected.clear();
						update();
					}
				});
			}
		}.start();
	}

	private void click(int position) {
		if (currentDir == null) {
			String ip = SmbServerScan.serverMaps.get(servers.get(position));
			if (ip != null) {
				open("smb://" + ip + "/");
			}
			return;
		}
		Item item = items.get(position);
		if (item.dir) {
			open(item.file.getPath());
		} else {
			if (selected.contains(item)) {
				selected.remove(item);
			} else {
				selected.add(item);
			}
			update();
		}
	}

	// puts the selected files into copy_list; OFile reads sizes over the network, so off the UI thread
	private void copy(final int operation) {
		final List<Item> list = new ArrayList<Item>(selected);
		selected.clear();
		update();
		new Thread() {
			public void run() {
				final List<OFile> ofiles = new ArrayList<OFile>();
				for (Item item : list) {
					OFile oFile = new OFile(item.file);
					oFile.operationType = operation;
					ofiles.add(oFile);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						ResourceManager.copy_list.clear();
						ResourceManager.copy_list.addAll(ofiles);
						if (isAdded()) {
							Toast.makeText(getActivity(), getString(R.string.smb_ready, ofiles.size()), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	private void update() {
		if (currentDir == null) {
			path_txt.setText(getString(R.string.smb_servers));
			empty_txt.setText(scanTicks > 0 ? R.string.smb_scanning : R.string.smb_no_server);
			empty_txt.setVisibility(servers.isEmpty() ? View.VISIBLE : View.GONE);
		} else {
			path_txt.setText(currentDir.getPath());
			empty_txt.setText(R.string.smb_empty);
			empty_txt.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		}
		bottom_layout.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	private class SmbListAdapter extends BaseAdapter {
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		@Override
		public int getCount() {
			return currentDir == null ? servers.size() : items.size();
		}

		@Override
		public Object getItem(int position) {
			return currentDir == null ? servers.get(position) : items.get(position);
		}

		@Override
		public long getItemId(int position) {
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
			select.setVisibility(View.GONE);
			if (currentDir == null) {
				String server = servers.get(position);
				icon.setImageResource(R.drawable.leftmenu_network_normal);
				name.setText(server);
				info.setText(SmbServerScan.serverMaps.get(server));
				return convertView;
			}
			Item item = items.get(position);
			name.setText(item.name);
			if (item.dir) {
				icon.setImageResource(R.drawable.foldericon);
				info.setText(currentDir.getShare() == null ? getString(R.string.smb_share) : getString(R.string.folder));
			} else {
				icon.setImageResource(Filetype.isPhotoType(item.name) ? R.drawable.photo
						: Filetype.isMusicType(item.name) ? R.drawable.musicicon
						: Filetype.isVideoType(item.name) ? R.drawable.video
						: Filetype.isTxtType(item.name) ? R.drawable.txt : R.drawable.unknow);
				info.setText(Util.getdata(item.length) + "  " + format.format(item.time));
				select.setVisibility(View.VISIBLE);
				select.setImageResource(selected.contains(item) ? R.drawable.remote_check_on : R.drawable.remote_check_off);
			}
			return convertView;
		}
	}
}
