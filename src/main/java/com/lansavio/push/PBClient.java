/*
 * Sends JSON PUT and POST requests on a new background thread for each call and reports the
 * outcome to an optional ResponseHandler. Both async entry points lead to executeRequest, which
 * sets the app id header, writes the body and reads the status and response. It calls onSuccess
 * for 200 or 201 and onFailure for any other status or a thrown error. A successful request whose
 * body has a subscribed flag also updates the stored notification setting.
 */
package com.lansavio.push;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * @hide
 */
class PBClient {
	private static final String BASE_URL = "https://api.lansavio.com/";
	/**
	 * Milliseconds, applied to both connect and read, so a stalled server can hold the worker
	 * thread for up to 100 seconds per phase.
	 */
	private static final int TIMEOUT = 100000;

	/**
	 * Both callbacks default to no-ops. They run on the request's background thread, not the main
	 * thread.
	 */
	static class ResponseHandler {
void onSuccess(String response) {};

		void onFailure(int statusCode, String response, Throwable t) {};
	}

	static void putAsync(final String appID, final String url, final JSONObject jsonBody,
			final ResponseHandler responseHandler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				executeRequest(url, appID, "PUT", jsonBody, responseHandler);
			}
		}).start();
	}

	static void postAsync(final String appID, final String url, final JSONObject jsonBody,
			final ResponseHandler responseHandler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				executeRequest(url, appID, "POST", jsonBody, responseHandler);
			}
		}).start();
	}

	private static void executeRequest(final String url, final String appID, String verb, final JSONObject jsonBody,
			final ResponseHandler responseHandler) {

		HttpURLConnection con = null;
		String json = null;
		// Stays -1 when the request fails before a response code is read, and that value reaches
		// onFailure.
		int statusCode = -1;
		InputStream inputStream = null;
		try {

			// When the system property lansavio.api.url is set it replaces BASE_URL. The relative
			// url is appended as is, and BASE_URL already ends in a slash.
			URL urlP = new URL(System.getProperty("lansavio.api.url", BASE_URL) + url);
			con = (HttpURLConnection) urlP.openConnection();
			con.setReadTimeout(TIMEOUT);
			con.setConnectTimeout(TIMEOUT);
			con.setUseCaches(false);

			if (null != jsonBody) {
				con.setDoInput(true);
			}
			if (null != appID) {
				con.setRequestProperty("X-LANSAVIO-APPID", appID);
			}

			if (verb != null) {
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				con.setRequestMethod(verb);
				con.setDoOutput(true);
			}

			if (null != jsonBody) {
				final String strJsonBody = jsonBody.toString();
				Log.i("PB3", verb + " " + url);
				Log.i("PB3", "Params: " + strJsonBody);
				final byte[] sendBytes = strJsonBody.getBytes("UTF-8");
				// Declares the exact byte count up front, so the body streams without buffering
				// and Content-Length matches multibyte UTF-8 text.
				con.setFixedLengthStreamingMode(sendBytes.length);
				final OutputStream outputStream = con.getOutputStream();
				outputStream.write(sendBytes);
			}

			statusCode = con.getResponseCode();
			Log.i("PB3", "Response status code: " + statusCode);
			if (statusCode != 200 && statusCode != 201) {
				// Error responses usually carry their body in the error stream, so the input
				// stream is only the fallback.
				inputStream = con.getErrorStream();
				if (inputStream == null) {
					inputStream = con.getInputStream();
				}
				if (inputStream != null) {
					final java.util.Scanner s = new java.util.Scanner(inputStream, "UTF-8");
					// The \A delimiter matches only at the start of input, so the whole body comes
					// back as one token; an empty body yields "".
					json = s.useDelimiter("\\A").hasNext() ? s.next() : "";
					s.close();
					Log.i("PB3", "Response: " + json);
				} else {
					Log.w("PB3", "No response body!");
				}

				if (responseHandler != null) {
					responseHandler.onFailure(statusCode, json, null);
				}
			} else {
				inputStream = con.getInputStream();
				final java.util.Scanner s = new java.util.Scanner(inputStream, "UTF-8");
				json = s.useDelimiter("\\A").hasNext() ? s.next() : "";
				s.close();
				// Only a success mirrors the request's subscribed flag locally, so a failed update
				// leaves the stored setting unchanged.
				if (jsonBody != null && jsonBody.has("subscribed"))
					Lansavio.setNotificationEnabled(jsonBody.getBoolean("subscribed"));
				if (responseHandler != null) {
					responseHandler.onSuccess(json);
				}
			}
		} catch (Throwable t) {
			// Connection refusal and DNS failure are logged as offline. Every throwable still
			// reaches onFailure with a null body.
			if (t instanceof ConnectException || t instanceof UnknownHostException)
				Log.i("PB3", "Device is offline, Please check internet connection. Throwable: "+t.getClass().getName());
			else
				Log.w("PB3", verb + " Error from network. " + t);

			if (responseHandler != null) {
				responseHandler.onFailure(statusCode, null, t);
			}
		} finally {
			if (null != con)
				con.disconnect();
		}
	}
}
