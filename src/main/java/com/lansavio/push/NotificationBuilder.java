package com.lansavio.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.lansavio.push.utils.PBPrefs;

/**
 * Shows a push as a notification: its title (else the app's label) and message, under the app's
 * icon. Each pb_n_id gets its own notification.
 */
public class NotificationBuilder {
	private static final String CHANNEL_ID = "lansavio_push";

	/**
	 * Posts nothing while notifications are switched off. The handler is not used.
	 */
	public void generateNotification(Context context, Bundle extras, Handler handler) {
		// Checked first, so nothing is built while notifications are off.
		if (!PBPrefs.isNotificationEnabled(context))
			return;

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ApplicationInfo appInfo = context.getApplicationInfo();
		String title = extras.getString("title");
		if (title == null)
			title = context.getPackageManager().getApplicationLabel(appInfo).toString();

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating the channel on every push is harmless: an existing channel keeps the
			// settings the user gave it.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(appInfo.icon)
				.setContentTitle(title)
				.setContentText(extras.getString("message"))
				.setAutoCancel(true);
		// A push needs a pb_n_id, because a null id throws here. Equal ids replace each other's
		// notification. For example, "n-2" gives id 107155.
		manager.notify(extras.getString("pb_n_id").hashCode(), builder.build());
	}
}
