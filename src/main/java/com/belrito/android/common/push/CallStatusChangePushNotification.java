package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * A pushed call changed state elsewhere (e.g. it was answered on another device, or released).
 */
public class CallStatusChangePushNotification extends PushNotification {

	private String callId;
	private String status;

	public CallStatusChangePushNotification() {
		super(PushNotification.TYPE_CALL_STATUS_CHANGE);
	}

	public String getCallId() {
		return callId;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public void extractInfo(Bundle pnData) {
		// A key missing from the payload leaves its field null.
		callId = pnData.getString("callId");
		status = pnData.getString("status");
	}

	@Override
	public int loginTypeRequired() {
		// Handled only once a UC configuration exists, that is, after a login.
		return 2;
	}
}
