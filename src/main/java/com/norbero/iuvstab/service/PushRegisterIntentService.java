/*
 * Runs push-server bind and unbind requests one at a time on the IntentService worker thread, so
 * the blocking PushServer calls never hold up the main thread. The action chooses which call to
 * make and the prefix of every result action. pushid and devicename are returned unchanged in each
 * broadcast, so listeners can tell devices apart.
 */
package com.norbero.iuvstab.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import pushserver.PushServer;

/**
 * Binds (ENABLE_DEVICE_PUSH) or unbinds (DISABLE_DEVICE_PUSH) a device's push id at the push server,
 * broadcasting DEVICE_(UN)BIND_START/END around the work and DEVICE_(UN)BIND_SUCCESSFUL/FAIL with
 * pushid and devicename after it (none for a deleted device, del_flag).
 */
public class PushRegisterIntentService extends IntentService {

	public PushRegisterIntentService() {
		super("PushRegisterIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without extras there is no push id to send, so the request is dropped and nothing is
		// broadcast.
		Bundle data = intent == null ? null : intent.getExtras();
		if (data == null) {
			return;
		}
		String pushID = data.getString("pushid");
		String deviceName = data.getString("devicename");
		String step;
		boolean ok;
		if ("com.raysharp.intent.action.ENABLE_DEVICE_PUSH".equals(intent.getAction())) {
			step = "com.raysharp.intent.action.DEVICE_BIND_";
			sendResult(step + "START", pushID, deviceName);
			ok = PushServer.bind(pushID);
		} else if ("com.raysharp.intent.action.DISABLE_DEVICE_PUSH".equals(intent.getAction())) {
			step = "com.raysharp.intent.action.DEVICE_UNBIND_";
			sendResult(step + "START", pushID, deviceName);
			ok = PushServer.unbind(pushID);
		} else {
			// An unknown action returns before START, so listeners never see a START without its
			// END.
			return;
		}
		// END always follows START, whatever the server answered, so a progress view can always be
		// closed; for example, a failed bind gives DEVICE_BIND_START, then DEVICE_BIND_END, then
		// DEVICE_BIND_FAIL.
		sendResult(step + "END", pushID, deviceName);
		if (!data.getBoolean("del_flag", false)) {
			sendResult(step + (ok ? "SUCCESSFUL" : "FAIL"), pushID, deviceName);
		}
	}

	private void sendResult(String action, String pushID, String deviceName) {
		Intent intent = new Intent(action);
		intent.putExtra("pushid", pushID);
		intent.putExtra("devicename", deviceName);
		sendBroadcast(intent);
	}
}
