package com.belrito.android.xsilibrary.core;

/**
 * One BroadWorks Anywhere location: a phone number that the user's calls may also ring, and
 * whether it is active.
 */
public class BroadWorksAnywhereLocData {

	private String telephoneNumber;
	private boolean isActive;

	public BroadWorksAnywhereLocData(String telephoneNumber, boolean isActive) {
		this.telephoneNumber = telephoneNumber;
		this.isActive = isActive;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * Only the active flag changes after construction. The number has no setter.
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
}
