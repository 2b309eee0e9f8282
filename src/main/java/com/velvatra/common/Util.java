package com.velvatra.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.velvatra.filemaster.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: size text, the file index (ResourceManager.all_list and document_list),
 * thumbnails, file copy and delete, storage, Wi-Fi and small UI settings.
 */
public class Util {

	/** Mirror of all_list for quick look-ups; rebuilt whenever the list was changed elsewhere (e.g. cleared). */
	private static final HashSet<File> all_index = new HashSet<File>();

	/** Byte count as the size labels show it: "0B", "512B", "1.5KB", "2.25MB", "3GB". */
	public static String getdata(long size) {
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024)
			return size + "B";
		if (size < 1024L * 1024)
			return df.format(size / 1024.0) + "KB";
		if (size < 1024L * 1024 * 1024)
			return df.format(size / (1024.0 * 1024)) + "MB";
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** Adds the file to the search index, and to document_list when it is a document. */
	public static synchronized void addfile(File file) {
		if (all_index.size() != ResourceManager.all_list.size()) {
			all_index.clear();
			all_index.addAll(ResourceManager.all_list);
		}
		if (all_index.add(file))
			ResourceManager.all_list.add(file);
		if (!file.isDirectory() && Filetype.isDocumentType(file)
				&& !ResourceManager.document_list.contains(file))
			ResourceManager.document_list.add(file);
	}

	/** Drops the file from the search index and from document_list. */
	public static synchronized void removefile(File file) {
		ResourceManager.all_list.remove(file);
		all_index.remove(file);
		ResourceManager.document_list.remove(file);
	}

