package com.velvatra.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.velvatra.common.CloudFile;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import clouddrive.DriveClient;
import clouddrive.DriveSignInActivity;

/**
 * What the five services share: the keys from the sign-in, kept in the "cloud_keys" preferences
 * under the service name, the session they open, and the work run on background threads.
 */
public abstract class CloudBase implements CloudInterface {
	public final String service;
	public final int fromWhere;
	// 0: the sign-in answers the fragment; else the activity, with this request code
	private final int activityRequest;
	protected final Context context;
	private volatile DriveClient client = null;
	private CloudOperationListener authListener = null;
	private volatile AtomicBoolean currentCancel = new AtomicBoolean();

	protected CloudBase(Context context, String service, int fromWhere, int activityRequest) {
		this.context = context.getApplicationContext();
		this.service = service;
		this.fromWhere = fromWhere;
		this.activityRequest = activityRequest;
		// keys stored by an earlier sign-in open the session again
		finishAuth();
	}

	public boolean isLinked() {
		return client != null;
	}

	/**
	 * Opens the sign-in screen; its result comes back to onActivityResult of the fragment (request
	 * code fromWhere), which calls keepKeys and finishAuth, or with an activityRequest to HomeActivity,
	 * which calls storeKeys and finishAuth. listener hears how it ended.
	 */
	public void startAuth(Fragment fragment, CloudOperationListener listener) {
		authListener = listener;
		Intent intent = new Intent(context, DriveSignInActivity.class).putExtra("service", service);
		if (activityRequest == 0) {
			fragment.startActivityForResult(intent, fromWhere);
		} else {
			fragment.getActivity().startActivityForResult(intent, activityRequest);
		}
	}

	public void keepKeys(Intent data) {
		if (data == null)
			return;
		context.getSharedPreferences("cloud_keys", Context.MODE_PRIVATE).edit()
				.putString(service + "_KEY", data.getStringExtra("key"))
				.putString(service + "_SECRET", data.getStringExtra("secret")).commit();
	}

	public void finishAuth() {
		SharedPreferences keys = context.getSharedPreferences("cloud_keys", Context.MODE_PRIVATE);
		try {
			client = new DriveClient(context, service, keys.getString(service + "_KEY", null),
					keys.getString(service + "_SECRET", null));
		} catch (Exception e) {
			client = null;
		}
		CloudOperationListener listener = authListener;
		authListener = null;
		if (listener != null) {
			if (client != null)
				listener.onComplete();
			else
				listener.onError();
		}
	}

	public void listFiles(final String path, final List<CloudFile> files, CloudOperationListener listener) {
		background(new Job() {
			public void run(DriveClient session) throws Exception {
				for (DriveClient.Entry e : session.list(path)) {
					CloudFile f = new CloudFile();
					f.path = e.path;
					f.name = e.name;
					f.length = e.length;
					f.lastModified = new Date(e.modified);
					f.isDirectory = e.isDir;
					files.add(f);
				}
			}
		}, listener);
	}

	public void downloadFile(final String path, final String targetPath, final CloudOperationListener listener) {
		final AtomicBoolean cancel = new AtomicBoolean();
		currentCancel = cancel;
		new Thread() {
			public void run() {
				boolean finished;
				try {
					finished = session().download(path, new File(targetPath), new DriveClient.Progress() {
						@Override
						public boolean onProgress(long done, long total) {
							if (cancel.get())
								return false;
							listener.onProgress(done, total);
							return true;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					if (!cancel.get())
						listener.onError();
					return;
				}
				if (finished)
					listener.onComplete();
			}
		}.start();
	}

	public void deleteFile(final String path, CloudOperationListener listener) {
		background(new Job() {
			public void run(DriveClient session) throws Exception {
				session.delete(path);
			}
		}, listener);
	}

	public void cancelCurrentOP() {
		currentCancel.set(true);
	}

	private interface Job {
		void run(DriveClient session) throws Exception;
	}

	// runs job on a background thread; listener hears how it ended
	private void background(final Job job, final CloudOperationListener listener) {
		new Thread() {
			public void run() {
				try {
					job.run(session());
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError();
					return;
				}
				listener.onComplete();
			}
		}.start();
	}

	private DriveClient session() throws IOException {
		DriveClient c = client;
		if (c == null)
			throw new IOException("not signed in to " + service);
		return c;
	}
}
