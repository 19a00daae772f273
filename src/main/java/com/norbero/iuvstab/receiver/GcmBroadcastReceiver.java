package com.norbero.iuvstab.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands alarm pushes (com.google.android.c2dm.intent.RECEIVE) and network changes to
 * NotificationService, with their action and extras.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, "com.norbero.iuvstab.service.NotificationService");
		context.startService(service);
	}
}
