/*
 * Holds a ring-splash push's fields, filled by extractInfo from the Bundle; the notifications
 * manager then shows a dialog using from, or passertedIdentity when that is non-empty, plus
 * callingNumber.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

public class RingSplashPushNotification extends PushNotification {
	
	private String user;
	private String from;
	private String passertedIdentity;
	private boolean privacy;
	private String callingNumber;

	public String getUser() {
		return user;
	}

	public String getFrom() {
		return from;
	}

	public String getPassertedIdentity() {
		return passertedIdentity;
	}

	public boolean isPrivacy() {
		return privacy;
	}

	public String getCallingNumber() {
		return callingNumber;
	}

	public RingSplashPushNotification() {
		super(PushNotification.TYPE_RING_SPLASH);
	}

	@Override
	public void extractInfo(Bundle pnData) {
		user = pnData.getString("user");
		from = pnData.getString("from");
		passertedIdentity = pnData.getString("passertedIdentity");
		// A missing key defaults to "false"; any value other than "true" (any case) also gives
		// false.
		privacy = Boolean.parseBoolean(pnData.getString("privacy", "false"));
		callingNumber = pnData.getString("callingNumber");
	}

	@Override
	public int loginTypeRequired() {
		// A value of 2 skips the manager's deregistration and XMPP branches, so it only waits on a
		// quick login when no UC configuration exists.
		return 2;
	}

}
