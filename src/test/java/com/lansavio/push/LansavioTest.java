/*
 * Runs Lansavio end to end against LansavioApi, a local HTTP server that keeps reported devices in
 * memory by udid. Each test starts its own server and points lansavio.api.url at it, and the
 * server is stopped afterwards. Because requests go out asynchronously, the tests poll with await
 * until the effect shows. They cover the registration sent by init, switching notifications off
 * both at the API and locally, and the case with no token and a refused update.
 */
package com.lansavio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lansavio.api.LansavioApi;
import com.lansavio.push.utils.PBPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LansavioTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private LansavioApi api;

	@Before
	public void startApi() throws Exception {
		api = new LansavioApi();
		// LansavioApi's url() is the address PBClient takes from this property.
		System.setProperty("lansavio.api.url", api.url());
	}

	@After
	public void stopApi() {
		// Clearing the property and stopping the server keep one test's server from leaking into
		// the next.
		System.clearProperty("lansavio.api.url");
		api.stop();
	}

	/**
	 * Checks the condition up to 1000 times, 10 ms apart, so about 10 s at most, then asserts it
	 * one last time.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(what, condition.getAsBoolean());
	}

	private JSONObject registeredDevice() throws Exception {
		// Without the Play services package, registration reports no token and init posts nothing.
		GCMRegistrarTest.installPlayServices(app);
		Lansavio.sharedInstance().init(app, "app-1", "123456");
		String udid = DeviceInfo.getUDID(app);
		await("device stored at the API", () -> api.device(udid) != null);
		return api.device(udid);
	}

	@Test
	public void initReportsTheDeviceWithItsToken() throws Exception {
		JSONObject device = registeredDevice();
		assertEquals("app-1", device.getString("appId"));
		// InstanceID builds the token as instance id + ":" + sender, so the sender "123456" ends
		// it.
		assertTrue(device.getString("token").endsWith(":123456"));
		assertEquals("android", device.getString("platform"));
		for (String fact : new String[] {"osVersion", "device", "resolution", "mcc", "locale", "tz"})
			assertTrue(fact, device.has(fact));
		assertEquals(DeviceInfo.getLocale(), device.getString("locale"));
	}

	@Test
	public void switchingOffIsStoredAtTheApiAndSilencesPushes() throws Exception {
		JSONObject device = registeredDevice();
		Lansavio.sharedInstance().toggleNotifications(false);
		// toggleNotifications changes the local setting only after the API accepts the PUT, so the
		// test waits for the preference itself to change.
		await("setting switched off", () -> !PBPrefs.isNotificationEnabled(app));
		// device is the very object the server stores, and PUT writes into it in place, so no
		// refetch is needed.
		assertFalse(device.getBoolean("subscribed"));

		GcmIntentJobServiceTest.receivePush(GcmIntentJobServiceTest.push("n-1", "Hello", "muted"));
		assertEquals(0, GcmIntentJobServiceTest.notifications().size());
	}

	@Test
	public void noTokenSendsNothing_andARefusedUpdateKeepsTheLocalSetting() throws Exception {
		// No Play services here, so init gets no token and posts no device.
		Lansavio.sharedInstance().init(app, "app-1", "123456");
		BlockingQueue<Integer> failures = new ArrayBlockingQueue<>(1);
		// A PUT for a udid the server has never stored is answered with 404, which reaches
		// onFailure.
		PBClient.putAsync("app-1", "deviceToken", new JSONObject().put("udid", "unknown").put("subscribed", false),
				new PBClient.ResponseHandler() {
					@Override
					void onFailure(int statusCode, String response, Throwable t) {
						failures.add(statusCode);
					}
				});
		assertEquals(Integer.valueOf(404), failures.poll(10, TimeUnit.SECONDS));
		// After the refused update the setting keeps its default of true, and the server's map
		// stays empty.
		assertTrue(PBPrefs.isNotificationEnabled(app));
		assertTrue(api.devices().isEmpty());
	}
}
