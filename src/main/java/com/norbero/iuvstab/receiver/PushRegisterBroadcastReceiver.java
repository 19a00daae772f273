/*
 * Reacts to broadcasts about alarm prompts and push-service binding for the device named in the
 * extras. The device is looked up by the "devicename" extra. Bind and unbind results update that
 * device's in-memory push flag and save the matching status (1 on, 0 off) under its DVR id.
 * Failures also show a long toast, and alarm broadcasts open a PromptDialog.
 */
package com.norbero.iuvstab.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.customwigdet.PromptDialog;
import com.norbero.iuvstab.util.AppUtil;

public class PushRegisterBroadcastReceiver extends BroadcastReceiver {
	private final String TAG = PushRegisterBroadcastReceiver.class.getSimpleName();
	String SYSTEM_REASON = "reason";
	String SYSTEM_HOME_KEY = "homekey";
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			Bundle data = intent.getExtras();
			String pushID = null;
			String deviceName = null;
			if (data != null) {
				pushID = data.getString("pushid");
				deviceName = data.getString("devicename");
			}
			// deviceName is null when the intent carries no extras. Every branch that updates the
			// device skips the update when dev is null.
			EyeHomeDevice dev = DevicesManager.getInstance(context).getEyeHomeDeviceByDevName(deviceName);
			if (action.equals("com.raysharp.intent.action.SHOW_ALARM_DIALOG")) {
				if (data != null) {
					// The dialog is shown only when extras exist; channel and alarmindex fall back
					// to 0 if they are absent.
					new PromptDialog(context, data.getString("alarm_type"), data.getString("msg"),
							deviceName, data.getInt("channel"), data.getInt("alarmindex")).show();
				}
			} else if (action.equals("com.raysharp.intent.action.DEVICE_BIND_SUCCESSFUL")) {
				// 设备绑定push服务成功
				if(dev != null){
					Log.i(TAG, pushID + "##### bind ok");
					dev.setUsedPush(true);
					AppUtil.saveDevicePushServiceStatus(context,1,dev.getDvrId());
				}
			} else if (action.equals("com.raysharp.intent.action.DEVICE_BIND_FAIL")) {
				// 设备绑定push服务失败
				if(dev != null){
					Log.i(TAG, pushID + "##### bind fail");
					dev.setUsedPush(false);
					AppUtil.saveDevicePushServiceStatus(context,0,dev.getDvrId());
				}
				Toast.makeText(context, R.string.registe_fail, Toast.LENGTH_LONG).show();
			} else if (action.equals("com.raysharp.intent.action.DEVICE_UNBIND_SUCCESSFUL")) {
				// 设备解绑push服务成功
				if(dev != null){
					Log.i(TAG, pushID + "#### unbind ok");
					dev.setUsedPush(false);
					AppUtil.saveDevicePushServiceStatus(context,0,dev.getDvrId());
				}
			} else if (action.equals("com.raysharp.intent.action.DEVICE_UNBIND_FAIL")) {
				// 设备解绑push服务失败
				if(dev != null){
					Log.i(TAG, pushID + "#### unbind fail");
					// A failed unbind means push is still active, so the flag and the stored
					// status are set back to on (1).
					dev.setUsedPush(true);
					AppUtil.saveDevicePushServiceStatus(context,1,dev.getDvrId());
				}
				Toast.makeText(context, R.string.unregiste_fail, Toast.LENGTH_LONG).show();
			} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			}
		}
	}


}
