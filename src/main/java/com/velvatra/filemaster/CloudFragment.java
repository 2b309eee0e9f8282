package com.velvatra.filemaster;

import android.content.Intent;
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
import com.velvatra.cloud.CloudBase;
import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudDropbox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.cloud.CloudKuaiPan;
import com.velvatra.cloud.CloudOperationListener;
import com.velvatra.cloud.CloudSkyDrive;
import com.velvatra.common.CloudFile;
import com.velvatra.common.Filetype;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Cloud drives: the user picks a service, signs in and browses its folders. Files picked are
 * copied or cut into ResourceManager.copy_list with the service's FromWhere (1 to 5) for the
 * folder view to paste.
 */
public class CloudFragment extends CommonFragment {
	private ListView listview;
	private TextView path_txt, empty_txt;
	private LinearLayout bottom_layout;
	private CloudListAdapter adapter = new CloudListAdapter();

	// the top level lists the services (cloud null), the others the folder currentPath of cloud
	private CloudBase[] services;
	private int[] serviceNames = { R.string.cloud_dropbox, R.string.cloud_skydrive, R.string.cloud_gdrive,
			R.string.cloud_box, R.string.cloud_kuaipan };
	private CloudBase cloud = null;
	private String currentPath = "/";
	private List<CloudFile> files = new ArrayList<CloudFile>();
	private List<CloudFile> selected = new ArrayList<CloudFile>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		services = new CloudBase[] { CloudDropbox.instance(getActivity()), CloudSkyDrive.instance(getActivity()),
				CloudGoogleDrive.instance(getActivity()), CloudBox.instance(getActivity()),
				CloudKuaiPan.instance(getActivity()) };
		rootView = inflater.inflate(R.layout.fragment_cloud, container, false);
		path_txt = (TextView) rootView.findViewById(R.id.cloud_path);
		empty_txt = (TextView) rootView.findViewById(R.id.cloud_empty);
		bottom_layout = (LinearLayout) rootView.findViewById(R.id.cloud_bottom_layout);
		listview = (ListView) rootView.findViewById(R.id.cloud_listview);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				click(position);
			}
		});
		rootView.findViewById(R.id.cloud_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(OFile.OPERATION_COPY);
			}
		});
		rootView.findViewById(R.id.cloud_cut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(OFile.OPERATION_CUT);
			}
		});
		update();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().supportInvalidateOptionsMenu();
	}

	// Dropbox, SkyDrive and KuaiPan sign in here (request code = FromWhere); Box and Google Drive
	// through HomeActivity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (CloudBase service : services) {
			if (service.fromWhere == requestCode && resultCode == 1) {
				service.keepKeys(data);
				service.finishAuth();
			}
		}
	}

	@Override
	public void onCreateOptionMenu(Menu menu) {
		if (isAdded()) {
			menu.clear();
			menu.add(0, 306, 1, getString(R.string.refresh)).setIcon(R.drawable.refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	protected void topmenu_control(int index) {
		if (index == 306) {
			if (cloud == null) {
				update();
			} else {
				open(cloud, currentPath);
			}
		}
	}

	@Override
	protected void loadingUI() {
		rootView.setVisibility(View.INVISIBLE);
	}

	// back goes up a level: folder, drive top, service list
	@Override
	public boolean onBackPressed() {
		if (cloud == null) {
			return false;
		}
		if (currentPath.equals("/")) {
			cloud = null;
			files.clear();
			selected.clear();
			update();
		} else {
			String parent = currentPath.substring(0, currentPath.lastIndexOf('/'));
			open(cloud, parent.length() == 0 ? "/" : parent);
		}
		return true;
	}

	private void click(int position) {
		if (cloud == null) {
			final CloudBase service = services[position];
			if (service.isLinked()) {
				open(service, "/");
			} else {
				service.startAuth(this, new CloudOperationListener() {
					@Override
					public void onComplete() {
						open(service, "/");
					}

					@Override
					public void onError() {
						Toast.makeText(getActivity(), getString(R.string.cloud_signin_failed), Toast.LENGTH_SHORT).show();
					}
				});
			}
			return;
		}
		CloudFile file = files.get(position);
		if (file.isDirectory) {
			open(cloud, file.path);
		} else {
			if (selected.contains(file)) {
				selected.remove(file);
			} else {
				selected.add(file);
			}
			update();
		}
	}

	private void open(final CloudBase service, final String path) {
		startWaiting();
		final List<CloudFile> list = new ArrayList<CloudFile>();
		service.listFiles(path, list, new CloudOperationListener() {
			@Override
			public void onComplete() {
				Collections.sort(list, new Comparator<CloudFile>() {
					@Override
					public int compare(CloudFile a, CloudFile b) {
						if (a.isDirectory != b.isDirectory) {
							return a.isDirectory ? -1 : 1;
						}
						return a.name.compareToIgnoreCase(b.name);
					}
				});
				handler.post(new Runnable() {
					@Override
					public void run() {
						stopWaiting();
						cloud = service;
						currentPath = path;
						files = list;
						selected.clear();
						if (isAdded()) {
							update();
						}
					}
				});
			}

			@Override
			public void onError() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						stopWaiting();
						if (isAdded()) {
							Toast.makeText(getActivity(), getString(R.string.cloud_list_failed, path), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	private void copy(int operation) {
		ResourceManager.copy_list.clear();
		for (CloudFile file : selected) {
			OFile oFile = new OFile(file);
			oFile.FromWhere = cloud.fromWhere;
			oFile.operationType = operation;
			ResourceManager.copy_list.add(oFile);
		}
		Toast.makeText(getActivity(), getString(R.string.cloud_ready, selected.size()), Toast.LENGTH_LONG).show();
		selected.clear();
		update();
	}

	private String serviceName(CloudBase service) {
		for (int i = 0; i < services.length; i++) {
			if (services[i] == service) {
				return getString(serviceNames[i]);
			}
		}
		return "";
	}

	private void update() {
		if (cloud == null) {
			path_txt.setText(getString(R.string.menu_cloud));
			empty_txt.setVisibility(View.GONE);
		} else {
			path_txt.setText(serviceName(cloud) + ":" + currentPath);
			empty_txt.setText(R.string.cloud_empty);
			empty_txt.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
		}
		bottom_layout.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	private class CloudListAdapter extends BaseAdapter {
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		@Override
		public int getCount() {
			return cloud == null ? services.length : files.size();
		}

		@Override
		public Object getItem(int position) {
			return cloud == null ? services[position] : files.get(position);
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
			if (cloud == null) {
				icon.setImageResource(R.drawable.leftmenu_netdisk_normal);
				name.setText(serviceNames[position]);
				info.setText(services[position].isLinked() ? R.string.cloud_signed_in : R.string.cloud_not_signed_in);
				return convertView;
			}
			CloudFile file = files.get(position);
			name.setText(file.name);
			if (file.isDirectory) {
				icon.setImageResource(R.drawable.foldericon);
				info.setText(R.string.folder);
			} else {
				icon.setImageResource(Filetype.isPhotoType(file.name) ? R.drawable.photo
						: Filetype.isMusicType(file.name) ? R.drawable.musicicon
						: Filetype.isVideoType(file.name) ? R.drawable.video
						: Filetype.isTxtType(file.name) ? R.drawable.txt : R.drawable.unknow);
				info.setText(Util.getdata(file.length) + "  " + format.format(file.lastModified));
				select.setVisibility(View.VISIBLE);
				select.setImageResource(selected.contains(file) ? R.drawable.remote_check_on : R.drawable.remote_check_off);
			}
			return convertView;
		}
	}
}
