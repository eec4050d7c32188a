package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * The feature access codes the server gives the user, by feature name.
 */
public class FeatureAccessCodes {

	/** The feature whose code retrieves a call announced by a push notification. */
	public static final String PUSH_NOTIFICATION_RETRIEVAL = "Push Notification Retrieval";

	private Map<String, String> codes;

	public FeatureAccessCodes(Map<String, String> codes) {
		this.codes = codes;
	}

	/**
	 * True whenever the key is present, even if its code is null.
	 */
	public boolean hasPNFAC() {
		return codes.containsKey(PUSH_NOTIFICATION_RETRIEVAL);
	}

	/**
	 * Never returns null. Without the key, the result wraps a null code, so check hasPNFAC first.
	 */
	public FeatureAccessCode getPNFAC() {
		return new FeatureAccessCode(codes.get(PUSH_NOTIFICATION_RETRIEVAL));
	}

	public static class FeatureAccessCode {

		private String code;

		public FeatureAccessCode(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}
}