	/** Removes from the list the entries that are no longer on disk. */
	public static void clear_noexistdata(List<File> list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (!list.get(i).exists())
				list.remove(i);
		}
	}

	/** Six groups in ExpandableListAdapter's title order: folder, document, audio, image, video, other. */
	public static List<List<File>> sortlist(List<File> list) {
		List<List<File>> lists = new ArrayList<List<File>>();
		for (int i = 0; i < 6; i++)
			lists.add(new ArrayList<File>());
		for (File file : list) {
			if (file.isDirectory())
				lists.get(0).add(file);
			else if (Filetype.isDocumentType(file))
				lists.get(1).add(file);
			else if (Filetype.isMusicType(file))
				lists.get(2).add(file);
			else if (Filetype.isPhotoType(file))
				lists.get(3).add(file);
			else if (Filetype.isVideoType(file))
				lists.get(4).add(file);
			else
				lists.get(5).add(file);
		}
		return lists;
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Stores a thumbnail as TEMP_PATH/name (PNG). */
	public static void saveBitmap(Bitmap bitmap, String name) {
		if (bitmap == null)
			return;
		File dir = new File(ResourceManager.TEMP_PATH);
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The thumbnail saveBitmap stored for this path (under md5(path)), or null. */
	public static Bitmap getThumb(String path) {
		File thumb = new File(ResourceManager.TEMP_PATH, md5(path));
		if (!thumb.exists())
			return null;
		return decodeStream(thumb, null);
	}

	private static Bitmap decodeStream(File file, BitmapFactory.Options options) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Decodes a picture scaled down (by powers of two) to about requiredSize pixels. */
	public static Bitmap decodeFile(File file, int requiredSize) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decodeStream(file, o);
		int scale = 1;
		while (o.outWidth / scale / 2 >= requiredSize && o.outHeight / scale / 2 >= requiredSize)
			scale *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return decodeStream(file, o2);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** The icon of an apk file that is not installed, or null when it cannot be read. */
	public static Drawable loadApkFileIcon(Context context, String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			if (info == null || info.applicationInfo == null)
				return null;
			ApplicationInfo appInfo = info.applicationInfo;
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;
			return pm.getApplicationIcon(appInfo);
		} catch (Exception e) {
			return null;
		}
	}

	/** The text with every occurrence of key (ignoring case) drawn in color. */
	public static CharSequence gettextstyle(String text, String key, int color) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		if (key == null || key.length() == 0)
			return style;
		for (int i = 0; i + key.length() <= text.length(); i++) {
			if (text.regionMatches(true, i, key, 0, key.length())) {
				style.setSpan(new ForegroundColorSpan(color), i, i + key.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				i += key.length() - 1;
			}
		}
		return style;
	}

	public static void copyFile(String oldPath, String newPath) {
		try {
			File newFile = new File(newPath);
			if (newFile.getParentFile() != null)
				newFile.getParentFile().mkdirs();
			InputStream in = new FileInputStream(oldPath);
			OutputStream out = new FileOutputStream(newFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Copies a folder with everything below it to newPath. */
	public static void copyFolder(String oldPath, String newPath) {
		File from = new File(oldPath);
		new File(newPath).mkdirs();
		File[] files = from.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				copyFolder(f.getAbsolutePath(), newPath + "/" + f.getName());
			else
				copyFile(f.getAbsolutePath(), newPath + "/" + f.getName());
		}
	}

	/** Deletes a file or a folder with its contents; each deleted entry leaves the index too. */
	public static void deleteFileOrDirectory(String path) {
		File file = new File(path);
		if (file.isDirectory())
			deleteSubFiles(path);
		removefile(file);
		file.delete();
	}

	/** Deletes everything inside the folder, keeping the folder. */
	public static void deleteSubFiles(String path) {
		File[] files = new File(path).listFiles();
		if (files == null)
			return;
		for (File f : files)
			deleteFileOrDirectory(f.getAbsolutePath());
	}

	/** Sums total and free bytes of the storage paths into ResourceManager.allsize/availablesize. */
	public static void getdiskSize(List<String> paths) {
		long all = 0, available = 0;
		for (String path : paths) {
			try {
				StatFs stat = new StatFs(path);
				all += stat.getBlockCountLong() * stat.getBlockSizeLong();
				available += stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ResourceManager.allsize = all;
		ResourceManager.availablesize = available;
	}

	/** Adds the primary external storage and every other mounted volume's root to ExternalStoragepaths. */
	public static void FindAllExternalStorageDirectorys(Context context) {
		List<String> paths = ResourceManager.ExternalStoragepaths;
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!paths.contains(primary))
			paths.add(primary);
		File[] dirs = context.getExternalFilesDirs(null);
		if (dirs == null)
			return;
		// The first entry is the primary storage's own folder, added above.
		for (int i = 1; i < dirs.length; i++) {
			File dir = dirs[i];
			if (dir == null)
				continue;
			String path = dir.getAbsolutePath();
			int index = path.indexOf("/Android/data/");
			if (index > 0)
				path = path.substring(0, index);
			if (new File(path).isDirectory() && !paths.contains(path))
				paths.add(path);
		}
	}

	/** The Wi-Fi address as the phone reads it from WifiManager, "" when there is none. */
	public static String getHostIp() {
		WifiManager wifi = ResourceManager.wifiManager;
		if (wifi == null)
			return "";
		WifiInfo info = wifi.getConnectionInfo();
		int ip = info == null ? 0 : info.getIpAddress();
		if (ip == 0)
			return "";
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	/** Reads the connected network's name into ResourceManager.wifiName. */
	public static void getConnectWifiInfo() {
		if (ResourceManager.wifiManager == null)
			return;
		WifiInfo info = ResourceManager.wifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null)
			ssid = "";
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		ResourceManager.wifiName = ssid;
	}

	/**
	 * Opens a hotspot named ssid (open when password is empty) through WifiManager's hidden
	 * setWifiApEnabled. Reports on a worker thread; where the call is missing or refused, Wi-Fi
	 * (turned off for the hotspot) is turned on again, then onError.
	 */
	public static void setWifiApEnabled(final String ssid, final String password, final ApCreateListener listener) {
		new Thread() {
			public void run() {
				try {
					WifiManager wifi = ResourceManager.wifiManager;
					wifi.setWifiEnabled(false);
					WifiConfiguration config = new WifiConfiguration();
					config.SSID = ssid;
					if (password == null || password.length() == 0) {
						config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					} else {
						config.preSharedKey = password;
						config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					}
					Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
					if (Boolean.TRUE.equals(method.invoke(wifi, config, true))) {
						ResourceManager.isCreateApMySelf = true;
						ResourceManager.wifiApName = ssid;
						listener.onSuccss();
						return;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				ResourceManager.wifiManager.setWifiEnabled(true);
				listener.onError();
			}
		}.start();
	}

	/** Closes the hotspot this app opened. */
	public static void setWifiApDisabled() {
		ResourceManager.isCreateApMySelf = false;
		try {
			WifiManager wifi = ResourceManager.wifiManager;
			Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(wifi, null, false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null)
			return false;
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(packageName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				return true;
		}
		return false;
	}

	/** Phones stay in portrait; tablets (smallest width 600dp and up) follow the sensor. */
	public static void SETSCREEN_ORIENTATION(Activity activity) {
		if (activity.getResources().getConfiguration().smallestScreenWidthDp >= 600)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static int getscreenwidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/** The last part of a path: "a/b/c.txt" gives "c.txt". */
	public static String getLastPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getMIMEType(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type != null)
			return type;
		if (Filetype.isApkType(name))
			return "application/vnd.android.package-archive";
		if (Filetype.isTxtType(name))
			return "text/plain";
		if (Filetype.isPhotoType(name))
			return "image/*";
		if (Filetype.isMusicType(name))
			return "audio/*";
		if (Filetype.isVideoType(name))
			return "video/*";
		return "*/*";
	}

	/** The pictures of the list, in list order, as OFile. */
	public static List<OFile> getlocalpicturefilepath(List<File> list) {
		List<OFile> pictures = new ArrayList<OFile>();
		for (File file : list) {
			if (!file.isDirectory() && Filetype.isPhotoType(file))
				pictures.add(new OFile(file));
		}
		return pictures;
	}

	public static List<SafeBoxFile> getBoxPictures(List<SafeBoxFile> list) {
		return getBoxFiles(list, MenuInfo.BOXCATE_IMAGE);
	}

	public static List<SafeBoxFile> getBoxMusics(List<SafeBoxFile> list) {
		return getBoxFiles(list, MenuInfo.BOXCATE_MUSIC);
	}

	public static List<SafeBoxFile> getBoxVideos(List<SafeBoxFile> list) {
		return getBoxFiles(list, MenuInfo.BOXCATE_VIDEO);
	}

	public static List<SafeBoxFile> getBoxDocuments(List<SafeBoxFile> list) {
		return getBoxFiles(list, MenuInfo.BOXCATE_DOCUMENT);
	}

	private static List<SafeBoxFile> getBoxFiles(List<SafeBoxFile> list, int cate) {
		List<SafeBoxFile> result = new ArrayList<SafeBoxFile>();
		for (SafeBoxFile f : list)
			if (!f.isDirectory() && isBoxCate(f.path, cate))
				result.add(f);
		return result;
	}

	/** Whether name is of a box category: 901 pictures, 902 music, 903 video, 904 documents, any other all. */
	public static boolean isBoxCate(String name, int cate) {
		switch (cate) {
		case MenuInfo.BOXCATE_IMAGE:
			return Filetype.isPhotoType(name);
		case MenuInfo.BOXCATE_MUSIC:
			return Filetype.isMusicType(name);
		case MenuInfo.BOXCATE_VIDEO:
			return Filetype.isVideoType(name);
		case MenuInfo.BOXCATE_DOCUMENT:
			return Filetype.isDocumentType(name);
		default:
			return true;
		}
	}

	/** Tells that a new version is out; "update" opens the store page. */
	public static void showUpdateDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.update_title)
				.setMessage(R.string.update_message)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						evaluate(activity);
					}
				})
				.setNegativeButton(R.string.update_later, null)
				.create().show();
	}

	/** Opens this app's page in the store. */
	public static void evaluate(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Applies the language MyPreferenceActivity saved in "language_setting" (index 0 or none: the device's). */
	public static void checklanguage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("language_setting", Context.MODE_PRIVATE);
		ResourceManager.selectlanguage_which = prefs.getInt("selectlanguage_which", ResourceManager.selectlanguage_which);
		ResourceManager.selectlanguage_code = prefs.getString("selectlanguage_code", ResourceManager.selectlanguage_code);
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		String code = ResourceManager.selectlanguage_code;
		if (ResourceManager.selectlanguage_which == 0 || code == null || code.length() == 0)
			conf.locale = Locale.getDefault();
		else
			conf.locale = new Locale(code);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}
}
