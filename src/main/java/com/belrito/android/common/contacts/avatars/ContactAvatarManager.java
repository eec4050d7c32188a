package com.belrito.android.common.contacts.avatars;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ImageView;

/**
 * Shows the photo that the phone's address book keeps for a number's contact.
 */
public class ContactAvatarManager {

	private final Context context;

	public ContactAvatarManager(Context context) {
		this.context = context;
	}

	/** Shows the photo of the number's contact, or the default picture when it has none. */
	public void displayImage(String number, ImageView view) {
		String photo = null;
		// This is an exact text match on the stored number, so the same number written in another
		// format finds no row. Only the first row's thumbnail is used.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.PHOTO_THUMBNAIL_URI },
				Phone.NUMBER + " = ?", new String[] { number }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photo = cursor.getString(0);
			}
			cursor.close();
		}
		// A contact with no thumbnail, or no matching contact, shows the default picture.
		if (photo == null) {
			view.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
		} else {
			view.setImageURI(Uri.parse(photo));
		}
	}
}
