package com.belrito.xmpp.android.core.util;

/**
 * The XMPP account and server one connection is made with.
 */
public class UserConfiguration {

    private final String user;
    private final String password;
    private final String service;
    private final String host;
    private final int port;
    private final long timeout;
    private final boolean selfSignedCertificateEnabled;

    /**
     * @param user the user's name without the domain, e.g. "alice"
     * @param service the XMPP domain, e.g. "example.com"
     * @param host the server to connect to; null finds it from the domain
     * @param timeout milliseconds to wait for a reply
     */
    public UserConfiguration(String user, String password, String service, String host, int port, long timeout,
                             boolean selfSignedCertificateEnabled) {
        this.user = user;
        this.password = password;
        this.service = service;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getService() {
        return service;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isSelfSignedCertificateEnabled() {
        return selfSignedCertificateEnabled;
    }

    /** @return the user's bare JID, user@service */
    public String getOwnJid() {
        return user + "@" + service;
    }
}
