/*
 * Drives the main window under Robolectric at a landscape tablet size, using the StartApp tab host
 * shadows so tab clicks switch pages. setUp clears the Intents flags, runs AppUtil.startInit,
 * empties the device list, builds the activity through resume and drains the main looper. tearDown
 * stops every play view, destroys all SCDevice state, empties the devices and destroys the
 * database, so each test starts from nothing. The static idle and await helpers are also imported
 * by the other test classes in this package. Tests reach pages only by clicking, so the fragments'
 * own wiring runs as it does for a user.
 */
package com.norbero.iuvstab.hd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.StartApp;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.hd.customwigdet.SettingHeadLayout;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The main window: its five tabs, a device added in Settings played on Live, the QR result, the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class })
public class MainFragmentActivityTest {
	// Kept so the lifecycle can be stepped by hand; the QR test destroys this controller and
	// replaces it with a new one for the rebuilt window.
	private ActivityController<MainFragmentActivity> ctl;
	private MainFragmentActivity act;
	private TabHost tabs;

	@Before
	public void setUp() {
		// Both flags are static and outlive a test, so they are cleared before startInit; the exit
		// test later waits for isDeInitLib to turn true.
		Intents.isStartInit = false;
		Intents.isDeInitLib = false;
		AppUtil.startInit(RuntimeEnvironment.getApplication());
		// Emptied before the activity is built so the window opens with no devices.
		DevicesManager.getInstance(RuntimeEnvironment.getApplication()).deleteAllDevices();
		ctl = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		act = ctl.get();
		tabs = (TabHost) act.findViewById(android.R.id.tabhost);
		// idle(0) runs only the tasks already due, without moving the looper clock.
		idle(0);
	}

	@After
	public void tearDown() {
		// Play views are stopped before the device connections and the database are torn down
		// beneath them.
		PlayVideoViewerManager.getInstance().exitStopAllPlayVideoViews();
		SCDevice.destroyAll();
		DevicesManager.getInstance(act).deleteAllDevices();
		DBhelper.getInstance(act).destroy();
		// Reset because the exit test leaves it true.
		Intents.isDeInitLib = false;
	}

