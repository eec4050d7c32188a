package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Holds the user's address book once loaded and keeps a downloaded one in the local file.
 */
public class AddressbookManager {

    private static final String TAG = Log.getTagClient(AddressbookManager.class);

    private final Context ctx;
    private volatile Addressbook addressbook;

    public AddressbookManager(Context ctx) {
        this.ctx = ctx;
    }

    public Addressbook getAddressbook() {
        return addressbook;
    }

    /**
     * Keeps the address book; the latest one is written to the local file, and after a failed
     * download the remembered timestamp is dropped so the next load tries the server again.
     */
    public void onAddressbookLoaded(Addressbook addressbook) {
        String jid = XMPPConnector.getInstance(ctx).getConfig().getOwnJid();
        Log.d(TAG, "onAddressbookLoaded state=" + addressbook.getDownloadState());
        if (addressbook.getDownloadState() == Addressbook.LATEST_DOWNLOAD_STATE) {
            ContactStoreWriter.writeToFile(ctx, jid, addressbook.toXML());
        } else {
            ContactStoreTimestampUtils.clearTimestamp(ctx, jid);
        }
        this.addressbook = addressbook;
        ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
    }
}
