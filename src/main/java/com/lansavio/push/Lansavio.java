package com.lansavio.push;

import android.content.Context;

import com.lansavio.push.utils.Log;
import com.lansavio.push.utils.PBPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: the app calls init once, then may choose a custom push handler and
 * switch notifications on or off.
 */
public class Lansavio {
	/**
	 * Names the deviceToken endpoint: init posts the device to it and toggleNotifications puts the
	 * setting to it.
	 */
	private static final String DEVICE_TOKEN = "deviceToken";

	/**
	 * Holds the application context, so a static field keeps no Activity alive. It is set by init,
	 * so call init before setCustomHandler or setNotificationEnabled.
	 */
	static Context mContext;

	private static Lansavio instance;

	private String appId;
	private final NotificationBuilder notificationBuilder = new NotificationBuilder();

	/**
	 * Synchronized so that concurrent first calls still create only one instance per process.
	 */
	public static synchronized Lansavio sharedInstance() {
		if (instance == null)
			instance = new Lansavio();
		return instance;
	}

	/**
	 * Registers the device for push and reports its token, with the device's facts, to the
	 * Lansavio API.
	 */
	public void init(Context context, final String appId, String googleProjectNumber) {
		mContext = context.getApplicationContext();
		this.appId = appId;
		new GCMRegistrar().registerForPush(mContext, googleProjectNumber, new GCMRegistrar.RegisteredHandler() {
			@Override
			public void complete(String registrationId) {
				// The registrar reports null without Play services or for a sender that is not a
				// project number. Then nothing is sent.
				if (registrationId == null) {
					Log.w("No push token, the device is not registered with Lansavio.");
					return;
				}
				try {
					// A fact whose value is null is not sent at all, because JSONObject.put with
					// null removes the key.
					JSONObject body = new JSONObject();
					body.put("udid", DeviceInfo.getUDID(mContext));
					body.put("token", registrationId);
					body.put("platform", "android");
					body.put("osVersion", DeviceInfo.getOSVersion());
					body.put("device", DeviceInfo.getDevice());
					body.put("resolution", DeviceInfo.getResolution());
					body.put("carrier", DeviceInfo.getCarrier());
					body.put("mcc", DeviceInfo.getMCC());
					body.put("locale", DeviceInfo.getLocale());
					body.put("tz", DeviceInfo.getTz());
					body.put("appVersion", DeviceInfo.getAppVersion());
					PBClient.postAsync(appId, DEVICE_TOKEN, body, null);
				} catch (JSONException e) {
					Log.e("Could not build the device registration. " + e);
				}
			}
		});
	}

	/**
	 * Pushes are broadcast to the BroadcastReceiver of this class name instead of
	 * DefaultPushHandler.
	 */
	public void setCustomHandler(String className) {
		PBPrefs.setHandler(mContext, className);
	}

	/**
	 * Tells the API whether the device wants notifications; once it agrees, the local setting
	 * follows.
	 */
	public void toggleNotifications(boolean enabled) {
		try {
			JSONObject body = new JSONObject();
			// This must be the udid that init sent, because it is how the stored device is found.
			body.put("udid", DeviceInfo.getUDID(mContext));
			body.put("subscribed", enabled);
			// The local setting is not touched here. A refused update leaves notifications as they
			// were.
			PBClient.putAsync(appId, DEVICE_TOKEN, body, null);
		} catch (JSONException e) {
			Log.e("Could not build the notification setting. " + e);
		}
	}

	/**
	 * Writes only the local setting. Nothing is sent to the API.
	 */
	static void setNotificationEnabled(boolean enabled) {
		PBPrefs.setNotificationEnabled(mContext, enabled);
	}

	public NotificationBuilder NotificationBuilder() {
		return notificationBuilder;
	}
}
