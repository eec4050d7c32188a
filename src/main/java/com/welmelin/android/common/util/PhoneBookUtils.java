package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The phone's own address book.
 */
public final class PhoneBookUtils {

	private PhoneBookUtils() {
	}

	/**
	 * @return the name of the address book's contact with the number, or null when there is none
	 */
	public static String contactExistsInPhonebook(Context context, String number) {
		String name = null;
		// The NUMBER column must equal the number exactly, so the same number stored in another
		// format is not found. When several contacts match, the first row's name is returned.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME },
				Phone.NUMBER + " = ?", new String[] { number }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			// The cursor is closed whenever the query returned one.
			cursor.close();
		}
		return name;
	}

	/**
	 * Opens the address book's editor with the number, name and e-mail address filled in, to add
	 * them as a new contact or to an existing one.
	 */
	public static void addToNativePhonebook(Activity activity, String number, String name, String email) {
		// ACTION_INSERT_OR_EDIT lets the user choose between a new contact and an existing one.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		activity.startActivity(intent);
	}
}
