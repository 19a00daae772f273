/*
 * Forwards every broadcast it receives to NotificationService without changing it.
 */
package com.norbero.iuvstab.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norbero.iuvstab.service.NotificationService;

/**
 * Hands alarm pushes (com.google.android.c2dm.intent.RECEIVE) and network changes to
 * NotificationService, with their action and extras.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Copying the intent keeps its action, data and extras, so the service sees the same
		// message; only the target component is replaced.
		Intent service = new Intent(intent);
		service.setClass(context, NotificationService.class);
		context.startService(service);
	}
}