	// Advances the paused main looper's clock by ms and runs every task due by then; with 0 it
	// runs only what is already due.
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The tests' one wait: sleeps and runs the main looper until done holds, fails after 15 s. */
	public static void await(BooleanSupplier done) {
		// The check comes first, so a condition that already holds costs no sleep; 300 rounds of
		// 50 ms make the 15 s limit.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("waited 15 s", i < 300);
			try {
				// The real sleep gives background threads time, while idle(50) moves the looper
				// clock by the same 50 ms so delayed posts fire too.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of looping on.
				throw new AssertionError(e);
			}
			idle(50);
		}
	}

	private String title() {
		// Each tab writes its own title into this navigation bar field.
		return ((TextView) act.findViewById(R.id.navigationbar_module_title)).getText().toString();
	}

	private void openTab(int i) {
		// Clicking the tab view makes the TabHost's own listener run; idle(0) then lets the
		// fragment transaction it posts take effect.
		tabs.getTabWidget().getChildTabViewAt(i).performClick();
		idle(0);
	}

	/** Settings, then the head bar's Add, as a user opens the add page. */
	private SettingDeviceLinearLayout openAddPage() {
		openTab(4);
		((SettingHeadLayout) act.findViewById(R.id.setting_head_bar)).actionBtn.performClick();
		idle(0);
		// After the click the add page is the first child of the content area; the cast fails if
		// anything else is shown there.
		return (SettingDeviceLinearLayout) ((android.view.ViewGroup) act.findViewById(R.id.setting_items_content)).getChildAt(0);
	}

	@Test
	public void eachTabOpensItsFragmentAndTitle() {
		String[] tags = { "live", "playback", "localplay", "picture", "setting" };
		int[] titles = { R.string.menu_live_title, R.string.menu_playback_title, R.string.menu_localvideo_title,
				R.string.menu_picture_title, R.string.menu_configuration_title };
		// Walks from Settings (4) back to Live (0), so every tab is entered from another tab
		// rather than being the one shown at start.
		for (int i = tags.length - 1; i >= 0; i--) {
			openTab(i);
			Fragment f = act.getSupportFragmentManager().findFragmentByTag(tags[i]);
			// The shown fragment must be added, not detached, and have its view inside the
			// hierarchy.
			assertTrue(tags[i], f.isAdded() && !f.isDetached() && f.getView().getParent() != null);
			assertEquals(act.getString(titles[i]), title());
			for (String other : tags) {
				Fragment o = act.getSupportFragmentManager().findFragmentByTag(other);
				// Every other tag is either never created or detached, so only one tab's fragment
				// is live at a time.
				assertTrue(o == f || o == null || o.isDetached());
			}
		}
	}

	@Test
	public void scannedQrCodeLandsInTheAddPage() {
		// The window is rebuilt while the scanner is open: the old one lets its receiver go, the
		// new one takes the result although the page it was meant for is gone.
		openAddPage().findViewById(R.id.openCameraBut).performClick();
		// The scanner never runs; only its request intent is kept so a result can be delivered for
		// it later.
		ShadowActivity.IntentForResult scan = shadowOf(act).getNextStartedActivityForResult();
		Bundle state = new Bundle();
		// State is saved before destroy, as on a configuration change, so the new window can be
		// created from it.
		ctl.pause().stop().saveInstanceState(state).destroy();
		// After destroy no LocalBroadcastReceiver of the old window may still be registered.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(w.getBroadcastReceiver() instanceof MainFragmentActivity.LocalBroadcastReceiver);
		}
		// The new window is created, started and restored but not resumed, so the result below
		// arrives before onResume, in the order Android uses.
		ctl = Robolectric.buildActivity(MainFragmentActivity.class).create(state).start().restoreInstanceState(state)
				.postCreate(state);
		act = ctl.get();
		tabs = (TabHost) act.findViewById(android.R.id.tabhost);
		// This delivers a result for a request the rebuilt window never made; any exception here
		// fails the test.
		shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("decode_content", "NB0000000001"));
		ctl.resume();
		idle(0);

		// In the new window a scan lands in its add page.
		SettingDeviceLinearLayout page = openAddPage();
		page.findViewById(R.id.openCameraBut).performClick();
		scan = shadowOf(act).getNextStartedActivityForResult();
		// Pausing and stopping before the result, then restarting, mirrors the window going behind
		// the scanner and coming back.
		ctl.pause().stop();
		shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("decode_content", "NB0000000001"));
		ctl.restart().start().resume();
		idle(0);
		// The page opened in this window must show the decoded id in its device id field.
		assertEquals("NB0000000001", ((TextView) page.findViewById(R.id.dev_ddns_id_text)).getText().toString());
	}

	@Test
	public void addedDeviceIsPlayedOnLiveThenBackAsksAndOkTearsDown() throws Exception {
		SettingDeviceLinearLayout page = openAddPage();
		((EditText) page.findViewById(R.id.dev_name_text)).setText("Office");
		((Spinner) page.findViewById(R.id.dev_login_mode_spinner)).setSelection(1);
		// Lets the login mode spinner's selection callback run before the IP and password are
		// typed.
		idle(0);
		((EditText) page.findViewById(R.id.dev_ip_text)).setText("127.0.0.1");
		((EditText) page.findViewById(R.id.dev_passwd_text)).setText("123456");
		((SettingHeadLayout) act.findViewById(R.id.setting_head_bar)).actionBtn.performClick();
		PlayVideoViewerManager m = PlayVideoViewerManager.getInstance();
		// Saving switches to the Live tab and starts playing the first view; both must hold before
		// the checks.
		await(() -> act.getString(R.string.menu_live_title).equals(title()) && m.getPlayVideoData(0).isPlayed());
		// The four play slots hold channels 0 to 3 of the new device, e.g. slot 2 reads "Office
		// 2".
		for (int i = 0; i < 4; i++) {
			assertEquals("Office " + i, m.getPlayVideoData(i).getDeviceName() + " " + m.getPlayVideoData(i).getChannel());
		}
		int dvrId = m.getPlayVideoData(0).getDvrId();
		// Waits until SCDevice holds a frame for that device's channel 0.
		await(() -> SCDevice.getInstance().getFrame(dvrId, 0) != null);
		// Kept to prove after the exit that a different DBhelper instance is handed out.
		DBhelper db = DBhelper.getInstance(act);

		act.onBackPressed();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.delete_device_cancel).performClick();
		// Cancel closes the dialog and the window does not start finishing.
		assertFalse(exit.isShowing() || act.isFinishing());

		act.onBackPressed();
		// The same dialog object shows again on the second back press.
		assertTrue(exit.isShowing());
		SecurityManager sm = System.getSecurityManager();
		Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<String> exited = new AtomicReference<>();
		// The SecurityException thrown on exit may end up on another thread; this handler keeps it
		// from surfacing there.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
		});
		// checkExit records the status and throws, so System.exit does not end the test JVM; the
		// empty checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				exited.set("exit " + status);
				throw new SecurityException(exited.get());
			}

			public void checkPermission(java.security.Permission p) {
			}
		});
		try {
			exit.findViewById(R.id.delete_device_ok).performClick();
			idle(0);
			// The exit may happen off the main thread, so the test waits until a status is
			// recorded.
			await(() -> exited.get() != null);
		} finally {
			// Both the security manager and the handler are put back even if the wait fails.
			System.setSecurityManager(sm);
			Thread.setDefaultUncaughtExceptionHandler(crash);
		}
		// Status 0, then the play slot released, the library marked deinitialised, the frame gone,
		// no devices left and a new database instance.
		assertEquals("exit 0", exited.get());
		assertFalse(m.getPlayVideoData(0).isUsed());
		await(() -> Intents.isDeInitLib);
		assertNull(SCDevice.getInstance().getFrame(dvrId, 0));
		assertNull(DevicesManager.getInstance(act).getAllDevices());
		assertNotSame(db, DBhelper.getInstance(act));
	}
}
