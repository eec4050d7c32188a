/*
 * Keeps the newest location from the enabled providers. On each fix, or on request, it builds the
 * access-network header text and passes it to the application's native manager.
 * registerForGPSEvents must run for any location to appear; until then the header names only the
 * network. unregisterForGPSEvents stops the updates but keeps the last location.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Gives the SIP stack the access network the client is on, and where it is, for the
 * P-Access-Network-Info header of its requests: e.g. {@code IEEE-802.11; "geo=48.85,2.35"}. The
 * location comes from the location providers while SIP is up.
 */
public class PaniHeaderInfoProvider implements LocationListener {

	private static final String TAG = Log.getTagClient(PaniHeaderInfoProvider.class);

	/**
	 * Each provider reports at most once a minute (60 000 ms). The minimum distance of 0 lets any
	 * movement count.
	 */
	private static final long MIN_TIME_MILLIS = 60 * 1000;

	private final ClientCommonApplication app;
	/**
	 * Volatile, so a read on any thread sees the latest fix written by the callbacks.
	 */
	private volatile Location location;

	public PaniHeaderInfoProvider(final ClientCommonApplication app) {
		this.app = app;
	}

	public void registerForGPSEvents() {
		final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				// Updates are delivered on the main looper, whichever thread registers.
				manager.requestLocationUpdates(provider, MIN_TIME_MILLIS, 0, this, Looper.getMainLooper());
				final Location last = manager.getLastKnownLocation(provider);
				// Of the providers' cached fixes, the newest by time wins. A later
				// onLocationChanged replaces it whatever its time.
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			// Without location permission the location stays as it was and no updates come.
			Log.d(TAG, "no location permission");
		}
	}

	public void unregisterForGPSEvents() {
		((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public void updatePaniHeaderInfo() {
		final NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Wi-Fi gives IEEE-802.11. Any other type, or no active network, gives 3GPP-E-UTRAN.
		String header = network != null && network.getType() == ConnectivityManager.TYPE_WIFI ? "IEEE-802.11" : "3GPP-E-UTRAN";
		// Copied once, so latitude and longitude come from the same fix even if a new one arrives
		// meanwhile.
		final Location current = location;
		if (current != null) {
			header += "; \"geo=" + current.getLatitude() + "," + current.getLongitude() + "\"";
		}
		app.getTPJniManager().setPaniHeaderInfo(header);
	}

	@Override
	public void onLocationChanged(final Location location) {
		this.location = location;
		// Each new fix pushes a fresh header at once.
		updatePaniHeaderInfo();
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}
}
