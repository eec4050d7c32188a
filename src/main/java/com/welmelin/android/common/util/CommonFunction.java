package com.welmelin.android.common.util;

import android.content.Context;
import android.os.Build;

import com.belrito.android.utils.ApplicationVersion;
import com.xo.worktime.R;

import java.util.UUID;

/**
 * Values the client sends about itself.
 */
public final class CommonFunction {

	private CommonFunction() {
	}

	/** "WorkTime/1.0 (Android 15)": the application's name and version, and the platform's. */
	public static String generateUserAgent(final Context context) {
		// Spaces become underscores so the product token holds none: "Work Time" gives
		// "Work_Time/1.0 (Android 15)".
		return context.getString(R.string.app_name).replace(' ', '_') + "/" + ApplicationVersion.getApplicationVersion(context)
				+ " (Android " + Build.VERSION.RELEASE + ")";
	}

	/** A new push registration id of the application: its package name and a unique part. */
	public static String generateRegistrationId(final String applicationId) {
		// A random UUID makes every call return a new id: the package name, a hyphen and 36
		// characters.
		return applicationId + "-" + UUID.randomUUID();
	}
}
