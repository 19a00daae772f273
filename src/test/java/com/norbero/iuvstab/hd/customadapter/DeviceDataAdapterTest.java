/*
 * Tests the device list adapter's rows and its delete confirmation over a database and manager
 * made empty by noDevices. noDevices is also used by SettingDeviceLinearLayoutTest: it builds a
 * plain Activity, destroys any DBhelper instance another class left open, clears isStartInit,
 * takes a new instance and empties the device manager. Rows show a device's address or device id
 * with its channel count; delete asks first and on OK removes the device from the list at once,
 * then from the database, the manager and the saved live layout on a separate thread.
 */
package com.norbero.iuvstab.hd.customadapter;

import static com.norbero.iuvstab.hd.activity.MainFragmentActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataAdapterTest {
	private Activity act;
	private DBhelper db;
	private DevicesManager dm;

	@Before
	public void setUp() {
		db = DBhelper.getInstance(act = noDevices());
		dm = DevicesManager.getInstance(act);
	}

	/** An activity over a fresh database (not one another test class left open) and no devices. */
	public static Activity noDevices() {
		// The DBhelper is destroyed first so getInstance below makes a new one instead of handing
		// back a cached instance.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		DBhelper.getInstance(act).destroy();
		Intents.isStartInit = false;
		DBhelper.getInstance(act);
		DevicesManager.getInstance(act).deleteAllDevices();
		return act;
	}

	@After
	public void tearDown() {
		dm.deleteAllDevices();
		db.destroy();
	}

	@Test
	public void deleteAfterConfirmRemovesTheDeviceAndItsLiveEntries() throws Exception {
		db.insertEyeHomeDevice("Cam1", "127.0.0.1", 9000, "", "admin", "123456", 4, 0, "");
		// Shop is added by device id with 8 channels, so its row shows the second format.
		db.insertEyeHomeDevice("Shop", "", 0, "NB0000000001", "admin", "admin", 8, 1, "NB0000000001");
		dm.insertDevices(db.getAllDevices());
		db.savePicture("Cam1", 0, "a.jpg");
		SharedPreferences live = act.getSharedPreferences("live", Context.MODE_PRIVATE);
		// The saved live layout names Cam1 twice and Shop once.
		live.edit().putString("datalist", "0,0,0,Cam1;1,2,0,Shop;2,1,0,Cam1;").commit();
		DeviceDataAdapter adapter = new DeviceDataAdapter(act);
		ListView list = new ListView(act);
		list.setAdapter(adapter);
		View row = adapter.getView(0, null, list);
		// An IP device's row reads "IP:" with IP and port, then the channel count.
		assertEquals("IP:127.0.0.1:9000,Channels:4", ((TextView) row.findViewById(R.id.item_info)).getText().toString());
		assertEquals("Device ID:NB0000000001,Channels:8",
				((TextView) adapter.getView(1, null, list).findViewById(R.id.item_info)).getText().toString());

		row.findViewById(R.id.item_del).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Delete this device?", ((TextView) confirm.findViewById(R.id.prompt_dialog_msg)).getText().toString());
		// OK on the confirmation dialog starts the delete.
		confirm.findViewById(R.id.delete_device_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The adapter drops the row right away, before the delete thread ends.
		assertEquals(1, adapter.getCount());
		// the delete runs on its own thread; taking the device off the manager is its last step
		await(() -> dm.getAllDevices().length <= 1);

		assertEquals("Shop", db.getAllDevices()[0].getDeviceName());
		assertEquals("Shop", dm.getAllDevices()[0].getDeviceName());
		assertEquals(1, dm.getAllDevices().length);
		// Both Cam1 entries leave the saved layout while Shop's stays.
		assertEquals("1,2,0,Shop;", live.getString("datalist", ""));
		// The picture row stays, but its device name is replaced by the value checked here.
		assertEquals("Deleted00000001", db.loadPictureData().get(0).getDeviceName());
	}

	@Test
	public void cancelKeepsTheDevice() {
		db.insertEyeHomeDevice("Cam1", "127.0.0.1", 9000, "", "admin", "123456", 4, 0, "");
		dm.insertDevices(db.getAllDevices());
		DeviceDataAdapter adapter = new DeviceDataAdapter(act);
		adapter.getView(0, null, new ListView(act)).findViewById(R.id.item_del).performClick();
		// Cancel closes the dialog and leaves both the list and the database with the device.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_device_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, adapter.getCount());
		assertEquals(1, db.getAllDevices().length);
	}
}
