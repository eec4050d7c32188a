package com.belrito.android.common.listener;

/**
 * Told by ConnectionManager of the steps of a login and logout: the result, and what the login
 * asks of a screen (a confirmation, the emergency location, the permissions) before it goes on.
 * Called on the login's threads.
 */
public interface LoginEventsListener {

	/**
	 * Called on the login's threads, so any UI work goes to the main thread.
	 */
	void onLoginSuccess();

	/**
	 * errorMsg describes why the login failed.
	 */
	void onLoginFailed(String errorMsg);

	/** The emergency calling notice must be confirmed; ConnectionManager.continueLogin goes on. */
	void onLoginRequiresConfirmation();

	/** The emergency location is to be verified (editFirst: the user may change it first). */
	void onLoginUpdateEmergencyLocation(boolean editFirst);

	void onWaitingForStatus();

	void onXMPPConnectionUnauthorised();

	/** The page where the user updates the emergency location. */
	void onRedirectUrl(String url);

	void onLogoutSuccess();

	void onLocationVerificationSuccessfulUpdated();

	/**
	 * The emergency location could not be verified.
	 */
	void onLocationVerificationFailed();

	/** The permissions are to be asked for; ConnectionManager.onPermissionsHandled goes on. */
	void onPermissionsRequired();
}
