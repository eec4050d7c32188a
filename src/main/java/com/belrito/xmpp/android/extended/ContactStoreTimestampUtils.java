package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, for each user, the timestamp of the address book in private storage that was last
 * downloaded.
 */
public final class ContactStoreTimestampUtils {

    private static final String PREFERENCES = "contact_storage_timestamps";

    private ContactStoreTimestampUtils() {
    }

    private static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return whether the timestamp differs from the one remembered for the user's address book on
     *         disk (none without the file), who from now on has this one
     */
    public static boolean isNewerDownload(Context ctx, String timestamp, String jid) {
        String stored = preferences(ctx).getString(jid, null);
        if (stored != null && stored.equals(timestamp) && ContactStoreWriter.file(ctx, jid).exists()) {
            return false;
        }
        preferences(ctx).edit().putString(jid, timestamp).commit();
        return true;
    }

    /** Forgets the user's timestamp, so the next load downloads again. */
    public static void clearTimestamp(Context ctx, String jid) {
        preferences(ctx).edit().remove(jid).commit();
    }
}
