/*
 * Drives the launch path end to end in one test. It fails if the splash starts nothing within ten
 * seconds, if it starts some other activity, or if the main page lacks the live title or the five
 * tabs. The console lines and the PNG are there for a person to read.
 */
package com.norbero.iuvstab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norbero.iuvstab.hd.activity.MainFragmentActivity;
import com.norbero.iuvstab.hd.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, which plays the phone: launches StartupActivity as the
 * launcher does, lets its 2.5 s timer run, follows its intent to MainFragmentActivity, prints
 * what the window shows and saves a screenshot to target/start-screen.png.
 * Run with the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class StartApp {

	/** Lets the real TabHost run: Robolectric's own shadow would keep the tabs out of the TabWidget. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Empty shadow for TabSpec, paired with RealTabHost, so the tab specs run real code as well.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void start() throws Exception {
		// Same action and category as a launcher start, so the splash gets the intent it would get
		// on a device.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume.
		StartupActivity splash = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		System.out.println("Splash shown: " + splash.getClass().getSimpleName());

		Intent next = null;
		long end = SystemClock.uptimeMillis() + 10000;
		// Polls every 200 ms, idling the main looper so posted work runs, and fails once ten
		// seconds of uptime pass with nothing started.
		while (next == null) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			// Takes the intent off the shadow's queue, so each started activity is seen once.
			next = shadowOf(splash).getNextStartedActivity();
			if (SystemClock.uptimeMillis() > end && next == null) {
				throw new AssertionError("the splash started nothing");
			}
		}
		// Only the target class is checked, not extras or flags.
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());

		// Built from the splash's own intent so it gets the same extras; the splash itself is left
		// as it is.
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = main.findViewById(R.id.navigationbar_module_title);
		TabHost host = main.findViewById(android.R.id.tabhost);
		TabWidget tabs = host.getTabWidget();
		System.out.println("Window title: " + title.getText());
		assertEquals(main.getString(R.string.menu_live_title), title.getText().toString());
		assertEquals(5, tabs.getTabCount());
		System.out.println("Tabs (tag: title):");
		// Walks from the last tab down to 0, so the page is back on the first tab when the
		// screenshot is drawn; the idle after each switch lets the title update before it is
		// printed.
		for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
			host.setCurrentTab(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("  " + i + " " + host.getCurrentTabTag() + ": " + title.getText());
		}

		View root = main.getWindow().getDecorView();
		// Measured and laid out by hand at 1280 x 800 px, which is the qualifier's 1280 x 800 dp
		// at mdpi, so the bitmap matches the window.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 800);
		Bitmap shot = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels into the bitmap.
		root.draw(new Canvas(shot));
		// A relative path from the working directory; if target does not exist, FileOutputStream
		// throws and the test fails.
		File out = new File("target/start-screen.png");
		FileOutputStream os = new FileOutputStream(out);
		// PNG is lossless, so the quality value 100 is ignored.
		shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		// Checks only that something was written, not what the image shows.
		assertTrue(out.length() > 0);
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
