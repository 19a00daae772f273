/*
 * Exercises the add/edit device page placed directly on a plain Activity from
 * DeviceDataAdapterTest.noDevices, with a fresh database and an empty device manager.
 * setAddDevHandler is installed before any save so the page gets its login results, and it is
 * removed in tearDown before the devices are destroyed. Each test fills the fields, calls
 * saveDeviceDBInfo and waits until the expected message appears, either as a toast for refused
 * input or in the status text for a login result. Tests cover adding, refusing input, editing a
 * device with its media and saved layout, and a QR code decoded by CaptureActivity.
 */
package com.norbero.iuvstab.hd.activity;

import static com.norbero.iuvstab.hd.activity.MainFragmentActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.decode.CaptureActivity;
import com.norbero.iuvstab.hd.customadapter.DeviceDataAdapterTest;
import com.norbero.iuvstab.network.SCDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The add/edit device page against the stand-in recorders (stubs/recorders.properties). */
@RunWith(RobolectricTestRunner.class)
public class SettingDeviceLinearLayoutTest {
	private Activity act;
	private DBhelper db;
	private DevicesManager dm;
	private SettingDeviceLinearLayout page;

	@Before
	public void setUp() {
		// The database is taken after noDevices, which destroys any earlier instance and makes a
		// new one.
		db = DBhelper.getInstance(act = DeviceDataAdapterTest.noDevices());
		dm = DevicesManager.getInstance(act);
		page = new SettingDeviceLinearLayout(act);
		// The page is the whole content view so it is attached to a window like in the app.
		act.setContentView(page);
		page.setAddDevHandler();
	}

