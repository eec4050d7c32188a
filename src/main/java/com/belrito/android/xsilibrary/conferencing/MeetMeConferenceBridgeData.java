package com.belrito.android.xsilibrary.conferencing;

/**
 * Immutable holder for one meet-me conferencing bridge. No field is checked, so any of them can be
 * null.
 */
public class MeetMeConferenceBridgeData {
	/**
	 * Uniquely identifies the conferencing bridge.
	 */
	private String bridgeId;
	/**
	 * The meet-me conferencing bridge's assigned name.
	 */
	private String name;
	/**
	 * The meet-me conferencing bridge's assigned telephone number.
	 */
	private String number;
	/**
	 * The meet-me conferencing bridge's assigned extension.
	 */
	private String extension;
	/**
	 * The SIP URI of the conferencing bridge.
	 */
	private String bridgeUri;
	/**
	 * Indicates whether the meet-me conferencing bridge is active, i.e. if
	 * participants can use it.
	 */
	private boolean isActive;

	public MeetMeConferenceBridgeData(String bridgeId, String name,
			String number, String extension, String bridgeUri, boolean isActive) {
		super();
		this.bridgeId = bridgeId;
		this.name = name;
		this.number = number;
		this.extension = extension;
		this.isActive = isActive;
		this.bridgeUri = bridgeUri;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getExtension() {
		return extension;
	}

	public String getBridgeUri() {
		return bridgeUri;
	}

	public boolean isActive() {
		return isActive;
	}

}
