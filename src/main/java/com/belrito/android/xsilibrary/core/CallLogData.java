/*
 * Keeps one list of call logs and answers the missed, placed and received lists by filtering it on
 * each call. Every filtered list is new, so changing one leaves the stored list untouched.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's call logs, in the server's order; the lists by type are taken from it.
 */
public class CallLogData {

	private ArrayList<CallLogInfo> callLogs;

	/**
	 * An empty list, so that the filters return empty lists instead of failing on null.
	 */
	public CallLogData() {
		this(new ArrayList<CallLogInfo>());
	}

	public CallLogData(ArrayList<CallLogInfo> callLogs) {
		this.callLogs = callLogs;
	}

	public ArrayList<CallLogInfo> getAllCallLogs() {
		return callLogs;
	}

	public ArrayList<CallLogInfo> getMissedCallLogs() {
		return getCallLogs(CallLogInfo.TYPE_MISSED);
	}

	public ArrayList<CallLogInfo> getPlacedCallLogs() {
		return getCallLogs(CallLogInfo.TYPE_PLACED);
	}

	public ArrayList<CallLogInfo> getReceivedCallLogs() {
		return getCallLogs(CallLogInfo.TYPE_RECEIVED);
	}

	/**
	 * Keeps the server's order; with logs [missed, placed, missed], the missed filter gives the
	 * first and third.
	 */
	private ArrayList<CallLogInfo> getCallLogs(String type) {
		ArrayList<CallLogInfo> list = new ArrayList<CallLogInfo>();
		for (CallLogInfo callLog : callLogs) {
			if (type.equals(callLog.getType())) {
				list.add(callLog);
			}
		}
		return list;
	}
}
