package com.belrito.android.common.module;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.util.RoomBridgeData;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Knows the user's own conference rooms (the meet-me bridges the server lists for the user) and
 * tells, for a conference to call, what kind of room it is.
 */
public class MyRoomDataManager {

	private static final String TAG = Log.getTagClient(MyRoomDataManager.class);

	/**
	 * Only replaced by assignment here, so a loop that is running keeps the list it started with.
	 */
	private volatile ArrayList<MeetMeConferenceBridgeData> ownBridges = new ArrayList<MeetMeConferenceBridgeData>();

	/**
	 * Reads the user's bridges from the server (at login).
	 */
	public void storeOwnConferenceData() {
		try {
			ownBridges = ClientCommonApplication.getInstance().getXsiRequestManager().getMeetMeConferenceBridgesRequest();
		} catch (XsiException e) {
			// On failure, the bridges read before stay. With none, every conference is of type
			// "Other".
			Log.e(TAG, "storeOwnConferenceData", e);
		}
	}

	/**
	 * A conference on an active bridge of the user's, found by its id or its number, is a room
	 * of the configured kind (UVS or meet-me) with the bridge's number and SIP address; any other
	 * is of type "Other".
	 */
	public RoomBridgeData getConferenceData(final String number, final String conferenceId, final String pin, final String bridgeId) {
		for (MeetMeConferenceBridgeData bridge : ownBridges) {
			// Inactive bridges never match. A match on either the bridge id or the number is
			// enough.
			if (bridge.isActive() && (bridge.getBridgeId().equals(bridgeId) || bridge.getNumber().equals(number))) {
				// Any configured room type other than "UVS" counts as meet-me.
				final String type = "UVS".equals(ClientCommonApplication.getInstance().getUCConfiguration().getMyRoomType()) ? "UVS" : "MeetMe";
				// The bridge's number replaces the given one. conferenceId and pin pass through
				// unchanged.
				return new RoomBridgeData(type, bridge.getNumber(), conferenceId, pin, bridge.getBridgeUri());
			}
		}
		return new RoomBridgeData("Other", number, conferenceId, pin, null);
	}
}
