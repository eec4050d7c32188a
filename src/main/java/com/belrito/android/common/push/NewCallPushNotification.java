package com.belrito.android.common.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * encapsulation of the PN that indicates about a new incoming call
 *
 */
public class NewCallPushNotification extends PushNotification {
	public static String ALERT_TYPE_SILENT = "silent";
	public static String ALERT_TYPE_AUDIBLE = "audible";
	
	private String sender;
	private String passertedIdentity;
	private boolean privacy;
	private String callingNumber;
	private String appearance;
	private String callTo;
	private String redirectingNumber;
	private String serviceIndicator;
	private String sdp;
	private String callId;
	private String alertType;
	
	/**
	 * fallback FAC, used when none is received from the server or stored locally
	 */
	private String DEFAULT_PN_FAC = "#0322";

	public String getSender() {
		return sender;
	}

	public String getPassertedIdentity() {
		return passertedIdentity;
	}

	public boolean isPrivacy() {
		return privacy;
	}

	public String getCallingNumber() {
		return callingNumber;
	}

	public String getAppearance() {
		return appearance;
	}

	public String getCallTo() {
		return callTo;
	}

	public String getRedirectingNumber() {
		return redirectingNumber;
	}

	public String getServiceIndicator() {
		return serviceIndicator;
	}

	public String getSdp() {
		return sdp;
	}

	public String getCallId() {
		return callId;
	}
	
	public boolean isSilentAlert() {
		return ALERT_TYPE_SILENT.equals(alertType);
	}

	public NewCallPushNotification() {
		super(PushNotification.TYPE_NEW_CALL);
	}
	
	/**
	 * build the sip uri used to pick up the pushed call
	 * @return the FAC followed by the call appearance, as a sip uri
	 */
	public String getCallingURI() {
		String uri = null;
		
		//retrieve the FAC (feature access code) received from the server; if there is none, use the stored
		//or the default FAC
		FeatureAccessCodes featureAccessCodes = ClientCommonApplication.getInstance().getFeatureAccessCodes();
		// The server FAC wins over the stored one, and the stored one over DEFAULT_PN_FAC; an
		// empty stored value counts as absent.
		if((featureAccessCodes != null) && featureAccessCodes.hasPNFAC()) {
			uri = featureAccessCodes.getPNFAC().getCode() + appearance;
		} else {
			
			String PNFAC = UCSharedPreference.getStoredPNFAC();
			if(TextUtils.isEmpty(PNFAC)) {
				PNFAC = DEFAULT_PN_FAC;
			}
			// If appearance is null, string concatenation appends the text "null" to the FAC.
			uri = PNFAC + appearance;
		}
		
		//complete the uri
		uri = ContactUtils.createSipUriWithDefaultDomain(ClientCommonApplication.getInstance(), uri);
		return uri;
	}

	@Override
	public void extractInfo(Bundle pnData) {
		sender = pnData.getString("sender");
		passertedIdentity = pnData.getString("passertedIdentity");
		// A missing privacy key defaults to "false"; any value other than "true" (case ignored)
		// also parses as false.
		String privacyFlag = pnData.getString("privacy", "false");
		privacy = Boolean.parseBoolean(privacyFlag);
		callingNumber = pnData.getString("callingNumber");
		appearance = pnData.getString("appearance");
		callTo = pnData.getString("callTo");
		redirectingNumber = pnData.getString("redirectingNumber");
		serviceIndicator = pnData.getString("serviceIndicator");
		sdp = pnData.getString("sdp");
		callId = pnData.getString("callId");
		// The "silent-alert" key carries the alert type; when absent the call is treated as
		// audible, so isSilentAlert is true only for the exact value "silent".
		alertType = pnData.getString("silent-alert", ALERT_TYPE_AUDIBLE);
	}

	/**
	 * Returns 2, the same login type that processNextNotification passes to login and
	 * addLoginListener when no UC configuration exists.
	 */
	@Override
	public int loginTypeRequired() {
		return 2;
	}

}
