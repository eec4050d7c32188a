/*
 * Reads and changes a user's account on the XSI server: each public method builds a request URL
 * from the resource paths kept here plus the server URL and user read from preferences at call
 * time. Reads go through get, which sends a GET and parses the XML answer; changes build a small
 * XML body with element and send it as PUT, POST or DELETE. Answers are mapped into data objects
 * by picking direct child elements with children, text and bool. Directory searches run on one
 * background thread, which alone touches the directory cache. HTTP failures become XsiException,
 * and a 401 answer gets its own type.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The client of the server's XSI web API. Every request goes to the stored server URL as the
 * stored user, with HTTP basic authentication, and blocks until answered; call it off the main
 * thread. Paths are the default_* string resources: a user's resources are under
 * server + actions path + "/" + version + user path + user id. Bodies are plain XML.
 */
public class XsiRequestManager {

	private static final String TAG = Log.getTagClient(XsiRequestManager.class);

	/**
	 * Milliseconds: up to 10 s to connect, then each blocking read may wait 15 s, so a slow but
	 * steady answer can take longer in total.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	private static final String SERVICE_VOICE_MESSAGING = "/voicemessaging";
	private static final String SERVICE_MOBILITY = "/broadworksmobility";
	private static final String SERVICE_ANYWHERE = "/broadworksanywhere";
	private static final String SERVICE_PERSONAL_ASSISTANT = "/personalassistant";
	private static final String SERVICE_CALL_RECORDING = "/callrecording";
	private static final String SERVICE_FAC = "/featureaccesscode";
	private static final String SERVICE_MEET_ME = "/meetmeconferencing";

	private final String actionsPath;
	private final String xsiVersion;
	private final String userPath;
	private final String profileUrl;
	private final String deviceUrl;
	private final String callLogUrl;
	private final String directoriesUrl;
	private final String servicesUrl;
	private final String imrnUrl;
	private final String newCallUrl;

	/**
	 * One thread runs every directory search in submission order, so the cache below is only read
	 * and written from that thread and needs no lock.
	 */
	private final ScheduledExecutorService searchExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * The delayed search still waiting to run, if any; guarded by the lock of searchDirectory,
	 * which replaces it on every call.
	 */
	private ScheduledFuture<?> pendingSearch;
	/**
	 * Whole directories read once per type by searchCachedDirectory; nothing in this class clears
	 * an entry, so later cached searches reuse the first copy read.
	 */
	private final Map<SubDirectoryTypes, ArrayList<ContactInfo>> directoryCache = new HashMap<SubDirectoryTypes, ArrayList<ContactInfo>>();

	/**
	 * Only the resource paths are fixed here; the server URL and user are read from preferences on
	 * each request, so a change of server or user takes effect on the next call without a new
	 * manager.
	 */
	public XsiRequestManager(Context context) {
		actionsPath = context.getString(R.string.default_actions_path);
		xsiVersion = context.getString(R.string.default_xsi_version);
		userPath = context.getString(R.string.default_user_path);
		profileUrl = context.getString(R.string.default_profile_url);
		deviceUrl = context.getString(R.string.default_device_url);
		callLogUrl = context.getString(R.string.default_basic_calllog_url);
		directoriesUrl = context.getString(R.string.default_directories_url);
		servicesUrl = context.getString(R.string.default_services_url);
		imrnUrl = context.getString(R.string.default_imrn_url);
		newCallUrl = context.getString(R.string.default_newcall_url);
	}

	// ---- login: devices, configuration, services, profile, version, FACs ----

	public ArrayList<AccessDevice> getAccessDevices() throws XsiException {
		ArrayList<AccessDevice> devices = new ArrayList<AccessDevice>();
		// Each device entry carries its own user name and password, which downloadConfiguration
		// can use to fetch that device's configuration file.
		for (Element device : children(get(userUrl() + deviceUrl), "accessDevice")) {
			devices.add(new AccessDevice(text(device, "deviceType"), text(device, "deviceTypeUrl"),
					text(device, "linePort"), text(device, "userName"), text(device, "password")));
		}
		return devices;
	}

	/**
	 * Downloads a configuration file with the given credentials (a device's, or the user's).
	 */
	public Reader downloadConfiguration(String url, String userName, String password) throws XsiException {
		// Calls the static send directly, so the stored user's credentials are not required, and
		// the whole answer is held in memory and decoded as UTF-8.
		return new StringReader(new String(send("GET", url, userName, password, null), StandardCharsets.UTF_8));
	}

