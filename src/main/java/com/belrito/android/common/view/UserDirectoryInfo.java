package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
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
		XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
		XMPPContact contact = contactManager.findContactByXmppUri(contactInfo.getImpId());
		if (contact == null) {
			contact = contactManager.createContactFromParticipant(contactInfo.getImpId());
		}
		if (getChildCount() == 0) {
			addView(ContactListAdapter.getContactView(getContext(), contact, false, null, this));
		} else {
			ContactListAdapter.getContactView(getContext(), contact, false, getChildAt(0), this);
		}
	}
}
