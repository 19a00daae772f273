/*
 * Static booleans that set-up and tear-down code reads and sets so that each step runs only once
 * per process.
 */
package com.norbero.iuvstab.customwidget;

/**
 * Process-wide once-only flags: device library set up, torn down, app folders set up.
 */
public class Intents {
	public static boolean isInitLib = false;
	public static boolean isDeInitLib = false;
	public static boolean isStartInit = false;
}
