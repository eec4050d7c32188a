package com.welmelin.android.common.util;

import android.content.Context;

import com.belrito.android.common.configuration.UCBuildTimeProperties;

/**
 * Helpers for contacts' addresses.
 */
public final class ContactUtils {

	private ContactUtils() {
	}

	/**
	 * The SIP URI of a number or address: "sip:" before it, and the default contact domain after
	 * a number that has none ("5550100" gives "sip:5550100@example.org").
	 */
	public static String createSipUriWithDefaultDomain(final Context context, final String number) {
		// The prefix check is case-sensitive, so "SIP:5550100" gets a second prefix. A null number
		// throws NullPointerException.
		final String uri = number.startsWith("sip:") ? number : "sip:" + number;
		// Any '@' counts as a domain being present.
		return uri.indexOf('@') >= 0 ? uri : uri + "@" + UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
	}
}
