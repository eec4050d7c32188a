package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's instance ID client (not served by any registry): the called members only.
 * The app instance gets an id once, kept in its preferences; a token is made from the sender id
 * and that instance id, so it stays the same for both until the app's data is cleared.
 */
public class InstanceID {

	private final Context context;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		android.content.SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
		String id = preferences.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("id", id).apply();
		}
		// Built locally, unlike GCM, which fetches tokens from its servers.
		return id + ":" + scope + ":" + authorizedEntity;
	}
}
