package com.belrito.android.common.contacts;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.belrito.android.xsilibrary.contact.UCPhoneNumber;

/**
 * Names the type of a number of the phone's address book.
 */
public final class NumberTypeMatcher {

	private NumberTypeMatcher() {
	}

	/**
	 * @return the string resource of the number's type (mobile, home, work, ...), or 0 for a type
	 *         the user named, whose label is its name
	 */
	public static int getType(UCPhoneNumber number) {
		// TYPE_CUSTOM is checked first because its label is the user's own text, not a resource.
		// Callers must read 0 as "use the number's label".
		return number.getType() == Phone.TYPE_CUSTOM ? 0 : Phone.getTypeLabelResource(number.getType());
	}
}
