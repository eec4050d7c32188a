package com.belrito.uss;

/**
 * Part of the stand-in for the screen-sharing client library (see UnifiedScreenSharing): what it
 * tells of a room. States: 0 stopped, 5 connecting, 6 active, 9 ended with an error; errors:
 * 0 none, 1 no such room, 2 room already joined, 3 server unavailable.
 */
public interface IUssCallbacksListener {

	void onStateChanged(int state, int errorCode, String room);

	void onRatioUpdated(double ratio, String room);
}
