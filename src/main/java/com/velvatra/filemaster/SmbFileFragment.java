package com.velvatra.filemaster;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.common.CloudFile;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SmbServerScan;
import com.velvatra.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbFile;

/**
 * LAN shares: scans the /24 of the Wi-Fi address for SMB servers (SmbServerScan), lists them by
 * name and browses a server's shares, folders and files as a guest through jcifs. Files picked are
 * copied or cut into ResourceManager.copy_list (FromWhere OFile.FROM_SMB) for the folder view to
 * paste.
 */
public class SmbFileFragment extends RemoteFileFragment<SmbFileFragment.Item> {
	// the scan has no end signal: the server list is redrawn every TICK ms, SCAN_TICKS times
	private static final int TICK = 500, SCAN_TICKS = 30;

	// the top level lists servers (currentDir null), the others the entries of currentDir
	private List<String> servers = new ArrayList<String>();
	private SmbFile currentDir = null;
	private int scanTicks = 0;

	// what a row shows, read off the UI thread since jcifs may go to the network for it
	static class Item extends CloudFile {
		SmbFile file;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (SmbServerScan.serverMaps.isEmpty()) {
			scan();
		} else {
			showServers();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(scanTick);
		super.onDestroyView();
	}

	@Override
	protected void topmenu_control(int index) {
		if (index == MenuInfo.TOPMENU_REFRESH && currentDir == null) {
			scan();
		} else if (index == MenuInfo.TOPMENU_REFRESH) {
			open(currentDir.getPath());
		}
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
		files.clear();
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
	@Override
	protected void open(final String url) {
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
						item.path = f.getPath();
						item.name = f.getName().endsWith("/") ? f.getName().substring(0, f.getName().length() - 1) : f.getName();
						item.isDirectory = f.isDirectory();
						item.length = item.isDirectory ? 0 : f.length();
						item.lastModified = new Date(f.lastModified());
						list.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
					dir = null;
				}
				sort(list);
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
						files = list;
						selected.clear();
						update();
					}
				});
			}
		}.start();
	}

	@Override
	protected boolean atTop() {
		return currentDir == null;
	}

	@Override
	protected List<?> top() {
		return servers;
	}

	@Override
	protected void topRow(int position, ImageView icon, TextView name, TextView info) {
		String server = servers.get(position);
		icon.setImageResource(R.drawable.leftmenu_network_normal);
		name.setText(server);
		info.setText(SmbServerScan.serverMaps.get(server));
	}

	@Override
	protected void topClick(int position) {
		String ip = SmbServerScan.serverMaps.get(servers.get(position));
		if (ip != null) {
			open("smb://" + ip + "/");
		}
	}

	// puts the selected files into copy_list; OFile reads sizes over the network, so off the UI thread
	@Override
	protected void copy(final int operation) {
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

	@Override
	protected String title() {
		return currentDir == null ? getString(R.string.smb_servers) : currentDir.getPath();
	}

	@Override
	protected int emptyText() {
		return currentDir != null ? R.string.smb_empty : scanTicks > 0 ? R.string.smb_scanning : R.string.smb_no_server;
	}

	@Override
	protected String folderInfo() {
		return currentDir.getShare() == null ? getString(R.string.smb_share) : getString(R.string.folder);
	}
}
