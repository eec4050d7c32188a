package com.belrito.android.xsilibrary.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Finds contacts of the phone's address book (ContactsContract), one for each of their numbers.
 */
public class LocalContactsManager {

	private static LocalContactsManager instance;

	private final Context context;

	private LocalContactsManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LocalContactsManager getInstance(Context context) {
		// The instance is rebuilt when the application context differs, so it never keeps another
		// context. Synchronized so that concurrent calls get one instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocalContactsManager(context);
		}
		return instance;
	}

	/**
	 * The numbers whose contact's name or whose number holds the text, by name; an empty text or
	 * "*" finds all.
	 */
	public ArrayList<ContactInfo> populateLocalContacts(String text) {
		ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
		String selection = null;
		String[] args = null;
		// An empty text or "*" leaves the selection null, so every phone row is returned.
		if (!TextUtils.isEmpty(text) && !"*".equals(text)) {
			selection = Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?";
			// The text is a bound argument, not part of the SQL. For example, "ann" becomes
			// "%ann%". A "%" or "_" in it still acts as a wildcard.
			args = new String[] { "%" + text + "%", "%" + text + "%" };
		}
		// The indexes 0 to 3 read below follow this column order.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL }, selection, args, Phone.DISPLAY_NAME);
		// The query may return null, and then the list is empty.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				contacts.add(new ContactInfo(cursor.getString(0),
						new UCPhoneNumber(cursor.getString(1), cursor.getInt(2), cursor.getString(3))));
			}
			cursor.close();
		}
		return contacts;
	}
}
