package com.belrito.xmpp.android.core.util;

/**
 * A conference room to call: its type ("UVS", "MeetMe", or "Other" for a bridge that is not one
 * of the user's), the bridge's phone number, the conference id and PIN, and the SIP address that a
 * VoIP call dials. The vCard number is what a phone dials: the number, the conference id and the
 * PIN, separated by ';'.
 */
public class RoomBridgeData {

	private final String confType;

	private final String number;

	private final String conferenceId;

	private final String pin;

	private final String uvsSipNumber;

	private String vCardNumber;

	public RoomBridgeData(final String confType, final String number, final String conferenceId, final String pin, final String uvsSipNumber) {
		this.confType = confType;
		this.number = number;
		this.conferenceId = conferenceId;
		this.pin = pin;
		this.uvsSipNumber = uvsSipNumber;
	}

	public String getConfType() {
		return confType;
	}

	public String getUVSSIPNumber() {
		return uvsSipNumber;
	}

	public String getVCardNumber() {
		return vCardNumber;
	}

	public void generateVCardNumber() {
		final StringBuilder dial = new StringBuilder(number);
		if (conferenceId != null && !conferenceId.isEmpty()) {
			dial.append(';').append(conferenceId);
			if (pin != null && !pin.isEmpty()) {
				dial.append(';').append(pin);
			}
		}
		vCardNumber = dial.toString();
	}
}
