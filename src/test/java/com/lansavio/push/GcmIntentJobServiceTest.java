/*
 * Drives GcmIntentJobService as JobScheduler would, then reads what it did from Robolectric's
 * shadows: the intents broadcast and the notifications posted. receivePush blocks until the job
 * reports finished and then runs the main looper, so receivers have run before the asserts. The
 * push, notifications and receivePush helpers are shared with LansavioTest and LansavioExample.
 * Notifications are looked up by the hash of their pb_n_id, the same id NotificationBuilder passes
 * to notify.
 */
package com.lansavio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentJobServiceTest {

	/**
	 * Does nothing; it exists so that its class name resolves to a real receiver.
	 */
	public static class CustomHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Starts the service as JobScheduler does, waits for its background work and delivers its broadcast. */
	static void receivePush(Bundle push) throws InterruptedException {
		GcmIntentJobService service = Robolectric.setupService(GcmIntentJobService.class);
		// The service's work runs off the calling thread, so the loop below waits up to 500 × 10
		// ms = 5 s for jobFinished.
		service.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), push, null, 0, false, false, false, null, null, null));
		for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++)
			Thread.sleep(10);
		assertTrue("job finished", shadowOf(service).getIsJobFinished());
		// Broadcast delivery is queued on the main looper; without idling it, DefaultPushHandler
		// would not yet have logged.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A null id or title leaves that key out, for the missing-key cases; message is always set.
	 */
	static Bundle push(String id, String title, String message) {
		Bundle push = new Bundle();
		if (id != null)
			push.putString("pb_n_id", id);
		if (title != null)
			push.putString("title", title);
		push.putString("message", message);
		return push;
	}

	private static ShadowNotificationManager notificationManager() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static List<Notification> notifications() {
		return notificationManager().getAllNotifications();
	}

	private static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	@Test
	public void pushReachesDefaultHandlerAndShowsNotification() throws Exception {
		receivePush(push("n-1", "Hello", "You have a match"));

		// DefaultPushHandler logs the bundle, so the message text appears inside the logged line.
		assertTrue(ShadowLog.getLogsForTag("PB3").stream().anyMatch(log ->
				log.msg.startsWith("Push received: ") && log.msg.contains("You have a match")));
		Notification notification = notifications().get(0);
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("You have a match", notification.extras.getString(Notification.EXTRA_TEXT));

		receivePush(push("n-2", null, "Second"));
		assertEquals("a second pb_n_id gives a second notification", 2, notifications().size());
		Application app = RuntimeEnvironment.getApplication();
		// The notification id is the String hashCode of pb_n_id, here "n-2".hashCode().
		Notification untitled = notificationManager().getNotification("n-2".hashCode());
		assertEquals("no title falls back to the app's label", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
				untitled.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void silentPushIsBroadcastButNotShown_andPushWithoutIdIsIgnored() throws Exception {
		Bundle silent = push("n-1", "Hello", "quiet");
		// With silent_push set, the push is still broadcast, but no notification is shown.
		silent.putString("silent_push", "TRUE");
		receivePush(silent);
		assertEquals(1, broadcasts().size());
		assertEquals(0, notifications().size());

		// Both counts stay at 1 and 0, so a push without pb_n_id neither broadcasts nor notifies.
		receivePush(push(null, "Hello", "no id"));
		assertEquals(1, broadcasts().size());
		assertEquals(0, notifications().size());
	}

	@Test
	public void customHandlerIsTargeted_andUnknownHandlerLeavesBroadcastUntargeted() throws Exception {
		// init sets the context that setCustomHandler writes with; Play services is not installed
		// here, so registration yields no token and nothing is posted.
		Lansavio.sharedInstance().init(RuntimeEnvironment.getApplication(), "app-1", "123456");
		Lansavio.sharedInstance().setCustomHandler(CustomHandler.class.getName());
		receivePush(push("n-1", "Hello", "custom"));
		assertEquals(CustomHandler.class.getName(), broadcasts().get(0).getComponent().getClassName());
		assertEquals("custom", broadcasts().get(0).getBundleExtra("com.lansavio.MSG_RECEIVE").getString("message"));

		// This class cannot be found, so the push goes out as a broadcast carrying only the action
		// and no component, which DefaultPushHandler matches by action.
		Lansavio.sharedInstance().setCustomHandler("com.example.NoSuchHandler");
		receivePush(push("n-2", "Hello", "unknown"));
		assertEquals("com.lansavio.MSG_RECEIVE", broadcasts().get(1).getAction());
		assertNull(broadcasts().get(1).getComponent());
	}
}
