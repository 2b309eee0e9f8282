/*
 * Exercises the text viewer (TxtActivity) and the picture viewer (ImageViewActivity). The text
 * viewer reads its file from static fields that must be set before it is built. The picture viewer
 * takes an intent with an "id" index and a serialized "data" list of OFile. That intent is either
 * built by hand or taken from what the folder view starts when a picture is tapped. Picture sizes
 * are checked through the shown drawable's intrinsic width and height, so each test image has
 * distinct dimensions.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;

/** The text and picture viewers. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	private File sd;

	@Before
	public void setUp() {
		ResourceManager.ExternalStoragepaths.clear();
		ResourceManager.data_ischanged = false;
		sd = Environment.getExternalStorageDirectory();
		TestSupport.oldUser(true);
	}

	/**
	 * txt_path and txt_title are static, so they outlive the activity. Each call sets both before
	 * building, or the viewer would open the previous test's file.
	 */
	private static TxtActivity openText(File file) {
		TxtActivity.txt_path = file.getAbsolutePath();
		TxtActivity.txt_title = file.getName();
		return Robolectric.buildActivity(TxtActivity.class).setup().get();
	}

	private static String text(Activity a) {
		return ((TextView) a.findViewById(R.id.txt_content)).getText().toString();
	}

	/**
	 * Writes an all-black PNG of w by h pixels with desktop ImageIO, so the viewer's drawable can
	 * be told apart by its size.
	 */
	private static File png(File dir, String name, int w, int h) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	private static ImageViewActivity view(Intent intent) {
		return Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
	}

	private static ViewPager pager(Activity a) {
		return (ViewPager) a.findViewById(R.id.image_pager);
	}

	/** The drawable on the page the pager shows (the one laid out at its scroll position). */
	private static Drawable shown(ImageViewActivity a) {
		// Runs pending main-thread work first so the pager has laid out and bound its pages. The
		// shown page is the child whose left edge equals the pager's scroll offset: with 480-pixel
		// pages on item 1, the scroll is 480 and the page at left 480 matches. It returns null
		// when no child lines up.
		ShadowLooper.idleMainLooper();
		ViewPager p = pager(a);
		assertTrue(p.getWidth() > 0);
		for (int i = 0; i < p.getChildCount(); i++) {
			View page = p.getChildAt(i);
			if (page.getLeft() == p.getScrollX()) {
				return ((ImageView) page.findViewById(R.id.image_view)).getDrawable();
			}
		}
		return null;
	}

	@Test
	public void textShowsInUtf8AndAfterChoosingGbk() throws Exception {
		File dir = new File(sd, "texts");
		dir.mkdirs();
		File utf8 = new File(dir, "u.txt");
		Files.write(utf8.toPath(), "Grüße, 世界".getBytes("UTF-8"));
		TxtActivity a = openText(utf8);
		assertEquals("Grüße, 世界", text(a));
		assertEquals("u.txt", a.getTitle().toString());

		File gbk = new File(dir, "g.txt");
		Files.write(gbk.toPath(), "中文文本".getBytes("GBK"));
		a = openText(gbk);
		// The GBK bytes, read with the viewer's default decoding, don't give back the original
		// text; choosing GBK from the menu then does.
		assertFalse("中文文本".equals(text(a)));
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(a).clickMenuItem(MenuInfo.TXT_CODE_GBK));
		assertEquals("中文文本", text(a));
	}

	@Test
	public void picturesFromTheFolderView() throws Exception {
		File dir = new File(sd, "pics");
		png(dir, "p1.png", 30, 10);
		png(dir, "p2.png", 40, 20);
		File p3 = png(dir, "p3.png", 50, 30);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		LocalFileManagerFragment f = ZipCompressorTest.openFolder(home, dir);

		// The third picture, opened twice in a row, shows itself in a list of the folder's three.
		ImageViewActivity a = null;
		for (int n = 0; n < 2; n++) {
			ZipCompressorTest.tap(f, p3);
			a = view(shadowOf(home).getNextStartedActivity());
			// The title is the name followed by the position and the count, so "(3/3)" puts p3
			// last among the folder's three pictures.
			assertEquals("p3.png (3/3)", a.getTitle().toString());
			assertEquals(50, shown(a).getIntrinsicWidth());
		}

		// Swipe to the next picture (p2, leftwards), turn it, delete it.
		pager(a).setCurrentItem(1, false);
		// Item 1 holds p2, so the title becomes "(2/3)" and the drawable is 40 wide.
		assertEquals("p2.png (2/3)", a.getTitle().toString());
		assertEquals(40, shown(a).getIntrinsicWidth());
		assertTrue(shadowOf(a).clickMenuItem(MenuInfo.IMAGE_ROTATE_RIGHT));
		// A right turn swaps the sides: the 40 by 20 picture becomes 20 by 40.
		assertEquals(20, shown(a).getIntrinsicWidth());
		assertEquals(40, shown(a).getIntrinsicHeight());
		assertTrue(shadowOf(a).clickMenuItem(MenuInfo.IMAGE_ROTATE_LEFT));
		assertTrue(shadowOf(a).clickMenuItem(MenuInfo.IMAGE_ROTATE_LEFT));
		// Two left turns from 20 wide go first to 40 by 20 and then back to 20 by 40, so the width
		// is 20 again.
		assertEquals(20, shown(a).getIntrinsicWidth());

		assertTrue(shadowOf(a).clickMenuItem(MenuInfo.IMAGE_DELETE));
		// The deletion only happens once the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dir, "p2.png").exists());
		// With p2 removed, the pager's count drops from 3 to 2 and the title's count follows.
		assertEquals(2, pager(a).getAdapter().getCount());
		assertTrue(a.getTitle().toString().endsWith("/2)"));
		assertTrue(ResourceManager.data_ischanged);
	}

	@Test
	public void shareAndDetailsActOnTheShownPicture() throws Exception {
		File pic = png(new File(sd, "one"), "w.png", 12, 8);
		List<OFile> data = new ArrayList<OFile>();
		data.add(new OFile(pic));
		// The cast picks putExtra's Serializable overload for the list.
		Intent intent = new Intent().putExtra("id", 0).putExtra("data", (Serializable) data);
		ImageViewActivity a = view(intent);

		assertTrue(shadowOf(a).clickMenuItem(MenuInfo.IMAGE_SHARE));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The started intent is a chooser; the actual ACTION_SEND intent travels inside it as
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(pic.getAbsolutePath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		assertTrue(shadowOf(a).clickMenuItem(MenuInfo.IMAGE_DETAILS));
		// The details dialog's message has to carry both the 12 by 8 size and the full path.
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details, details.contains("12 x 8") && details.contains(pic.getAbsolutePath()));

		// A decrypted safe-box copy can't be deleted or shared from the viewer.
		a = view(new Intent(intent).putExtra("issafeboxfile", true));
		// RoboMenu lets onCreateOptionsMenu be called directly, so items the activity leaves out
		// can be checked as absent.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(MenuInfo.IMAGE_DELETE));
		assertNull(menu.findItem(MenuInfo.IMAGE_SHARE));
		assertNotNull(menu.findItem(MenuInfo.IMAGE_ROTATE_LEFT));
	}

	@Test
	public void missingFilesShowTheirMessage() throws Exception {
		File gone = new File(sd, "gone.txt");
		// A text file that doesn't exist shows the txt_file_missing string as its content instead
		// of failing.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_file_missing), text(openText(gone)));

		List<OFile> data = new ArrayList<OFile>();
		data.add(new OFile(new File(sd, "gone.png")));
		ImageViewActivity a = view(new Intent().putExtra("id", 0).putExtra("data", (Serializable) data));
		ShadowLooper.idleMainLooper();
		View page = pager(a).getChildAt(0);
		// A picture file that doesn't exist gets a page whose message view is visible.
		assertEquals(View.VISIBLE, page.findViewById(R.id.image_message).getVisibility());
		assertNotNull(a.getTitle());
	}
}
