package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import org.belrito.common.application.ClientCommonApplication;

/**
 * On a directory contact's card, the contact as the IM service knows it: its presence, status and
 * location.
 */
public class UserDirectoryInfo extends LinearLayout {

	public UserDirectoryInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateLayout(ContactInfo contactInfo) {
		// Looked up by the IM address; a roster contact not yet made is made and kept by the
		// manager.
		XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contactInfo.getImpId());
		if (contact == null) {
			// Not a contact of the user: shown by its address, with what presence the roster knows.
			contact = new XMPPContact(contactInfo.getImpId(), contactInfo.getImpId(), null);
		}
		// The first call makes the contact view; later calls fill the same child again instead of
		// adding another.
		if (getChildCount() == 0) {
			addView(ContactListAdapter.getContactView(getContext(), contact, false, null, this));
		} else {
			ContactListAdapter.getContactView(getContext(), contact, false, getChildAt(0), this);
		}
	}
}
