package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's BroadWorks Anywhere locations, in the server's order.
 */
public class BroadWorksAnywhereData {

	private ArrayList<BroadWorksAnywhereLocData> locations;

	public BroadWorksAnywhereData(ArrayList<BroadWorksAnywhereLocData> locations) {
		this.locations = locations;
	}

	/**
	 * The list itself, not a copy, so changing it changes this data.
	 */
	public ArrayList<BroadWorksAnywhereLocData> getLocations() {
		return locations;
	}
}
