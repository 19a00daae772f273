package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil. The push stand-ins (GoogleCloudMessaging,
 * pushserver.PushServer) take the place of Play services here, so they count as available.
 */
public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, whatever the device; Play services actually checks it.
		return ConnectionResult.SUCCESS;
	}
}
