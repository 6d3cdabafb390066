/*
 * Checks that GCMRegistrar hands its callback a null token in two cases: when Play services is
 * absent, and when the sender is not a numeric project number.
 */
package com.lansavio.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GCMRegistrarTest {

	/**
	 * Registers a package under the Play services name in Robolectric's package manager, which is
	 * all GoogleApiAvailability looks for; other test classes call this too.
	 */
	static void installPlayServices(Application app) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	/** What the registrar reports first, or "timeout". */
	private static String register(String sender) throws InterruptedException {
		// Has room for two reports, so a second callback does not make add throw; a null token is
		// queued as the text "null" because the queue rejects null elements.
		BlockingQueue<String> reported = new ArrayBlockingQueue<>(2);
		new GCMRegistrar().registerForPush(RuntimeEnvironment.getApplication(), sender,
				token -> reported.add(token == null ? "null" : token));
		// poll returns null when nothing arrives within ten seconds.
		String first = reported.poll(10, TimeUnit.SECONDS);
		return first == null ? "timeout" : first;
	}

	@Test
	public void reportsNullWithoutPlayServices_andForASenderThatIsNoProjectNumber() throws Exception {
		assertEquals("null", register("123456"));

		installPlayServices(RuntimeEnvironment.getApplication());
		// Play services is present now, but InstanceID throws for a sender that is not all digits,
		// so the token is still null.
		assertEquals("null", register("my-project"));
	}
}
