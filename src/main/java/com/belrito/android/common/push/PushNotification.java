package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * A push notification's content, by its type (the payload's "type", the event names that the
 * registration asks for), read from the pushed Bundle.
 */
public abstract class PushNotification {

	/**
	 * Each value must match the payload's "type" exactly. A subclass passes its own value to the
	 * constructor.
	 */
	public static final String TYPE_NEW_CALL = "NEW_CALL";
	public static final String TYPE_CALL_STATUS_CHANGE = "CALL_UPD";
	public static final String TYPE_RING_SPLASH = "RNG_SPLSH";
	public static final String TYPE_VOICE_MAIL = "MWI";
	public static final String TYPE_DEREGISTRATION = "DEREGISTRATION";

	private final String type;

	protected PushNotification(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Fills the subclass's fields from the payload. Its getters return what this read, so it must
	 * run before they are used.
	 */
	public abstract void extractInfo(Bundle pnData);

	/**
	 * 0: handled without a login; 1: needs XMPP connected; 2: needs a UC configuration (a login).
	 */
	public abstract int loginTypeRequired();
}
