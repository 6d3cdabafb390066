package com.lansavio.push.utils;

/**
 * @hide
 * The library's log, over android.util.Log with the tag "PB3".
 */
public class Log {
	/**
	 * Tests find the library's lines by this tag, so renaming it breaks them.
	 */
	private static final String TAG = "PB3";

	public static void i(String message) {
		android.util.Log.i(TAG, message);
	}

	public static void w(String message) {
		android.util.Log.w(TAG, message);
	}

	public static void e(String message) {
		android.util.Log.e(TAG, message);
	}
}
