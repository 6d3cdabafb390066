package com.lansavio.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.lansavio.api.LansavioApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the library as on a phone, with Robolectric standing in for Android and
 * LansavioApi for the Lansavio API. It does the app's part (init) and the host's part (JobScheduler
 * starting GcmIntentJobService with a push) and prints what came of each.
 * Run it with: mvn -B test -Dtest=LansavioExample
 */
@RunWith(RobolectricTestRunner.class)
public class LansavioExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LansavioApi api = new LansavioApi();
		// Points PBClient at the local server's random port.
		System.setProperty("lansavio.api.url", api.url());
		// Must come before init. Without Play services there is no token, the wait below times
		// out, and next() throws NoSuchElementException.
		GCMRegistrarTest.installPlayServices(app);

		// The sender must be all digits to get a token.
		Lansavio.sharedInstance().init(app, "soul-mate", "123456789012");
		// Registration and the post run asynchronously. This waits up to 1000 × 10 ms = 10 s.
		for (int i = 0; i < 1000 && api.devices().isEmpty(); i++)
			Thread.sleep(10);
		System.out.println("Device stored by the Lansavio API:\n" + api.devices().values().iterator().next().toString(2));

		// Id "42" gives notification id 1662.
		Bundle push = GcmIntentJobServiceTest.push("42", "New match", "Someone likes you back");
		GcmIntentJobServiceTest.receivePush(push);
		// With no custom handler the broadcast still names a component. Only an unknown handler
		// name leaves it unset.
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		System.out.println("Broadcast " + broadcast.getAction() + " to " + broadcast.getComponent().getClassName()
				+ " with " + broadcast.getBundleExtra("com.lansavio.MSG_RECEIVE"));
		Notification notification = GcmIntentJobServiceTest.notifications().get(0);
		System.out.println("Notification: \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
				+ notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
		// Frees the server's port and thread.
		api.stop();
	}
}
