/*
 * Drives the app's login through the launcher screen under Robolectric against a LoginHost built
 * with extra settings, checking the XSI, SIP and XMPP connections, failure messages, permission
 * requests, logout, stored logins, a network drop and the emergency location steps. Each test
 * creates the host, either through logIn or directly, and starts the LauncherActivity. When the
 * login succeeds, mainScreen takes the intent the launcher started and builds the MainActivity
 * from it, keeping its controller. The application object is one shared instance, so tearDown logs
 * out and waits, stops the host and closes the main screen before the next test.
 */
package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.PermissionManager;
import com.xo.worktime.LoginHost;
import com.xo.worktime.R;
import com.xo.worktime.ShadowTPJniManager;
import com.xo.worktime.XsiLogin;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionManagerTest {

	/**
	 * Extra settings that the two emergency location tests pass to LoginHost; with them the login
	 * stops at the emergency location dialog, and SIP stays unconnected until the location page
	 * has been used, as those tests assert.
	 */
	private static final String E911_REQUIRED = "<enableUpdateEmergencyLocationAtLogin>true</enableUpdateEmergencyLocationAtLogin>"
			+ "<updateEmergencyLocationRequired>true</updateEmergencyLocationRequired>";

	/**
	 * One application instance serves every test, so login state left by one test is seen by the
	 * next unless tearDown clears it.
	 */
	private final ClientCommonApplication app = ClientCommonApplication.getInstance();

	/**
	 * Every test sets this before anything else, through logIn or directly, because tearDown stops
	 * it without a null check.
	 */
	private LoginHost host;

	/**
	 * Stays null in tests that never reach the main screen; mainScreen sets it so tearDown can
	 * pause, stop and destroy that activity.
	 */
	private ActivityController<MainActivity> main;

	/**
	 * Logs out, which also ends the reconnect thread, and stops the stand-ins; the main screen is
	 * closed, so that no late callback reaches it in the next test.
	 */
	@After
	public void tearDown() throws Exception {
		// Logout finishes in the background; the wait of up to 10 s lets the logged-in flag drop
		// before the host is stopped, so the next test starts logged out.
		if (app.isLoggedIn()) {
			app.getConnectionManager().logout(null);
			await(() -> !app.isLoggedIn(), 10);
		}
		host.stop();
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	/**
	 * Starts a host with the given extra settings, opens the launcher and submits the form with
	 * the host's XSI address, the fixed user and the given password; the launcher is returned
	 * without waiting for any outcome.
	 */
	private LauncherActivity logIn(String settings, String password) throws Exception {
		host = new LoginHost(settings);
		LauncherActivity launcher = LoginHost.launch();
		LoginHost.logIn(launcher, host.xsi.url(), XsiLogin.USER, password);
		return launcher;
	}

	/**
	 * The status line under the login form, which the tests compare with string resources such as
	 * the in-progress and failure messages.
	 */
	private static String status(Activity launcher) {
		return ((TextView) launcher.findViewById(R.id.login_status)).getText().toString();
	}

	/** Waits (the main looper running) until the condition holds; at most the given seconds. */
	private static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The seconds only set how many times XsiLogin.waitFor is tried, seconds / 5 + 1 times: 10
		// gives 3 tries, 15 gives 4 and 20 gives 5; the first try that sees the condition returns
		// true, and false means every try ran out.
		for (int i = 0; i < seconds / 5 + 1; i++) {
			if (XsiLogin.waitFor(condition)) {
				return true;
			}
		}
		return false;
	}

	private MainActivity mainScreen(Activity launcher) throws InterruptedException {
		// The launcher starts the main screen only once the login has succeeded, so this waits
		// before taking the started intent off the queue.
		assertTrue(await(() -> shadowOf(launcher).peekNextStartedActivity() != null, 15));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume with the intent the launcher sent; keeping the
		// controller in the field lets tearDown close it.
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		return main.get();
	}

	@Test
	public void formLoginConnectsXsiSipAndXmppAndOpensTheMainScreen() throws Exception {
		LauncherActivity launcher = logIn("", XsiLogin.PASSWORD);
		mainScreen(launcher);
		assertTrue(app.isLoggedIn());
		assertTrue(app.isSipConnected());
		// XMPP may still be connecting when the main screen opens, so it is awaited, unlike the
		// login flag and SIP, which are asserted at once.
		assertTrue(await(app::isXmppConnected, 10));
		// The licence and the feature access code come from what the login loaded, so these two
		// values show that it was read.
		assertEquals("Call Center - Standard", LicenseManager.getInstance().getCallCenterLicense());
		assertEquals("*99", app.getFeatureAccessCodes().getPNFAC().getCode());
	}

	@Test
	public void wrongPasswordAndEmptyServerShowTheFailureOnTheForm() throws Exception {
		LauncherActivity launcher = logIn("", "wrong");
		String wrong = app.getString(R.string.login_failed_wrong_username_and_or_password);
		// The failure message is set by the background login, hence the wait; the re-enabled
		// button shows that the form accepts another try.
		assertTrue(XsiLogin.waitFor(() -> wrong.equals(status(launcher))));
		assertTrue(launcher.findViewById(R.id.login_button).isEnabled());

		// An empty field: the XSI client has no credentials to send.
		LoginHost.logIn(launcher, host.xsi.url(), XsiLogin.USER, "");
		// The second try shows the in-progress message at once, then ends with the same failure
		// text as a wrong password.
		assertEquals(app.getString(R.string.login_in_progress), status(launcher));
		assertTrue(XsiLogin.waitFor(() -> wrong.equals(status(launcher))));
		assertFalse(app.isLoggedIn());
		assertFalse(app.isSipConnected());
	}

	@Test
	public void missingPermissionsAreAskedForBeforeTheLoginGoesOn() throws Exception {
		host = new LoginHost("");
		// With every permission denied, the launcher asks for them instead of connecting SIP.
		shadowOf(app).denyPermissions(PermissionManager.ALL_PERMISSIONS);
		LauncherActivity launcher = LoginHost.launch();
		LoginHost.logIn(launcher, host.xsi.url(), XsiLogin.USER, XsiLogin.PASSWORD);
		assertTrue(XsiLogin.waitFor(() -> shadowOf(launcher).getLastRequestedPermission() != null));
		String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
		// All of PermissionManager.ALL_PERMISSIONS are asked for in a single request.
		assertEquals(PermissionManager.ALL_PERMISSIONS.length, asked.length);
		assertFalse(app.isSipConnected());
		// Takes off the queue any activity started before the answer, so the intent mainScreen
		// waits for is one started after the grant.
		shadowOf(launcher).getNextStartedActivity();
		// An int array of zeros means every permission was granted, since
		// PackageManager.PERMISSION_GRANTED is 0; the login then goes on to the main screen.
		launcher.onRequestPermissionsResult(0, asked, new int[asked.length]);
		mainScreen(launcher);
		assertTrue(app.isSipConnected());
	}

	@Test
	public void logoutFromTheMenuDisconnectsAndShowsTheForm() throws Exception {
		MainActivity main = mainScreen(logIn("", XsiLogin.PASSWORD));
		assertTrue(await(app::isXmppConnected, 10));
		// The menu entry starts the launcher with ACTION_LOGOUT; that launcher is then built from
		// the intent, so the logout can finish and the form can show.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		Intent logout = shadowOf(main).getNextStartedActivity();
		assertEquals(LauncherActivity.ACTION_LOGOUT, logout.getAction());
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, logout).setup().get();
		// SIP, XMPP and the login flag must all drop within 10 s.
		assertTrue(await(() -> !app.isLoggedIn() && !app.isSipConnected() && !app.isXmppConnected(), 10));
		assertTrue(XsiLogin.waitFor(() -> status(launcher).isEmpty()));
		// The form keeps the user name, while the saved password is cleared.
		assertEquals(XsiLogin.USER, ((EditText) launcher.findViewById(R.id.login_user)).getText().toString());
		assertEquals(null, app.getLastLoggedInPassword());
	}

	@Test
	public void storedLoginLogsInQuicklyOnLaunch() throws Exception {
		host = new LoginHost("");
		// Credentials saved before launch let the launcher log in with no form input, so the
		// in-progress message is already showing when launch returns.
		XsiLogin.store(host.xsi.url(), XsiLogin.USER, XsiLogin.PASSWORD);
		LauncherActivity launcher = LoginHost.launch();
		assertEquals(app.getString(R.string.login_in_progress), status(launcher));
		mainScreen(launcher);
		assertTrue(app.isSipConnected());
	}

	@Test
	public void storedSessionWhosePasswordTheServerRefusesFailsOnce() throws Exception {
		host = new LoginHost("");
		XsiLogin.store(host.xsi.url(), XsiLogin.USER, XsiLogin.PASSWORD);
		// Restore info plus a saved password that differs from the host's makes QUICK_LOGIN start
		// from the stored session and then meet the server's refusal.
		UCSharedPreference.storeRestoreInfo("<config/>", app.getXsiRequestManager().getCallSettingsSupportedServicesRequest());
		app.setLastLoggedInPassword("changed");
		// A thread-safe list, because the listener is called on the login thread while the test
		// thread reads the list.
		final List<String> results = new CopyOnWriteArrayList<String>();
		app.getConnectionManager().login(new LoginEventsListener() {
			public void onLoginSuccess() { results.add("success"); }
			public void onLoginFailed(String errorMsg) { results.add(errorMsg); }
			public void onLoginRequiresConfirmation() { }
			public void onLoginUpdateEmergencyLocation(boolean editFirst) { }
			public void onWaitingForStatus() { }
			public void onXMPPConnectionUnauthorised() { }
			public void onRedirectUrl(String url) { }
			public void onLogoutSuccess() { }
			public void onLocationVerificationSuccessfulUpdated() { }
			public void onLocationVerificationFailed() { }
			public void onPermissionsRequired() { }
		}, ConnectionManager.QUICK_LOGIN);
		// Joins each thread named loginThread for up to 20 s, so its callbacks have run before the
		// list is checked.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("loginThread".equals(thread.getName())) {
				thread.join(20000);
			}
		}
		// A list of exactly one entry: a single failure message and no success, so the refusal is
		// reported once.
		assertEquals(Arrays.asList(app.getString(R.string.login_failed_wrong_username_and_or_password)), results);
	}

	@Test
	public void networkLossAndReturnReachSipXmppAndXsiAndReconnect() throws Exception {
		mainScreen(logIn("", XsiLogin.PASSWORD));
		assertTrue(await(app::isXmppConnected, 10));
		// The SIP shadow records the header sent on reconnect, and the XSI manager's private
		// online flag is read by reflection.
		ShadowTPJniManager sip = Shadow.extract(app.getTPJniManager());
		Object xsi = Shadow.extract(ReflectionHelpers.getField(app.getXsiCallManager(), "xsiManager"));

		// Takes the network away; SIP, XMPP and XSI must all go offline within 10 s.
		LoginHost.network(-1, null, null);
		assertTrue(await(() -> !app.isSipConnected() && !app.isXmppConnected() && !(Boolean) ReflectionHelpers.getField(xsi, "online"), 10));

		// A mobile network returns; all three reconnect within 20 s, and the access network header
		// sent over SIP starts with 3GPP, the access type of a mobile network.
		LoginHost.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "operator");
		assertTrue(await(() -> app.isSipConnected() && app.isXmppConnected() && (Boolean) ReflectionHelpers.getField(xsi, "online"), 20));
		assertTrue(sip.paniHeader.startsWith("3GPP"));
	}

	private AlertDialog confirmEmergencyLocation(LauncherActivity launcher) throws InterruptedException {
		// The login shows the emergency location dialog from the background, so the dialog is
		// awaited before its message is checked.
		assertTrue(XsiLogin.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.emergency_location_update), shadowOf(dialog).getMessage().toString());
		// Confirming makes the login open the location page, after which the status line contains
		// /location/.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(XsiLogin.waitFor(() -> status(launcher).contains("/location/")));
		return dialog;
	}

	/** The user updates the location on the page the login opened. */
	private static void visit(Activity launcher, String address) throws Exception {
		// The page opened is an ACTION_VIEW intent; the user's submission is made by requesting
		// its address with an address query parameter, and a 200 answer is required.
		Intent page = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString() + "?address=" + address).openConnection();
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}

	@Test
	public void emergencyLocationIsUpdatedOnTheRedirectPageAndTheLoginCompletes() throws Exception {
		LauncherActivity launcher = logIn(E911_REQUIRED, XsiLogin.PASSWORD);
		confirmEmergencyLocation(launcher);
		// SIP does not connect until the location has been updated.
		assertFalse(app.isSipConnected());
		visit(launcher, "1+Main+Street");
		mainScreen(launcher);
		assertTrue(app.isSipConnected());
		// The host keeps the address decoded from the query, with each plus sign turned into a
		// space.
		assertEquals("1 Main Street", host.e911.address(XsiLogin.USER));
	}

	@Test
	public void failedEmergencyLocationVerificationIsReported() throws Exception {
		LauncherActivity launcher = logIn(E911_REQUIRED, XsiLogin.PASSWORD);
		confirmEmergencyLocation(launcher);
		// An empty address fails verification: the status shows the failure message and the login
		// never completes.
		visit(launcher, "");
		String failed = app.getString(R.string.emergency_location_failed);
		assertTrue(await(() -> failed.equals(status(launcher)), 10));
		assertFalse(app.isLoggedIn());
	}

	@Test
	public void emergencyNoticeIsConfirmedOnceBeforeTheLoginGoesOn() throws Exception {
		// With the confirmation dialog enabled, the login stops on the emergency notice until the
		// notice is accepted.
		LauncherActivity launcher = logIn("<confirmationDialogEnabled>true</confirmationDialogEnabled>", XsiLogin.PASSWORD);
		assertTrue(XsiLogin.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.emergency_confirmation), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mainScreen(launcher);
		// Accepting the notice saves that it is not to be shown again.
		assertFalse(UCSharedPreference.shouldShowConfirmationDialog());
	}
}
