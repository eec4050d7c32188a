package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the last downloaded address book of each user in a file of the application's own files.
 */
public final class ContactStoreWriter {

    private static final String TAG = Log.getTagClient(ContactStoreWriter.class);

    private ContactStoreWriter() {
    }

    static File file(Context ctx, String jid) {
        return new File(ctx.getFilesDir(), "contact_storage_" + jid + ".xml");
    }

    public static void writeToFile(Context ctx, String jid, String xml) {
        try (FileOutputStream out = new FileOutputStream(file(ctx, jid))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeToFile", e);
        }
    }

    /** @return the stored address book XML, or null if there is none */
    public static String readFromFile(Context ctx, String jid) {
        File file = file(ctx, jid);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readFromFile", e);
            return null;
        }
    }
}
