/*
 * Holds the user's voice messaging settings: whether the service is active, which calls go to
 * voice mail (all, busy, unanswered), and two email addresses. Every field starts false or null
 * and is set through its own setter.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's voice messaging settings, as the XSI server keeps them.
 */
public class BroadWorksVoiceMailData {

	private boolean isActive;
	private boolean toSendAllCalls;
	private boolean toSendBusyCalls;
	private boolean toSendUnansweredCalls;
	private String carbonCopyEmail;
	private String notifyMeEmail;

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean toSendAllCalls() {
		return toSendAllCalls;
	}

	public void setToSendAllCalls(boolean toSendAllCalls) {
		this.toSendAllCalls = toSendAllCalls;
	}

	public boolean toSendBusyCalls() {
		return toSendBusyCalls;
	}

	public void setToSendBusyCalls(boolean toSendBusyCalls) {
		this.toSendBusyCalls = toSendBusyCalls;
	}

	/**
	 * Unlike the other call flags, the getter and setter of this field break the naming pattern:
	 * isToSendUnansweredCalls and setSendUnansweredCalls both work on toSendUnansweredCalls.
	 */
	public boolean isToSendUnansweredCalls() {
		return toSendUnansweredCalls;
	}

	public void setSendUnansweredCalls(boolean toSendUnansweredCalls) {
		this.toSendUnansweredCalls = toSendUnansweredCalls;
	}

	public String getCarbonCopyEmail() {
		return carbonCopyEmail;
	}

	public void setCarbonCopyEmail(String carbonCopyEmail) {
		this.carbonCopyEmail = carbonCopyEmail;
	}

	public String getNotifyMeEmail() {
		return notifyMeEmail;
	}

	public void setNotifyMeEmail(String notifyMeEmail) {
		this.notifyMeEmail = notifyMeEmail;
	}
}
