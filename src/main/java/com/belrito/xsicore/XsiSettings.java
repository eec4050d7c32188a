package com.belrito.xsicore;

/**
 * Main initialization data for an {@link XsiManager}: the native side reads these fields in
 * initInstance.
 */
public class XsiSettings {

    private String m_xsiDomain;
    private String m_userName;
    private String m_password;
    private String m_userAgent;
    /** Event channel heartbeat, in milliseconds */
    private int m_heartbeatTimeout;
    private boolean m_ignoreSslErrors;
    /** Timeout of each request, in milliseconds */
    private int m_requestTimeout;

    /**
     * @param xsiDomain URL of the XSI server
     */
    public void setXsiDomain(final String xsiDomain) {
        m_xsiDomain = xsiDomain;
    }

    public void setUserName(final String userName) {
        m_userName = userName;
    }

    public void setPassword(final String password) {
        m_password = password;
    }

    public void setUserAgent(final String userAgent) {
        m_userAgent = userAgent;
    }

    public void setHeartbeatTimeout(final int heartbeatTimeout) {
        m_heartbeatTimeout = heartbeatTimeout;
    }

    public void setIgnoreSslErrors(final boolean ignoreSslErrors) {
        m_ignoreSslErrors = ignoreSslErrors;
    }

    public void setRequestTimeout(final int requestTimeout) {
        m_requestTimeout = requestTimeout;
    }
}
