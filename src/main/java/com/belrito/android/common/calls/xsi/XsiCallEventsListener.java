package com.belrito.android.common.calls.xsi;

/**
 * The XSI call screen, told by {@link XsiCallManager} of changes of the calls it controls.
 */
public interface XsiCallEventsListener {

    void onTimeChanged(String clockTime);

    void onHoldStateChanged(XsiCall call);

    void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);

    void onWaitingCallTerminated();
}
