package com.belrito.xmpp.android.logger;

import com.belrito.android.utils.Log;

/**
 * Trace logging of the XMPP library classes, written through the application's logger.
 */
public final class Logger {

    private Logger() {
    }

    public static void logTrace(String tag, String msg) {
        Log.d(tag, msg);
    }
}
