package com.belrito.android.common.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * What tells this device apart.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/** The Wi-Fi MAC address as the server names a locked device's files: hex digits, upper case. */
	public static String getBWMACNumber(final Context context) {
		final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final String mac = wifi.getConnectionInfo().getMacAddress();
		// With no address the result is an empty string. "0a:1b:2c:3d:4e:5f" gives "0A1B2C3D4E5F",
		// and Locale.US keeps the upper-casing the same in every device language.
		return mac == null ? "" : mac.replace(":", "").toUpperCase(java.util.Locale.US);
	}
}
