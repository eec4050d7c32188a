package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Contacts found for a query: the directory's (enterprise) contacts and the phone's (local) ones.
 */
public class ContactsData {

	/**
	 * Both lists start empty, so getAllContacts works before any setter is called.
	 */
	private ArrayList<ContactInfo> enterpriseContacts = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> localContacts = new ArrayList<ContactInfo>();

	public ArrayList<ContactInfo> getEnterpriseContacts() {
		return enterpriseContacts;
	}

	/**
	 * Keeps the given list, not a copy, so sortEntContacts also sorts the caller's list.
	 */
	public void setEnterpriseContacts(ArrayList<ContactInfo> enterpriseContacts) {
		this.enterpriseContacts = enterpriseContacts;
	}

	public ArrayList<ContactInfo> getLocalContacts() {
		return localContacts;
	}

	public void setLocalContacts(ArrayList<ContactInfo> localContacts) {
		this.localContacts = localContacts;
	}

	/** The enterprise contacts, then the local ones. */
	public ArrayList<ContactInfo> getAllContacts() {
		// A new list on each call. Adding to it changes neither source list.
		ArrayList<ContactInfo> all = new ArrayList<ContactInfo>(enterpriseContacts);
		all.addAll(localContacts);
		return all;
	}

	public void clearEnterpriseContacts() {
		// A new list rather than clear(), so a list handed out earlier keeps its contents.
		enterpriseContacts = new ArrayList<ContactInfo>();
	}

	/** Sorts the enterprise contacts by name, ignoring case. */
	public void sortEntContacts() {
		Collections.sort(enterpriseContacts, new Comparator<ContactInfo>() {
			@Override
			public int compare(ContactInfo a, ContactInfo b) {
				// String.valueOf turns a null name into "null", which sorts as that word instead
				// of throwing.
				return String.valueOf(a.getDisplayName()).compareToIgnoreCase(String.valueOf(b.getDisplayName()));
			}
		});
	}
}
