package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not available here): only the code the app reads.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