	public CallSettingsData getCallSettingsSupportedServicesRequest() throws XsiException {
		Element services = get(userUrl() + servicesUrl);
		Map<String, String> licenses = new HashMap<String, String>();
		// A repeated license type keeps the last value; a type that is absent gives null to
		// CallSettingsData.
		for (Element license : children(services, "license")) {
			licenses.put(license.getAttribute("type"), license.getTextContent());
		}
		Map<Integer, String> supported = new LinkedHashMap<Integer, String>();
		// LinkedHashMap keeps the server's order of services; a repeated id replaces the earlier
		// URI but keeps its first position. A missing or non-numeric id makes parseInt throw
		// NumberFormatException, which is not turned into an XsiException.
		for (Element service : children(services, "service")) {
			supported.put(Integer.parseInt(text(service, "id")), text(service, "uri"));
		}
		return new CallSettingsData(licenses.get("mobile"), licenses.get("tablet"), licenses.get("uvs"),
				licenses.get("callcontrol"), bool(services, "screenSharing"), supported);
	}

	/**
	 * The paths of the supported services whose settings say they are active. A service that
	 * can't be read counts as not enabled. Every server version keeps "active" the same way.
	 */
	public ArrayList<String> getBroadWorksEnabledServicesRequest(CallSettingsData callSettingsData, boolean isBroadWorksVersionAbove20) {
		ArrayList<String> enabled = new ArrayList<String>();
		// One GET per supported service; the version flag is not used here.
		for (String uri : callSettingsData.getServices().values()) {
			try {
				if (bool(get(userUrl() + servicesUrl + "/" + uri), "active")) {
					enabled.add(uri);
				}
			} catch (XsiException e) {
				// The failure is only logged, and the loop goes on with the next service.
				Log.e(TAG, "enabled services: " + uri, e);
			}
		}
		return enabled;
	}

	public UserProfileData getProfileRequest() throws XsiException {
		Element profile = get(userUrl() + profileUrl);
		return new UserProfileData(text(profile, "firstName"), text(profile, "lastName"),
				text(profile, "number"), text(profile, "extension"));
	}

	public BroadWorksVersion getVersion() throws XsiException {
		// Uses the base XSI URL with no user path, but send still requires stored credentials.
		return new BroadWorksVersion(text(get(xsiUrl() + "/versions"), "version"));
	}

	public String getCallRecordingModeServiceRequest() throws XsiException {
		// Null when the answer has no recordingMode element.
		return text(get(userUrl() + servicesUrl + SERVICE_CALL_RECORDING), "recordingMode");
	}

	public FeatureAccessCodes getFACServiceRequest() throws XsiException {
		Map<String, String> codes = new HashMap<String, String>();
		for (Element fac : children(get(userUrl() + servicesUrl + SERVICE_FAC), "featureAccessCode")) {
			// A repeated name keeps the last code.
			codes.put(text(fac, "name"), text(fac, "code"));
		}
		return new FeatureAccessCodes(codes);
	}

	// ---- call logs ----

	public CallLogData getCallLogServiceRequest() throws XsiException {
		Element callLogs = get(userUrl() + callLogUrl);
		// A new formatter per call, because SimpleDateFormat is not thread-safe; Z expects a
		// numeric offset such as +0100, and the millisecond part is required by the pattern.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		ArrayList<CallLogInfo> list = new ArrayList<CallLogInfo>();
		// Entries come out grouped: all placed calls, then received, then missed, each group in
		// the server's order.
		for (String type : new String[] { CallLogInfo.TYPE_PLACED, CallLogInfo.TYPE_RECEIVED, CallLogInfo.TYPE_MISSED }) {
			for (Element typed : children(callLogs, type)) {
				for (Element entry : children(typed, "callLogsEntry")) {
					try {
						list.add(new CallLogInfo(type, text(entry, "callLogId"), text(entry, "name"),
								text(entry, "phoneNumber"), format.parse(text(entry, "time"))));
					} catch (ParseException e) {
						// One bad time ends the whole read, and the entries already collected are
						// dropped.
						throw new XsiException("bad call log time", e);
					}
				}
			}
		}
		return new CallLogData(list);
	}

