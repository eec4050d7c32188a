package com.belrito.xsicore;

/**
 * Generic interface for the event channel callback
 */
public interface IXsiEventCallback {
    /**
     * Called by the platform once the event channel has been opened
     */
    void onEventChannelOpened();

    /**
     * Called by the platform once the event channel has been closed
     */
    void onEventChannelClosed();

    /**
     * Called by the platform when an error happened while opening an event channel
     */
    void onEventChannelOpenFailed();

    /**
     * Called by the platform when a new event from the server arrived.
     * @param name name of the received event
     * @param data Data associated with given events
     */
    void onEventReceived(String name, XsiVariant data);
}
