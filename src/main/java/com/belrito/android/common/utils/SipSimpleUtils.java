package com.belrito.android.common.utils;

/**
 * Helpers for SIP addresses.
 */
public final class SipSimpleUtils {

	private SipSimpleUtils() {
	}

	/**
	 * The user part of a SIP or tel URI ("sip:+15550100002@example.org" gives "+15550100002");
	 * anything else comes back unchanged.
	 */
	public static String partialStripSipUri(final String uri) {
		String user = uri.replaceFirst("^(sips?|tel):", "");
		final int at = user.indexOf('@');
		return at < 0 ? user : user.substring(0, at);
	}
}