	@After
	public void tearDown() {
		// The handler is removed before the connections it listens to are destroyed.
		page.setAddDevHandlerNull();
		SCDevice.destroyAll();
		dm.deleteAllDevices();
		db.destroy();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private void fill(String name, String ip, String pwd) {
		((EditText) page.findViewById(R.id.dev_name_text)).setText(name);
		((Spinner) page.findViewById(R.id.dev_login_mode_spinner)).setSelection(1);
		((EditText) page.findViewById(R.id.dev_ip_text)).setText(ip);
		((EditText) page.findViewById(R.id.dev_passwd_text)).setText(pwd);
		// Lets the spinner callback and the text watchers run before saving.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves and waits for the status text or the toast to say so. */
	private void save(String expected) throws InterruptedException {
		// Clearing the toast keeps an earlier toast with the same text from ending the wait at
		// once.
		ShadowToast.reset();
		page.saveDeviceDBInfo();
		// Either place counts, because refusals are toasts and login results go to the status
		// text.
		await(() -> expected.equals(text(R.id.dev_connect_status_text)) || expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void addSavesTheDeviceAndLogsIn() throws Exception {
		// Null opens the page for a new device.
		page.initDeviceInfo(null);
		// a DDNS id that needs no port, typed before switching to IP login, keeps no port from the save
		page.setDDNSID("sn01");
		fill("Office", "127.0.0.1", "123456");
		((EditText) page.findViewById(R.id.dev_port_text)).setText("9000");
		save("Connected");
		assertEquals("Connected", text(R.id.dev_connect_status_text));
		// The channel count 4 was learnt at login, not typed.
		assertEquals("4", text(R.id.dev_chnum_text));
		EyeHomeDevice saved = db.getAllDevices()[0];
		// the channel count learnt at login is saved too
		assertEquals("Office 127.0.0.1 9000 admin 123456 4", saved.getDeviceName() + " " + saved.getDeviceIP() + " "
				+ saved.getDevicePort() + " " + saved.getUsrName() + " " + saved.getUsrPassword() + " "
				+ saved.getChannelNum());
		// The manager's copy of the device, found by its dvr id, is logged in.
		assertTrue(dm.getEyeHomeDeviceByDvrID(saved.getDvrId()).isLogined());
	}

	@Test
	public void refusedInputShowsItsMessageAndSavesNothing() throws Exception {
		// Cam1 is only in the database, not in the manager, so the duplicate name is found there.
		db.insertEyeHomeDevice("Cam1", "127.0.0.2", 9000, "", "admin", "123456", 4, 0, "");
		page.initDeviceInfo(null);
		// An empty name is refused first.
		fill("", "127.0.0.1", "123456");
		save("Invalid device name");
		assertEquals("Invalid device name", ShadowToast.getTextOfLatestToast());
		// A four-character password is below the 5 to 8 allowed.
		fill("Office", "127.0.0.1", "1234");
		save("Password length must be 5~8 characters");
		assertEquals("Password length must be 5~8 characters", ShadowToast.getTextOfLatestToast());
		fill("Cam1", "127.0.0.1", "123456");
		save("Device name already exists");
		assertEquals("Device name already exists", ShadowToast.getTextOfLatestToast());
		// Nothing was saved: the database still has one row and the manager, being empty, returns
		// null.
		assertEquals(1, db.getAllDevices().length);
		assertNull(dm.getAllDevices());
		// a port typed too long stops at five digits, and a port over 65535 is warned of
		((EditText) page.findViewById(R.id.dev_port_text)).setText("99999999999");
		assertEquals("99999", text(R.id.dev_port_text));
		assertEquals("Invalid port", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editRenamesTheDeviceAndItsMediaAndLogsInWithANewPassword() throws Exception {
		// Cam1 is saved with a favourite on channel 2, a picture, a video and a saved live layout
		// that names it.
		db.insertEyeHomeDevice("Cam1", "127.0.0.1", 9000, "", "admin", "123456", 4, 0, "");
		dm.insertDevices(db.getAllDevices());
		db.saveFavorite("Cam1", 2);
		db.savePicture("Cam1", 0, "a.jpg");
		db.saveVideo("Cam1", 1, "v.rec", "v.jpg");
		act.getSharedPreferences("live", Context.MODE_PRIVATE).edit().putString("datalist", "0,2,0,Cam1;").commit();
		// Passing the manager's device opens the page in edit mode.
		page.initDeviceInfo(dm.getAllDevices()[0]);

		fill("Gate", "127.0.0.1", "123456");
		save("Connected");
		// The new name reaches the device row, the favourite, the picture, the video and the
		// layout string, where only the name part changes.
		assertEquals("Gate", db.getAllDevices()[0].getDeviceName());
		assertEquals("Gate", db.loadFavoriteChannels(dm.getAllDevices()).get(0).getDeviceName());
		assertEquals("Gate", db.loadPictureData().get(0).getDeviceName());
		assertEquals("Gate", db.loadLocalVideoData().get(0).getDeviceName());
		assertEquals("0,2,0,Gate;", act.getSharedPreferences("live", Context.MODE_PRIVATE).getString("datalist", ""));

		fill("Gate", "127.0.0.1", "654321");
		// A refused login still stores the new password, as the next line checks.
		save("Wrong password");
		assertEquals("Wrong password", text(R.id.dev_connect_status_text));
		assertEquals("654321", db.getAllDevices()[0].getUsrPassword());
		// Typing the right password again logs in.
		fill("Gate", "127.0.0.1", "123456");
		save("Connected");
		assertEquals("Connected", text(R.id.dev_connect_status_text));
	}

	@Test
	public void scannedQrCodeLandsInTheDeviceIdField() throws Exception {
		page.initDeviceInfo(null);
		page.findViewById(R.id.openCameraBut).performClick();
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		// The scanner is started for result with request code 100.
		assertEquals(100, started.requestCode);
		// The capture activity is built with the page's request intent.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();

		Camera camera = Camera.open();
		// The preview size comes from the camera Robolectric provides.
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode("NB0000000001", BarcodeFormat.QR_CODE, size.width, size.height);
		// A frame sized as w*h luma bytes plus half as many chroma bytes, e.g. 640x480 gives
		// 460800 bytes; only the luma plane is drawn.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
		capture.onPreviewFrame(frame, camera);
		// Decoding finishes the capture activity, which then holds an OK result with the decoded
		// text.
		await(capture::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();

		// The decoded text is handed to the page as the main window would on the result.
		page.setDDNSID(result.getExtras().getString("decode_content"));
		assertEquals("NB0000000001", text(R.id.dev_ddns_id_text));
		((EditText) page.findViewById(R.id.dev_passwd_text)).setText("admin");
		save("Connected");
		// This device id logs in with 8 channels.
		assertEquals("8", text(R.id.dev_chnum_text));
	}
}
