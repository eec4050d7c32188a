package com.xo.worktime;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.EditText;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.module.PermissionManager;
import com.belrito.android.common.push.UCOneGcmListenerService;

import org.belrito.common.application.ClientCommonApplication;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The host's side of a login through the form, for the tests and the start: starts the stand-in
 * XSI, XMPP and E911 servers, with the device configuration that the XSI stand-in serves pointing
 * at the other two (and holding the settings given), grants the permissions as the user would,
 * launches LauncherActivity, types into its form and presses Log in. It also plays the platform's
 * part for the services that the app starts (runs them) and for push (delivers a message to the
 * app's GCM listener service).
 */
public final class LoginHost {

	public final XsiServerStandIn xsi;
	public final XmppServerStub xmpp;
	public final E911ServerStandIn e911;

	public LoginHost(String settings) throws Exception {
		xsi = XsiServerStandIn.start(new File("stubs/data/xsi.xml"));
		xmpp = new XmppServerStub(new File("stubs/data/xmpp.xml"));
		e911 = new E911ServerStandIn(new File("stubs/data/e911.xml"));
		xsi.set("xmppPort", String.valueOf(xmpp.getPort()));
		xsi.set("e911Url", e911.url());
		xsi.set("settings", settings);
		Shadows.shadowOf(ClientCommonApplication.getInstance()).grantPermissions(PermissionManager.ALL_PERMISSIONS);
		network(ConnectivityManager.TYPE_WIFI, "WIFI", "\"home\"");
	}

	/**
	 * The device's active network becomes the given one (type -1: none), as the platform sets it,
	 * also in the ConnectivityManager that ConnectionManager kept from the first application of
	 * this run; then the platform's connectivity broadcast goes out.
	 */
	public static void network(int type, String typeName, String extraInfo) throws Exception {
		NetworkInfo info = null;
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", typeName);
			ReflectionHelpers.setField(info, "mExtraInfo", extraInfo);
		}
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		Field kept = ConnectionManager.class.getDeclaredField("cm");
		kept.setAccessible(true);
		for (Object cm : new Object[] { app.getSystemService(Context.CONNECTIVITY_SERVICE), kept.get(null) }) {
			Shadows.shadowOf((ConnectivityManager) cm).setActiveNetworkInfo(info);
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static LauncherActivity launch() {
		return Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
				.setup().get();
	}

	/** Types the login into the form and presses Log in. */
	public static void logIn(Activity launcher, String server, String user, String password) {
		((EditText) launcher.findViewById(R.id.login_server)).setText(server);
		((EditText) launcher.findViewById(R.id.login_user)).setText(user);
		((EditText) launcher.findViewById(R.id.login_password)).setText(password);
		launcher.findViewById(R.id.login_button).performClick();
	}

	/** Runs the services that the app has started so far, as the platform would, each on its own. */
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = Shadows.shadowOf(ClientCommonApplication.getInstance()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Each intent gets a new service instance, unlike the platform, which delivers further
			// starts to a service already running.
			Service service = Robolectric.buildService(type, intent).create().get();
			if (service instanceof android.app.IntentService) {
				Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				// onHandleIntent runs here on the calling thread, and the service is never
				// stopped. The platform's IntentService runs it on a worker thread and stops
				// itself afterwards.
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}

	/** Delivers a pushed message with the data to the app's GCM listener service. */
	public static void push(Bundle data) {
		Robolectric.buildService(UCOneGcmListenerService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
	}

	public void stop() {
		xsi.stop();
		xmpp.stop();
		e911.stop();
	}
}
