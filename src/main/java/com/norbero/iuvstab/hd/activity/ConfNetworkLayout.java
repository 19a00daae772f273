/*
 * Shows and edits one device's network settings as a single record, with no per-channel list.
 * onResume picks the device, and refreshView posts the load to localHandler, which fills two
 * spinners and eight text fields. The fields are handled through parallel arrays indexed the same
 * way (mEditTexts, EDIT_IDS, NULL_MSGS), and load and save read them in that order. A field moved
 * in one array must move in all of them. Save builds a new ConfNetworkData from the views and
 * sends it in one call.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.viewdata.ConfNetworkData;

/**
 * Network settings of the current device: type, client, HTTP and mobile ports, IP address, subnet
 * mask, gateway, two DNS servers and UPnP. Save requires every field but the mobile port.
 */
public class ConfNetworkLayout extends LinearLayout {
	private Context mContext;
	private DevicesManager mDevManager;
	public SCDevice mScDevice;
	private EyeHomeDevice mCurrEyeHomeDevice;

	private Spinner mTypeSpinner;
	private Spinner mUpnpSpinner;
	// client port, http port, mobile port, ip, mask, gateway, dns1, dns2
	private final EditText[] mEditTexts = new EditText[8];
	private static final int[] EDIT_IDS = { R.id.network_clieat_port_edittext, R.id.network_http_port_edittext,
			R.id.network_mobile_port_edittext, R.id.network_ip_addr_edittext, R.id.network_subnet_mask_edittext,
			R.id.network_gateway_edittext, R.id.network_dns1_edittext, R.id.network_dns2_edittext };
	// The toast of an empty field, in the order save checks them (the mobile port is not checked).
	private static final int[] NULL_MSGS = { R.string.save_network_client_port_null,
			R.string.save_network_http_port_null, 0, R.string.save_network_ip_addr_null,
			R.string.save_network_subnet_mask_null, R.string.save_network_gateway_null,
			R.string.save_network_dns1_null, R.string.save_network_dns2_null };

	private final Handler localHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (initConfNetworkData() == 0) {
				showToast(R.string.get_network_data_fail);
			}
		}
	};

	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.conf_network_ref_channels_info) {
				refreshView();
			} else if (v.getId() == R.id.conf_network_save_channels_info) {
				saveNetworkData();
			}
		}
	};

	public ConfNetworkLayout(Context context, Handler handler) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.conf_network, this, true);
		mContext = context;
		mDevManager = DevicesManager.getInstance(context);
		mScDevice = SCDevice.getInstance();
		// Spinner positions are the stored values; for example, UPnP position 1 is sent as 1.
		mTypeSpinner = initSpinner(R.id.network_type_spinner, R.array.network_type_arr_sel);
		mUpnpSpinner = initSpinner(R.id.network_upnp_spinner, R.array.conf_use_arr_sel);
		for (int i = 0; i < EDIT_IDS.length; i++) {
			mEditTexts[i] = (EditText) findViewById(EDIT_IDS[i]);
		}
		findViewById(R.id.conf_network_ref_channels_info).setOnClickListener(onClickListener);
		findViewById(R.id.conf_network_save_channels_info).setOnClickListener(onClickListener);
	}

	private Spinner initSpinner(int id, int arrayId) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.custom_spinner_item,
				getResources().getStringArray(arrayId));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	/**
	 * A null name keeps the previous device.
	 */
	public void onResume(String devName) {
		if (devName != null) {
			mCurrEyeHomeDevice = mDevManager.getEyeHomeDeviceByDevName(devName);
		}
		refreshView();
	}

	private void refreshView() {
		if (mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()) {
			localHandler.sendEmptyMessage(1102);
		} else {
			showToast(R.string.connect_fail);
		}
	}

	private int initConfNetworkData() {
		int dvrId = mCurrEyeHomeDevice.getDvrId();
		ConfNetworkData data;
		// Init must not return a negative value, and the record must be non-null. On failure the
		// views keep whatever they showed before.
		if (mScDevice.initNetworkParameter(dvrId) < 0 || (data = mScDevice.getNetworkParameter(dvrId)) == null) {
			return 0;
		}
		mTypeSpinner.setSelection(data.getType());
		mUpnpSpinner.setSelection(data.getUpnp());
		// This order matches mEditTexts, so values[i] lands in field i.
		String[] values = { data.getClientPort(), data.getHttpPort(), data.getMobilePort(), data.getIp(),
				data.getMask(), data.getGateway(), data.getDns1(), data.getDns2() };
		for (int i = 0; i < values.length; i++) {
			mEditTexts[i].setText(values[i]);
		}
		return 1;
	}

	private void saveNetworkData() {
		// The connection is checked before any field is validated.
		if (mCurrEyeHomeDevice == null || !mCurrEyeHomeDevice.isLogined()) {
			showToast(R.string.connect_fail);
			return;
		}
		String[] v = new String[mEditTexts.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = mEditTexts[i].getText().toString().trim();
			// Fields are trimmed, so blanks count as empty. The check stops at the first empty
			// required field: with both IP and gateway empty, only the IP toast shows. An entry of
			// 0 skips the check, so an empty mobile port is sent as "".
			if (v[i].length() == 0 && NULL_MSGS[i] != 0) {
				showToast(NULL_MSGS[i]);
				return;
			}
		}
		// The record starts empty and is filled only from the views. v[0] to v[7] follow the
		// mEditTexts order.
		ConfNetworkData data = new ConfNetworkData();
		data.setType(mTypeSpinner.getSelectedItemPosition());
		data.setUpnp(mUpnpSpinner.getSelectedItemPosition());
		data.setClientPort(v[0]);
		data.setHttpPort(v[1]);
		data.setMobilePort(v[2]);
		data.setIp(v[3]);
		data.setMask(v[4]);
		data.setGateway(v[5]);
		data.setDns1(v[6]);
		data.setDns2(v[7]);
		// A result above 0 counts as success.
		if (mScDevice.setNetworkParameter(mCurrEyeHomeDevice.getDvrId(), data) > 0) {
			showToast(R.string.save_network_data_successful);
		} else {
			showToast(R.string.save_network_data_fail);
		}
	}

	private void showToast(int id) {
		Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
	}
}
