package com.belrito.android.common.calls;

import com.belrito.xmpp.android.core.util.RoomBridgeData;

/**
 * The conference data of rooms (behind getMyRoomDataManager()); the meet-me bridges join with the
 * SIP calls.
 */
public class MyRoomDataManager {

	public RoomBridgeData getConferenceData(String number, String conferenceId, String pin, String bridgeId) {
		return new RoomBridgeData();
	}
}
