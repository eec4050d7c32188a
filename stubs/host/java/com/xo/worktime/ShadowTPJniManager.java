package com.xo.worktime;

import com.belrito.android.common.jni.SipCallJniCallbacks;
import com.belrito.android.common.jni.SipConnectionJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the native SIP stack behind TPJniManager (the maker's library can't be had here): a
 * Robolectric shadow of its native methods, for the tests and the start. It plays the SIP server
 * and the far ends, with the users of stubs/data/sip.xml. Registration succeeds for the account
 * of the configuration it was given (sipUserName, sipPassword) when the data has that user with
 * that password; else it fails with cause 4 (no such user) or 3 (wrong password), or 2 with the
 * network down. An outgoing call rings (early media) and is answered a moment later, with the
 * name and number the data gives the called number; hold, resume, mute, DTMF, transfers,
 * conferences and hang-up change the call and come back through the callbacks, on the stack's
 * own thread, in the order a stack sends them. The host (a test or the start) rings incoming calls
 * and hangs up far ends through the public methods below. Incoming calls are numbered from 1000.
 */
@Implements(TPJniManager.class)
public class ShadowTPJniManager {

	private static final long RING_MILLIS = 200;

	/** A far end: ringing, talking or held; the DTMF digits it heard. */
	private static final class FarEnd {
		final String number;
		final boolean incoming;
		volatile String state = "ringing";
		volatile boolean muted;
		final StringBuilder dtmf = new StringBuilder();

		FarEnd(String number, boolean incoming) {
			this.number = number;
			this.incoming = incoming;
		}
	}

