/*
 * Walks the app's launch under Robolectric, starting from the launcher intent. The splash screen
 * finishes after about a second and names the next activity. On a fresh state that is Whatsnew,
 * whose start button leads to HomeActivity; the next launch goes straight to HomeActivity. Each
 * screen reached is drawn from its window's decor view into a PNG under screens/, relative to the
 * working directory. Native graphics mode is what makes that drawing produce real pixels.
 */
package com.velvatra.filemaster;

import static com.velvatra.filemaster.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher entry on a first and a later start. This is also the README's
 * start command: it writes a PNG of each screen it reaches to screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestSupport.resetStatics();
	}

	/**
	 * The bitmap takes the decor view's laid-out size, so the activity must already be set up. A
	 * zero width or height makes createBitmap throw. PNG is lossless, so the quality of 100 has no
	 * effect.
	 */
	static void shot(Activity a, String name) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		File dir = new File("screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Starts the manifest's launcher entry and returns the screen it leads to after its second. */
	Intent launch(String shotName) throws Exception {
		// The manifest decides which activity the launcher intent targets; the next line pins it
		// to SplashActivity.
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		if (shotName != null)
			shot(splash, shotName);
		// Advances the main looper's clock by one second so the splash screen's delayed move to
		// the next screen runs.
		idle(1000);
		assertTrue(splash.isFinishing());
		// Takes the oldest intent from the shadow's queue of started activities, so each started
		// intent can be read only once.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsWhatsnewThenLaterStartsShowHomeWithTabsAndLeftMenu() throws Exception {
		// No activity has been built yet at this point, so the image loader must already be set up
		// by the application's creation.
		assertTrue(ImageLoader.getInstance().isInited());

		Intent next = launch("1-splash");
		assertEquals(Whatsnew.class.getName(), next.getComponent().getClassName());
		Whatsnew whatsnew = Robolectric.buildActivity(Whatsnew.class, next).setup().get();
		shot(whatsnew, "2-whatsnew");
		whatsnew.findViewById(R.id.whatsnew_start).performClick();
		assertEquals(HomeActivity.class.getName(),
				shadowOf(whatsnew).getNextStartedActivity().getComponent().getClassName());
		assertTrue(whatsnew.isFinishing());

		// The first run has left the first-start state behind, so the splash screen now names
		// HomeActivity instead of Whatsnew.
		next = launch(null);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		idle(200);
		TabPageIndicator tabs = (TabPageIndicator) home.findViewById(R.id.indicator);
		assertTrue(tabs.isShown());
		// The indicator's first child is the layout that holds one view per tab, so this checks
		// for at least three tabs.
		assertTrue(((android.view.ViewGroup) tabs.getChildAt(0)).getChildCount() >= 3);
		assertFalse(home.getSlidingMenu().isFirstMenuShowing());
		shot(home, "3-home");

		// The left menu opens by itself shortly after the start.
		idle(1500);
		assertTrue(home.getSlidingMenu().isFirstMenuShowing());
		ListView menu = (ListView) home.findViewById(R.id.leftmenulist);
		assertTrue(menu.isShown());
		assertTrue(menu.getAdapter().getCount() > 10);
		// The menu has just opened, so a fresh layout pass runs before the screenshot is drawn.
		home.getWindow().getDecorView().requestLayout();
		idle(10);
		shot(home, "4-leftmenu");
	}
}
