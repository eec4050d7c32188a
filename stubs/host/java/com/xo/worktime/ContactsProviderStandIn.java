package com.xo.worktime;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the phone's contacts provider (ContactsContract), which the host (Robolectric) does
 * not have: the phone numbers of the address book, one row each with its contact's name, number,
 * type, label and photo, kept in an in-memory SQLite table. Queries and inserts of any of its URIs
 * work on that table, so selections filter for real. The tests and the start put in the numbers of
 * stubs/data/phonebook.xml, as the phone's own contacts app would.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers the provider with the host and puts in the numbers of the data file. */
	public static void install(Context context, File data) throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		NodeList phones = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getElementsByTagName("phone");
		for (int i = 0; i < phones.getLength(); i++) {
			Element phone = (Element) phones.item(i);
			ContentValues values = new ContentValues();
			values.put(Phone.DISPLAY_NAME, phone.getAttribute("name"));
			values.put(Phone.NUMBER, phone.getAttribute("number"));
			values.put(Phone.TYPE, Integer.parseInt(phone.getAttribute("type")));
			values.put(Phone.LABEL, phone.getAttribute("label"));
			context.getContentResolver().insert(Phone.CONTENT_URI, values);
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, " + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, "
				+ Phone.TYPE + " INTEGER, " + Phone.LABEL + " TEXT, " + Phone.PHOTO_THUMBNAIL_URI + " TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI is ignored and every URI reads the one phones table, unlike the platform's
		// provider, where each ContactsContract URI names its own table or view.
		return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("phones", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("phones", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return Phone.CONTENT_ITEM_TYPE;
	}
}
