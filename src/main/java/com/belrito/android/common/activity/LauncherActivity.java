/*
 * Drives login from launch: onCreate picks one path (logout, already logged in, quick login with
 * what is stored, or an empty form), and ConnectionManager answers through the LoginEventsListener
 * callbacks. Callbacks that touch views post their work with runOnUiThread, as they may arrive off
 * the UI thread. Each path that then waits for a callback calls showForm first, so status and
 * loginButton exist before any callback uses them. Success, failure, a failed location check and
 * logout each remove the activity as the connection manager's login listener.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.module.PermissionManager;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The launcher, and the target of the application's notifications: logged in, it hands the
 * intent, with its action and extras, on to the main screen. Else it logs in: quickly with the
 * stored login, or with what the user enters in the form (server URL, user, password), and
 * follows the steps that the login asks of a screen. With ACTION_LOGOUT it logs out and shows the
 * form again.
 */
public class LauncherActivity extends Activity implements LoginEventsListener {

	public static final String ACTION_LOGOUT = "com.belrito.android.common.activity.ACTION_LOGOUT";

	private ClientCommonApplication app;

	private ConnectionManager connectionManager;

	private TextView status;

	private Button loginButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ClientCommonApplication.getInstance();
		connectionManager = app.getConnectionManager();
		// Logout is checked before the logged-in test. The form is drawn before logout starts, so
		// that onLogoutSuccess has a label and a button to update.
		if (ACTION_LOGOUT.equals(getIntent().getAction())) {
			showForm(getString(R.string.logout));
			connectionManager.logout(this);
			return;
		}
		if (app.isLoggedIn()) {
			openMainScreen();
			return;
		}
		// Stored info is restored only when the application holds no password, and before the
		// three checks below read it.
		if (app.getLastLoggedInPassword() == null) {
			UCSharedPreference.restoreInfo();
		}
		// Quick login needs all three: a server URL, a user and a password. If any one is missing,
		// the form shows with no status text.
		if (TextUtils.isEmpty(UCSharedPreference.getServerUrl()) || TextUtils.isEmpty(UCSharedPreference.getLastLoggedInUser())
				|| app.getLastLoggedInPassword() == null) {
			showForm(null);
		} else {
			showForm(getString(R.string.login_in_progress));
			// Disabled so the user can't start a second login while this one runs; showFailure
			// enables it again.
			loginButton.setEnabled(false);
			connectionManager.login(this, ConnectionManager.QUICK_LOGIN);
		}
	}

	private void showForm(final String text) {
		setContentView(R.layout.login);
		status = (TextView) findViewById(R.id.login_status);
		status.setText(text);
		final EditText server = (EditText) findViewById(R.id.login_server);
		final EditText user = (EditText) findViewById(R.id.login_user);
		final EditText password = (EditText) findViewById(R.id.login_password);
		// The form is filled with the stored server and user, and the password field starts empty.
		server.setText(UCSharedPreference.getServerUrl());
		user.setText(UCSharedPreference.getLastLoggedInUser());
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Server and user go to UCSharedPreference, while the password is kept only on the
				// application object; all of it is set before login is called.
				UCSharedPreference.setServerUrl(server.getText().toString());
				UCSharedPreference.setLastLoggedInUser(user.getText().toString());
				app.setLastLoggedInPassword(password.getText().toString());
				status.setText(R.string.login_in_progress);
				loginButton.setEnabled(false);
				connectionManager.login(LauncherActivity.this, ConnectionManager.FULL_LOGIN);
			}
		});
	}

	private void openMainScreen() {
		// An open main screen gets the intent in place of a new one.
		startActivity(new Intent(getIntent()).setClass(this, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// Finishing means back from the main screen does not return to the login form.
		finish();
	}

	/** The login ended without success: the form shows why and can be sent again. */
	private void showFailure(final String text) {
		// Callers include login callbacks that may run off the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				status.setText(text);
				loginButton.setEnabled(true);
			}
		});
	}

	@Override
	public void onLoginSuccess() {
		// Removed first, so no later login event reaches an activity that is about to finish.
		connectionManager.removeLoginListener(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openMainScreen();
			}
		});
	}

	@Override
	public void onLoginFailed(final String errorMsg) {
		connectionManager.removeLoginListener(this);
		showFailure(errorMsg);
	}

	@Override
	public void onLoginRequiresConfirmation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog can't be cancelled, so the login waits for either OK, which continues
				// it, or Cancel, which cancels it and reopens the form.
				new AlertDialog.Builder(LauncherActivity.this).setTitle(R.string.emergency_call).setMessage(R.string.emergency_confirmation)
						.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								connectionManager.continueLogin();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								connectionManager.cancelLogin();
								showFailure(getString(R.string.login_canceled));
							}
						}).show();
			}
		});
	}

	@Override
	public void onLoginUpdateEmergencyLocation(final boolean editFirst) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(LauncherActivity.this).setTitle(R.string.emergency_call).setMessage(R.string.emergency_location_update)
						.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Uses the stored user and the password held on the application
								// object.
								connectionManager.sendEmergencyLocationConfig(UCSharedPreference.getLastLoggedInUser(), app.getLastLoggedInPassword());
							}
						}).show();
			}
		});
	}

	@Override
	public void onRedirectUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				status.setText(getString(R.string.emergency_location_redirect, url));
				// The status keeps the URL on screen while whatever app handles ACTION_VIEW opens
				// it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	@Override
	public void onWaitingForStatus() {
	}

	@Override
	public void onLocationVerificationSuccessfulUpdated() {
		// The listener stays registered, because the resumed login still ends in onLoginSuccess or
		// onLoginFailed.
		connectionManager.releaseEmergencyCall();
		connectionManager.continueLogin();
	}

	@Override
	public void onLocationVerificationFailed() {
		connectionManager.releaseEmergencyCall();
		connectionManager.cancelLogin();
		connectionManager.removeLoginListener(this);
		showFailure(getString(R.string.emergency_location_failed));
	}

	@Override
	public void onPermissionsRequired() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Request code 0; onRequestPermissionsResult hands control back to the connection
				// manager without reading what was granted.
				requestPermissions(PermissionManager.ALL_PERMISSIONS, 0);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		connectionManager.onPermissionsHandled();
	}

	@Override
	public void onXMPPConnectionUnauthorised() {
	}

	/** Logged out: the password is forgotten and the form shows the stored server and user. */
	@Override
	public void onLogoutSuccess() {
		connectionManager.removeLoginListener(this);
		app.setLastLoggedInPassword(null);
		// A null text clears the status and enables the button on the form that onCreate drew for
		// the logout.
		showFailure(null);
	}
}
