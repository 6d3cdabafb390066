/*
 * Handles a scheduled job whose transient extras carry a push message. When the bundle has the
 * pb_n_id key, it broadcasts the bundle to a handler class named in preferences, or to
 * DefaultPushHandler when none is set. It then builds a visible notification unless the message is
 * flagged silent. It runs on the worker thread that PBJobServiceBase starts.
 */
package com.lansavio.push;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.lansavio.push.utils.PBPrefs;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class GcmIntentJobService extends PBJobServiceBase {

	private final static String PBID = "pb_n_id";
	private final static String GCM_TYPE = "gcm";

	private Handler mHandler;

	/**
	 * True when pb_n_id is present and message_type is either absent or exactly "gcm". For
	 * example, message_type "deleted_messages" gives false.
	 */
	private static boolean isGcmMessage(Bundle messageBundle) {
		// A bundle carrying the Lansavio notification id is treated as a GCM push.
		if(messageBundle.containsKey(PBID)) {
			String messageType = messageBundle.getString("message_type");
			return messageType == null || GCM_TYPE.equals(messageType);
		}
		return false;
	}
	
	@Override
	void startProcessing(JobService jobService, JobParameters parameters) {
		if (isGcmMessage(parameters.getTransientExtras())) {
			Log.i("PB3", "Received a Notificationn.");
			// The stored value is a fully qualified class name, used as the explicit target of the
			// broadcast.
			String handler = PBPrefs.getHandler(this);

			// Called to customHandler function when remote notification received

			Log.i("PB3", "customHandler:" + handler);
			Intent msgIntent = new Intent("com.lansavio.MSG_RECEIVE");
			Bundle extras = parameters.getTransientExtras();
			msgIntent.putExtra("com.lansavio.MSG_RECEIVE", extras);
			Log.i("data", extras.toString());

			if (handler != null) {
				try {
					msgIntent.setClass(this, Class.forName(handler));

				} catch (ClassNotFoundException e) {
					// If the class name is unknown, the intent keeps no explicit target and is
					// still broadcast by its action alone.
					Log.e("PB3", "Custom Handler function " + handler + "doesn't exist");
					e.printStackTrace();
				}
			} else {
				// No custom handler function chosen, use default
				msgIntent.setClass(this, DefaultPushHandler.class);
			}
			this.sendBroadcast(msgIntent);
			try {
				String silent = "false";
				// Only a silent_push value of "true", in any case, suppresses the notification,
				// and a missing key defaults to "false". A key mapped to a non-string yields null;
				// its NullPointerException is caught, so no notification is built.
				if(extras.containsKey("silent_push")) {
					silent = extras.getString("silent_push");
				}
				if(! silent.equalsIgnoreCase("true"))
					Lansavio.sharedInstance().NotificationBuilder().generateNotification(jobService, parameters.getTransientExtras(), mHandler);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
}
