/*
 * Robolectric tests for the static helpers in Util and for the FileComparator, RecycleComparator,
 * AppComparator and AnalysisFileInfoComparator sorts, run on files under a "t" folder of the
 * emulated external storage. Util.addfile and Util.getHostIp read and write ResourceManager's
 * static lists and WifiManager. setUp therefore empties those lists and drops the WifiManager
 * before each test, so that no test sees another test's state. Each test makes its files through
 * the file helper, so their sizes and modification times are known exactly when the format and
 * sort assertions are checked.
 */
package com.velvatra.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.robolectric.RuntimeEnvironment;

import com.velvatra.filemaster.AppComparator;
import com.velvatra.filemaster.FileComparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private File root;

	@Before
	public void setUp() {
		// Every test works under this folder; mkdirs does no harm when an earlier test already
		// created it.
		root = new File(Environment.getExternalStorageDirectory(), "t");
		root.mkdirs();
		ResourceManager.all_list.clear();
		ResourceManager.document_list.clear();
		ResourceManager.wifiManager = null;
	}

	/**
	 * Writes size zero bytes and then sets the modification time in milliseconds, so the size and
	 * date sorts below have a known order to check.
	 */
	private File file(String name, int size, long time) throws Exception {
		File f = new File(root, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		f.setLastModified(time);
		return f;
	}

	/**
	 * Joins the names with single spaces and trims the trailing one, so an order is compared as
	 * one string such as "d a.zip b.txt C.jpg".
	 */
	private static String names(List<File> list) {
		StringBuilder sb = new StringBuilder();
		for (File f : list)
			sb.append(f.getName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void sizesAreFormattedAsTheLabelsShowThem() {
		// 1023 stays in bytes, while 1536 = 1.5 × 1024 gives 1.5KB. 9 × 256 MiB = 2304 MiB = 2.25
		// GiB. A whole value keeps no decimals, so the result is "5MB".
		assertEquals("0B", Util.getdata(0));
		assertEquals("1023B", Util.getdata(1023));
		assertEquals("1.5KB", Util.getdata(1536));
		assertEquals("5MB", Util.getdata(5L * 1024 * 1024));
		assertEquals("2.25GB", Util.getdata(9L * 256 * 1024 * 1024));
	}

	@Test
	public void sortlistGroupsInTheAdapterTitleOrder() throws Exception {
		// The "dir" File goes into the list before it exists and is created on the next line;
		// sortlist runs only after that, so it sees a directory.
		List<File> in = Arrays.asList(file("z.bin", 1, 0), file("v.mp4", 1, 0), file("p.jpg", 1, 0),
				file("s.mp3", 1, 0), file("d.pdf", 1, 0), new File(root, "dir"));
		new File(root, "dir").mkdir();
		List<List<File>> groups = Util.sortlist(in);
		// There is one group per kind, in the order folders, documents, music, pictures, videos,
		// others; here each group holds a single entry.
		assertEquals(6, groups.size());
		String[] expected = { "dir", "d.pdf", "s.mp3", "p.jpg", "v.mp4", "z.bin" };
		for (int i = 0; i < 6; i++)
			assertEquals(expected[i], names(groups.get(i)));
	}

	@Test
	public void thumbnailRoundTripsUnderMd5OfPath() {
		Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		String path = root + "/clip.mp4";
		// The thumbnail is saved under the md5 of the path, and getThumb finds it by hashing the
		// path again. A different path gives a different hash and so no thumbnail.
		Util.saveBitmap(bmp, Util.md5(path));
		Bitmap back = Util.getThumb(path);
		assertEquals(8, back.getWidth());
		assertEquals(Color.BLUE, back.getPixel(3, 3));
		assertNull(Util.getThumb(root + "/other.mp4"));
		// md5 returns a lowercase hex digest of 32 characters for a fixed input.
		assertEquals("5d41402abc4b2a76b9719d911017c592", Util.md5("hello"));
	}

	@Test
	public void indexKeptInStepOnAddRemoveDelete() throws Exception {
		File doc = file("a.txt", 3, 0), pic = file("b.jpg", 3, 0);
		File dir = new File(root, "sub");
		dir.mkdir();
		File inner = new File(dir, "c.doc");
		inner.createNewFile();
		// doc is passed twice, yet all_list holds it once, so addfile skips a file that is already
		// listed. Only doc and inner also go to document_list; the picture and the folder do not.
		for (File f : new File[] { doc, pic, dir, inner, doc })
			Util.addfile(f);
		assertEquals(Arrays.asList(doc, pic, dir, inner), ResourceManager.all_list);
		assertEquals(Arrays.asList(doc, inner), ResourceManager.document_list);

		Util.removefile(doc);
		assertFalse(ResourceManager.all_list.contains(doc) || ResourceManager.document_list.contains(doc));
		// the list cleared behind Util's back (as a rescan does) takes the file again
		ResourceManager.all_list.clear();
		Util.addfile(doc);
		assertEquals(Arrays.asList(doc), ResourceManager.all_list);

		Util.addfile(dir);
		Util.addfile(inner);
		// Deleting the folder also removes dir and inner from both lists, not only from the disk.
		Util.deleteFileOrDirectory(dir.getAbsolutePath());
		assertFalse(dir.exists());
		assertEquals(Arrays.asList(doc), ResourceManager.all_list);
		assertEquals(Arrays.asList(doc), ResourceManager.document_list);

		List<File> shown = new ArrayList<File>(Arrays.asList(doc, inner));
		// clear_noexistdata drops the entries whose files are gone; inner went with its deleted
		// folder.
		Util.clear_noexistdata(shown);
		assertEquals(Arrays.asList(doc), shown);
	}

	@Test
	public void copyFolderCopiesTheTree() throws Exception {
		File src = new File(root, "src/deep");
		src.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(src, "x.txt"));
		out.write("abc".getBytes());
		out.close();
		// The copy is recursive, so the file two levels down arrives with its 3 bytes.
		// deleteSubFiles then empties src but keeps the folder itself.
		Util.copyFolder(root + "/src", root + "/dst");
		assertEquals(3, new File(root, "dst/deep/x.txt").length());
		Util.deleteSubFiles(root + "/src");
		assertTrue(new File(root, "src").exists());
		assertEquals(0, new File(root, "src").list().length);
	}

	@Test
	public void fileSortsKeepFoldersFirst() throws Exception {
		File b = file("b.txt", 30, 3000000), a = file("a.zip", 10, 1000000), c = file("C.jpg", 20, 2000000);
		File d = new File(root, "d");
		d.mkdir();
		List<File> l = new ArrayList<File>(Arrays.asList(b, a, d, c));
		// Each pair gives the ascending result and then the descending one, and folder d stays
		// first in all of them. The name sort ignores case, so C.jpg comes after b.txt. The type
		// sort orders by extension: jpg, txt, zip. Sizes are a=10, C=20, b=30, and times are
		// a=1000000, C=2000000, b=3000000.
		String[][] cases = { { "d a.zip b.txt C.jpg", "d C.jpg b.txt a.zip" }, { "d C.jpg b.txt a.zip", "d a.zip b.txt C.jpg" },
				{ "d a.zip C.jpg b.txt", "d b.txt C.jpg a.zip" }, { "d a.zip C.jpg b.txt", "d b.txt C.jpg a.zip" } };
		FileComparator.upnameSort(l);   assertEquals(cases[0][0], names(l));
		FileComparator.downnameSort(l); assertEquals(cases[0][1], names(l));
		FileComparator.uptypeSort(l);   assertEquals(cases[1][0], names(l));
		FileComparator.downtypeSort(l); assertEquals(cases[1][1], names(l));
		FileComparator.upsizeSort(l);   assertEquals(cases[2][0], names(l));
		FileComparator.downsizeSort(l); assertEquals(cases[2][1], names(l));
		FileComparator.updateSort(l);   assertEquals(cases[3][0], names(l));
		FileComparator.downdateSort(l); assertEquals(cases[3][1], names(l));
	}

	@Test
	public void recycleAppAndAnalysisSorts() throws Exception {
		List<RecycleFile> r = new ArrayList<RecycleFile>();
		List<AppInfo> apps = new ArrayList<AppInfo>();
		List<AnalysisFileInfo> infos = new ArrayList<AnalysisFileInfo>();
		String[] n = { "b.txt", "a.zip", "c.jpg" };
		int[] size = { 30, 10, 20 };
		for (int i = 0; i < 3; i++) {
			File f = file(n[i], size[i], 0);
			RecycleFile rf = new RecycleFile(new OFile(f), f.getAbsolutePath());
			// recycletime is set to the file sizes, so the date order matches the size order:
			// a.zip 10, c.jpg 20, b.txt 30.
			rf.recycletime = size[i];
			r.add(rf);
			AppInfo app = new AppInfo();
			app.appName = n[i];
			// Package names run against the list order: b.txt→p.3, a.zip→p.2, c.jpg→p.1.
			// downtypeSort on the apps therefore puts b.txt (p.3) first, where the recycle type
			// order puts a.zip (zip) first.
			app.packageName = "p." + (3 - i);
			app.path = f.getAbsolutePath();
			app.lastUpdateTime = size[i];
			apps.add(app);
			infos.add(new AnalysisFileInfo(f));
		}
		RecycleComparator.upnameSort(r);   assertEquals("a.zip", r.get(0).name);
		RecycleComparator.downnameSort(r); assertEquals("c.jpg", r.get(0).name);
		RecycleComparator.uptypeSort(r);   assertEquals("c.jpg", r.get(0).name);
		RecycleComparator.downtypeSort(r); assertEquals("a.zip", r.get(0).name);
		RecycleComparator.upsizeSort(r);   assertEquals("a.zip", r.get(0).name);
		RecycleComparator.downsizeSort(r); assertEquals("b.txt", r.get(0).name);
		RecycleComparator.updateSort(r);   assertEquals("a.zip", r.get(0).name);
		RecycleComparator.downdateSort(r); assertEquals("b.txt", r.get(0).name);
		AppComparator.upnameSort(apps);   assertEquals("a.zip", apps.get(0).appName);
		AppComparator.downnameSort(apps); assertEquals("c.jpg", apps.get(0).appName);
		AppComparator.uptypeSort(apps);   assertEquals("c.jpg", apps.get(0).appName);
		AppComparator.downtypeSort(apps); assertEquals("b.txt", apps.get(0).appName);
		AppComparator.upsizeSort(apps);   assertEquals("a.zip", apps.get(0).appName);
		AppComparator.downsizeSort(apps); assertEquals("b.txt", apps.get(0).appName);
		AppComparator.updateSort(apps);   assertEquals("a.zip", apps.get(0).appName);
		AppComparator.downdateSort(apps); assertEquals("b.txt", apps.get(0).appName);
		// A folder entry made with the no-argument constructor; nothing is written at its path,
		// and its name comes from the path.
		AnalysisFileInfo folder = new AnalysisFileInfo();
		folder.path = root + "/zfolder";
		folder.length = 15;
		infos.add(folder);
		AnalysisFileInfoComparator.upnameSort(infos);   assertEquals("a.zip", infos.get(0).getName());
		AnalysisFileInfoComparator.downnameSort(infos); assertEquals("zfolder", infos.get(0).getName());
		AnalysisFileInfoComparator.uptypeSort(infos);   assertEquals("zfolder", infos.get(0).getName());
		AnalysisFileInfoComparator.downtypeSort(infos); assertEquals("a.zip", infos.get(0).getName());
		AnalysisFileInfoComparator.upsizeSort(infos);   assertEquals("a.zip", infos.get(0).getName());
		// The folder's length of 15 falls between 10 and 20, so after downsizeSort the order is
		// b.txt 30, c.jpg 20, zfolder 15, a.zip 10.
		AnalysisFileInfoComparator.downsizeSort(infos); assertEquals("b.txt", infos.get(0).getName());
		// Index 3 is a.zip, whose size text comes from the 10 byte length as "10B".
		assertEquals("10B", infos.get(3).size);
		// The folder reports a directory even though nothing exists at its path, while the file at
		// the top of the list does not.
		assertTrue(folder.isDirectory() && !infos.get(0).isDirectory());
	}

	@Test
	public void textStyleHighlightsEveryOccurrenceIgnoringCase() {
		// The text holds "abc" in three cases, at offsets 0, 4 and 8, and each occurrence gets its
		// own span.
		Spanned s = (Spanned) Util.gettextstyle("Abc_abc.ABC", "abc", Color.RED);
		ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		assertEquals(3, spans.length);
		assertEquals(4, s.getSpanStart(spans[1]));
		assertEquals(Color.RED, spans[2].getForegroundColor());
	}

	@Test
	public void hostIpComesFromWifiManager() throws Exception {
		// With the WifiManager set to null in setUp, getHostIp returns an empty string.
		assertEquals("", Util.getHostIp());
		Context ctx = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		ResourceManager.wifiManager = wm;
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The shadow's connection info carries this address, and getHostIp returns it in dotted
		// form.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.9"));
		shadowOf(wm).setConnectionInfo(info);
		assertEquals("127.0.0.9", Util.getHostIp());
	}

	@Test
	public void hotspotReportsErrorWhereTheHostLacksIt() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ResourceManager.wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		final int[] result = { 0 };
		Util.setWifiApEnabled("FileMaster_x", "", new ApCreateListener() {
			public void onSuccss() { result[0] = 1; }
			public void onError() { result[0] = 2; }
		});
		// The listener may be called later, so the loop polls up to 100 × 20 ms = 2 s. The host
		// has no hotspot, so onError is expected, isCreateApMySelf stays false and Wi-Fi ends up
		// enabled.
		for (int i = 0; i < 100 && result[0] == 0; i++)
			Thread.sleep(20);
		assertEquals(2, result[0]);
		assertFalse(ResourceManager.isCreateApMySelf);
		assertTrue(ResourceManager.wifiManager.isWifiEnabled());
	}
}
