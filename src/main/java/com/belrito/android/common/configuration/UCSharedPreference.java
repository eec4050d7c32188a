package com.belrito.android.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The settings the client keeps between runs, in the application's shared preferences: the server
 * URL and the user of the last login (the login stores them).
 */
public final class UCSharedPreference {

	private static final String PREFERENCES = "uc_preferences";
	private static final String SERVER_URL = "server_url";
	private static final String LAST_LOGGED_IN_USER = "last_logged_in_user";

	private UCSharedPreference() {
	}

	private static SharedPreferences preferences() {
		return ClientCommonApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static String getServerUrl() {
		return preferences().getString(SERVER_URL, null);
	}

	public static void setServerUrl(final String serverUrl) {
		preferences().edit().putString(SERVER_URL, serverUrl).apply();
	}

	public static String getLastLoggedInUser() {
		return preferences().getString(LAST_LOGGED_IN_USER, null);
	}

	public static void setLastLoggedInUser(final String user) {
		preferences().edit().putString(LAST_LOGGED_IN_USER, user).apply();
	}
}
