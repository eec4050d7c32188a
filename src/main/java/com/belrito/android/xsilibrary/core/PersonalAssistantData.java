/*
 * Holds the user's Personal Assistant settings (presence, expiration, transfer to an attendant,
 * ring splash) as mutable fields that are set through setters. clone gives a copy that can be
 * edited apart from the original, since every field is a boolean or a String.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's Personal Assistant settings. The expiration time is a date string as
 * PersonalAssistantBusinessLogic formats it; it counts only while expiration is enabled.
 */
public class PersonalAssistantData implements Cloneable {

	private String presence;
	private boolean isExpirationTimeEnabled;
	private String expirationTime;
	private boolean isTransferToAttendantEnabled;
	private boolean isRingSplashEnabled;
	private String attendantNumber;

	/**
	 * Object's shallow copy is enough: Strings cannot change, so the copy and the original share
	 * no mutable state.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getPresence() {
		return presence;
	}

	public void setPresence(String presence) {
		this.presence = presence;
	}

	public boolean isExpirationTimeEnabled() {
		return isExpirationTimeEnabled;
	}

	/**
	 * Turning expiration off leaves expirationTime as it was; a later enable brings the old value
	 * back into force.
	 */
	public void setExpirationTimeEnabled(boolean isExpirationTimeEnabled) {
		this.isExpirationTimeEnabled = isExpirationTimeEnabled;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public boolean isTransferToAttendantEnabled() {
		return isTransferToAttendantEnabled;
	}

	public void setTransferToAttendantEnabled(boolean isTransferToAttendantEnabled) {
		this.isTransferToAttendantEnabled = isTransferToAttendantEnabled;
	}

	public boolean isRingSplashEnabled() {
		return isRingSplashEnabled;
	}

	public void setRingSplashEnabled(boolean isRingSplashEnabled) {
		this.isRingSplashEnabled = isRingSplashEnabled;
	}

	public String getAttendantNumber() {
		return attendantNumber;
	}

	/**
	 * Nothing here checks this number against isTransferToAttendantEnabled; the two are set apart.
	 */
	public void setAttendantNumber(String attendantNumber) {
		this.attendantNumber = attendantNumber;
	}
}