	private final ScheduledExecutorService stack = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "sip-stack");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<Integer, FarEnd> calls = new ConcurrentHashMap<>();
	private final Document data;
	private volatile String configXml;
	private volatile boolean connected;
	private volatile boolean networkUp = true;
	private volatile boolean nextCallIsEcho;
	private volatile SipConnectionJniCallbacks connection;
	private volatile SipCallJniCallbacks callbacks;
	private int nextIncomingId = 1000;

	public ShadowTPJniManager() throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/data/sip.xml"));
	}

	/**
	 * The empty body replaces TPJniManager's own static initializer under Robolectric, so none of
	 * that class's static setup runs here, unlike the real class, where the JVM runs it when the
	 * class is first initialized.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public void init(String configXml, String userAgent, String filesDirPath, boolean pushEnabled) {
		this.configXml = configXml;
	}

	/** The P-Access-Network-Info header that the stack would send. */
	public volatile String paniHeader;

	@Implementation
	public void setPaniHeaderInfo(String header) {
		paniHeader = header;
	}

	@Implementation
	public void updateConfig(String configXml) {
		this.configXml = configXml;
	}

	@Implementation
	public boolean connectSip() {
		if (configXml == null) {
			return false;
		}
		stack.execute(() -> {
			String name = setting("sipUserName");
			Element user = user("name", name == null ? null : name.replaceFirst("@.*", ""));
			if (!networkUp) {
				connection.onConnectionFailed(2);
			} else if (user == null) {
				connection.onConnectionFailed(4);
			} else if (!user.getAttribute("password").equals(setting("sipPassword"))) {
				connection.onConnectionFailed(3);
			} else {
				connected = true;
				connection.onConnected();
			}
		});
		return true;
	}

	@Implementation
	public void disconnectSip() {
		stack.execute(() -> {
			endAll();
			connected = false;
			connection.onDisconnected();
		});
	}

	@Implementation
	public boolean isConnected() {
		return connected;
	}

	@Implementation
	public void unload() {
		calls.clear();
		connected = false;
		configXml = null;
	}

	@Implementation
	public void internetAvailable(int type, String networkId) {
		networkUp = true;
	}

	@Implementation
	public void internetUnavailable() {
		networkUp = false;
		stack.execute(() -> {
			if (connected) {
				connected = false;
				endAll();
				connection.onConnectionLost();
			}
		});
	}

	@Implementation
	public void registerConnectionCallbacks(SipConnectionJniCallbacks callbacks) {
		connection = callbacks;
	}

	@Implementation
	public void registerCallCallbacks(SipCallJniCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Implementation
	public boolean startOutgoingAudioCall(int callId, String remoteUri) {
		return startOutgoingCall(callId, remoteUri);
	}

	@Implementation
	public boolean startOutgoingVideoCall(int callId, String remoteUri) {
		return startOutgoingCall(callId, remoteUri);
	}

	/** The echo service answers at once, as "echo"; any other far end rings first. */
	private boolean startOutgoingCall(int callId, String remoteUri) {
		if (!connected) {
			return false;
		}
		FarEnd farEnd = new FarEnd(remoteUri.replaceFirst("^(sips?|tel):", "").replaceFirst("[@;].*", ""), false);
		calls.put(callId, farEnd);
		boolean echo = nextCallIsEcho;
		nextCallIsEcho = false;
		if (!echo) {
			stack.execute(() -> callbacks.onCallEarlyMedia(callId));
		}
		stack.schedule(() -> {
			if (calls.get(callId) == farEnd && farEnd.state.equals("ringing")) {
				farEnd.state = "talking";
				Element user = user("number", farEnd.number);
				callbacks.onCallAnswered(callId, echo ? "echo" : user == null ? null : user.getAttribute("displayName"), farEnd.number);
			}
		}, echo ? 0 : RING_MILLIS, TimeUnit.MILLISECONDS);
		return true;
	}

	@Implementation
	public void nextCallIsEcho() {
		nextCallIsEcho = true;
	}

	@Implementation
	public boolean answerCall(int callId) {
		FarEnd farEnd = calls.get(callId);
		if (farEnd == null || !farEnd.incoming || !farEnd.state.equals("ringing")) {
			return false;
		}
		farEnd.state = "talking";
		stack.execute(() -> callbacks.onCallAnswered(callId, null, null));
		return true;
	}

	@Implementation
	public boolean endCall(int callId) {
		if (calls.remove(callId) == null) {
			return false;
		}
		stack.execute(() -> callbacks.onCallEnded(callId, SipCallJniCallbacks.END_REASON_NORMAL));
		return true;
	}

	@Implementation
	public boolean holdCall(int callId) {
		if (!change(callId, "talking", "held")) {
			return false;
		}
		stack.execute(() -> callbacks.onCallHeld(callId));
		return true;
	}

	@Implementation
	public boolean resumeCall(int callId) {
		if (!change(callId, "held", "talking")) {
			return false;
		}
		stack.execute(() -> callbacks.onCallResumed(callId));
		return true;
	}

	@Implementation
	public boolean muteCall(int callId, boolean mute) {
		FarEnd farEnd = calls.get(callId);
		if (farEnd == null || farEnd.state.equals("ringing")) {
			return false;
		}
		farEnd.muted = mute;
		return true;
	}

	@Implementation
	public boolean sendDtmf(int callId, String digits) {
		FarEnd farEnd = calls.get(callId);
		if (farEnd == null || !farEnd.state.equals("talking")) {
			return false;
		}
		farEnd.dtmf.append(digits);
		return true;
	}

	@Implementation
	public boolean transferCall(int callId, String targetUri) {
		FarEnd farEnd = calls.get(callId);
		if (farEnd == null || farEnd.state.equals("ringing")) {
			return false;
		}
		calls.remove(callId);
		stack.execute(() -> {
			callbacks.onCallTransferred(callId);
			callbacks.onCallEnded(callId, SipCallJniCallbacks.END_REASON_NORMAL);
		});
		return true;
	}

	@Implementation
	public boolean transferToCall(int callId, int targetCallId) {
		FarEnd farEnd = calls.get(callId);
		FarEnd target = calls.get(targetCallId);
		if (farEnd == null || target == null || farEnd.state.equals("ringing") || !target.state.equals("talking")) {
			return false;
		}
		calls.remove(callId);
		calls.remove(targetCallId);
		stack.execute(() -> {
			callbacks.onCallTransferred(callId);
			callbacks.onCallEnded(callId, SipCallJniCallbacks.END_REASON_NORMAL);
			callbacks.onCallEnded(targetCallId, SipCallJniCallbacks.END_REASON_NORMAL);
		});
		return true;
	}

	/** The joined far end talks in the conference of the first call, which is resumed. */
	@Implementation
	public boolean startConference(int callId, int joinedCallId) {
		FarEnd farEnd = calls.get(callId);
		FarEnd joined = calls.get(joinedCallId);
		if (farEnd == null || joined == null || farEnd.state.equals("ringing") || joined.state.equals("ringing")) {
			return false;
		}
		calls.remove(joinedCallId);
		farEnd.state = "talking";
		stack.execute(() -> callbacks.onConferenceStarted(callId, joinedCallId));
		return true;
	}

	// ---- the host's side ----

	/** Rings an incoming call from the number; returns its id. */
	public synchronized int ringIncomingCall(String fromNumber, boolean isVideo) {
		int callId = nextIncomingId++;
		calls.put(callId, new FarEnd(fromNumber, true));
		Element user = user("number", fromNumber);
		String uri = "sip:" + fromNumber + "@" + data.getDocumentElement().getAttribute("domain");
		stack.execute(() -> callbacks.onIncomingCall(callId, uri, user == null ? null : user.getAttribute("displayName"), isVideo));
		return callId;
	}

	/** The far end of the call hangs up (or gives up ringing). */
	public void farEndHangsUp(int callId) {
		if (calls.remove(callId) != null) {
			stack.execute(() -> callbacks.onCallEnded(callId, SipCallJniCallbacks.END_REASON_NORMAL));
		}
	}

	/** What the far end of the call hears: ringing, talking, held, muted (talking to a muted call); null without the call. */
	public String farEndState(int callId) {
		FarEnd farEnd = calls.get(callId);
		return farEnd == null ? null : farEnd.muted && farEnd.state.equals("talking") ? "muted" : farEnd.state;
	}

	/** The DTMF digits the far end of the call heard. */
	public String dtmfHeard(int callId) {
		FarEnd farEnd = calls.get(callId);
		return farEnd == null ? null : farEnd.dtmf.toString();
	}

	private boolean change(int callId, String from, String to) {
		FarEnd farEnd = calls.get(callId);
		if (farEnd == null || !farEnd.state.equals(from)) {
			return false;
		}
		farEnd.state = to;
		return true;
	}

	private void endAll() {
		for (Integer callId : calls.keySet()) {
			calls.remove(callId);
			callbacks.onCallEnded(callId, SipCallJniCallbacks.END_REASON_NORMAL);
		}
	}

	private String setting(String name) {
		try {
			Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(configXml.getBytes(StandardCharsets.UTF_8)));
			NodeList nodes = config.getElementsByTagName(name);
			return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
		} catch (Exception e) {
			return null;
		}
	}

	private Element user(String attribute, String value) {
		NodeList users = data.getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			Element user = (Element) users.item(i);
			if (user.getAttribute(attribute).equals(value)) {
				return user;
			}
		}
		return null;
	}
}
