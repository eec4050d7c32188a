package com.xo.worktime;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.IXsiResultCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.belrito.xsicore.XsiVariant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for libXSI, the native XSI client library behind XsiManager, which can't be had here: a
 * Robolectric shadow (robolectric.properties) implementing XsiManager's native methods in Java. It
 * plays the XSI server's call side for the user of the last XsiManager made, afresh for each run of
 * the app. The host (a test or
 * the start) places and receives the user's cellular calls on a phone number of the user
 * ({@link #placeCall}, {@link #receiveCall}) and hangs up their far end ({@link #hangUp}); the
 * phone's call state follows through Robolectric's telephony shadow, and the endpoint of the calls
 * (mobility or anywhere) is what the server's settings give for that number. getCalls answers the
 * calls; registerForEventPackage opens the event channel, which gets the calls' snapshot and then
 * the xsi:*Event of each change; hold, talk, release, new call, transfers and conference requests
 * change the calls, and one that can't be done answers with the XSI error code. A dialled call is
 * answered after it rang. Answers and events come on the library's own thread, the events a little
 * after the answers as over a network. The push registration natives keep what they are given.
 */
@Implements(XsiManager.class)
public class ShadowXsiManager {

	private static final String MOBILITY = "xsi:BroadWorksMobilityEndpoint";
	private static final String ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";
	private static final String ALERTING = "Alerting";
	private static final String ACTIVE = "Active";
	private static final String HELD = "Held";
	private static final int NO_CALL_PRESENT = 101002;
	private static final int NO_CONFERENCE_PRESENT = 110640;
	private static final int CALL_ALREADY_IN_CONFERENCE = 110648;
	private static final long EVENT_DELAY = 100;
	private static final long RING_TIME = 300;

	/** Push registrations: registration id to each token's name with its events. */
	public static final Map<String, Map<String, List<String>>> pushRegistrations = new ConcurrentHashMap<>();
	/** allowTermination's values by call id (a device's line port). */
	public static final Map<String, Boolean> terminationAllowed = new ConcurrentHashMap<>();

	// The server's state; changed on the library's thread only.
	private static ScheduledExecutorService library = Executors.newSingleThreadScheduledExecutor();
	private static final Map<String, Call> calls = new LinkedHashMap<>();
	private static final List<Call> conference = new ArrayList<>();
	private static final List<ShadowXsiManager> channels = new ArrayList<>();
	private static boolean conferenceHeld;
	private static String server;
	private static String user;
	private static String password;
	private static String[] phone;
	private static int lastCallId;
	private static int phoneState;
	private static Application application;

	private IXsiEventCallback eventCallback;
	private volatile int channelStatus = XsiManager.ECS_NOT_INITIALIZED;
	private volatile boolean online = true;

	private static class Call {
		final String id = "callhalf-" + ++lastCallId + ":0";
		final String personality;
		final String remote;
		final String[] endpoint;
		String state = ALERTING;
		long answerTime;

		Call(String personality, String remote) {
			this.personality = personality;
			this.remote = remote;
			this.endpoint = phone;
		}
	}

	/** Each run of the app (a test, the start) finds the library and the server afresh. */
	private static synchronized void freshForThisRun() throws InterruptedException {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			library.shutdownNow();
			library.awaitTermination(5, TimeUnit.SECONDS);
			library = Executors.newSingleThreadScheduledExecutor();
			calls.clear();
			conference.clear();
			channels.clear();
			phoneState = TelephonyManager.CALL_STATE_IDLE;
			pushRegistrations.clear();
			terminationAllowed.clear();
		}
	}

	/**
	 * The empty body replaces XsiManager's own static initializer under Robolectric, so none of
	 * that class's static setup runs here, unlike the real class, where the JVM runs it when the
	 * class is first initialized.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	// ---- host side: the user's phone and the far ends ----

	/** The user's phone at the number dials the address; returns the call's id. */
	public static String placeCall(String number, String address) throws Exception {
		freshForThisRun();
		return onLibrary(() -> {
			phone = new String[] { endpointType(number), number };
			return dial(address).id;
		});
	}

	/** The address calls the user's phone at the number; returns the call's id. */
	public static String receiveCall(String number, String address) throws Exception {
		freshForThisRun();
		return onLibrary(() -> {
			phone = new String[] { endpointType(number), number };
			Call call = new Call("Terminator", address);
			calls.put(call.id, call);
			event("xsi:CallReceivedEvent", "call", call(call));
			phoneStateChanged();
			return call.id;
		});
	}

	/** The far end of the call hangs up. */
	public static void hangUp(String callId) throws Exception {
		freshForThisRun();
		onLibrary(() -> release(find(callId)));
	}

	private static <T> T onLibrary(Callable<T> job) throws Exception {
		return library.submit(job).get();
	}

	/** The type of the user's endpoint at the number, from the server's mobility and anywhere settings. */
	private static String endpointType(String number) throws Exception {
		Element mobility = services("broadworksmobility");
		if (Boolean.parseBoolean(text(mobility, "active")) && number.equals(text(mobility, "mobilePhoneNumber"))) {
			return MOBILITY;
		}
		NodeList locations = services("broadworksanywhere").getElementsByTagName("location");
		for (int i = 0; i < locations.getLength(); i++) {
			Element location = (Element) locations.item(i);
			if (Boolean.parseBoolean(text(location, "active")) && number.equals(text(location, "phoneNumber"))) {
				return ANYWHERE;
			}
		}
		throw new IllegalArgumentException(number + " is no endpoint of " + user);
	}

	private static Element services(String service) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server + "/xsi-actions/v2.0/user/" + user + "/services/" + service).openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		try (InputStream in = connection.getInputStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	private static String text(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	// ---- the native methods ----

	@Implementation
	protected boolean initInstance(XsiSettings settings) throws Exception {
		freshForThisRun();
		String domain = (String) field(settings, "m_xsiDomain");
		String userName = (String) field(settings, "m_userName");
		if (domain == null || userName == null) {
			return false;
		}
		String userPassword = (String) field(settings, "m_password");
		library.execute(() -> {
			server = domain;
			user = userName;
			password = userPassword;
		});
		return true;
	}

	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Implementation
	protected void release() {
		unregisterForEventPackage(2);
	}

	@Implementation
	protected void networkAvailable() {
		online = true;
		if (channelStatus == XsiManager.ECS_INITIALIZING) {
			library.schedule(this::openChannel, EVENT_DELAY, TimeUnit.MILLISECONDS);
		}
	}

	@Implementation
	protected void networkUnavailable() {
		online = false;
		if (channelStatus == XsiManager.ECS_INITIALIZED) {
			channelStatus = XsiManager.ECS_INITIALIZING;
			library.execute(this::closeChannel);
		}
	}

	@Implementation
	protected void registerEventChannelCallback(IXsiEventCallback callback) {
		eventCallback = callback;
	}

	@Implementation
	protected boolean registerForEventPackage(int code) {
		if (channelStatus == XsiManager.ECS_NOT_INITIALIZED) {
			channelStatus = XsiManager.ECS_INITIALIZING;
			if (online) {
				library.schedule(this::openChannel, EVENT_DELAY, TimeUnit.MILLISECONDS);
			}
		}
		return true;
	}

	@Implementation
	protected boolean unregisterForEventPackage(int code) {
		if (channelStatus != XsiManager.ECS_NOT_INITIALIZED) {
			channelStatus = XsiManager.ECS_NOT_INITIALIZED;
			library.execute(this::closeChannel);
		}
		return true;
	}

	@Implementation
	protected int getEventChannelStatus() {
		return channelStatus;
	}

	/** Opens the channel, which first gets the snapshot of the calls. */
	private void openChannel() {
		if (online && channelStatus == XsiManager.ECS_INITIALIZING) {
			channelStatus = XsiManager.ECS_INITIALIZED;
			channels.add(this);
			eventCallback.onEventChannelOpened();
			XsiVariant snapshot = conference.isEmpty() ? map("calls", calls()) : map("calls", calls(), "conference", conference());
			eventCallback.onEventReceived("xsi:CallSubscriptionEvent", snapshot);
		}
	}

	private void closeChannel() {
		if (channels.remove(this)) {
			eventCallback.onEventChannelClosed();
		}
	}

	@Implementation
	protected boolean getCalls(IXsiResultCallback callback) {
		return request(callback, () -> map("Calls", calls()));
	}

	/** Dials its first argument, the address of XSI's new call. */
	@Implementation
	protected boolean newCall(String fromAddress, String toAddress, String accountingCode, String correlatorId,
			String personality, String network, String callType, IXsiResultCallback callback) {
		return request(callback, () -> map("CallStartInfo", map("callId", dial(fromAddress).id)));
	}

	@Implementation
	protected boolean hold(String callId, IXsiResultCallback callback) {
		return request(callback, () -> {
			Call call = find(callId);
			call.state = HELD;
			event("xsi:CallHeldEvent", "call", call(call));
			return null;
		});
	}

	@Implementation
	protected boolean talk(String callId, IXsiResultCallback callback) {
		return request(callback, () -> {
			Call call = find(callId);
			holdOthers(call);
			if (ALERTING.equals(call.state)) {
				answer(call);
			} else {
				call.state = ACTIVE;
				event("xsi:CallRetrievedEvent", "call", call(call));
			}
			return null;
		});
	}

	@Implementation
	protected boolean releaseCall(String callId, boolean isEmergencyCall, int networkFacilityCode, IXsiResultCallback callback) {
		return request(callback, () -> release(find(callId)));
	}

	/** The call leaves the user for the target. */
	@Implementation
	protected boolean blindTransfer(String callId, String targetId, boolean includeCallingAddressInITP, IXsiResultCallback callback) {
		return request(callback, () -> release(find(callId)));
	}

	/** The two far ends are joined and both calls leave the user. */
	@Implementation
	protected boolean consultTransfer(String primaryCallId, String secondaryCallId, IXsiResultCallback callback) {
		return request(callback, () -> {
			Call primary = find(primaryCallId);
			release(find(secondaryCallId));
			return release(primary);
		});
	}

	@Implementation
	protected boolean startConference(String[] participants, IXsiResultCallback callback) {
		return request(callback, () -> {
			List<Call> joining = new ArrayList<>();
			for (String callId : participants) {
				joining.add(find(callId));
			}
			boolean started = conference.isEmpty();
			join(joining);
			event(started ? "xsi:ConferenceStartedEvent" : "xsi:ConferenceUpdatedEvent", "conference", conference());
			return null;
		});
	}

	/** Adds the call with the given id. */
	@Implementation
	protected boolean addParticipantToConference(String participantsXml, IXsiResultCallback callback) {
		return request(callback, () -> {
			findConference();
			join(Arrays.asList(find(participantsXml)));
			event("xsi:ConferenceUpdatedEvent", "conference", conference());
			return null;
		});
	}

	@Implementation
	protected boolean holdConference(IXsiResultCallback callback) {
		return request(callback, () -> {
			findConference();
			conferenceHeld = true;
			event("xsi:ConferenceHeldEvent", "conference", conference());
			return null;
		});
	}

	@Implementation
	protected boolean unholdConference(IXsiResultCallback callback) {
		return request(callback, () -> {
			findConference();
			holdOthers(null);
			conferenceHeld = false;
			event("xsi:ConferenceRetrievedEvent", "conference", conference());
			return null;
		});
	}

	@Implementation
	protected boolean endConference(IXsiResultCallback callback) {
		return request(callback, () -> {
			for (Call call : new ArrayList<>(findConference())) {
				release(call);
			}
			return null;
		});
	}

	@Implementation
	protected boolean allowTermination(String callId, boolean allowValue, IXsiResultCallback callback) {
		return request(callback, () -> {
			terminationAllowed.put(callId, allowValue);
			return null;
		});
	}

	/** Keeps the registration under its id (the device token), each token name with the events up to its null. */
	@Implementation
	protected boolean newPushNotificationRegistration(String applicationId, String applicationVersion, String deviceToken,
			String devicePlatformType, String platformVersion, Object[] tokenNames, Object[] notificationEvents,
			IXsiResultCallback callback) {
		return request(callback, () -> {
			Map<String, List<String>> tokens = new LinkedHashMap<>();
			int event = 0;
			for (Object name : tokenNames) {
				List<String> events = new ArrayList<>();
				while (notificationEvents[event] != null) {
					events.add((String) notificationEvents[event++]);
				}
				event++;
				tokens.put((String) name, events);
			}
			pushRegistrations.put(deviceToken, tokens);
			return map("registrationId", deviceToken);
		});
	}

	/** Deletes a kept registration; an unknown one is refused. */
	@Implementation
	protected boolean deletePushNotificationRegistration(String registrationId, String applicationId, IXsiResultCallback callback) {
		return request(callback, () -> {
			if (pushRegistrations.remove(registrationId) == null) {
				throw new XsiError(0);
			}
			return null;
		});
	}

	// ---- the server's calls ----

	/** An XSI error, answered with its code (0: none given). */
	private static class XsiError extends Exception {
		final int code;

		XsiError(int code) {
			this.code = code;
		}
	}

	/** Answers the request on the library's thread: the job's data, its XSI error, or a network error when offline. */
	private boolean request(IXsiResultCallback callback, Callable<XsiVariant> job) {
		boolean reachable = online;
		library.execute(() -> {
			if (!reachable) {
				callback.onRequestFinished(IXsiResultCallback.CODE_NETWORK_ERROR, null);
				return;
			}
			try {
				callback.onRequestFinished(IXsiResultCallback.CODE_SUCCESS, job.call());
			} catch (XsiError e) {
				callback.onRequestFinished(IXsiResultCallback.CODE_SERVER_ERROR,
						e.code == 0 ? null : map("ErrorInfo", map("summary", "Error " + e.code, "errorCode", new XsiVariant(e.code))));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return true;
	}

	private static Call find(String callId) throws XsiError {
		Call call = calls.get(callId);
		if (call == null) {
			throw new XsiError(NO_CALL_PRESENT);
		}
		return call;
	}

	private static List<Call> findConference() throws XsiError {
		if (conference.isEmpty()) {
			throw new XsiError(NO_CONFERENCE_PRESENT);
		}
		return conference;
	}

	private static Call dial(String address) {
		Call call = new Call("Originator", address);
		calls.put(call.id, call);
		event("xsi:CallOriginatedEvent", "call", call(call));
		phoneStateChanged();
		library.schedule(() -> {
			if (calls.containsValue(call) && ALERTING.equals(call.state)) {
				holdOthers(call);
				answer(call);
			}
		}, RING_TIME, TimeUnit.MILLISECONDS);
		return call;
	}

	private static void answer(Call call) {
		call.state = ACTIVE;
		call.answerTime = System.currentTimeMillis();
		event("xsi:CallAnsweredEvent", "call", call(call));
		phoneStateChanged();
	}

	/** The calls join the conference, which is active. */
	private static void join(List<Call> joining) throws XsiError {
		for (Call call : joining) {
			if (conference.contains(call)) {
				throw new XsiError(CALL_ALREADY_IN_CONFERENCE);
			}
		}
		conference.addAll(joining);
		for (Call call : joining) {
			call.state = ACTIVE;
		}
		holdOthers(null);
		conferenceHeld = false;
	}

	/** Only one call talks: the others that do (or the conference, when the call is not in it) are held. */
	private static void holdOthers(Call talking) {
		for (Call call : calls.values()) {
			if (call != talking && !conference.contains(call) && ACTIVE.equals(call.state)) {
				call.state = HELD;
				event("xsi:CallHeldEvent", "call", call(call));
			}
		}
		if (talking != null && !conference.isEmpty() && !conference.contains(talking) && !conferenceHeld) {
			conferenceHeld = true;
			event("xsi:ConferenceHeldEvent", "conference", conference());
		}
	}

	/** The call ends; a conference left with one call ends too. */
	private static XsiVariant release(Call call) {
		calls.remove(call.id);
		event("xsi:CallReleasedEvent", "call", call(call));
		if (conference.remove(call)) {
			if (conference.size() > 1) {
				event("xsi:ConferenceUpdatedEvent", "conference", conference());
			} else {
				conference.clear();
				event("xsi:ConferenceReleasedEvent", "conference", map());
			}
		}
		phoneStateChanged();
		return null;
	}

	/** Sends the event to the open channels. */
	private static void event(String name, String key, XsiVariant value) {
		XsiVariant data = map(key, value);
		library.schedule(() -> {
			for (ShadowXsiManager channel : new ArrayList<>(channels)) {
				channel.eventCallback.onEventReceived(name, data);
			}
		}, EVENT_DELAY, TimeUnit.MILLISECONDS);
	}

	/** The phone rings while it has incoming calls only, and is off hook with any other. */
	private static void phoneStateChanged() {
		int state = TelephonyManager.CALL_STATE_IDLE;
		String incoming = null;
		for (Call call : calls.values()) {
			if ("Terminator".equals(call.personality) && ALERTING.equals(call.state) && state != TelephonyManager.CALL_STATE_OFFHOOK) {
				state = TelephonyManager.CALL_STATE_RINGING;
				incoming = call.remote;
			} else {
				state = TelephonyManager.CALL_STATE_OFFHOOK;
			}
		}
		if (state != phoneState) {
			phoneState = state;
			int newState = state;
			String number = incoming;
			TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
			new Handler(Looper.getMainLooper()).post(() -> Shadows.shadowOf(telephony).setCallState(newState, number));
		}
	}

	// ---- the data, as XsiVariant property maps ----

	private static XsiVariant calls() {
		List<XsiVariant> list = new ArrayList<>();
		for (Call call : calls.values()) {
			list.add(call(call));
		}
		return map("call", list);
	}

	private static XsiVariant call(Call call) {
		return map("callId", call.id, "personality", call.personality, "state", call.state,
				"remoteParty", map("address", call.remote), "endpoint", endpoint(call.endpoint),
				"answerTime", call.answerTime == 0 ? null : new XsiVariant(call.answerTime));
	}

	private static XsiVariant conference() {
		List<XsiVariant> participants = new ArrayList<>();
		for (Call call : conference) {
			participants.add(map("callId", call.id));
		}
		return map("state", conferenceHeld ? HELD : ACTIVE, "endpoint", endpoint(conference.get(0).endpoint),
				"conferenceParticipantList", map("conferenceParticipant", participants));
	}

	private static XsiVariant endpoint(String[] endpoint) {
		return map("@args", map("type", endpoint[0]), "address", endpoint[1]);
	}

	/** A property map of the keys and values: a value is a string, a variant, a list of variants or null (left out). */
	@SuppressWarnings("unchecked")
	private static XsiVariant map(Object... keysAndValues) {
		HashMap<String, List<XsiVariant>> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			if (value instanceof List) {
				map.put((String) keysAndValues[i], (List<XsiVariant>) value);
			} else if (value != null) {
				map.put((String) keysAndValues[i], new ArrayList<>(Arrays.asList(
						value instanceof XsiVariant ? (XsiVariant) value : new XsiVariant((String) value))));
			}
		}
		return new XsiVariant(map);
	}
}
