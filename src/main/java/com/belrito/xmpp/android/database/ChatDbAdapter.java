/*
 * Local SQLite store for an XMPP chat client, keeping contacts, one-to-one messages, rooms, room
 * messages, room guests and vCards so they can be reloaded at startup. Callers construct the
 * adapter, call open() to get a writable database through the nested helper, then use the save,
 * create, delete and get methods, and finally call close(). Five of the six tables carry a
 * login_name column, and most queries and inserts scope rows to the user currently configured in
 * the XMPPConnector singleton, which is re-read on each call, so several accounts can share one
 * file. Save-style methods try an update first and insert only when no row matched. The message
 * getters purge entries older than a seven-day cutoff before reading.
 */
package com.belrito.xmpp.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Database access layer designed to store things like Unread messages, Rooms,
 * Contacts to retrieve on application startup.
 */
public class ChatDbAdapter {

    // the "_id" below provides autonumber functionality on output
    public static final String KEY_ROWID = "_id";
    /**
     * Column names shared by the table definitions below. One constant names its column in every
     * table where it appears, so renaming one changes several tables at once, and existing
     * databases keep the old name unless onUpgrade alters them.
     */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_STATUS = "user_status";
    public static final String KEY_USER_TYPE = "user_type";
    public static final String KEY_MESSAGE_BODY = "message_body";
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_MESSAGE_DATE = "message_date";
    public static final String KEY_FLAG_MESSAGE_RECEIVED = "flag_message_received";
    public static final String KEY_FLAG_MESSAGE_SYSTEM = "flag_message_system";
    public static final String KEY_FLAG_MESSAGE_READ = "flag_message_read";
    public static final String KEY_USER_AVATAR = "user_avatar";
    public static final String KEY_LOGIN_NAME = "login_name";
    public static final String KEY_USER_SIP_URI = "user_sip_uri";
    public static final String KEY_USER_ROOM_ID = "user_room_id";
    public static final String KEY_USER_CALL_ID = "user_call_id";
    /**
     * The room-related columns are stored under names with a "key_" prefix, so raw SQL must use
     * these values rather than the constant names.
     */
    public static final String KEY_ROOM_ID = "key_room_id";
    public static final String KEY_ROOM_NAME = "key_room_name";
    public static final String KEY_ROOM_TYPE = "key_room_type";
    public static final String KEY_GUEST_CLIENT_NAME = "key_guest_client_name";

    // Database creation sql statement
    private static final String CONTACTS_DATABASE_CREATE = "create table contacts (_id integer primary key autoincrement, " + KEY_USER_ID
            + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_USER_STATUS + " text, " + KEY_USER_TYPE + " text, "
            + KEY_USER_NAME + " text" + ");";

    /**
     * Flags and the date are integers. The received and system flags hold 0 or 1. The read column
     * holds the delivery status: 0 is what the room query treats as unread, 1 is written by
     * flagDelivered and 2 by flagRead. The date holds the archived time that the seven-day cutoff
     * is compared against.
     */
    private static final String MESSAGES_DATABASE_CREATE = "create table messages (_id integer primary key autoincrement, " + KEY_USER_ID
            + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_MESSAGE_BODY + " text not null, " + KEY_MESSAGE_ID + " text, "
            + KEY_MESSAGE_DATE + " integer not null, " + KEY_FLAG_MESSAGE_RECEIVED + " integer not null, " + KEY_FLAG_MESSAGE_SYSTEM
            + " integer not null, " + KEY_FLAG_MESSAGE_READ + " integer not null" + ");";

	/**
	 * Rooms are identified by room id plus login_name, but no unique constraint exists, so one row
	 * per room and login is kept only by editRoom updating before it inserts.
	 */
	public static final String ROOM_DATABASE_CREATE = "create table rooms (_id integer primary key autoincrement, "
			+ KEY_LOGIN_NAME + " text not null, " 
            + KEY_ROOM_NAME + " text, " 
            + KEY_ROOM_TYPE + " text, " 
			+ KEY_ROOM_ID + " text not null" 
            +");";

	/**
	 * Same shape as the messages table plus a room id, giving one row per message posted in a room
	 * under the current login.
	 */
	private static final String ROOM_MESSAGES_DATABASE_CREATE = "create table room_messages (_id integer primary key autoincrement, " + KEY_ROOM_ID
			+ " text not null, " + KEY_USER_ID
            + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_MESSAGE_BODY + " text not null, " + KEY_MESSAGE_ID + " text, "
			+ KEY_MESSAGE_DATE + " integer not null, " + KEY_FLAG_MESSAGE_RECEIVED + " integer not null, " + KEY_FLAG_MESSAGE_SYSTEM
			+ " integer not null, " + KEY_FLAG_MESSAGE_READ + " integer not null" + ");";

