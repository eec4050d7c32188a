package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;

/**
 * Contacts found for a query; the directory's (enterprise) contacts.
 */
public class ContactsData {

	private ArrayList<ContactInfo> enterpriseContacts = new ArrayList<ContactInfo>();

	public ArrayList<ContactInfo> getEnterpriseContacts() {
		return enterpriseContacts;
	}

	public void setEnterpriseContacts(ArrayList<ContactInfo> enterpriseContacts) {
		this.enterpriseContacts = enterpriseContacts;
	}
}
