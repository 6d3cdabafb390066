// Stand-in for the Lansavio API, which can't be reached from here: a small HTTP server on
// 127.0.0.1 that keeps the devices reported to /deviceToken in memory, by udid.
package com.lansavio.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LansavioApi {
	private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
	private final HttpServer server;

	public LansavioApi() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/deviceToken", this::deviceToken);
		server.start();
	}

	/** The address to hand PBClient as lansavio.api.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The stored device, with the app id it was reported under; null when none is stored. */
	public JSONObject device(String udid) {
		return devices.get(udid);
	}

	public Map<String, JSONObject> devices() {
		return devices;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * POST stores or replaces a device; PUT changes the given fields of a stored one. Both need
	 * the app id header and a udid; POST needs a token too.
	 */
	private void deviceToken(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String appId = exchange.getRequestHeaders().getFirst("X-LANSAVIO-APPID");
		if (!"POST".equals(method) && !"PUT".equals(method)) {
			answer(exchange, 405, "{\"error\":\"method not allowed\"}");
			return;
		}
		try {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String udid = body.optString("udid", null);
			if (appId == null || udid == null || ("POST".equals(method) && !body.has("token"))) {
				answer(exchange, 400, "{\"error\":\"app id, udid and token are required\"}");
			} else if ("POST".equals(method)) {
				body.put("appId", appId);
				devices.put(udid, body);
				answer(exchange, 200, body.toString());
			} else {
				JSONObject device = devices.get(udid);
				if (device == null) {
					answer(exchange, 404, "{\"error\":\"unknown device\"}");
					return;
				}
				synchronized (device) {
					for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
						String key = keys.next();
						device.put(key, body.get(key));
					}
					answer(exchange, 200, device.toString());
				}
			}
		} catch (JSONException e) {
			answer(exchange, 400, "{\"error\":\"malformed JSON\"}");
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
