// Stand-in for Google Play services' InstanceID (the GCM artifacts are not served by a registry
// this build reaches): the token joins a random instance id, kept in the app's
// SharedPreferences, with the sender, so the same app and sender always get the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static final String PREFS_NAME = "com.google.android.gms.iid";
	private static final String INSTANCE_ID = "instance_id";

	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/**
	 * @throws IOException "INVALID_SENDER" when the sender is not a Google project number
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || !authorizedEntity.matches("[0-9]+"))
			throw new IOException("INVALID_SENDER");
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(INSTANCE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(INSTANCE_ID, id).apply();
		}
		// Built offline. Scope and extras are ignored, whereas Play services fetches tokens from
		// Google's servers.
		return id + ":" + authorizedEntity;
	}
}
