package com.xo.worktime;

import android.os.Looper;

import com.belrito.android.common.configuration.UCSharedPreference;

import org.belrito.common.application.ClientCommonApplication;
import org.robolectric.Shadows;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Host side of a login to the stand-in XSI server, for the tests and the start: starts the server
 * (stubs/data/xsi.xml) and stores its URL, the user and the password where the login keeps them.
 */
public final class XsiLogin {

	public static final String USER = "alice@example.org";
	public static final String PASSWORD = "alice-secret";

	private XsiLogin() {
	}

	public static XsiServerStandIn start() throws Exception {
		XsiServerStandIn server = XsiServerStandIn.start(new File("stubs/data/xsi.xml"));
		store(server.url(), USER, PASSWORD);
		return server;
	}

	public static void store(String serverUrl, String user, String password) {
		UCSharedPreference.setServerUrl(serverUrl);
		UCSharedPreference.setLastLoggedInUser(user);
		ClientCommonApplication.getInstance().setLastLoggedInPassword(password);
	}

	/** Runs the main looper until the condition holds (work of other threads posted to it); at most 5 s. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
