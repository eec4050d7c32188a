package com.belrito.xmpp.android.core;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.extended.AddressbookManager;
import com.belrito.xmpp.android.extended.ContactStoreDownloadThread;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Makes the XMPP connection for a user configuration and keeps what belongs to it: the
 * configuration and the address book manager.
 */
public class XMPPConnector {

    private static final String TAG = Log.getTagClient(XMPPConnector.class);

    private static final String RESOURCE = "android";

    private static XMPPConnector instance;

    private final Context ctx;
    private final AddressbookManager addressbookManager;
    private UserConfiguration config;

    private XMPPConnector(Context ctx) {
        this.ctx = ctx;
        addressbookManager = new AddressbookManager(ctx);
    }

    /** One connector for the application context the given context belongs to. */
    public static synchronized XMPPConnector getInstance(Context ctx) {
        if (instance == null || instance.ctx != ctx.getApplicationContext()) {
            instance = new XMPPConnector(ctx.getApplicationContext());
        }
        return instance;
    }

    public UserConfiguration getConfig() {
        return config;
    }

    public AddressbookManager getAddressbookManager() {
        return addressbookManager;
    }

    /**
     * @return a connection to the configuration's server, not yet connected; replies are awaited
     *         for the configuration's timeout
     */
    public XMPPConnection createConnection(UserConfiguration config) {
        this.config = config;
        ConnectionConfiguration cc = config.getHost() == null ? new ConnectionConfiguration(config.getService())
                : new ConnectionConfiguration(config.getHost(), config.getPort(), config.getService());
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        if (config.isSelfSignedCertificateEnabled()) {
            cc.setSelfSignedCertificateEnabled(true);
            cc.setVerifyChainEnabled(false);
            cc.setVerifyRootCAEnabled(false);
            cc.setNotMatchingDomainCheckEnabled(false);
        }
        // The application reconnects by itself, and the own presence manager sends the presence.
        cc.setReconnectionAllowed(false);
        cc.setSendPresence(false);
        SmackConfiguration.setPacketReplyTimeout((int) config.getTimeout());
        return new XMPPConnection(cc);
    }

    /** Logs the connection in and starts loading the address book over it. */
    public void login(XMPPConnection con, boolean isFirstTime) throws org.jivesoftware.smack.XMPPException {
        con.login(config.getUser(), config.getPassword(), RESOURCE);
        Log.d(TAG, "logged in as " + con.getUser());
        new ContactStoreDownloadThread(ctx, con, config, isFirstTime, "pubsub." + config.getService()).start();
    }
}
