package com.belrito.android.xsilibrary.contact;

import java.io.Serializable;

/**
 * A phone number of a contact of the phone's address book, with its type there
 * (ContactsContract's Phone.TYPE_*) and the label the user gave it.
 */
public class UCPhoneNumber implements Serializable {

	private String number;
	/**
	 * A ContactsContract Phone.TYPE_* value. The label may be null when the address book has none.
	 */
	private int type;
	private String label;

	public UCPhoneNumber(String number, int type, String label) {
		this.number = number;
		this.type = type;
		this.label = label;
	}

	public String getNumber() {
		return number;
	}

	public int getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
