/*
 * Sends all of the library's log lines under the tag "infoc"; only debug lines can be switched
 * off.
 */
package com.cm.base.infoc.util;

import android.util.Log;

/**
 * The library's log, under one tag. Debug lines are written only when DEBUG is set.
 */
public final class LogUtil {
	private static final String TAG = "infoc";
	/**
	 * Public, static and mutable, so any code, tests included, can turn debug output on for the
	 * whole process.
	 */
	public static boolean DEBUG = false;

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void printStackTrace(Throwable e) {
		Log.e(TAG, "", e);
	}
}
