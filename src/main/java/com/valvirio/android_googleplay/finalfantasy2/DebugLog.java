package com.valvirio.android_googleplay.finalfantasy2;

import android.util.Log;

/**
 * Debug and error log lines, written through android.util.Log.
 */
public class DebugLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
