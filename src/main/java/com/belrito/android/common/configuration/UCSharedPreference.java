/*
 * Static accessors over one private SharedPreferences file of the application, which is looked up
 * again through the application instance on every call. Writes go through apply, so a later read
 * in the same process already sees them. The restore group of configuration, call settings and
 * password is written together by storeRestoreInfo and removed together by clearRestoreInfo. Call
 * settings are kept as JSON that toJson writes and fromJson reads back.
 */
package com.belrito.android.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.xsilibrary.core.CallSettingsData;

import org.json.JSONException;
import org.json.JSONObject;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The settings the client keeps between runs, in the application's shared preferences: the server
 * URL and the user of the last login (the login stores them); the restore info of a login with
 * push notifications (its configuration, call settings and password, so that a push can log in
 * again), the push registration, the feature access code of pushed calls, and whether the
 * one-time emergency notice was accepted.
 */
public final class UCSharedPreference {

	/**
	 * File name of the preferences. Values stored under another name are not seen.
	 */
	private static final String PREFERENCES = "uc_preferences";
	private static final String SERVER_URL = "server_url";
	private static final String LAST_LOGGED_IN_USER = "last_logged_in_user";
	/**
	 * storeRestoreInfo writes these three keys in one edit, and clearRestoreInfo removes them in
	 * one edit. hasRestoreInfo tests only this one.
	 */
	private static final String RESTORE_CONFIG = "restore_config";
	private static final String RESTORE_CALL_SETTINGS = "restore_call_settings";
	private static final String RESTORE_PASSWORD = "restore_password";
	private static final String CALL_SETTINGS = "call_settings";
	private static final String REGISTRATION_ID = "registration_id";
	private static final String TOKEN = "token";
	private static final String PN_FAC = "pn_fac";
	private static final String EMERGENCY_DIALOG_ACCEPTED = "emergency_dialog_accepted";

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

	public static boolean hasRestoreInfo() {
		// Rests on the configuration key alone. putString with a null configXml removes that key,
		// so a store with a null configuration reads as no restore info.
		return preferences().contains(RESTORE_CONFIG);
	}

	/** Keeps the login's configuration, call settings and password for a later login. */
	public static void storeRestoreInfo(final String configXml, final CallSettingsData callSettings) {
		// The password is taken from the application's last login, so that must be set before this
		// call. A null call settings or password removes its key instead of storing a value.
		preferences().edit().putString(RESTORE_CONFIG, configXml).putString(RESTORE_CALL_SETTINGS, toJson(callSettings))
				.putString(RESTORE_PASSWORD, ClientCommonApplication.getInstance().getLastLoggedInPassword()).apply();
	}

	public static void clearRestoreInfo() {
		preferences().edit().remove(RESTORE_CONFIG).remove(RESTORE_CALL_SETTINGS).remove(RESTORE_PASSWORD).apply();
	}

	/** Puts the stored login's password back, for a login that no user starts. */
	public static void restoreInfo() {
		final String password = preferences().getString(RESTORE_PASSWORD, null);
		// With no stored password, the application's current password is left as it is.
		if (password != null) {
			ClientCommonApplication.getInstance().setLastLoggedInPassword(password);
		}
	}

	public static void restoreUserSettings() {
		// Does exactly what restoreInfo does.
		restoreInfo();
	}

	public static String getStoredUCConfig() {
		return preferences().getString(RESTORE_CONFIG, null);
	}

	public static CallSettingsData getStoredCallSettings() {
		// Null when nothing is stored or when the stored JSON cannot be read back.
		return fromJson(preferences().getString(RESTORE_CALL_SETTINGS, null));
	}

	public static void storeCallSettings(final CallSettingsData callSettings) {
		preferences().edit().putString(CALL_SETTINGS, toJson(callSettings)).apply();
	}

	public static String getRegistrationId() {
		return preferences().getString(REGISTRATION_ID, null);
	}

	public static void setRegistrationId(final String registrationId) {
		preferences().edit().putString(REGISTRATION_ID, registrationId).apply();
	}

	public static String getToken() {
		return preferences().getString(TOKEN, null);
	}

	public static void setToken(final String token) {
		preferences().edit().putString(TOKEN, token).apply();
	}

	public static String getStoredPNFAC() {
		return preferences().getString(PN_FAC, null);
	}

	public static void storePNFAC(final String code) {
		preferences().edit().putString(PN_FAC, code).apply();
	}

	public static boolean shouldShowConfirmationDialog() {
		// True until acceptOneTimeEmergencyDialog runs. No method here sets it back.
		return !preferences().getBoolean(EMERGENCY_DIALOG_ACCEPTED, false);
	}

	public static void acceptOneTimeEmergencyDialog() {
		preferences().edit().putBoolean(EMERGENCY_DIALOG_ACCEPTED, true).apply();
	}

	private static String toJson(final CallSettingsData data) {
		if (data == null) {
			return null;
		}
		try {
			final JSONObject services = new JSONObject();
			// JSON keys are strings, so service id 3 is stored as "3". fromJson turns it back with
			// Integer.valueOf.
			for (java.util.Map.Entry<Integer, String> service : data.getServices().entrySet()) {
				services.put(String.valueOf(service.getKey()), service.getValue());
			}
			// putOpt leaves out a null license, so optString(..., null) gives null back.
			// screenSharing and services are always written.
			return new JSONObject().putOpt("mobile", data.getBusinessCommunicatorMobileLicense())
					.putOpt("tablet", data.getBusinessCommunicatorTabletLicense())
					.putOpt("uvs", data.getBusinessCommunicatorUVSLicense())
					.putOpt("callControl", data.getCallControlLicense())
					.put("screenSharing", data.hasScreenSharingLicense()).put("services", services).toString();
		} catch (JSONException e) {
			// A JSON error returns null, and putString(null) then removes the key.
			return null;
		}
	}

	private static CallSettingsData fromJson(final String json) {
		if (json == null) {
			return null;
		}
		try {
			final JSONObject object = new JSONObject(json);
			final java.util.Map<Integer, String> services = new java.util.LinkedHashMap<Integer, String>();
			// A missing services or screenSharing key throws JSONException, so the whole result is
			// null rather than partly filled.
			final JSONObject stored = object.getJSONObject("services");
			for (java.util.Iterator<String> ids = stored.keys(); ids.hasNext();) {
				final String id = ids.next();
				// A key that is not a number makes Integer.valueOf throw NumberFormatException.
				// That exception is not a JSONException, so it is not caught here.
				services.put(Integer.valueOf(id), stored.getString(id));
			}
			return new CallSettingsData(object.optString("mobile", null), object.optString("tablet", null),
					object.optString("uvs", null), object.optString("callControl", null), object.getBoolean("screenSharing"), services);
		} catch (JSONException e) {
			return null;
		}
	}
}
