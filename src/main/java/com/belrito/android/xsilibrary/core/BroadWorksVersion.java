package com.belrito.android.xsilibrary.core;

/**
 * The server's release, e.g. "21.sp1"; the major version is its leading number.
 */
public class BroadWorksVersion {

	private String version;

	public BroadWorksVersion(String version) {
		this.version = version;
	}

	/**
	 * Only leading digits count. "21.sp1" gives 21, and a version starting with a non-digit, such
	 * as "R20", gives 0.
	 */
	public int getMajorVersion() {
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
	}

	@Override
	public String toString() {
		return version;
	}
}
