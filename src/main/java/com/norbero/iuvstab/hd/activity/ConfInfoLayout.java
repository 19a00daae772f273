/*
 * Shows the current device's information, fetched through SCDevice into read-only fields when the
 * page resumes. onResume looks the device up by name in DevicesManager. A logged-in device is then
 * filled in via localHandler, and a toast is shown when the device is offline or the fetch fails.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.viewdata.ConfInfoData;

/**
 * Read-only information of the current device: name, id, type, hardware, software and IE-client
 * versions and MAC address.
 */
public class ConfInfoLayout extends LinearLayout {
	private Context mContext;
	private DevicesManager mDevManager;
	public SCDevice mScDevice;
	private EyeHomeDevice mCurrEyeHomeDevice;

	/**
	 * Built with no looper argument, so it runs on the looper of the thread that creates the
	 * layout.
	 */
	private final Handler localHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (initConfInfoData() == 0) {
				Toast.makeText(mContext, R.string.get_info_data_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};

	public ConfInfoLayout(Context context, Handler handler) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.conf_info, this, true);
		mContext = context;
		mDevManager = DevicesManager.getInstance(context);
		mScDevice = SCDevice.getInstance();
	}

	/**
	 * A null name keeps the previous device; only a logged-in device is asked.
	 */
	public void onResume(String devName) {
		if (devName != null) {
			mCurrEyeHomeDevice = mDevManager.getEyeHomeDeviceByDevName(devName);
		}
		if (mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()) {
			// Posted, so the fetch runs after onResume returns rather than inside it.
			localHandler.sendEmptyMessage(1102);
		} else {
			Toast.makeText(mContext, R.string.connect_fail, Toast.LENGTH_SHORT).show();
		}
	}

	private int initConfInfoData() {
		// mCurrEyeHomeDevice is not null here, because the message is sent only after onResume has
		// checked it.
		int dvrId = mCurrEyeHomeDevice.getDvrId();
		ConfInfoData data;
		// Returns 0 when the parameters cannot be fetched or read back; the || keeps
		// getInfoParameter from being called after a failed init.
		if (mScDevice.initInfoParameter(dvrId) < 0 || (data = mScDevice.getInfoParameter(dvrId)) == null) {
			return 0;
		}
		((EditText) findViewById(R.id.info_device_name_edittext)).setText(data.getDeviceName());
		((EditText) findViewById(R.id.info_device_id_edittext)).setText(data.getDeviceId());
		((EditText) findViewById(R.id.info_device_type_edittext)).setText(data.getDeviceType());
		((EditText) findViewById(R.id.info_hardware_ver_edittext)).setText(data.getHardwareVer());
		((EditText) findViewById(R.id.info_software_ver_edittext)).setText(data.getSoftwareVer());
		((EditText) findViewById(R.id.info_ie_client_ver_edittext)).setText(data.getIeClientVer());
		((EditText) findViewById(R.id.info_mac_addr_edittext)).setText(data.getMacAddr());
		return 1;
	}
}
