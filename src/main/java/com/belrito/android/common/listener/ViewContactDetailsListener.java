package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Opens the card of a contact or of a directory entry.
 */
public interface ViewContactDetailsListener {

	void viewContactDetail(AbstractContact contact);

	/**
	 * For a directory entry, which comes as a ContactInfo rather than an AbstractContact.
	 */
	void viewDirectoryContactDetail(ContactInfo contactInfo);
}
