// Stand-in for the cloud drive services the app names (Dropbox, SkyDrive, Google Drive, Box, KuaiPan)
// and the file calls of their SDKs, which can't be had here: one drive per service, kept as folders
// and files under a root directory. The setting "clouddrive_root_<service>" (default preferences)
// names that root, else <files dir>/clouddrive/<service>. "clouddrive_rate" (bytes per second, 0 or
// unset: no limit) slows transfers down the way a network does. Calls need the keys that
// DriveSignInActivity handed out for the service.
package clouddrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DriveClient {
	public static final int CHUNK = 8192;

	public static class Entry {
		public String path;
		public String name;
		public long length;
		public long modified;
		public boolean isDir;
	}

	/** Told after each chunk; returning false stops the transfer. */
	public interface Progress {
		boolean onProgress(long done, long total);
	}

	private final File root;
	private final int rate;

	public DriveClient(Context context, String service, String key, String secret) throws IOException {
		SharedPreferences keys = context.getSharedPreferences(DriveSignInActivity.KEYS, Context.MODE_PRIVATE);
		if (key == null || !(key + ":" + secret).equals(keys.getString(service, null)))
			throw new IOException("not signed in to " + service);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String dir = sp.getString("clouddrive_root_" + service, null);
		root = dir != null ? new File(dir) : new File(context.getFilesDir(), "clouddrive/" + service);
		root.mkdirs();
		rate = sp.getInt("clouddrive_rate", 0);
	}

	// a drive path ("/" is the root) as a file of the root directory; nothing outside it is reached
	private File file(String path) throws IOException {
		File base = root.getCanonicalFile();
		File f = new File(base, path).getCanonicalFile();
		if (!f.equals(base) && !f.getPath().startsWith(base.getPath() + File.separator))
			throw new FileNotFoundException(path);
		if (!f.exists())
			throw new FileNotFoundException(path);
		return f;
	}

	public List<Entry> list(String path) throws IOException {
		File[] files = file(path).listFiles();
		if (files == null)
			throw new IOException("not a folder: " + path);
		String parent = path.endsWith("/") ? path : path + "/";
		List<Entry> list = new ArrayList<Entry>();
		for (File f : files) {
			Entry e = new Entry();
			e.name = f.getName();
			e.path = parent + f.getName();
			e.isDir = f.isDirectory();
			e.length = e.isDir ? 0 : f.length();
			e.modified = f.lastModified();
			list.add(e);
		}
		return list;
	}

	/** Copies the drive file into target in chunks; false when stopped (the part written is removed). */
	public boolean download(String path, File target, Progress progress) throws IOException {
		File f = file(path);
		if (f.isDirectory())
			throw new IOException("a folder: " + path);
		long total = f.length(), done = 0, start = System.currentTimeMillis();
		boolean finished = true;
		InputStream in = new FileInputStream(f);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[CHUNK];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				if (rate > 0) {
					long wait = done * 1000 / rate - (System.currentTimeMillis() - start);
					if (wait > 0)
						Thread.sleep(wait);
				}
				if (!progress.onProgress(done, total)) {
					finished = false;
					break;
				}
			}
		} catch (InterruptedException e) {
			finished = false;
		} finally {
			in.close();
			out.close();
		}
		if (!finished)
			target.delete();
		return finished;
	}

	public void delete(String path) throws IOException {
		File f = file(path);
		if (f.equals(root.getCanonicalFile()) || !deleteAll(f))
			throw new IOException("cannot delete " + path);
	}

	private static boolean deleteAll(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				deleteAll(c);
		return f.delete();
	}
}
