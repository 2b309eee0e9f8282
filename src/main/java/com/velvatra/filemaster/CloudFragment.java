package com.velvatra.filemaster;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.cloud.CloudBase;
import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudDropbox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.cloud.CloudKuaiPan;
import com.velvatra.cloud.CloudOperationListener;
import com.velvatra.cloud.CloudSkyDrive;
import com.velvatra.common.CloudFile;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cloud drives: the user picks a service, signs in and browses its folders. Files picked are
 * copied or cut into ResourceManager.copy_list with the service's FromWhere (1 to 5) for the
 * folder view to paste.
 */
public class CloudFragment extends RemoteFileFragment<CloudFile> {
	// the top level lists the services (cloud null), the others the folder currentPath of cloud
	private List<CloudBase> services;
	private int[] serviceNames = { R.string.cloud_dropbox, R.string.cloud_skydrive, R.string.cloud_gdrive,
			R.string.cloud_box, R.string.cloud_kuaipan };
	private CloudBase cloud = null;
	private String currentPath = "/";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		services = Arrays.asList(CloudDropbox.instance(getActivity()), CloudSkyDrive.instance(getActivity()),
				CloudGoogleDrive.instance(getActivity()), CloudBox.instance(getActivity()),
				CloudKuaiPan.instance(getActivity()));
		super.onCreateView(inflater, container, savedInstanceState);
		update();
		return rootView;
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
	protected void topmenu_control(int index) {
		if (index == MenuInfo.TOPMENU_REFRESH) {
			if (cloud == null) {
				update();
			} else {
				open(currentPath);
			}
		}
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
			open(parent.length() == 0 ? "/" : parent);
		}
		return true;
	}

	@Override
	protected boolean atTop() {
		return cloud == null;
	}

	@Override
	protected List<?> top() {
		return services;
	}

	@Override
	protected void topRow(int position, ImageView icon, TextView name, TextView info) {
		icon.setImageResource(R.drawable.leftmenu_netdisk_normal);
		name.setText(serviceNames[position]);
		info.setText(services.get(position).isLinked() ? R.string.cloud_signed_in : R.string.cloud_not_signed_in);
	}

	@Override
	protected void topClick(int position) {
		final CloudBase service = services.get(position);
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
	}

	@Override
	protected void open(String path) {
		open(cloud, path);
	}

	private void open(final CloudBase service, final String path) {
		startWaiting();
		final List<CloudFile> list = new ArrayList<CloudFile>();
		service.listFiles(path, list, new CloudOperationListener() {
			@Override
			public void onComplete() {
				sort(list);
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

	@Override
	protected void copy(int operation) {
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

	@Override
	protected String title() {
		if (cloud == null) {
			return getString(R.string.menu_cloud);
		}
		int i = services.indexOf(cloud);
		return (i < 0 ? "" : getString(serviceNames[i])) + ":" + currentPath;
	}

	@Override
	protected int emptyText() {
		return R.string.cloud_empty;
	}
}
