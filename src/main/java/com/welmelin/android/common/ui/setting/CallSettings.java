package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * What the client knows of the user's call settings on the server: the server's release and
 * whether the user has voice mail; the number of this phone and the way calls are placed.
 */
public class CallSettings {

	/**
	 * The instance is made lazily by the synchronized getInstance(), so every thread shares one
	 * instance.
	 */
	private static CallSettings instance;

	/**
	 * Each field is volatile because it is set by one thread and read by others. A reader sees the
	 * latest write of each field, but writes to different fields are not atomic together.
	 */
	private volatile BroadWorksVersion broadWorksVersion;

	private volatile boolean hasVoiceMail;

	private volatile String ownPhoneNumber;

	private volatile java.util.ArrayList<String> serviceInfo;

	private CallSettings() {
	}

	public static synchronized CallSettings getInstance() {
		if (instance == null) {
			instance = new CallSettings();
		}
		return instance;
	}

	public void setBroadWorksVersion(final BroadWorksVersion broadWorksVersion) {
		this.broadWorksVersion = broadWorksVersion;
	}

	/**
	 * True for release 21 and later; false while the release is unknown.
	 */
	public boolean isBroadWorksVersionAbove20() {
		// Major version 21 gives true, and 20 gives false.
		return broadWorksVersion != null && broadWorksVersion.getMajorVersion() > 20;
	}

	/** The services the user has on, by their settings' paths (read at login). */
	public void setServiceInfo(final java.util.ArrayList<String> serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public void setHasVoiceMail(final boolean hasVoiceMail) {
		this.hasVoiceMail = hasVoiceMail;
	}

	/**
	 * The number of this phone: the one the user entered, else the SIM's line number; null or empty
	 * when neither is known.
	 */
	public String getOwnPhoneNumber(final Context context) {
		// A null or empty entered number falls back to the SIM's line number.
		if (!TextUtils.isEmpty(ownPhoneNumber)) {
			return ownPhoneNumber;
		}
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
	}

	public void setOwnPhoneNumber(final String ownPhoneNumber) {
		this.ownPhoneNumber = ownPhoneNumber;
	}

	/**
	 * Whether the server's mobility settings let this client control the calls of the mobility
	 * endpoint; false when they can't be read.
	 */
	public boolean hasMobilityCallControl() {
		// Only XsiException maps to false; any other exception reaches the caller.
		try {
			return ClientCommonApplication.getInstance().getXsiRequestManager()
					.getBroadWorksMobilityServicesRequest(isBroadWorksVersionAbove20()).hasCallControl();
		} catch (XsiException e) {
			return false;
		}
	}

	/**
	 * Whether the number is an active BroadWorks Anywhere location of the user (matched as
	 * PhoneNumberUtil matches numbers); false when the locations can't be read.
	 */
	public boolean hasAnywhereCallControl(final String number) {
		try {
			for (BroadWorksAnywhereLocData location : ClientCommonApplication.getInstance().getXsiRequestManager()
					.getBroadWorksAnywhereServicesRequest().getLocations()) {
				PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(number, location.getTelephoneNumber());
				// Inactive locations never match. Any match type other than NO_MATCH and
				// NOT_A_NUMBER counts, so EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH are all
				// accepted.
				if (location.isActive() && match != PhoneNumberUtil.MatchType.NO_MATCH && match != PhoneNumberUtil.MatchType.NOT_A_NUMBER) {
					return true;
				}
			}
		} catch (XsiException e) {
			return false;
		}
		// With no locations, or no active matching one, the result is false.
		return false;
	}

	/**
	 * How calls are placed: 0 call-through, 1 call-back, 2 the phone's dialer, 3 VoIP, 4 ask
	 * each time, 5 video. The client asks each time; no setting chooses another way.
	 */
	public int getOutgoingCallOption() {
		return 4;
	}

	/**
	 * Call-back asks the XSI server to ring this phone and then the called party.
	 */
	public boolean canCallBack() {
		// A stored, non-empty server URL is the only condition.
		return !TextUtils.isEmpty(UCSharedPreference.getServerUrl());
	}

	/**
	 * Call-through dials the number that the XSI server hands out from this phone.
	 */
	public boolean canCallThrough() {
		// Call-through also needs a device with a phone radio.
		return canCallBack() && ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance());
	}
}
