/*
 * Logs the application in against a LoginHost that serves a configuration with push enabled, then
 * waits for SIP and for a push registration id. Later tests feed push payloads through
 * LoginHost.push and check the effects. These cover registering and unregistering the token on
 * ShadowXsiManager, turning off the Mobility service, picking up a pushed call over SIP, a status
 * change that ends that pick-up, the ring splash dialog, the voicemail notification and a
 * deregistration that logs out. The registrationId field is stamped into every push, so a test
 * that changes it must restore it before pushing again.
 */
package com.belrito.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.LoginHost;
import com.xo.worktime.R;
import com.xo.worktime.ShadowXsiManager;
import com.xo.worktime.XsiLogin;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushNotificationsTest {

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();

	/**
	 * Serves the login and XSI requests; it is stopped after each test.
	 */
	private LoginHost host;

	/**
	 * Filled in once login has stored the id; a payload whose id differs is treated as meant for
	 * another registration.
	 */
	private String registrationId;

	/** Logs in with push enabled in the configuration; the registration service runs. */
	@Before
	public void setUp() throws Exception {
		// This phone's number is also the user's BroadWorks Mobility number.
		CallSettings.getInstance().setOwnPhoneNumber("+15550110001");
		// The configuration fragment served by the host turns push notifications on.
		host = new LoginHost("<pushNotificationsEnabled>true</pushNotificationsEnabled>");
		LauncherActivity launcher = LoginHost.launch();
		LoginHost.logIn(launcher, host.xsi.url(), XsiLogin.USER, XsiLogin.PASSWORD);
		BooleanSupplier loggedIn = () -> shadowOf(launcher).peekNextStartedActivity() != null;
		// The launcher starting its next activity marks a finished login; the three chained waits
		// give the login up to three wait periods, and the chain stops at the first wait that
		// succeeds.
		assertTrue(XsiLogin.waitFor(loggedIn) || XsiLogin.waitFor(loggedIn) || XsiLogin.waitFor(loggedIn));
		assertTrue(XsiLogin.waitFor(app::isSipConnected));
		// The registration service that login started only runs here, and only then is a
		// registration id stored.
		LoginHost.runStartedServices();
		assertTrue(XsiLogin.waitFor(() -> UCSharedPreference.getRegistrationId() != null));
		registrationId = UCSharedPreference.getRegistrationId();
	}

	@After
	public void tearDown() throws Exception {
		// CallSettings is reached through getInstance, so the number is cleared to keep it from
		// carrying into other tests.
		CallSettings.getInstance().setOwnPhoneNumber(null);
		// The deregistration test has already logged out, so logout is only attempted while still
		// logged in.
		if (app.isLoggedIn()) {
			app.getConnectionManager().logout(null);
			XsiLogin.waitFor(() -> !app.isLoggedIn());
		}
		host.stop();
	}

	/**
	 * Takes alternating keys and values: push("x", "a", "1") puts type x, the current registration
	 * id and a=1; an odd count would index past the end.
	 */
	private void push(String type, String... keysAndValues) {
		Bundle data = new Bundle();
		data.putString("type", type);
		data.putString("registrationId", registrationId);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		LoginHost.push(data);
	}

	@Test
	public void loginRegistersTheTokenAndLogoutUnregistersIt() throws Exception {
		// pushRegistrations maps a registration id to a map of token to event list, so its first
		// key must be the stored token and its first value must subscribe NEW_CALL.
		assertEquals(UCSharedPreference.getToken(), ShadowXsiManager.pushRegistrations.get(registrationId).keySet().iterator().next());
		assertTrue(ShadowXsiManager.pushRegistrations.get(registrationId).values().iterator().next().contains("NEW_CALL"));
		// Mobility would ring this phone a second time: it is turned off on the server.
		String bwm = app.getString(R.string.push_notification_disable_bwm, app.getString(R.string.callsettings_broadworks_mobility));
		assertTrue(XsiLogin.waitFor(() -> bwm.equals(ShadowToast.getTextOfLatestToast())));
		// The server-side Mobility request now reads as inactive.
		assertFalse(app.getXsiRequestManager().getBroadWorksMobilityServicesRequest(true).isActive());

		app.getConnectionManager().logout(null);
		// Logout starts the unregister service, which has to be run for the registration to
		// disappear.
		LoginHost.runStartedServices();
		assertTrue(XsiLogin.waitFor(() -> !ShadowXsiManager.pushRegistrations.containsKey(registrationId)));
		assertTrue(XsiLogin.waitFor(() -> UCSharedPreference.getRegistrationId() == null && UCSharedPreference.getToken() == null));
	}

	@Test
	public void pushedCallIsPickedUpThroughSipAndOneForAnotherRegistrationIsDropped() throws Exception {
		String mine = registrationId;
		// A payload for another registration is dropped; the 300 ms sleep gives it time to take
		// effect before checking that no call started.
		registrationId = "com.xo.worktime-other";
		push(PushNotification.TYPE_NEW_CALL, "appearance", "1", "callingNumber", "+15550100002", "callId", "c0");
		Thread.sleep(300);
		assertNull(app.getCallControllerBusinessLogic().getCurrentCall());

		registrationId = mine;
		push(PushNotification.TYPE_NEW_CALL, "appearance", "1", "callingNumber", "+15550100002", "callId", "c1");
		// The pick-up is a SIP call to the pushed caller that must reach the accepted state.
		assertTrue(XsiLogin.waitFor(() -> app.getCallControllerBusinessLogic().getCurrentCall() != null
				&& app.getCallControllerBusinessLogic().getCurrentCall().isAccepted()));
		Call call = app.getCallControllerBusinessLogic().getCurrentCall();
		assertEquals("+15550100002", call.getOriginalDialedNumber());
	}

	@Test
	public void pushedCallAnsweredElsewhereEndsItsPickUp() throws Exception {
		push(PushNotification.TYPE_NEW_CALL, "appearance", "2", "callingNumber", "+15550100003", "callId", "c2");
		// The call is read right after the push, so handling the push must already have created
		// it; call::isEarlyMedia would throw on null.
		Call call = app.getCallControllerBusinessLogic().getCurrentCall();
		// While the pick-up rings, the server tells that the pushed call was answered elsewhere.
		assertTrue(XsiLogin.waitFor(call::isEarlyMedia));
		// A status of "answered" for the same callId c2 ends the ringing pick-up.
		push(PushNotification.TYPE_CALL_STATUS_CHANGE, "callId", "c2", "status", "answered");
		assertTrue(XsiLogin.waitFor(() -> app.getCallControllerBusinessLogic().getCurrentCall() == null));
	}

	@Test
	public void ringSplashOpensTheDialogWithNameAndNumber() throws Exception {
		push(PushNotification.TYPE_RING_SPLASH, "from", "bob", "passertedIdentity", "Bob Baker", "callingNumber", "+15550100002");
		// The ring splash starts DialogActivity, and building that activity shows a dialog whose
		// message joins the asserted identity and the calling number.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(DialogActivity.class, intent).setup();
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertEquals(app.getString(R.string.ring_splash_from, "Bob Baker", "+15550100002"), message);
	}

	@Test
	public void voicemailShowsTheMessageWaitingNotification() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(PushNotification.TYPE_VOICE_MAIL, "newMessages", "2");
		// Id 7 is the id the voicemail notification is posted under.
		assertNotNull(shadowOf(notifications).getNotification(7));
	}

	@Test
	public void deviceTokenLimitExceededLogsOutWithItsToast() throws Exception {
		// This reason makes the application show its toast, log out and drop SIP, open the
		// launcher and forget the stored password.
		push(PushNotification.TYPE_DEREGISTRATION, "reason", "DeviceTokenLimitExceeded");
		assertTrue(XsiLogin.waitFor(() -> app.getString(R.string.push_notification_deregister).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(XsiLogin.waitFor(() -> !app.isLoggedIn() && !app.isSipConnected()));
		assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(app.getLastLoggedInPassword());
	}
}
