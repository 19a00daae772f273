/*
 * Tests NotificationService as the bridge between pushes, alarms, network changes and the main
 * window. Broadcasts go out, the looper runs, and the test takes the service intent the receiver
 * started and feeds it to a ServiceController by hand. setUp stores one device, Shop, with push on
 * and "snPUSH2" as its id. Each test waits for Shop to log in, then checks the service's work
 * through posted notifications, started activities and services, the play windows and Shop's login
 * state. tearDown stops the play windows before destroying the devices and the database.
 */
package com.norbero.iuvstab.service;

import static com.norbero.iuvstab.hd.activity.MainFragmentActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TabHost;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.StartApp;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.activity.MainFragmentActivity;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.XmlUtil;
import com.norbero.iuvstab.viewdata.AlarmType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class })
public class NotificationServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DBhelper db;
	private DevicesManager dm;

	@Before
	public void setUp() {
		Intents.isStartInit = false;
		Intents.isInitLib = false; // the service starts the app: it loads the devices and logs them in
		MainFragmentActivity.isOnStart = false;
		db = DBhelper.getInstance(app);
		dm = DevicesManager.getInstance(app);
		dm.deleteAllDevices();
		db.insertEyeHomeDevice("Shop", "127.0.0.1", 9000, "snPUSH2", "admin", "123456", 4, 0, "snPUSH2");
		// The manager's device list is filled from the database here, so getEyeHomeDeviceByDevName
		// finds Shop before any activity starts.
		dm.insertDevices(db.getAllDevices());
		dm.getEyeHomeDeviceByDevName("Shop").setUsedPush(true);
	}

	@After
	public void tearDown() {
		PlayVideoViewerManager.getInstance().exitStopAllPlayVideoViews();
		SCDevice.destroyAll();
		dm.deleteAllDevices();
		db.destroy();
	}

	// Builds the push message: the device's uid, the event type as a decimal string and a fixed
	// epoch event time.
	private static Intent push(String uid, int eventType) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("uid", uid);
		push.putExtra("event_type", String.valueOf(eventType));
		push.putExtra("event_time", "1190536113");
		return push;
	}

	@Test
	public void alarmPushPostsANotificationThatOpensTheChannelAndAnUnknownIdIsUnbound() {
		List<AlarmType> types = XmlUtil.readAlarmTypeXML(app);
		int motion = 0;
		// Index of the first alarm type whose English name starts with "Motion"; with none, get
		// throws IndexOutOfBoundsException.
		while (!types.get(motion).getEnName().startsWith("Motion")) {
			motion++;
		}
		// The push arrives as a broadcast; the manifest receiver hands it to the service.
		app.sendBroadcast(push("snPUSH2", (2 << 8) | motion));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver only starts the service; the test builds the service with that intent and
		// runs its start command itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started)
				.create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(types.get(motion).getEnName(), shadowOf(n).getContentTitle().toString());
		assertTrue(shadowOf(n).getContentText().toString().contains("channel:3"));

		// Tapped while Home hides the main window, it brings the window back on that device and channel.
		EyeHomeDevice shop = dm.getEyeHomeDeviceByDevName("Shop");
		await(shop::isLogined);
		ActivityController<MainFragmentActivity> window = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		// Pause and stop put the window in the background, as after Home, before the
		// notification's saved intent is handed back to the service.
		window.pause().stop();
		service.withIntent(shadowOf(n.contentIntent).getSavedIntent()).startCommand(0, 2);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("push", false));
		assertEquals("Shop 2", main.getStringExtra("devicename") + " " + main.getIntExtra("channel", -1));
		// The window is singleTop: the intent comes to onNewIntent, and its Live tab plays that channel.
		window.restart().newIntent(main).resume();
		PlayVideoViewerManager m = PlayVideoViewerManager.getInstance();
		// Window 0 must play Shop's channel 2, with a frame for it.
		await(() -> m.getPlayVideoData(0).isPlayed() && SCDevice.getInstance().getFrame(shop.getDvrId(), 2) != null);
		assertEquals("Shop 2", m.getPlayVideoData(0).getDeviceName() + " " + m.getPlayVideoData(0).getChannel());
		// With it open, the alarm dialog's OK plays its channel there.
		app.sendBroadcast(new Intent("com.raysharp.intent.action.SHOW_ALARM_DIALOG").putExtra("devicename", "Shop")
				.putExtra("channel", 0).putExtra("alarm_type", "Motion").putExtra("msg", "channel:1"));
		shadowOf(Looper.getMainLooper()).idle();
		// OK in the alarm dialog must play channel 0 in window 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_device_ok).performClick();
		await(() -> m.getPlayVideoData(0).getChannel() == 0 && m.getPlayVideoData(0).isPlayed());
		// Back from another app, the window stays on the tab the user left: the tapped alarm is not played again.
		TabHost tabs = (TabHost) window.get().findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(3);
		window.pause().stop().restart().resume();
		// Two seconds of looper time give any delayed tab switch the chance to run before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(3, tabs.getCurrentTab());

		// A push for an id no device has any more asks the push server to unbind it.
		PushServer.bind("snGONE");
		service.withIntent(push("snGONE", motion)).startCommand(0, 3);
		Intent unbind = shadowOf(app).getNextStartedService();
		assertEquals("com.raysharp.intent.action.DISABLE_DEVICE_PUSH", unbind.getAction());
		// The unbind runs in an intent service; handling its intent is what clears the binding.
		Robolectric.buildIntentService(PushRegisterIntentService.class, unbind).create().handleIntent();
		assertFalse(PushServer.isBound("snGONE"));
	}

	@Test
	public void eachLtAlarmNotificationOpensItsOwnChannel() {
		EyeHomeDevice shop = dm.getEyeHomeDeviceByDevName("Shop");
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		await(shop::isLogined);
		shop.setP2pType(2);
		// One LT message for each of channels 1 and 2, each with its own start id; both channels
		// must be found among the notifications' intents, so neither notification may replace the
		// other's.
		for (int ch = 1; ch <= 2; ch++) {
			service.withIntent(new Intent("com.raysharp.intent.action.PROGRESS_LT_MSG").putExtra("device_name", "Shop")
					.putExtra("event_channel", String.valueOf(ch)).putExtra("event_type", "Motion")
					.putExtra("event_time", "1190536113")).startCommand(0, ch);
		}
		Set<Integer> opened = new HashSet<>();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			opened.add(shadowOf(n.contentIntent).getSavedIntent().getIntExtra("channel", -1));
		}
		assertEquals(new HashSet<>(Arrays.asList(1, 2)), opened);
	}

	@Test
	public void networkLossAndReturnLogsTheDevicesOutAndBackIn() {
		EyeHomeDevice shop = dm.getEyeHomeDeviceByDevName("Shop");
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		await(shop::isLogined);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network type the manager knows is reported down, with one broadcast each.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			networkChanged(service, info.getType(), false);
		}
		assertFalse(shop.isLogined());
		// After the loss Shop is logged out and initUserParameter returns -1 for its id, yet the
		// device stays in the list.
		assertEquals(-1, SCDevice.getInstance().initUserParameter(shop.getDvrId()));
		assertEquals(1, dm.getAllDevices().length);

		// Wi-Fi coming back alone must log Shop in again.
		networkChanged(service, ConnectivityManager.TYPE_WIFI, true);
		await(shop::isLogined);
	}

	/** The system's connectivity broadcast, handed by the manifest receiver to the service. */
	private void networkChanged(ServiceController<NotificationService> service, int type, boolean up) {
		// The shadow reports this network type as connected or disconnected; the broadcast runs on
		// the main looper, its receiver starts the service, and that intent goes to the service's
		// start command.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
				ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
	}
}
