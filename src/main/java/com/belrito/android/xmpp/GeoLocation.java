package com.belrito.android.xmpp;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * Built from a "geoloc" packet extension. The display text is cached at construction, and equality
 * is based on that text alone.
 */
public class GeoLocation {

	public static final String GEOLOCATION_NAME = "geoloc";

	public static final String GEOLOCATION_NAMESPACE = "jabber:client";

	public static final String GEOLOCATION_LOCALITY = "locality";

	public static final String GEOLOCATION_REGION = "region";

	public static final String GEOLOCATION_TIMEZONE = "timezone";

	public static final String GEOLOCATION_COUNTRY = "country";

	public static final String GEOLOCATION_CUSTOM_TEXT = "locationtext";

	private static final String UNITED_STATES = "united states";

	private String region;
	private String locality;
	private String timezone;
	private String country;
	private String customText;

	private String displayString;
	private boolean shouldAppendCommaBeforeLocation;

	public GeoLocation(final DefaultPacketExtension geolocation) {
		region = geolocation.getValue(GEOLOCATION_REGION);
		locality = geolocation.getValue(GEOLOCATION_LOCALITY);
		timezone = geolocation.getValue(GEOLOCATION_TIMEZONE);
		country = geolocation.getValue(GEOLOCATION_COUNTRY);
		customText = geolocation.getValue(GEOLOCATION_CUSTOM_TEXT);

		// Cache the display string
		displayString = generateDisplayString();
	}

	/**
	 * Generates the string to be displayed that represents the custom location and the locality, region, and country
	 * information.
	 * 
	 * @return the generated string
	 */
	private String generateDisplayString() {
		StringBuffer buffer = new StringBuffer();
		boolean shouldAddComma = false;
		// Append custom text, if any
		if (!TextUtils.isEmpty(customText)) {
			buffer.append(customText);
			shouldAddComma = true;
		}

		// Append city, if any
		shouldAddComma = appendLocationField(buffer, locality, shouldAddComma);

		// Different logic depending on the country
		if (UNITED_STATES.equalsIgnoreCase(country)) {
			shouldAddComma = appendLocationField(buffer, region, shouldAddComma);
		} else {
			shouldAddComma = appendLocationField(buffer, country, shouldAddComma);
		}

		// Remembered so the local time appended later gets a leading comma only when some text
		// precedes it.
		shouldAppendCommaBeforeLocation = shouldAddComma;

		return buffer.toString();
	}

	/**
	 * Helper method for {@link #generateDisplayString()} that appends a location field to its {@link StringBuffer} if
	 * the field is not empty
	 * 
	 * @param buffer
	 *            the {@link StringBuffer} to append the field to
	 * @param locField
	 *            the field to append to the {@link StringBuffer}
	 * @param shouldAddComma
	 *            whether a comma should be appended
	 * @return whether the buffer has a field. Will be used to determine whether to print a comma before the next field.
	 */
	private boolean appendLocationField(final StringBuffer buffer, final String locField, boolean shouldAddComma) {
		if (!TextUtils.isEmpty(locField)) {
			if (shouldAddComma) {
				buffer.append(", ");
			}
			buffer.append(locField);
			return true;
		}
		// An empty field leaves the flag unchanged, so the next non-empty field still gets a comma
		// if anything was appended earlier.
		return shouldAddComma;
	}

	/**
	 * @return a string representation of the current time in the locality's timezone
	 */
	private String getLocalTimeString() {
		String timeString = "";
		if (!TextUtils.isEmpty(timezone)) {
			SimpleDateFormat sdf;
			if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance())) {
				sdf = new SimpleDateFormat("HH:mm");
			} else {
				sdf = new SimpleDateFormat("hh:mm a");
			}

			// The timezone value is appended to "GMT", so an offset such as "+02:00" gives
			// "GMT+02:00". TimeZone.getTimeZone falls back to GMT for IDs it cannot parse.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT" + timezone));
			timeString = shouldAppendCommaBeforeLocation ? ", " + sdf.format(new Date()) : sdf.format(new Date());
		}
		return timeString;
	}

	/**
	 * @return the {@link DefaultPacketExtension} representation of the Geolocation fields
	 */
	public DefaultPacketExtension toPacketExtension() {
		// The custom text is not included in the outgoing extension.
		DefaultPacketExtension geolocExt = new DefaultPacketExtension(GEOLOCATION_NAME, GEOLOCATION_NAMESPACE);
		geolocExt.setValue(GEOLOCATION_LOCALITY, locality);
		geolocExt.setValue(GEOLOCATION_REGION, region);
		geolocExt.setValue(GEOLOCATION_TIMEZONE, timezone);
		geolocExt.setValue(GEOLOCATION_COUNTRY, country);
		return geolocExt;
	}

	/**
	 * @return a string representation of this GeoLocation
	 */
	public String getDisplayString() {
		// The time part is computed on each call, so it stays current even though the rest is
		// cached.
		return displayString + getLocalTimeString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof GeoLocation) {
			GeoLocation d = (GeoLocation) o;
			// Equality and hashCode use only the cached text, never the time, so they stay stable
			// over time.
			if (displayString == null && d.displayString == null) {
				return true;
			} else if (displayString != null && displayString.equals(d.displayString)) {
				return true;
				// We don't have to check for the reverse case because we already know one of the strings is not null
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = 7;
		result = 31 * result + (displayString == null ? 0 : displayString.hashCode());
		return result;
	}
}