	public boolean deleteUserCallLogRequest(CallLogInfo callLogInfo) throws XsiException {
		// The path is the call log URL, the entry's type and its encoded id; a failure comes out
		// as an exception, so the result is true whenever the method returns.
		send("DELETE", userUrl() + callLogUrl + "/" + callLogInfo.getType() + "/" + encode(callLogInfo.getCallLogId()), null);
		return true;
	}

	public void deleteCallLogRequest() throws XsiException {
		// Deletes the whole call log resource, so every type of entry at once.
		send("DELETE", userUrl() + callLogUrl, null);
	}

	// ---- directory ----

	/**
	 * Searches the server's directories for the string ("*" finds all) after the delay (ms); a
	 * newer search cancels one still waiting. The listener gets the result on the search thread.
	 */
	public synchronized void searchDirectory(final String searchString, final DirectoryContactsSearchListener listener, int delay, final List<SubDirectoryTypes> types) {
		// cancel(false) stops only a search still waiting; one already running finishes and its
		// listener is still called. Since the executor has one thread, a newer search can't start
		// before it ends.
		if (pendingSearch != null) {
			pendingSearch.cancel(false);
		}
		// For example, calls at 0 ms and 100 ms, each with a 300 ms delay: the first is cancelled
		// and only the second runs, at 400 ms.
		pendingSearch = searchExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
					// Types are searched one after another and their results appended in that
					// order; a failure in any type reports only onSearchFailed, and results from
					// earlier types are lost.
					for (SubDirectoryTypes type : directoryTypes(types)) {
						result.addAll(readDirectory(type, "?name=" + encode(searchString)));
					}
					listener.onSearchCompleted(result, searchString);
				} catch (XsiException e) {
					listener.onSearchFailed(e);
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Searches copies of the directories, read whole from the server on first use, with the same
	 * rule as the server: the string found, ignoring case, in a name, number, extension, mobile or
	 * e-mail address, and "*" finds all.
	 */
	public void searchCachedDirectory(final String searchString, final DirectoryContactsSearchListener listener, final List<SubDirectoryTypes> types) {
		// Not cancelled by, and does not cancel, a delayed searchDirectory; it simply queues
		// behind any work on the search thread.
		searchExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
					// The search string is lower-cased once; each contact field is lower-cased in
					// contains, so "ABC" matches "abc".
					String lower = searchString.toLowerCase(Locale.US);
					for (SubDirectoryTypes type : directoryTypes(types)) {
						// The first search of a type reads the whole directory (empty query); if
						// that read fails nothing is stored and the next search tries again.
						if (!directoryCache.containsKey(type)) {
							directoryCache.put(type, readDirectory(type, ""));
						}
						for (ContactInfo contact : directoryCache.get(type)) {
							// "*" is checked against the original string, so it matches all only
							// as the whole string, not as a wildcard inside one.
							if ("*".equals(searchString) || contains(contact.getDisplayName(), lower)
									|| contains(contact.getNumber(), lower) || contains(contact.getExtension(), lower)
									|| contains(contact.getMobile(), lower) || contains(contact.getEmailAddress(), lower)) {
								result.add(contact);
							}
						}
					}
					listener.onSearchCompleted(result, searchString);
				} catch (XsiException e) {
					listener.onSearchFailed(e);
				}
			}
		});
	}

	public ContactsData getContactInfoByEmail(String email) throws XsiException {
		ContactsData contactsData = new ContactsData();
		// Only the enterprise directory is asked, and the matches go into the enterprise contacts
		// of a fresh ContactsData.
		contactsData.setEnterpriseContacts(readDirectory(SubDirectoryTypes.ENTERPRISE, "?emailAddress=" + encode(email)));
		return contactsData;
	}

	private static List<SubDirectoryTypes> directoryTypes(List<SubDirectoryTypes> types) {
		// A null or empty list means the enterprise directory alone.
		return types == null || types.isEmpty() ? Collections.singletonList(SubDirectoryTypes.ENTERPRISE) : types;
	}

	private static boolean contains(String value, String lowerCaseString) {
		// A null field never matches.
		return value != null && value.toLowerCase(Locale.US).contains(lowerCaseString);
	}

	private ArrayList<ContactInfo> readDirectory(SubDirectoryTypes type, String query) throws XsiException {
		ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
		// The enum name is lower-cased into the path, so ENTERPRISE reads "enterprise"; the query
		// is appended as given and must already be encoded.
		Element directory = get(userUrl() + directoriesUrl + type.name().toLowerCase(Locale.US) + query);
		for (Element details : children(directory, "directoryDetails")) {
			contacts.add(new ContactInfo(text(details, "name"), text(details, "number"), text(details, "extension"),
					text(details, "mobile"), text(details, "emailAddress"), text(details, "impId"),
					text(details, "roomId"), text(details, "bridgeId")));
		}
		return contacts;
	}

	// ---- call settings ----

	public BroadWorksVoiceMailData getVoiceMessagingServiceRequest() throws XsiException {
		Element settings = get(userUrl() + servicesUrl + SERVICE_VOICE_MESSAGING);
		BroadWorksVoiceMailData data = new BroadWorksVoiceMailData();
		// bool gives false for a missing element as well as for "false", so a missing setting
		// reads as off.
		data.setActive(bool(settings, "active"));
		data.setToSendAllCalls(bool(settings, "sendAllCalls"));
		data.setToSendBusyCalls(bool(settings, "sendBusyCalls"));
		data.setSendUnansweredCalls(bool(settings, "sendUnansweredCalls"));
		data.setCarbonCopyEmail(text(settings, "carbonCopyEmail"));
		data.setNotifyMeEmail(text(settings, "notifyMeEmail"));
		return data;
	}

	public void putVoiceMessagingServiceRequest(BroadWorksVoiceMailData data) throws XsiException {
		StringBuilder xml = new StringBuilder("<VoiceMessaging>");
		element(xml, "active", data.isActive());
		element(xml, "sendAllCalls", data.toSendAllCalls());
		element(xml, "sendBusyCalls", data.toSendBusyCalls());
		element(xml, "sendUnansweredCalls", data.isToSendUnansweredCalls());
		element(xml, "carbonCopyEmail", data.getCarbonCopyEmail());
		element(xml, "notifyMeEmail", data.getNotifyMeEmail());
		// Null strings are left out of the body, while booleans are always written as "true" or
		// "false".
		send("PUT", userUrl() + servicesUrl + SERVICE_VOICE_MESSAGING, xml.append("</VoiceMessaging>").toString());
	}

	/**
	 * Servers before release 21 keep only active, phones to ring and the mobile number; the other
	 * fields are read and sent only above release 20.
	 */
	public BroadWorksMobilityData getBroadWorksMobilityServicesRequest(boolean isBroadWorksVersionAbove20) throws XsiException {
		Element settings = get(userUrl() + servicesUrl + SERVICE_MOBILITY);
		BroadWorksMobilityData data = new BroadWorksMobilityData();
		data.setActive(bool(settings, "active"));
		data.setPhonesToRing(text(settings, "phonesToRing"));
		data.setMobilePhoneNumber(text(settings, "mobilePhoneNumber"));
		// With the flag false, these five fields are not set from the answer.
		if (isBroadWorksVersionAbove20) {
			data.setToAlertClickToDialCalls(bool(settings, "alertClickToDialCalls"));
			data.setToAlertGroupPagingCalls(bool(settings, "alertGroupPagingCalls"));
			data.setHasCallControl(bool(settings, "callControl"));
			data.setToUseDiversionInhibitor(bool(settings, "diversionInhibitor"));
			data.setHasAnswerConfirmation(bool(settings, "answerConfirmation"));
		}
		return data;
	}

	public void putBroadWorksMobilityServicesRequest(BroadWorksMobilityData data, boolean isBroadWorksVersionAbove20) throws XsiException {
		StringBuilder xml = new StringBuilder("<BroadWorksMobility>");
		element(xml, "active", data.isActive());
		element(xml, "phonesToRing", data.getPhonesToRing());
		element(xml, "mobilePhoneNumber", data.getMobilePhoneNumber());
		// With the flag false, the body carries only the three fields every release keeps.
		if (isBroadWorksVersionAbove20) {
			element(xml, "alertClickToDialCalls", data.toAlertClickToDialCalls());
			element(xml, "alertGroupPagingCalls", data.toAlertGroupPagingCalls());
			element(xml, "callControl", data.hasCallControl());
			element(xml, "diversionInhibitor", data.toUseDiversionInhibitor());
			element(xml, "answerConfirmation", data.hasAnswerConfirmation());
		}
		send("PUT", userUrl() + servicesUrl + SERVICE_MOBILITY, xml.append("</BroadWorksMobility>").toString());
	}

	public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest() throws XsiException {
		ArrayList<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();
		// Locations keep the server's order; a missing active element reads as inactive.
		for (Element location : children(get(userUrl() + servicesUrl + SERVICE_ANYWHERE), "location")) {
			locations.add(new BroadWorksAnywhereLocData(text(location, "phoneNumber"), bool(location, "active")));
		}
		return new BroadWorksAnywhereData(locations);
	}

	/**
	 * Stores the location that the server knows under the given number.
	 */
	public void putBroadWorksAnywhereLocServicesRequest(String phoneNumber, BroadWorksAnywhereLocData location) throws XsiException {
		StringBuilder xml = new StringBuilder("<location>");
		element(xml, "phoneNumber", location.getTelephoneNumber());
		element(xml, "active", location.isActive());
		// The path names the location by the number passed in, while the body carries the
		// location's own number; the two need not be equal.
		send("PUT", userUrl() + servicesUrl + SERVICE_ANYWHERE + "/location/" + encode(phoneNumber), xml.append("</location>").toString());
	}

	public PersonalAssistantData getPersonalAssistantServiceRequest() throws XsiException {
		Element settings = get(userUrl() + servicesUrl + SERVICE_PERSONAL_ASSISTANT);
		PersonalAssistantData data = new PersonalAssistantData();
		data.setPresence(text(settings, "presence"));
		data.setExpirationTimeEnabled(bool(settings, "enableExpirationTime"));
		data.setExpirationTime(text(settings, "expirationTime"));
		data.setTransferToAttendantEnabled(bool(settings, "enableTransferToAttendant"));
		data.setAttendantNumber(text(settings, "attendantNumber"));
		data.setRingSplashEnabled(bool(settings, "ringSplash"));
		return data;
	}

	public void putPersonalAssistantServiceRequest(PersonalAssistantData data) throws XsiException {
		StringBuilder xml = new StringBuilder("<PersonalAssistant>");
		element(xml, "presence", data.getPresence());
		element(xml, "enableExpirationTime", data.isExpirationTimeEnabled());
		element(xml, "expirationTime", data.getExpirationTime());
		element(xml, "enableTransferToAttendant", data.isTransferToAttendantEnabled());
		element(xml, "attendantNumber", data.getAttendantNumber());
		element(xml, "ringSplash", data.isRingSplashEnabled());
		send("PUT", userUrl() + servicesUrl + SERVICE_PERSONAL_ASSISTANT, xml.append("</PersonalAssistant>").toString());
	}

	/**
	 * The meet-me conference bridges the user hosts.
	 */
	public ArrayList<MeetMeConferenceBridgeData> getMeetMeConferenceBridgesRequest() throws XsiException {
		ArrayList<MeetMeConferenceBridgeData> bridges = new ArrayList<MeetMeConferenceBridgeData>();
		// Bridges keep the server's order; fields missing from a bridge come through as null.
		for (Element bridge : children(get(userUrl() + servicesUrl + SERVICE_MEET_ME), "bridge")) {
			bridges.add(new MeetMeConferenceBridgeData(text(bridge, "bridgeId"), text(bridge, "name"), text(bridge, "number"),
					text(bridge, "extension"), text(bridge, "bridgeUri"), bool(bridge, "active")));
		}
		return bridges;
	}

	// ---- calls: call-back and call-through ----

	/**
	 * Asks the server to ring the user's phone and then connect it to the called party.
	 */
	public void startNewCallbackServiceRequest(String calledParty) throws XsiException {
		// The server answers with no body used here; failure comes only as an exception.
		send("POST", userUrl() + newCallUrl + "?address=" + encode(calledParty), null);
	}

	/**
	 * As above, into a conference with its id and PIN; uvs tells a UVS meeting room from a
	 * conference bridge.
	 */
	public void startNewCallbackServiceRequest(String calledParty, String conferenceId, String pin, boolean uvs) throws XsiException {
		// A null id or PIN is sent as an empty value, and uvs is appended as "true" or "false".
		send("POST", userUrl() + newCallUrl + "?address=" + encode(calledParty) + "&conferenceId=" + encode(conferenceId)
				+ "&pin=" + encode(pin) + "&uvs=" + uvs, null);
	}

	/**
	 * The number to dial so that the server connects the calling party to the called party.
	 */
	public String getCallingPartyNumberRequest(String callingParty, String calledParty) throws XsiException {
		// Null when the answer has no imrn element.
		return text(get(userUrl() + imrnUrl + "?callingParty=" + encode(callingParty) + "&calledParty=" + encode(calledParty)), "imrn");
	}

	// ---- HTTP and XML ----

	private String xsiUrl() throws XsiException {
		// Read on every request, so a missing URL fails each call with MissingCredentialsException
		// before any connection is made.
		String serverUrl = UCSharedPreference.getServerUrl();
		if (TextUtils.isEmpty(serverUrl)) {
			throw new MissingCredentialsException("no server URL");
		}
		return serverUrl + actionsPath + "/" + xsiVersion;
	}

	private String userUrl() throws XsiException {
		// The user id is URL-encoded into the path, so for example "user@host" becomes
		// "user%40host".
		return xsiUrl() + userPath + encode(UCSharedPreference.getLastLoggedInUser());
	}

	private Element get(String url) throws XsiException {
		// The body is fully read before parsing; an empty or non-XML body fails in parse and comes
		// out as XsiException.
		byte[] body = send("GET", url, null);
		try {
			// The default factory is not namespace-aware, so children matches tags by their full
			// name, prefix included.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			throw new XsiException("bad answer from " + url, e);
		}
	}

	private byte[] send(String method, String url, String body) throws XsiException {
		// The same stored user is used for the path and for the Authorization header; the password
		// comes from the application object.
		String user = UCSharedPreference.getLastLoggedInUser();
		String password = ClientCommonApplication.getInstance().getLastLoggedInPassword();
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
			throw new MissingCredentialsException("no user or password");
		}
		return send(method, url, user, password, body);
	}

	private static byte[] send(String method, String url, String user, String password, String body) throws XsiException {
		Log.d(TAG, method + " " + url);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);
			// Basic authentication: "user:password" as UTF-8 in Base64; NO_WRAP keeps the value on
			// one line, since a line break would break the header.
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			// The body is written before getResponseCode, which sends the request; GET and DELETE
			// here pass null and send no body.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int code = connection.getResponseCode();
			// 401 is checked before the general range so that callers can tell bad credentials
			// from other failures.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedXsiException(method + " " + url + ": unauthorized");
			}
			// Any status outside 200 to 299 becomes an XsiException carrying the code, for example
			// 404 or 500.
			if (code < 200 || code >= 300) {
				throw new XsiException(method + " " + url + ": " + code, code);
			}
			// The whole answer is copied into memory in 4096-byte chunks until read returns -1.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new XsiException(method + " " + url + ": no answer", e);
		} finally {
			// Runs on every path, after success or any exception, so each request uses its own
			// connection.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String encode(String value) {
		try {
			// URLEncoder writes spaces as "+", which is replaced so that "a b" becomes "a%20b" in
			// paths and queries alike; a literal "+" is already "%2B" and is not touched. Null
			// encodes as the empty string.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the platform, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	private static ArrayList<Element> children(Element parent, String tag) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only direct children are checked; an element with the same tag deeper in the tree is
			// ignored.
			if (node instanceof Element && tag.equals(node.getNodeName())) {
				list.add((Element) node);
			}
		}
		return list;
	}

	/** The text of the first child element with the tag, or null when there is none. */
	private static String text(Element parent, String tag) {
		ArrayList<Element> list = children(parent, tag);
		// getTextContent joins all text inside the element, including that of nested elements; an
		// element with no text gives "".
		return list.isEmpty() ? null : list.get(0).getTextContent();
	}

	private static boolean bool(Element parent, String tag) {
		// Only the exact string "true" counts; "TRUE", "1", an empty element or a missing one all
		// give false.
		return "true".equals(text(parent, tag));
	}

	private static void element(StringBuilder xml, String tag, boolean value) {
		// Always appends, since the value becomes "true" or "false".
		element(xml, tag, String.valueOf(value));
	}

	/** Appends the element; a null value appends nothing, so the server keeps none. */
	private static void element(StringBuilder xml, String tag, String value) {
		if (value != null) {
			// "&" is escaped first so the "&" inside the later entities is not escaped again:
			// "a<b&c" becomes "a&lt;b&amp;c".
			xml.append('<').append(tag).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(tag).append('>');
		}
	}
}
