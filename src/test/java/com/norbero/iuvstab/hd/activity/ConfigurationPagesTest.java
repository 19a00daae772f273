/*
 * Drives the remote configuration pages by posting messages to SettingFragment's private handler,
 * and checks saved values by reading them back through SCDevice. setUp hosts the fragment, takes
 * its handler by reflection, empties the device manager and logs in device 1 as admin, so every
 * page has a live session. send, click and tapRow each end in page(), which drains the main looper
 * and returns the first child of setting_items_content; tests assert its class to follow
 * navigation. Each write is checked by calling an SCDevice init method for dvrId 1 before its
 * getter.
 */
package com.norbero.iuvstab.hd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.stub.DeviceLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The remote configuration pages, driven from SettingFragment's handler, on the stand-in's 4-channel recorder. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationPagesTest {
	private FragmentActivity activity;
	private Handler handler;
	/**
	 * The shared SCDevice is used to reload and read parameters after a page has saved them.
	 */
	private final SCDevice sc = SCDevice.getInstance();

	private static EyeHomeDevice login(int id, String user, String pwd) throws Exception {
		EyeHomeDevice dev = new EyeHomeDevice();
		dev.setDvrId(id);
		dev.setDeviceName("DVR" + id);
		dev.setDeviceIP("127.0.0.1");
		dev.setDevicePort(9000);
		dev.setUsrName(user);
		dev.setUsrPassword(pwd);
		DevicesManager.getInstance(null).insertDevice(dev);
		DevicesManager.getInstance(null).deviceLogin(dev);
		MainFragmentActivityTest.await(() -> !dev.isLoginThreadRunning());
		return dev;
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(FragmentActivity.class);
		SettingFragment fragment = new SettingFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// The handler is private, so reflection is the only way to post the same message codes the
		// fragment handles.
		Field f = SettingFragment.class.getDeclaredField("mHandler");
		f.setAccessible(true);
		handler = (Handler) f.get(fragment);
		DevicesManager.getInstance(activity).deleteAllDevices();
		assertTrue(login(1, "admin", "123456").isLogined());
	}

	private View send(int what, String devName) {
		Message msg = handler.obtainMessage(what);
		if (devName != null) {
			// Pages find their device under the "devicename" key. A null name sends the message
			// without it, as 907 does to open device selection.
			msg.getData().putString("devicename", devName);
		}
		handler.sendMessage(msg);
		return page();
	}

	private View page() {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ViewGroup) activity.findViewById(R.id.setting_items_content)).getChildAt(0);
	}

	private View click(int id) {
		activity.findViewById(id).performClick();
		return page();
	}

	/**
	 * The listener is called directly so the page reacts at once rather than after a later layout
	 * pass. A spinner without a listener just keeps the new position.
	 */
	private void select(int id, int position) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		spinner.setSelection(position);
		if (spinner.getOnItemSelectedListener() != null) {
			spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		}
	}

	private View tapRow(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		// No row view is passed, so item handlers here can rely only on the position.
		list.performItemClick(null, position, position);
		return page();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void selectionMenuAndInfo() {
		assertTrue(send(907, null) instanceof ConfSelDeviceLayout);
		assertTrue(tapRow(R.id.devicelistview, 0) instanceof ConfigurationLayout);
		assertTrue(tapRow(R.id.mainmenulistview, 0) instanceof ConfInfoLayout);
		// The info fields show what the recorder reports, "DVR4", not the name "DVR1" the device
		// was given in the manager.
		assertEquals("DVR4", text(R.id.info_device_name_edittext));
		assertEquals("DVR", text(R.id.info_device_type_edittext));
		assertEquals("HW1.0", text(R.id.info_hardware_ver_edittext));
		assertEquals("SW1.0", text(R.id.info_software_ver_edittext));
	}

	@Test
	public void liveNameSavesAndCopiesToOtherChannels() {
		assertTrue(send(910, "DVR1") instanceof ConfLiveLayout);
		// Only the selected channel, index 1, is renamed and saved; channel 0 keeps "CH1".
		select(R.id.live_channel_spinner, 1);
		((EditText) activity.findViewById(R.id.live_name_edittext)).setText("Door");
		click(R.id.live_save_channels_info);
		// The init call comes before the getter so the read reflects what the save stored.
		sc.initLiveParameter(1);
		assertEquals("Door", sc.getLiveParameter(1).get(1).getChannelName());
		assertEquals("CH1", sc.getLiveParameter(1).get(0).getChannelName());

		// On the copy page, rows 2 and 3 are tapped to mark them. The action button returns to the
		// live page, and the name reaches channels 2 and 3 only after a second save.
		assertTrue(click(R.id.live_copy_channels_info) instanceof ConfCopyChannelLayout);
		tapRow(R.id.conf_copy_channel_listview, 2);
		tapRow(R.id.conf_copy_channel_listview, 3);
		// With rows marked, the action button must carry the copy label.
		assertEquals(activity.getString(R.string.conf_copy_btn_text), text(R.id.action_btn));
		assertTrue(click(R.id.action_btn) instanceof ConfLiveLayout);
		click(R.id.live_save_channels_info);
		sc.initLiveParameter(1);
		assertEquals("Door", sc.getLiveParameter(1).get(2).getChannelName());
		assertEquals("Door", sc.getLiveParameter(1).get(3).getChannelName());
	}

	@Test
	public void streamsAndScheduleSaveAndReadBack() {
		send(914, "DVR1");
		select(R.id.mainstream_channel_spinner, 1);
		// Spinner positions read back as stored values here: resolution position 2 on channel 1
		// gives video 2, and fps position 3 on channel 0 gives fps 3.
		select(R.id.mainstream_resolution_spinner, 2);
		click(R.id.mainstream_save_channels_info);
		sc.initMainStreamParameter(1);
		assertEquals(2, sc.getMainStreamParameter(1).get(1).getVideo());
		send(913, "DVR1");
		select(R.id.substream_fps_spinner, 3);
		click(R.id.substream_save_channels_info);
		sc.initSubStreamParameter(1);
		assertEquals(3, sc.getSubStreamParameter(1).get(0).getFps());

		// Channel 4 records nothing; Tuesday 2024-01-02 10:00-11:00 becomes a motion recording.
		assertEquals(0, sc.searchDay(1, 3, 2024, 1, 2, 0).getSegments().size());
		ConfScheduleLayout page = (ConfScheduleLayout) send(915, "DVR1");
		// Channel position 3 and week position 2 are chosen, then the hour-10 row is set to 2. The
		// schedule array is read as [channel][day][hour].
		select(R.id.schedule_channel_spinner, 3);
		select(R.id.schedule_week_spinner, 2);
		// Child 10 of channel_layout is taken as the hour-10 row and its child 1 as that row's
		// value spinner, so the test depends on this layout order.
		Spinner hour = (Spinner) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.channel_layout)).getChildAt(10)).getChildAt(1);
		hour.setSelection(2);
		click(R.id.schedule_save_channels_info);
		sc.initScheduleParameter(1);
		assertEquals(2, sc.getSchedule(1)[3][2][10]);
		assertEquals(1, sc.searchDay(1, 3, 2024, 1, 2, 0).getSegments().size());
	}

	@Test
	public void networkRequiresTheGateway() {
		send(916, "DVR1");
		((EditText) activity.findViewById(R.id.network_gateway_edittext)).setText("");
		// An empty gateway is refused with the save_network_gateway_null toast. Only the second
		// save, with a gateway, succeeds and reads back.
		click(R.id.conf_network_save_channels_info);
		assertEquals(activity.getString(R.string.save_network_gateway_null), ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.network_gateway_edittext)).setText("10.0.0.1");
		click(R.id.conf_network_save_channels_info);
		assertEquals(activity.getString(R.string.save_network_data_successful), ShadowToast.getTextOfLatestToast());
		sc.initNetworkParameter(1);
		assertEquals("10.0.0.1", sc.getNetworkParameter(1).getGateway());
	}

	@Test
	public void userPasswordEditWorksAtLogin() throws Exception {
		// Row 1 of the user list is "guest"; its password is changed through the dialog, and both
		// fields must hold the same text.
		send(917, "DVR1");
		assertTrue(tapRow(R.id.conf_user_list, 1) instanceof ConfUserEditLayout);
		assertEquals("guest", text(R.id.user_user_name_edittext));
		click(R.id.user_password_layout);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.update_password)).setText("newpw1");
		((EditText) dialog.findViewById(R.id.update_check_password)).setText("newpw1");
		dialog.findViewById(R.id.updatepasswd_ok).performClick();
		page();
		click(R.id.user_edit_save_user_info);
		assertEquals(activity.getString(R.string.save_user_data_success), ShadowToast.getTextOfLatestToast());
		// Logging in again as guest under a new dvrId with the new password shows the change
		// reached the recorder.
		assertTrue(login(2, "guest", "newpw1").isLogined());
	}

	@Test
	public void userListFollowsTheDevice() throws Exception {
		// This device logs in by DDNS id. The test waits for isLogined itself rather than for the
		// thread to end.
		EyeHomeDevice nvr = new EyeHomeDevice();
		nvr.setDvrId(3);
		nvr.setDeviceName("NVR");
		nvr.setUseDDNSid(true);
		nvr.setDdnsid("NB0000000001");
		nvr.setUsrName("admin");
		nvr.setUsrPassword("admin");
		DevicesManager.getInstance(null).insertDevice(nvr);
		DevicesManager.getInstance(null).deviceLogin(nvr);
		MainFragmentActivityTest.await(nvr::isLogined);
		// Showing DVR1's list and then NVR's leaves one row, so the page reloads its users for the
		// device named in each message.
		send(917, "DVR1");
		send(917, "NVR");
		assertEquals(1, ((ListView) activity.findViewById(R.id.conf_user_list)).getCount());
		// a device the manager does not know keeps the rows, and a tap on one does nothing
		send(917, "DVR9");
		// For the unknown DVR9 the earlier rows stay, and a tap leaves the user list page in
		// place.
		assertTrue(tapRow(R.id.conf_user_list, 0) instanceof ConfUserLayout);
	}

	@Test
	public void ioAlarmTypeAndAlarmOut() {
		send(801, "DVR1");
		select(R.id.alarm_type_spinner, 1);
		// The alarm-type page saves through a button that reuses the id live_save_channels_info.
		click(R.id.live_save_channels_info);
		sc.initIoAlarmTypeParameter(1);
		assertEquals(1, sc.getIoAlarmTypeDataList(1).get(0).getAlarmtype());

		// Message 1114 names its device under "devname", not "devicename". It sets alarm output 1
		// on the recorder for the given channel.
		Message msg = handler.obtainMessage(1114);
		msg.getData().putString("devname", "DVR1");
		msg.getData().putInt("channel", 1);
		msg.getData().putInt("alarmout", 1);
		handler.sendMessage(msg);
		page();
		assertEquals(1, DeviceLib.recorder(1).alarmOut[1]);

		// the remote menu of a device the manager does not know ignores a tap
		RemoteSettingConfigurationLayout menu = new RemoteSettingConfigurationLayout(activity, handler);
		Bundle data = new Bundle();
		data.putString("devicename", "DVR9");
		// The menu is built directly with an unknown device name; the tap passes as long as
		// nothing throws.
		menu.onResume(data);
		((ListView) menu.findViewById(R.id.mainmenulistview)).performItemClick(null, 0, 0);
	}

	@Test
	public void ioAlarmTypeReportsALostSession() {
		// The recorder session is dropped while the manager still counts device 1 as logged in.
		// Loading then shows msg_refresh_failed, and saving shows msg_save_failed.
		DeviceLib.logout(1);
		send(801, "DVR1");
		assertEquals(activity.getString(R.string.msg_refresh_failed), ShadowToast.getTextOfLatestToast());
		click(R.id.live_save_channels_info);
		assertEquals(activity.getString(R.string.msg_save_failed), ShadowToast.getTextOfLatestToast());
	}
}
