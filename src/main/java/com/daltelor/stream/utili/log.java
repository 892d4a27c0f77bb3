package com.daltelor.stream.utili;

import android.util.Log;

/**
 * Logging facade: every message goes to the system log under the app's tag.
 */
public class log {
	private static final String TAG = "stream";

	public static void LogI(String msg) {
		// String.valueOf logs a null message as "null".
		Log.i(TAG, String.valueOf(msg));
	}

	public static void LogE(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void LogD(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void LogW(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}
}