	/**
	 * Has no login_name column, so a vCard row is found by user id alone and is shared across
	 * logins. The avatar column receives raw image bytes from saveVCard and is read back with
	 * getBlob.
	 */
	private static final String VCARDS_DATABASE_CREATE = "create table vcards (_id integer primary key autoincrement, " + KEY_USER_ID + " text not null, "
            + KEY_USER_AVATAR + " text, " + KEY_USER_ROOM_ID + " text, " + KEY_USER_CALL_ID + " text, " + KEY_USER_SIP_URI + " text" + ");";

	/**
	 * One row per guest user in a room under the current login, holding the guest's client name.
	 * getAllGuestsForRoom prunes guests that have no room messages left.
	 */
	private static final String ROOM_GUESTS_DATABASE_CREATE = "create table room_guests (_id integer primary key autoincrement, " + KEY_ROOM_ID
			+ " text not null, " + KEY_USER_ID
			+ " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_GUEST_CLIENT_NAME + " text not null" + ");";

    /**
     * 7 days x 24 h x 60 min x 60 s x 1000 ms = 604,800,000, which fits in an int.
     */
    private static final int SEVEN_DAYS_IN_MILLIS = 604800000;

    /**
     * File name SQLiteOpenHelper uses for the database in the app's database directory.
     */
    private static String DATABASE_NAME = "chat_database";
    private static final String DATABASE_TABLE_CONTACTS = "contacts";
    private static final String DATABASE_TABLE_MESSAGES = "messages";
    private static final String DATABASE_TABLE_ROOMS = "rooms";
    private static final String DATABASE_TABLE_ROOM_MESSAGES = "room_messages";
    private static final String DATABASE_TABLE_VCARDS = "vcards";
    private static final String DATABASE_TABLE_ROOM_GUESTS = "room_guests";

    /**
     * Schema version handed to SQLiteOpenHelper. A stored database with a lower number triggers
     * onUpgrade, whose last step takes version 8 to this value, 9.
     */
    private static int DATABASE_VERSION = 9;

    /**
     * Needed both to build the helper in open() and to look up the XMPPConnector whose configured
     * user scopes the rows.
     */
    private Context mCtx = null;

    /**
     * Null until open() runs, and every data method dereferences it, so open() must be called
     * first.
     */
    private SQLiteDatabase mDb;

    /**
     * Owns the connection. close() goes through it, so calling close() before open() fails on a
     * null helper.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Only stores the context; no database is opened until open().
     */
    public ChatDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Builds the helper and opens a writable database. This makes SQLiteOpenHelper run onCreate
     * for a new file or onUpgrade for an older version. Returns this so the call can be chained on
     * the constructor.
     */
    public ChatDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper closes the database opened in open(); the adapter is usable again only
     * after another open().
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Selection arguments for a parameterized query; null values are bound as "null".
     */
    private static String[] selectionArgs(Object... values) {
        // Values are bound in order, so they must follow the order of the "?" marks in the where
        // clause. A null therefore compares against the text "null" and never matches a SQL NULL
        // column.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

	/**
	 * Inserts a room row tagged with the current login and returns the new row id, or -1 if SQLite
	 * rejects the insert, for example a null roomJID against the not-null room id column.
	 */
	public long createRoom(String roomJID, String roomName, String roomType) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROOM_ID, roomJID);
        initialValues.put(KEY_ROOM_NAME, roomName);
        initialValues.put(KEY_ROOM_TYPE, roomType);
		// The login is read from the XMPPConnector singleton at insert time. Rows written while
		// one account is configured are invisible to queries made under another account.
		initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

		return mDb.insert(DATABASE_TABLE_ROOMS, null, initialValues);
	}

	/**
	 * Update-or-insert. It changes the name and type of the row for this JID and login, and when
	 * the update touched none, such as the first time a room is seen, createRoom inserts a new
	 * row.
	 */
	public void editRoom(String roomJID, String roomName, String roomType) {
		ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_ROOM_NAME, roomName);
        updateValues.put(KEY_ROOM_TYPE, roomType);

		// update returns the number of rows changed, so zero means no row existed for this JID
		// under the current login.
		int updated = mDb.update(DATABASE_TABLE_ROOMS, updateValues, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                selectionArgs(roomJID, XMPPConnector.getInstance(mCtx).getConfig().getUser()));

		if (updated <= 0)
            createRoom(roomJID, roomName, roomType);
    }

	/**
	 * Removes only the room row. Its messages and guests stay until deleteRoomMessages or
	 * deleteRoomGuest are called separately.
	 */
	public void deleteRoom(String roomJID) {
		mDb.delete(DATABASE_TABLE_ROOMS, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                selectionArgs(roomJID, XMPPConnector.getInstance(mCtx).getConfig().getUser()));
    }

	/**
	 * Maps a DBMessage onto the room_messages columns. The two booleans become 1 or 0, and the
	 * delivery status goes unchanged into the read column. Returns the row id, or -1 on failure.
	 */
	public long createRoomMessage(DBMessage message, String roomJID) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROOM_ID, roomJID);
		initialValues.put(KEY_USER_ID, message.getUserId());
		initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, message.isReceived() ? 1 : 0);
		initialValues.put(KEY_FLAG_MESSAGE_SYSTEM, message.isSystem() ? 1 : 0);
		initialValues.put(KEY_MESSAGE_BODY, message.getMessage());
		initialValues.put(KEY_MESSAGE_ID, message.getPacketId());
		initialValues.put(KEY_MESSAGE_DATE, message.getArchivedTime());
		initialValues.put(KEY_FLAG_MESSAGE_READ, message.getDeliveryStatus());
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

		return mDb.insert(DATABASE_TABLE_ROOM_MESSAGES, null, initialValues);
	}

	/**
	 * Deletes every stored message of the room under the current login, whatever its age, flags or
	 * sender.
	 */
	public void deleteRoomMessages(String roomJID) {
		mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                selectionArgs(roomJID, XMPPConnector.getInstance(mCtx).getConfig().getUser()));
	}

	/**
	 * Purges room messages dated before the cutoff from getOlderThanSevenDaysFilter. The cutoff is
	 * written into the SQL as a literal, while room id and login are bound. Called at the start of
	 * getAllUnreadMessagesForRoom.
	 */
	private void deleteOldRoomMessages(String roomId) {
		mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND " + KEY_MESSAGE_DATE + "<\""
				+ getOlderThanSevenDaysFilter() + "\"",
				selectionArgs(roomId, XMPPConnector.getInstance(mCtx).getConfig().getUser()));
    }

	/**
	 * Removes only system messages (flag 1) of one room under the current login; ordinary messages
	 * stay.
	 */
	public void deleteSystemRoomMessages(String roomJID) {
		mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=? AND " + KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME
				+ "=?", selectionArgs(roomJID, XMPPConnector.getInstance(mCtx).getConfig().getUser()));
    }

    /**
     * Used to clean database unwanted system messages
     */
	public void deleteAllSystemRoomMessages() {
		// Same filter as deleteSystemRoomMessages without the room condition, so system-flagged
		// messages of the current login are removed from every room.
		mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME + "=?",
                selectionArgs(XMPPConnector.getInstance(mCtx).getConfig().getUser()));
    }

	/**
	 * Update-or-insert keyed on room, login and user. The same values overwrite an existing guest
	 * row or, when none matched, form the inserted row, so the stored client name always reflects
	 * the latest call.
	 */
	public void createRoomGuest(String roomId, String userId, String clientName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROOM_ID, roomId);
		initialValues.put(KEY_USER_ID, userId);
		initialValues.put(KEY_GUEST_CLIENT_NAME, clientName);
		initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

		int updated = mDb.update(DATABASE_TABLE_ROOM_GUESTS, initialValues, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND " + KEY_USER_ID + "=?",
                selectionArgs(roomId, XMPPConnector.getInstance(mCtx).getConfig().getUser(), userId));

		// Reuses initialValues for the insert, so the new row carries room, user, client name and
		// login together.
		if (updated <= 0)
			mDb.insert(DATABASE_TABLE_ROOM_GUESTS, null, initialValues);
	}

	/**
	 * Deletes the guest entry for this room, login and user. getAllGuestsForRoom also calls it to
	 * drop guests that have no messages left.
	 */
	public void deleteRoomGuest(String roomJID, String userId) {
		mDb.delete(DATABASE_TABLE_ROOM_GUESTS,
				KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND " + KEY_USER_ID + "=?",
                selectionArgs(roomJID, XMPPConnector.getInstance(mCtx).getConfig().getUser(), userId));
    }
    
    /**
     * Used to save Contact information into Android local database
     * 
     * @param contact Contact object that is being saved
     */
    public void saveContact(DBContact contact) {

        // Update-or-insert on user id and login. The update rewrites name, status and type. When
        // no row matched, createContact inserts the full row, including the user id, which this
        // update never writes.
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_NAME, contact.getUserName());
        updateValues.put(KEY_USER_STATUS, contact.getStatus());
        updateValues.put(KEY_USER_TYPE, contact.getType());
        updateValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        int updated = mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                selectionArgs(contact.getUserId(), XMPPConnector.getInstance(mCtx).getConfig().getUser()));

        if (updated <= 0)
            createContact(contact);
	}

	/**
	 * Update-or-insert on user id alone, because vcards has no login column. The given bytes
	 * replace the previous avatar.
	 */
	public void saveVCard(String userId, XMPPVCard vCard, byte[] image) {

		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_USER_AVATAR, image);
		updateValues.put(KEY_USER_SIP_URI, vCard.getSipUri());
		updateValues.put(KEY_USER_ROOM_ID, vCard.getRoomId());
		updateValues.put(KEY_USER_CALL_ID, vCard.getCallId());

		int updated = mDb.update(DATABASE_TABLE_VCARDS, updateValues, KEY_USER_ID + "=?", selectionArgs(userId));

		if (updated <= 0)
			createVCard(userId, vCard, image);
    }

    /**
     * Used to save Contact information into Android local database
     * 
     * @param contact Contact object that is being saved
     * @return ID of the contact that is being saved
     */
    private long createContact(DBContact contact) {
        // Reached only from saveContact after its update matched nothing. Returns the new row id,
        // or -1 on failure.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, contact.getUserId());
        initialValues.put(KEY_USER_NAME, contact.getUserName());
        initialValues.put(KEY_USER_STATUS, contact.getStatus());
        initialValues.put(KEY_USER_TYPE, contact.getType());
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        return mDb.insert(DATABASE_TABLE_CONTACTS, null, initialValues);
    }

	/**
	 * Reached only from saveVCard when no vCard row exists for userId; the result of the insert is
	 * discarded.
	 */
	private void createVCard(String userId, XMPPVCard vCard, byte[] image) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER_ID, userId);
		initialValues.put(KEY_USER_AVATAR, image);
		initialValues.put(KEY_USER_SIP_URI, vCard.getSipUri());
        initialValues.put(KEY_USER_ROOM_ID, vCard.getRoomId());
        initialValues.put(KEY_USER_CALL_ID, vCard.getCallId());

		mDb.insert(DATABASE_TABLE_VCARDS, null, initialValues);
    }

    /**
     * Remove all messages for a particular Contact ID from the local database
     * 
     * @param contactId
     */
    public void deleteMessages(String contactId) {
        // Deletes every one-to-one message with this contact under the current login, whatever its
        // age or read state.
        mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                selectionArgs(contactId, XMPPConnector.getInstance(mCtx).getConfig().getUser()));
    }

    /**
     * Remove messages for a particular Contact ID from the local database that are older than the 7 days filter.
     * 
     * @param contactId
     */
    private void deleteOldMessages(String contactId) {
        // The cutoff is computed at call time and written into the SQL as a quoted number. The
        // date column has integer affinity, so SQLite converts that literal and compares
        // numerically.
        mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND " + KEY_MESSAGE_DATE + "<\""
                + getOlderThanSevenDaysFilter() + "\"",
                selectionArgs(contactId, XMPPConnector.getInstance(mCtx).getConfig().getUser()));
    }

    /**
     * Used to clean database unwanted system messages
     */
    public void deleteAllSystemMessages() {
        // Removes system-flagged one-to-one messages of the current login for all contacts at
        // once.
        mDb.delete(DATABASE_TABLE_MESSAGES, KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME + "=?",
                selectionArgs(XMPPConnector.getInstance(mCtx).getConfig().getUser()));
    }

    /**
     * Remove Contact from the local database
     * 
     * @param contactId
     */
    public void deleteContact(String contactId) {
        // Removes only the contact row. The contact's messages need deleteMessages, and its vCard
        // row is left in place.
        mDb.delete(DATABASE_TABLE_CONTACTS, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                selectionArgs(contactId, XMPPConnector.getInstance(mCtx).getConfig().getUser()));
    }

    /**
     * Updates Contact subscription type in the local database
     * 
     * @param contactId
     * @param status
     */
    public void updateSubscribeType(String contactId, String status) {
        // Matches on user id only, without the login filter, so the type changes on every contacts
        // row with that user id.
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_TYPE, status);

        mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?", selectionArgs(contactId));
    }

    /**
     * Updates Contact name in the local database
     * 
     * @param contactId
     * @param name
     */
    public void renameContact(String contactId, String name) {
        // Like updateSubscribeType, this matches on user id alone, so the name changes on every
        // contacts row for that user id.
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_NAME, name);

        mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?", selectionArgs(contactId));
    }

	/**
	 * Builds one XmppRoom per rooms row of the current login, in the order SQLite returns them.
	 * Returns an empty list when there are no rows.
	 */
	public ArrayList<XmppRoom> getAllRooms() {
		ArrayList<XmppRoom> rooms = new ArrayList<XmppRoom>();
        Cursor c = getAllRoomsCursor();
        // moveToFirst returns false on an empty cursor, which skips the do-while so no row is read
        // that does not exist.
        if (c.moveToFirst()) {
            do {
				XmppRoom room = new XmppRoom();
				room.setRoomJid(c.getString(c.getColumnIndex(KEY_ROOM_ID)));
                room.setRoomName(c.getString(c.getColumnIndex(KEY_ROOM_NAME)));
                room.setRoomType(c.getString(c.getColumnIndex(KEY_ROOM_TYPE)));

				rooms.add(room);
            } while (c.moveToNext());
        }
        c.close();
		return rooms;
    }

	/**
	 * Returns the first matching room for this JID and login, or null when there is none; any
	 * duplicate rows are ignored.
	 */
	public XmppRoom getRoom(String roomJID) {
		XmppRoom room = null;
        Cursor c = getRoomCursor(roomJID);
        if (c.moveToFirst()) {
            room = new XmppRoom();
            room.setRoomJid(c.getString(c.getColumnIndex(KEY_ROOM_ID)));
            room.setRoomName(c.getString(c.getColumnIndex(KEY_ROOM_NAME)));
            room.setRoomType(c.getString(c.getColumnIndex(KEY_ROOM_TYPE)));
        }
        c.close();
		return room;
    }

    /**
     * List of Database Contacts
     */
    public ArrayList<DBContact> getAllContacts() {
        // Each contact of the current login is filled from its contacts row and then from its
        // vCard row. The avatar is not loaded here, only through getAvatar.
        ArrayList<DBContact> contacts = new ArrayList<DBContact>();

        Cursor c = getAllContactsCursor();
        if (c.moveToFirst()) {
            do {
                DBContact contact = new DBContact();
                contact.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
                contact.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
                contact.setStatus(c.getString(c.getColumnIndex(KEY_USER_STATUS)));
                contact.setType(c.getString(c.getColumnIndex(KEY_USER_TYPE)));

                // Runs one extra vCard query per contact while the contacts cursor is still open.
                loadVCardInfo(contact);

                contacts.add(contact);
            } while (c.moveToNext());
        }
        c.close();
        return contacts;
	}

	/**
	 * Copies SIP URI, room id and call id from the first vCard row for the contact's user id. With
	 * no vCard, those fields of the contact keep whatever they already held.
	 */
	private void loadVCardInfo(DBContact contact) {
		Cursor c = getVCardCursor(contact.getUserId());
		if (c.moveToFirst()) {
			contact.setSipUri(c.getString(c.getColumnIndex(KEY_USER_SIP_URI)));
			contact.setRoomId(c.getString(c.getColumnIndex(KEY_USER_ROOM_ID)));
			contact.setCallId(c.getString(c.getColumnIndex(KEY_USER_CALL_ID)));
		}
		c.close();
	}

	/**
	 * Never returns null: when no vCard row exists, the result is an XMPPVCard built from three
	 * nulls.
	 */
	public XMPPVCard getVCardInfo(String userId) {
		String sipuri = null;
		String roomId = null;
		String callId = null;

		Cursor c = getVCardCursor(userId);
		if (c.moveToFirst()) {
            sipuri = c.getString(c.getColumnIndex(KEY_USER_SIP_URI));
            roomId = c.getString(c.getColumnIndex(KEY_USER_ROOM_ID));
            callId = c.getString(c.getColumnIndex(KEY_USER_CALL_ID));
        }
        c.close();
		return new XMPPVCard(sipuri, roomId, callId);
    }

    /**
     * Avatar image blob for the given user
     */
    public byte[] getAvatar(String userId) {
        // Stays null when no vCard row exists or the stored avatar is NULL.
        byte[] result = null;

        Cursor c = getVCardCursor(userId);
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getBlob(c.getColumnIndex(KEY_USER_AVATAR));
            }
            c.close();
        }
        return result;
    }

    /**
     * Contact for the given user id
     * 
     * @param userId
     * @return contact
     */
    public DBContact getContact(String userId) {
        // Returns null when the current login has no contact with this user id. Otherwise the
        // contact is enriched with vCard data, the same way getAllContacts does it.
        DBContact contact = null;
        Cursor c = getContactCursor(userId);
        if (c.moveToFirst()) {
            contact = new DBContact();
            contact.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
            contact.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
            contact.setStatus(c.getString(c.getColumnIndex(KEY_USER_STATUS)));
            contact.setType(c.getString(c.getColumnIndex(KEY_USER_TYPE)));

            loadVCardInfo(contact);
        }
        c.close();
        return contact;
    }

    /**
     * Used to save Chat Message into Android local database
     * 
     * @param message Chat Message that is being saved
     * @return ID of the Chat Message that is being saved
     */
    public long createMessage(DBMessage message) {
        // Same column mapping as createRoomMessage without a room id. Returns the new row id, or
        // -1 on failure.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, message.getUserId());
        initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, message.isReceived() ? 1 : 0);
        initialValues.put(KEY_FLAG_MESSAGE_SYSTEM, message.isSystem() ? 1 : 0);
        initialValues.put(KEY_MESSAGE_BODY, message.getMessage());
        initialValues.put(KEY_MESSAGE_ID, message.getPacketId());
        initialValues.put(KEY_MESSAGE_DATE, message.getArchivedTime());
        initialValues.put(KEY_FLAG_MESSAGE_READ, message.getDeliveryStatus());
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        return mDb.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
    }

    /**
     * Updates messages in the local database by setting the read flag to
     * delivered (1) for the given msgId
     * 
     * @param msgId the msgId of the message to flag delivered
     */
    public void flagDelivered(String msgId) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_FLAG_MESSAGE_READ, 1);

        // Matches on packet id alone, so every stored one-to-one message with that id, under any
        // login, gets status 1. Room messages are not touched, and the count of changed rows is
        // only traced.
        int updated = mDb.update(DATABASE_TABLE_MESSAGES, updateValues, KEY_MESSAGE_ID + "=?", selectionArgs(msgId));

        Logger.logTrace("com.belrito.xmpp.android.database", "flagged as delivered: " + updated);
    }

    /**
     * Updates messages in the local database by setting the read flag to
     * read (2) for the given msgId
     * 
     * @param msgId the msgId of the message to flag read
     */
    public void flagRead(String msgId) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_FLAG_MESSAGE_READ, 2);

        // Same match as flagDelivered but writes 2. The room_messages table is not affected.
        int updated = mDb.update(DATABASE_TABLE_MESSAGES, updateValues, KEY_MESSAGE_ID + "=?", selectionArgs(msgId));

        Logger.logTrace("com.belrito.xmpp.android.database", "flagged as read: " + updated);
    }

	/**
	 * List of Database Guests for a Room
	 */
	public HashMap<String, String> getAllGuestsForRoom(String roomId) {
		// Maps guest user id to client name. Example: guests A and B are listed for the room, A
		// still has a message in room_messages and B has none. The result is {A -> A's client
		// name}, and B's guest row is deleted.
		HashMap<String, String> guests = new HashMap<String, String>();
		ArrayList<String> expiredUsers = new ArrayList<String>();

		Cursor c = getGuestsForRoomCursor(roomId);
		if (c.moveToFirst()) {
			do {
            	// check if any unexpired messages from this user, if not, delete from list
				String userId = c.getString(c.getColumnIndex(KEY_USER_ID));

            	// Any room message by this user counts, whatever its age or flags, because the
            	// query filters only on room, login and user. Old messages therefore keep a guest
            	// listed until getAllUnreadMessagesForRoom purges them.
            	Cursor expiredCheckCursor = getMessagesForGuestUserCursor(roomId, userId);
            	if (expiredCheckCursor.moveToFirst()) {
                	String guestname = c.getString(c.getColumnIndex(KEY_GUEST_CLIENT_NAME));

                    guests.put(userId, guestname);
                }
                else {
                    // Collected rather than deleted here, so room_guests is not modified while c
                    // is still reading it. The deletions run after c is closed.
                    expiredUsers.add(userId);
                }
                expiredCheckCursor.close();
            } while (c.moveToNext());
        }
        c.close();
        
        // Delete all guests in database but no longer have unexpired messages
        for (String userId : expiredUsers) {
            deleteRoomGuest(roomId, userId);
        }
		return guests;
	}

	/**
	 * First purges messages older than the cutoff. Then it returns the room's messages for the
	 * current login that are unread (flag 0) or newer than the cutoff, oldest first.
	 */
	public ArrayList<DBMessage> getAllUnreadMessagesForRoom(String roomId) {
		ArrayList<DBMessage> messages = new ArrayList<DBMessage>();

		// Clean any messages over 7 days old
		deleteOldRoomMessages(roomId);

		Cursor c = getMessagesForRoomCursor(roomId);
		if (c.moveToFirst()) {
			do {
				DBMessage message = new DBMessage();

				message.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
				// Flags are read back as longs, and only a stored 1 maps to true.
				message.setReceived(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
				message.setSystem(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
				message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE_BODY)));
				message.setPacketId(c.getString(c.getColumnIndex(KEY_MESSAGE_ID)));
				message.setArchivedTime(c.getLong(c.getColumnIndex(KEY_MESSAGE_DATE)));
				// The delivery status comes back exactly as createRoomMessage stored it.
				message.setDeliveryStatus(c.getInt(c.getColumnIndex(KEY_FLAG_MESSAGE_READ)));
                
				Logger.logTrace("com.belrito.xmpp.android.database", "ArchivedTime: " + message.getArchivedTime() + "; isRead=" + message.getDeliveryStatus());
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();
		return messages;
	}

    /**
     * List of Database Messages for a Contact
     */
    public ArrayList<DBMessage> getAllUnreadMessagesForUser(String userId) {
        // Purges this contact's messages older than the cutoff, then returns every remaining
        // message with the contact under the current login, oldest first, whatever its read state.
        ArrayList<DBMessage> messages = new ArrayList<DBMessage>();

        // Clean any messages over 7 days old
        deleteOldMessages(userId);

        Cursor c = getMessagesForUserCursor(userId);
        if (c.moveToFirst()) {
            do {
                DBMessage message = new DBMessage();

                message.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
                message.setReceived(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
                message.setSystem(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
                message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE_BODY)));
                message.setPacketId(c.getString(c.getColumnIndex(KEY_MESSAGE_ID)));
                message.setArchivedTime(c.getLong(c.getColumnIndex(KEY_MESSAGE_DATE)));
                message.setDeliveryStatus(c.getInt(c.getColumnIndex(KEY_FLAG_MESSAGE_READ)));

                Logger.logTrace("com.belrito.xmpp.android.database", "ArchivedTime: " + message.getArchivedTime() + "; isRead="
                        + message.getDeliveryStatus());
                messages.add(message);
            } while (c.moveToNext());
        }
        c.close();
        return messages;
    }

    /**
     * Database Cursor for getting List of Contacts
     */
    private Cursor getAllContactsCursor() {
        // Contacts of the current login, with the columns getAllContacts and getContact read. No
        // sort order is requested.
        return mDb.query(DATABASE_TABLE_CONTACTS, new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_TYPE, KEY_USER_STATUS },
                KEY_LOGIN_NAME + "=?", selectionArgs(XMPPConnector.getInstance(mCtx).getConfig().getUser()), null, null, null);
	}

	/**
	 * Database Cursor for getting List of Rooms
	 */
	private Cursor getAllRoomsCursor() {
		return mDb.query(DATABASE_TABLE_ROOMS, 
                new String[] { KEY_ROWID, KEY_ROOM_ID, KEY_ROOM_NAME, KEY_ROOM_TYPE }, 
                KEY_LOGIN_NAME + "=?", selectionArgs(XMPPConnector.getInstance(mCtx).getConfig().getUser()), null, null, null);
    }

	/**
	 * Database Cursor for getting a Room
	 */
	private Cursor getRoomCursor(String roomId) {
		String query = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
		// Matches on both room id and login; getRoom reads only the first row.
		return mDb.query(DATABASE_TABLE_ROOMS, new String[] { KEY_ROWID, KEY_ROOM_ID, KEY_ROOM_NAME, KEY_ROOM_TYPE }, query,
                selectionArgs(roomId, XMPPConnector.getInstance(mCtx).getConfig().getUser()), null, null, null);
    }

    /**
     * Database Cursor for getting a Contact
     */
    private Cursor getContactCursor(String userId) {
        String query = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        return mDb.query(DATABASE_TABLE_CONTACTS,
                new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_TYPE, KEY_USER_STATUS }, query,
                selectionArgs(userId, XMPPConnector.getInstance(mCtx).getConfig().getUser()), null, null, null);
    }

	/**
	 * Database Cursor for getting List of VCards
	 */
	private Cursor getVCardCursor(String userId) {
		// Filters on user id alone. The same cursor serves getVCardInfo, loadVCardInfo and
		// getAvatar, each reading only the columns it needs.
		return mDb.query(DATABASE_TABLE_VCARDS, 
                new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_AVATAR, KEY_USER_SIP_URI, KEY_USER_ROOM_ID, KEY_USER_CALL_ID }, 
                KEY_USER_ID + "=?", 
                selectionArgs(userId), null, null, null);
    }

    /**
     * Database Cursor for getting List of Messages
     */
    private Cursor getMessagesForUserCursor(String userId) {
        // Has no date filter, so getAllUnreadMessagesForUser relies on deleteOldMessages running
        // first. Sorting by date ascending returns the list oldest first.
        String query = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger.logTrace("com.belrito.xmpp.android.database", query);
        return mDb.query(DATABASE_TABLE_MESSAGES,
                new String[] { KEY_ROWID, KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED, KEY_FLAG_MESSAGE_SYSTEM, KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ }, query,
                selectionArgs(userId, XMPPConnector.getInstance(mCtx).getConfig().getUser()), null, null,
                KEY_MESSAGE_DATE + " ASC");
    }

	/**
	 * get the timestamp for messages older than 7 days.
	 */
	public static long getOlderThanSevenDaysFilter() {
        // Get the current time
		long currentTimeMillis = System.currentTimeMillis();

        // Reduce the current time to milliseconds after midnight (today)
		Calendar currentCal = Calendar.getInstance();
		// HOUR_OF_DAY and MINUTE come from the default time zone, so "today" follows the device's
		// local clock.
		int currentHourOfDay = currentCal.get(Calendar.HOUR_OF_DAY);
		int currentMinute = currentCal.get(Calendar.MINUTE);
        // At 14:30 this is (14*60+30)*60*1000 = 52,200,000 ms. The product stays below 86,400,000,
        // well within int range.
        long currentMillisAfterMidnight = ((currentHourOfDay * 60) + currentMinute) * 60 * 1000;

        // Subtracting today's elapsed hours and minutes and then seven days puts the cutoff near
        // local midnight seven days back. At 14:30 it is now - 52,200,000 - 604,800,000, so a
        // message from eight days ago at noon falls before it, and one from six days ago does not.
        long olderThanSevenDaysFilter = currentTimeMillis - currentMillisAfterMidnight - SEVEN_DAYS_IN_MILLIS;

        return olderThanSevenDaysFilter;
    }

	/**
	 * Database Cursor for getting List of Messages
	 */
	private Cursor getMessagesForRoomCursor(String roomId) {
        // Room messages that are unread or newer than the 7 days filter
		long olderThanSevenDaysFilter = getOlderThanSevenDaysFilter();
		// The read flag and the cutoff are written into the SQL as quoted literals. A row
		// qualifies if it is unread (0) or newer than the cutoff, so an unread message older than
		// the cutoff is still returned if it was not purged.
		String query = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME
				+ "=? AND " + "(" + KEY_FLAG_MESSAGE_READ + "=\"0\" OR " + KEY_MESSAGE_DATE + ">\"" + olderThanSevenDaysFilter + "\")";

        Logger.logTrace("com.belrito.xmpp.android.database", query);
		return mDb.query(DATABASE_TABLE_ROOM_MESSAGES,
		        new String[] { KEY_ROWID, KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED, KEY_FLAG_MESSAGE_SYSTEM, KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ }, query,
		        selectionArgs(roomId, XMPPConnector.getInstance(mCtx).getConfig().getUser()), null, null,
		        KEY_MESSAGE_DATE + " ASC");
    }

	/**
	 * Cursor over the stored room messages that match the given roomId and userId.
	 */
	private Cursor getMessagesForGuestUserCursor(String roomId, String userId) {
		// Only row ids are selected, because the caller checks only whether any row exists.
		String query = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME
				+ "=? AND " + KEY_USER_ID + "=?";

		Logger.logTrace("com.belrito.xmpp.android.database", query);
		return mDb.query(DATABASE_TABLE_ROOM_MESSAGES,
		        new String[] { KEY_ROWID }, query,
		        selectionArgs(roomId, XMPPConnector.getInstance(mCtx).getConfig().getUser(), userId), null, null,
		        null);
    }

	/**
	 * Database Cursor for getting List of Room Guests
	 */
	private Cursor getGuestsForRoomCursor(String roomId) {
		// Guests of one room under the current login, in no requested order.
		String query = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?";

		Logger.logTrace("com.belrito.xmpp.android.database", query);
		return mDb.query(DATABASE_TABLE_ROOM_GUESTS, new String[] { KEY_ROWID, KEY_USER_ID, KEY_GUEST_CLIENT_NAME }, query,
                selectionArgs(roomId, XMPPConnector.getInstance(mCtx).getConfig().getUser()), null, null, null);
    }

    /**
     * Provides the helper to create database structure
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * A null cursor factory makes SQLite use its default cursors.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the database file is new and creates all six tables. onUpgrade also calls
            // it to rebuild the schema after dropping old tables.
            db.execSQL(CONTACTS_DATABASE_CREATE);
            db.execSQL(MESSAGES_DATABASE_CREATE);
            db.execSQL(ROOM_DATABASE_CREATE);
            db.execSQL(ROOM_MESSAGES_DATABASE_CREATE);
            db.execSQL(VCARDS_DATABASE_CREATE);
            db.execSQL(ROOM_GUESTS_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Logger.logTrace("com.belrito.xmpp.android.database", "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

			// Versions before 5 are not migrated. Five tables are dropped with all their data, and
			// onCreate builds the current schema. room_guests is not in that list; it is created
			// only by onCreate or by the version 7 step.
			if (oldVersion < 5) {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONTACTS);
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES);
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ROOMS);
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ROOM_MESSAGES);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_VCARDS);

				onCreate(db);
			}
			else {
				// Each step reassigns oldVersion so the following if also runs. An upgrade from 6
				// applies the 6, 7 and 8 steps in order, and one from 5 applies all four. Existing
				// rows get the column defaults.
				if (oldVersion == 5) {
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_VCARDS + " ADD COLUMN " + KEY_USER_ROOM_ID + " TEXT DEFAULT NULL");
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_VCARDS + " ADD COLUMN " + KEY_USER_CALL_ID + " TEXT DEFAULT NULL");
					oldVersion = 6;
				}

				if (oldVersion == 6) {
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_ROOMS + " ADD COLUMN " + KEY_ROOM_NAME + " TEXT DEFAULT NULL");
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_ROOMS + " ADD COLUMN " + KEY_ROOM_TYPE + " TEXT DEFAULT add_hoc_room_type");
					oldVersion = 7;
				}

                if (oldVersion == 7) {
					db.execSQL(ROOM_GUESTS_DATABASE_CREATE);
					oldVersion = 8;
				}

				// Last step, taking a version 8 database to 9. Existing rows in both message
				// tables get system flag 0. No later step follows, so oldVersion is not
				// reassigned.
				if (oldVersion == 8) {
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_ROOM_MESSAGES + " ADD COLUMN " + KEY_FLAG_MESSAGE_SYSTEM + " INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_MESSAGES + " ADD COLUMN " + KEY_FLAG_MESSAGE_SYSTEM + " INTEGER DEFAULT 0");
				}
			}
		}
    }
}
