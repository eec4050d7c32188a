/*
 * Holds the user's Mobility settings as eight mutable fields, set one by one through setters,
 * since no constructor takes values. clone gives a field-by-field copy. Because every field is a
 * boolean or a String, changes made to the copy through its setters never reach the original, so
 * the copy can be edited and compared with the original.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's BroadWorks Mobility settings. Servers before release 21 keep only the first three
 * fields (active, phones to ring, mobile number).
 */
public class BroadWorksMobilityData implements Cloneable {

	private boolean isActive;
	private String phonesToRing;
	private String mobilePhoneNumber;
	/**
	 * No constructor sets these; left unset, they stay false, just as isActive does, and the two
	 * strings stay null.
	 */
	private boolean toAlertClickToDialCalls;
	private boolean toAlertGroupPagingCalls;
	private boolean hasCallControl;
	private boolean toUseDiversionInhibitor;
	private boolean hasAnswerConfirmation;

	/**
	 * The shallow copy from Object.clone is enough here: the fields hold no mutable objects to
	 * share.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public String getPhonesToRing() {
		return phonesToRing;
	}

	public void setPhonesToRing(String phonesToRing) {
		this.phonesToRing = phonesToRing;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public boolean toAlertClickToDialCalls() {
		return toAlertClickToDialCalls;
	}

	public void setToAlertClickToDialCalls(boolean toAlertClickToDialCalls) {
		this.toAlertClickToDialCalls = toAlertClickToDialCalls;
	}

	public boolean toAlertGroupPagingCalls() {
		return toAlertGroupPagingCalls;
	}

	public void setToAlertGroupPagingCalls(boolean toAlertGroupPagingCalls) {
		this.toAlertGroupPagingCalls = toAlertGroupPagingCalls;
	}

	public boolean hasCallControl() {
		return hasCallControl;
	}

	public void setHasCallControl(boolean hasCallControl) {
		this.hasCallControl = hasCallControl;
	}

	public boolean toUseDiversionInhibitor() {
		return toUseDiversionInhibitor;
	}

	public void setToUseDiversionInhibitor(boolean toUseDiversionInhibitor) {
		this.toUseDiversionInhibitor = toUseDiversionInhibitor;
	}

	public boolean hasAnswerConfirmation() {
		return hasAnswerConfirmation;
	}

	public void setHasAnswerConfirmation(boolean hasAnswerConfirmation) {
		this.hasAnswerConfirmation = hasAnswerConfirmation;
	}
}
