/*
 * Checks that the alarm page lists only devices with a push id, and that its push switch binds and
 * unbinds that id with PushServer. setUp resets the start flag, builds a plain Activity and
 * empties the device manager. Each test must assign page, because tearDown stops its refresh timer
 * and calls onStop before clearing devices and destroying the database. Flipping the switch starts
 * PushRegisterIntentService, which the test runs by hand before checking the binding, the wait
 * dialog and the push flag both in memory and in the database.
 */
package com.norbero.iuvstab.hd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.customwidget.ProgressDialog;
import com.norbero.iuvstab.customwidget.Switch;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.service.PushRegisterIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerLayoutTest {
	private Activity act;
	private DBhelper db;
	private DevicesManager dm;
	private AlarmManagerLayout page;

	@Before
	public void setUp() {
		Intents.isStartInit = false;
		act = Robolectric.setupActivity(Activity.class);
		db = DBhelper.getInstance(act);
		dm = DevicesManager.getInstance(act);
		dm.deleteAllDevices();
	}

	@After
	public void tearDown() {
		page.cancelRefreshConnStatusTimer();
		page.onStop();
		dm.deleteAllDevices();
		db.destroy();
	}

	/** Runs the registration service as the system would for the intent the page started. */
	private void runStartedService() {
		// Robolectric only records started services, so the intent is taken and handled directly.
		// idle() then delivers whatever the service posted to the main looper.
		Intent started = shadowOf(act).getNextStartedService();
		Robolectric.buildIntentService(PushRegisterIntentService.class, started).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchingPushOnBindsTheDeviceIdAndOffUnbindsIt() {
		db.insertEyeHomeDevice("Shop", "", 0, "snPUSH1", "admin", "", 4, 1, "snPUSH1");
		db.insertEyeHomeDevice("Office", "10.0.0.2", 9000, "", "admin", "", 4, 0, "");
		// The manager is filled from the database rows, so the page's devices and the stored rows
		// are the same devices.
		dm.insertDevices(db.getAllDevices());
		page = new AlarmManagerLayout(act);
		act.setContentView(page);
		// The page is a view, not an activity, so its onResume is called by hand before its list
		// is read.
		page.onResume();
		ListView list = (ListView) page.findViewById(R.id.alarmlistview);
		assertEquals(1, list.getAdapter().getCount()); // only the device with a push id
		View row = list.getAdapter().getView(0, null, list);
		Switch push = (Switch) row.findViewById(R.id.alarm_push_switch);

		// Switching on is checked in three places: PushServer's binding, the manager's device flag
		// and the first database row. All three must be cleared again after switching off.
		push.setChecked(true);
		runStartedService();
		assertTrue(PushServer.isBound("snPUSH1"));
		// The latest dialog must be the page's ProgressDialog and already dismissed, showing the
		// page both waited and closed the wait once the service had run.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		assertTrue(shadowOf(wait).hasBeenDismissed());
		assertTrue(dm.getEyeHomeDeviceByDevName("Shop").isUsedPush());
		assertTrue(db.getDeviceList().get(0).isUsedPush());

		push.setChecked(false);
		runStartedService();
		assertFalse(PushServer.isBound("snPUSH1"));
		assertFalse(dm.getEyeHomeDeviceByDevName("Shop").isUsedPush());
		assertFalse(db.getDeviceList().get(0).isUsedPush());
	}
}
