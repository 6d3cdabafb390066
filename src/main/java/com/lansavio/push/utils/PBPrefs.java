/*
 * Stores the library's three settings (a generated device id, a custom push receiver's class name
 * and the notification switch) in one private SharedPreferences file. Every accessor opens the
 * file by name, so the class keeps no state of its own, and each setter uses apply, which shows
 * the new value to readers at once and writes it to disk in the background.
 */
package com.lansavio.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @hide
 * The library's settings, kept in one SharedPreferences file.
 */
public class PBPrefs {
	private static final String PREFS_NAME = "lansavio_push";
	private static final String GENERATED_UDID = "generated_udid";
	private static final String HANDLER = "custom_handler";
	private static final String NOTIFICATION_ENABLED = "notification_enabled";

	/**
	 * Opening the same name returns the same shared data each time, so nothing needs caching here.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Null until an id has been generated and stored.
	 */
	public static String getGeneratedUDID(Context context) {
		return prefs(context).getString(GENERATED_UDID, null);
	}

	public static void setGeneratedUDID(Context context, String udid) {
		prefs(context).edit().putString(GENERATED_UDID, udid).apply();
	}

	/**
	 * Null when the app never chose a handler; setHandler stores any name as given, without
	 * checking that the class exists.
	 */
	public static String getHandler(Context context) {
		return prefs(context).getString(HANDLER, null);
	}

	public static void setHandler(Context context, String className) {
		prefs(context).edit().putString(HANDLER, className).apply();
	}

	/**
	 * Notifications are on until switched off.
	 */
	public static boolean isNotificationEnabled(Context context) {
		return prefs(context).getBoolean(NOTIFICATION_ENABLED, true);
	}

	/**
	 * Lansavio.setNotificationEnabled writes through here, and NotificationBuilder reads the value
	 * before it posts anything.
	 */
	public static void setNotificationEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(NOTIFICATION_ENABLED, enabled).apply();
	}
}
