/*
 * Reads the count of new voice messages out of a pushed message's data and offers it as a voice
 * mail notification.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * Message waiting: the number of new voice messages.
 */
public class VMPushNotification extends PushNotification {

	private int newMessages;

	public VMPushNotification() {
		super(PushNotification.TYPE_VOICE_MAIL);
	}

	public int getNewMessages() {
		return newMessages;
	}

	@Override
	public void extractInfo(Bundle pnData) {
		// A message with no count reads as 0, so no new messages.
		newMessages = Integer.parseInt(pnData.getString("newMessages", "0"));
	}

	@Override
	public int loginTypeRequired() {
		return 2;
	}
}
