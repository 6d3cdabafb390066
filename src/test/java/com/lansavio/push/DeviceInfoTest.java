/*
 * Checks how DeviceInfo.getUDID picks the device id, with Robolectric giving the test a writable
 * Settings.Secure.
 */
package com.lansavio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void udidPrefersAndroidId_elseKeepsOneGeneratedId() {
		Application app = RuntimeEnvironment.getApplication();
		// With this ANDROID_ID in place, getUDID must return a different id, and the same one
		// again on the next call.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String generated = DeviceInfo.getUDID(app);
		assertNotEquals("the shared emulator ANDROID_ID is treated as missing", "9774d56d682e549c", generated);
		assertEquals("the generated id is reused", generated, DeviceInfo.getUDID(app));

		// Once another ANDROID_ID is set, it is returned as is, over the id generated before.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", DeviceInfo.getUDID(app));
	}
}
