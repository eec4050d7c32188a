package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * The server ended this device's push registration, for a reason ("DeviceTokenLimitExceeded",
 * "RegistrationFailed").
 */
public class DeregistrationPushNotification extends PushNotification {

	private String reason;

	public DeregistrationPushNotification() {
		super(PushNotification.TYPE_DEREGISTRATION);
	}

	public String getReason() {
		return reason;
	}

	@Override
	public void extractInfo(Bundle pnData) {
		// reason is null when the payload has none.
		reason = pnData.getString("reason");
	}

	@Override
	public int loginTypeRequired() {
		// Needs no login: 0 on PushNotification's scale.
		return 0;
	}
}
