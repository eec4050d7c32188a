/*
 * One call log entry, set once by its constructor. The three type constants are the values its
 * type is compared with; each isX test compares one constant with type.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One call log entry. The type and id name it on the server, for deleting it.
 */
public class CallLogInfo implements Serializable {

	/**
	 * Type strings matched exactly and case-sensitively: "Missed" matches none of them.
	 */
	public static final String TYPE_PLACED = "placed";
	public static final String TYPE_RECEIVED = "received";
	public static final String TYPE_MISSED = "missed";

	private String type;
	private String callLogId;
	private String name;
	private String number;
	private Date time;

	public CallLogInfo(String type, String callLogId, String name, String number, Date time) {
		this.type = type;
		this.callLogId = callLogId;
		this.name = name;
		this.number = number;
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public String getCallLogId() {
		return callLogId;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public Date getTime() {
		return time;
	}

	/**
	 * The constant is the receiver of equals, so a null type gives false for all three tests
	 * instead of throwing; a type outside the three also gives false for all.
	 */
	public boolean isPlaced() {
		return TYPE_PLACED.equals(type);
	}

	public boolean isReceived() {
		return TYPE_RECEIVED.equals(type);
	}

	public boolean isMissed() {
		return TYPE_MISSED.equals(type);
	}
}
