/*
 * Drives device login and logout through DevicesManager and checks each outcome in three places:
 * the device's own state, the last Message the manager posts to the add-device handler, and the
 * last login-change broadcast for that dvrId. setUp resets the manager singleton so each test gets
 * a new instance. That instance is wired to a handler that copies every message into msgs.
 * tearDown clears SCDevice, the database and the Intents start flag. Logins run on their own
 * threads, so tests call await before asserting, and await then drains the main looper where
 * messages and broadcasts are delivered.
 */
package com.norbero.iuvstab.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.hd.activity.MainFragmentActivityTest;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Device login and logout through DevicesManager against the stand-in recorders (stubs/recorders.properties). */
@RunWith(RobolectricTestRunner.class)
public class DevicesManagerLoginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Message> msgs = new ArrayList<Message>();
	private DevicesManager dm;

	@Before
	public void setUp() throws Exception {
		// Clearing the static mInstance field makes getInstance build a new manager, so devices
		// and the handler from an earlier test do not carry over.
		Field f = DevicesManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		dm = DevicesManager.getInstance(app);
		dm.setAddDevHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				// The message is copied because the looper recycles the original after
				// handleMessage returns; keeping m itself could leave its fields overwritten
				// later.
				msgs.add(Message.obtain(m));
			}
		});
	}

	@After
	public void tearDown() {
		SCDevice.destroyAll();
		DBhelper.getInstance(app).destroy();
		Intents.isStartInit = false;
	}

	/**
	 * The device is only inserted into the manager, not logged in. An empty ddns string switches
	 * DDNS off and any other string switches it on.
	 */
	private EyeHomeDevice device(int id, String ip, String ddns, String user, String pwd) {
		EyeHomeDevice d = new EyeHomeDevice();
		d.setDvrId(id);
		d.setDeviceName("dev" + id);
		d.setDeviceIP(ip);
		d.setDevicePort(9000);
		d.setDdnsid(ddns);
		d.setUseDDNSid(ddns.length() > 0);
		d.setUsrName(user);
		d.setUsrPassword(pwd);
		dm.insertDevice(d);
		return d;
	}

	/**
	 * The threads must finish before idle(), or the messages and broadcasts they post to the main
	 * looper would not yet be in msgs or the broadcast list when assertions read them.
	 */
	private void await(EyeHomeDevice... devs) {
		for (EyeHomeDevice d : devs)
			MainFragmentActivityTest.await(() -> !d.isLoginThreadRunning());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last login-change broadcast status of a device, -99 when none. */
	private int status(int dvrId) {
		// Broadcasts are scanned oldest first, so each match overwrites s. A matching broadcast
		// without a status extra reads as 0.
		int s = -99;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().equals("com.norbero.iuvstabhd.LOGIN_DATA_CHANGE") && i.getIntExtra("dvrId", 0) == dvrId)
				s = i.getIntExtra("status", 0);
		return s;
	}

	/**
	 * Returns null when no message carries this dvrId, so the callers' .what or .arg1 access would
	 * then throw.
	 */
	private Message msg(int dvrId) {
		Message last = null;
		for (Message m : msgs)
			if (m.arg2 == dvrId)
				last = m;
		return last;
	}

	@Test
	public void savedDeviceLogsInAtStartWithFourChannels() throws Exception {
		// The test clears the database and start flag itself before inserting, so loading sees
		// exactly the one saved row.
		DBhelper.getInstance(app).destroy();
		Intents.isStartInit = false;
		DBhelper.getInstance(app).insertEyeHomeDevice("office", "127.0.0.1", 9000, "", "admin", "123456", 0, 0, "");
		AppUtil.init(app);
		// The test never calls deviceLogin, so the success asserted below shows that loading saved
		// devices also starts their logins.
		AppUtil.loadAllDevicesFromDB(app);
		EyeHomeDevice d = dm.getEyeHomeDeviceByDevName("office");
		await(d);
		assertTrue(d.isLogined());
		assertEquals(4, d.getChannelNum());
		assertEquals(4, d.getLoginRsp().getChannelNum());
		assertEquals(PlayInfo.NetMsgLoginSuccess.getValue(), d.getConnectStatus());
		// A successful login is reported as message 601 with res 1 in its bundle.
		assertEquals(601, msg(d.getDvrId()).what);
		assertEquals(1, msg(d.getDvrId()).getData().getInt("res"));
		assertEquals(PlayInfo.NetMsgLoginSuccess.getValue(), status(d.getDvrId()));
	}

	@Test
	public void failuresEndInTheirOwnCodes() throws Exception {
		EyeHomeDevice pwd = device(2, "127.0.0.1", "", "admin", "wrong");
		EyeHomeDevice user = device(3, "127.0.0.1", "", "nobody", "123456");
		EyeHomeDevice addr = device(4, "127.0.0.9", "", "admin", "123456");
		EyeHomeDevice ddns = device(5, "", "NB9999999999", "admin", "admin");
		// A device with neither IP nor DDNS id is refused at once with -1. The four with an
		// address return 0, and their failures are only reported later, after await.
		assertEquals(-1, dm.deviceLogin(device(6, "", "", "admin", "123456")));
		for (EyeHomeDevice d : new EyeHomeDevice[] { pwd, user, addr, ddns })
			assertEquals(0, dm.deviceLogin(d));
		await(pwd, user, addr, ddns);
		// Codes in dvrId order 2 to 5, read as codes[id - 2]: wrong password, unknown user, then
		// connect failure for both the unreachable IP and the unknown DDNS id.
		int[] codes = { PlayInfo.NetMsgLoginPasswordError.getValue(), PlayInfo.NetMsgLoginNoUserName.getValue(),
				PlayInfo.NetMsgConnectFail.getValue(), PlayInfo.NetMsgConnectFail.getValue() };
		for (int id = 2; id <= 5; id++) {
			EyeHomeDevice d = dm.getEyeHomeDeviceByDvrID(id);
			assertFalse(d.isLogined());
			assertEquals(codes[id - 2], d.getConnectStatus());
			// Failures arrive as message 602, with the code in arg1 and a close flag set in the
			// bundle.
			assertEquals(602, msg(id).what);
			assertEquals(codes[id - 2], msg(id).arg1);
			assertTrue(msg(id).getData().getBoolean("close"));
			assertEquals(codes[id - 2], status(id));
		}
		// The unreachable address is expected to have been tried three times before the failure
		// was reported.
		assertEquals(3, addr.getConnectCount());
	}

	@Test
	public void logoutAndLoginAllChangeStates() throws Exception {
		EyeHomeDevice a = device(7, "127.0.0.1", "", "admin", "123456");
		EyeHomeDevice b = device(8, "", "NB0000000001", "admin", "admin");
		// Both devices log in; device 8 logs in through its DDNS id and reports 8 channels,
		// against 4 for the IP device.
		dm.loginAllDev(app);
		await(a, b);
		assertTrue(a.isLogined() && b.isLogined());
		assertEquals(8, b.getChannelNum());

		// No await follows, so logoutAllDevicesNoDel must log out synchronously. It keeps both
		// devices listed and broadcasts NetMsgLoginFail for each.
		dm.logoutAllDevicesNoDel();
		assertFalse(a.isLogined() || b.isLogined());
		assertEquals(2, dm.getAllDevices().length);
		assertEquals(PlayInfo.NetMsgLoginFail.getValue(), status(7));
		assertEquals(PlayInfo.NetMsgLoginFail.getValue(), status(8));
		// After logout SCDevice holds no session for device 7, so initUserParameter returns -1.
		assertEquals(-1, SCDevice.getInstance().initUserParameter(7));

		// A second round shows that logged-out devices can log in again.
		dm.loginAllDev(app);
		await(a, b);
		assertTrue(a.isLogined() && b.isLogined());
		assertEquals(PlayInfo.NetMsgLoginSuccess.getValue(), status(8));

		// deviceLogout affects only the given device; b stays logged in.
		dm.deviceLogout(a);
		assertFalse(a.isLogined());
		assertTrue(b.isLogined());
		assertEquals(PlayInfo.NetMsgLoginFail.getValue(), status(7));
	}
}
