package com.belrito.xmpp.android.core.util;

/**
 * The conference bridge data of a room: its conference type, none until a bridge is known.
 */
public class RoomBridgeData {

	private String confType;

	public String getConfType() {
		return confType;
	}
}
