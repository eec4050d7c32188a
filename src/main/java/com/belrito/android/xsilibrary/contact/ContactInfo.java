/*
 * Holds one contact, either from the server's directory (eight strings and no local number) or
 * from the phone's address book (a name and a UCPhoneNumber whose number is also copied into
 * number). The constructor used decides isLocal and isDirectory, because both test only
 * localNumber. getDefaultNumber picks a dialable string from number, extension and mobile. Being
 * Serializable, it can only be serialized while its fields, UCPhoneNumber included, are
 * serializable too.
 */
package com.belrito.android.xsilibrary.contact;

import java.io.Serializable;

/**
 * A contact found in the server's directory, or one of the phone's address book (a local
 * contact, known by its phone number).
 */
public class ContactInfo implements Serializable {

	private String displayName;
	private String number;
	private String extension;
	private String mobile;
	private String emailAddress;
	private String impId;
	private String roomId;
	private String bridgeId;
	private UCPhoneNumber localNumber;

	public ContactInfo(String displayName, String number, String extension, String mobile,
			String emailAddress, String impId, String roomId, String bridgeId) {
		this.displayName = displayName;
		this.number = number;
		this.extension = extension;
		this.mobile = mobile;
		this.emailAddress = emailAddress;
		this.impId = impId;
		this.roomId = roomId;
		this.bridgeId = bridgeId;
	}

	/**
	 * Needs a non-null localNumber, since its number is read at once; extension, mobile and the
	 * other directory fields stay null.
	 */
	public ContactInfo(String displayName, UCPhoneNumber localNumber) {
		this.displayName = displayName;
		this.number = localNumber.getNumber();
		this.localNumber = localNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The number to call the contact at: the number, else the extension, else the mobile.
	 */
	public String getDefaultNumber() {
		// A null or empty number falls through: with number "" and extension "1234" the result is
		// "1234"; when both are empty, mobile is returned even if it is null.
		if (number != null && !number.isEmpty()) {
			return number;
		}
		return extension != null && !extension.isEmpty() ? extension : mobile;
	}

	public String getExtension() {
		return extension;
	}

	public String getMobile() {
		return mobile;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getImpId() {
		return impId;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	/**
	 * Exactly one of isLocal and isDirectory is true for any contact.
	 */
	public boolean isLocal() {
		return localNumber != null;
	}

	public boolean isDirectory() {
		return localNumber == null;
	}

	public UCPhoneNumber getLocalNumber() {
		return localNumber;
	}

	/**
	 * Null for directory contacts, which never set localNumber.
	 */
	public UCPhoneNumber getDefaultUCNumber() {
		return localNumber;
	}
}
