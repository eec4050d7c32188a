package com.belrito.android.common.listener;

/**
 * Told when calls that this client can control over XSI are found, so that their screen opens.
 */
public interface TriggerXsiCallControlUiListener {

    /**
     * No calls are passed. The XSI call screen reads them from XsiCallManager.
     */
    void onExistingXsiCalls();
}
