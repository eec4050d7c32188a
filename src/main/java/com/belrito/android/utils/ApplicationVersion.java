/*
 * Looks up the version name of the application's own package through the package manager.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the application's version name from its package.
 */
public final class ApplicationVersion {

	private ApplicationVersion() {
	}

	public static String getApplicationVersion(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup gives an empty string, never null.
			return "";
		}
	}
}
