package com.belrito.android.common.connection;

/**
 * Told how the XMPP connection that {@code XmppManager.loginXmpp} makes fares.
 */
public interface XMPPConnectionListener {

    void onXMPPConnected();

    void onXMPPReconnected();

    void onXMPPConnectionLost();

    void onXMPPConnectionFailed();

    void onXMPPConnectionUnauthorised();

    void onXMPPDisconnected();
}
