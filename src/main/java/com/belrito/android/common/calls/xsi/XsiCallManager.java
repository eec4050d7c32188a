/*
 * Tracks the device's phone calls through a server call-control API and lets the UI hold, resume,
 * swap, transfer, merge, conference, answer, decline and end them. Server events and the results
 * of this class's own requests are each queued onto a single-thread pool. There they update a map
 * of calls keyed by call id plus one conference entry, and two slots, current and background,
 * which feed the UI listeners and a one-second call clock. Ringing or off-hook runs
 * initXsiCallLogic, which may fetch the server's calls and open the event channel so subscription
 * events can fill the map and slots; idle, or any event arriving with no phone call in progress,
 * runs releaseXsiCallLogic to clear everything and close the channel. Originated, answered,
 * transferred and received calls are taken up only when their endpoint number matches the device's
 * own number, unless a tracked call already has call control.
 */
package com.belrito.android.common.calls.xsi;

import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.common.listener.TriggerXsiCallControlUiListener;
import com.belrito.android.common.task.CallTimerListener;
import com.belrito.android.common.task.CallTimerTask;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.IXsiResultCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.belrito.xsicore.XsiVariant;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Receives event-channel callbacks from XsiManager through registerEventChannelCallback in the
 * constructor; channel open, close and failure are only logged, while named events go to
 * onEventReceived.
 */
public class XsiCallManager implements IXsiEventCallback {

    private static final String TAG = Log.getTagClient(XsiCallManager.class);
    private static final String SUB_TAG = "[xsi-call-manager] ";

    /**
     * Server error codes read from ErrorInfo/errorCode of a failed result. handleErrorCode maps
     * several of them to messages, and onEndCallFinished treats CALL_NOT_FOUND and
     * NO_CONFERENCE_PRESENT as a call that is already gone. NO_CALL_PRESENT and CALL_NOT_FOUND
     * hold the same value, 101002, so both names match one code.
     */
    private static final int BLOCKED_BY_ZONE_CALLING_RESTRICTIONS = 100022;
    private static final int BLOCKED_BY_SESSION_ADMIN = 100026;
    private static final int ALREADY_AT_MAX_PARTICIPANTS = 110649;
    private static final int EMERGENCY_CALL_PRESENT = 110581;
    private static final int CALL_ALREADY_IN_CONFERENCE = 110648;
    private static final int NO_CONFERENCE_PRESENT = 110640;
    private static final int NO_CALL_PRESENT = 101002;
    private static final int CALL_NOT_FOUND = 101002;

    private static final String ENDPOINT_MOBILITY = "xsi:BroadWorksMobilityEndpoint";
    private static final String ENDPOINT_ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";
    /**
     * Event names that onEventReceived dispatches on, matched ignoring case; an event whose name
     * is not among them falls through every branch and changes nothing.
     */
    private static final String XSI_CALL_ORIGINATED_EVENT = "xsi:CallOriginatedEvent";
    private static final String XSI_CALL_ANSWERED_EVENT = "xsi:CallAnsweredEvent";
    private static final String XSI_CALL_RELEASED_EVENT = "xsi:CallReleasedEvent";
    private static final String XSI_CALL_RECEIVED_EVENT = "xsi:CallReceivedEvent";
    private static final String XSI_CALL_HELD_EVENT = "xsi:CallHeldEvent";
    private static final String XSI_CALL_RETRIEVED_EVENT = "xsi:CallRetrievedEvent";
    private static final String XSI_CALL_TRANSFERRED_EVENT = "xsi:CallTransferredEvent";
    private static final String XSI_CALL_REDIRECTED_EVENT = "xsi:CallRedirectedEvent";
    private static final String XSI_CALL_SUBSCRIPTION_RESYNC_EVENT = "xsi:CallSubscriptionResyncEvent";
    private static final String XSI_CONFERENCE_UPDATED_EVENT = "xsi:ConferenceUpdatedEvent";
    private static final String XSI_CALL_SUBSCRIPTION_EVENT = "xsi:CallSubscriptionEvent";
    private static final String XSI_CONFERENCE_STARTED_EVENT = "xsi:ConferenceStartedEvent";
    private static final String XSI_CONFERENCE_HELD_EVENT = "xsi:ConferenceHeldEvent";
    private static final String XSI_CONFERENCE_RETRIEVED_EVENT = "xsi:ConferenceRetrievedEvent";
    private static final String XSI_CONFERENCE_RELEASED_EVENT = "xsi:ConferenceReleasedEvent";
    public static final String CALL_INFO_EXTRA = "call_info_extra";

    /**
     * Every tracked call keyed by its call id, plus the active conference under the fixed key
     * "XSI_CONFERENCE". Conference participants keep their own entries alongside it, so removing
     * the conference also has to remove them, as onCallEnded does. An empty map after an end or a
     * subscription event triggers releaseXsiCallLogic.
     */
    private ConcurrentHashMap<String, XsiCall> xsiCallsMap = new ConcurrentHashMap<String, XsiCall>();
    /**
     * One thread and a queue of 40. Every event and every server result is handled on this pool,
     * one at a time in the order they came, so their reads and writes of the slots, the map and
     * the timer do not interleave. With 40 tasks queued, execute throws RejectedExecutionException
     * under the default abort policy. That exception escapes onEventReceived and the result
     * callbacks.
     */
    private ThreadPoolExecutor eventsPool = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(40));
    private ReentrantLock endCallLock = new ReentrantLock();

    /**
     * A cancelled java.util.Timer cannot schedule tasks again, so cancelCallTimer sets this to
     * null and initCallTimer builds a fresh one for the next call.
     */
    private Timer callTimer = new Timer();
    /**
     * The running clock task; null means no clock is running. It is recreated rather than
     * rescheduled, since a cancelled TimerTask cannot be scheduled again.
     */
    private CallTimerTask callTimerTask;
    /**
     * The call the UI shows as active, possibly an XsiConference. Null means no call is tracked,
     * and the public actions then fall back to releaseXsiCallLogic.
     */
    private XsiCall currentCall;
    /**
     * The second, usually held, call. With this slot filled, an incoming call is declined in
     * onEventReceived, so the UI shows at most two calls.
     */
    private XsiCall backgroundCall;
    /**
     * Stays null if the constructor failed; getCalls, the network methods, releaseXsiCallLogic and
     * clearXsiCallLogic check for that before use.
     */
    private XsiManager xsiManager;
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    private XsiCallEventsListener uiListener;
    /**
     * Owns the blocking spinner and the close-the-UI signal; removeCommunicationEventsListener
     * clears it only when the same instance asks, so an older owner cannot detach a newer one.
     */
    private CommunicationEventsListener communicationEventsListener;
    private XsiPhoneStateListener xsiPhoneStateListener;
    /**
     * One-shot listener told that calls exist: onActiveXsiCall fires it and then drops it, so it
     * has to be set again before each use.
     */
    private TriggerXsiCallControlUiListener triggerUiListener;

    /**
     * Forwards each clock tick to the UI listener; ticks that arrive while no UI listener is set
     * are dropped.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {
        @Override
        public void onTimeChanged(String clockTime) {
            if (uiListener != null) {
                uiListener.onTimeChanged(clockTime);
            }
        }
    };

    /**
     * Any failure while building the settings or the manager is ignored, and xsiManager then stays
     * null. The phone state listener is still registered, so telephony changes reach this object
     * either way; without a manager they, and network changes, send no request.
     */
    public XsiCallManager() {
        try {
            XsiSettings settings = new XsiSettings();
            settings.setXsiDomain(UCSharedPreference.getServerUrl());
            settings.setUserName(UCSharedPreference.getLastLoggedInUser());
            settings.setPassword(app.getLastLoggedInPassword());
            settings.setUserAgent(app.getUCConfiguration().getSipUserAgent());
            settings.setHeartbeatTimeout(app.getUCConfiguration().getXsiChannelHeartbeat());
            settings.setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
            settings.setRequestTimeout(30000);
            xsiManager = new XsiManager(settings);
            // Without this registration no server events reach onEventReceived, and the map and
            // slots are then filled only by local request results.
            xsiManager.registerEventChannelCallback(this);
        } catch (Exception e) {
        }

        // Registered even when the manager failed, so telephony changes still run initXsiCallLogic
        // and releaseXsiCallLogic.
        xsiPhoneStateListener = new XsiPhoneStateListener();
        app.getPhoneCallStateHandler().addListener(xsiPhoneStateListener);
    }

    /**
     * Starts the clock if none runs, then aligns its count with the call's answer time. Example:
     * answered 65000 ms ago gives (int) 65000 / 1000 = 65, so the clock resumes at 65 seconds
     * instead of restarting at zero when slots change.
     */
    private void initCallTimer(long answerTime) {
        if (callTimer == null) {
            callTimer = new Timer();
        }
        // The task is created and scheduled only once per call; later calls to this method only
        // reset its count. It starts at once and ticks every 1000 ms.
        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            callTimer.schedule(callTimerTask, 0, 1000);
        }
        Date now = new Date();
        // Zero or Long.MAX_VALUE are skipped, so a call without a usable answer time keeps
        // whatever count the clock already has.
        if (answerTime > 0 && answerTime < Long.MAX_VALUE) {
            int newCount = (int) (now.getTime() - answerTime) / 1000;
            callTimerTask.resetCurrentCount(newCount);
        }
    }

    /**
     * Drops both the timer and the task so the next initCallTimer builds new ones. Any exception
     * from cancelling is ignored and the field then stays set.
     */
    private void cancelCallTimer() {
        if (callTimer != null) {
            try {
                callTimer.cancel();
                callTimer = null;
            } catch (Exception e) {
            }
        }
        if (callTimerTask != null) {
            try {
                callTimerTask.cancel();
                callTimerTask = null;
            } catch (Exception e) {
            }
        }
    }

    public void setUIListener(XsiCallEventsListener listener) {
        this.uiListener = listener;
    }

    public void removeUIListener() {
        this.uiListener = null;
    }

    public void setTriggerUIListener(TriggerXsiCallControlUiListener listener) {
        this.triggerUiListener = listener;
    }

    public void removeTriggerUIListener() {
        this.triggerUiListener = null;
    }

    public void setCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        this.communicationEventsListener = communicationEventsListener;
    }

    /**
     * Clears the field only if the caller passes the instance now registered; any other instance
     * leaves it untouched.
     */
    public void removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        if (this.communicationEventsListener == communicationEventsListener) {
            this.communicationEventsListener = null;
        }
    }

    /**
     * The channel callbacks only log; code that needs the channel state asks getEventChannelStatus
     * instead.
     */
    @Override
    public void onEventChannelOpened() {
        Log.d(TAG, SUB_TAG + "onEventChannelOpened class:" + this.toString() + " hash: " + this.hashCode());
    }

    @Override
    public void onEventChannelClosed() {
        Log.d(TAG, SUB_TAG + "onEventChannelClosed");
    }

    @Override
    public void onEventChannelOpenFailed() {
        Log.d(TAG, SUB_TAG + "onEventChannelOpenFailed");
    }

    public XsiCall getCurrentCall() {
        return currentCall;
    }

    public XsiCall getBackgroundCall() {
        return backgroundCall;
    }

    /**
     * Runs on the caller's thread only long enough to queue the work; all handling happens on
     * eventsPool, one event at a time, in arrival order.
     */
    @Override
    public void onEventReceived(String eventName, XsiVariant eventData) {
        eventsPool.execute(new Runnable() {
            public void run() {
                Log.d(TAG, SUB_TAG + "onEventReceived " + eventName + " " + eventData);
                // With no phone call in progress, every event, whatever its name, clears the
                // tracked calls and closes the UI instead of being handled.
                if (!app.getPhoneCallStateHandler().isPhoneCallInProgress()) {
                    Log.d(TAG, SUB_TAG + "close CCView - no CS calls ");
                    releaseXsiCallLogic();
                } else {
                    try {
                        // Hold and retrieve events only update the state of a call already in the
                        // map; an unknown call id is ignored and the UI is not told.
                        if (XSI_CALL_HELD_EVENT.equalsIgnoreCase(eventName) || XSI_CALL_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
                            String callId = eventData.getSubValue("call/callId").getString();
                            String state = eventData.getSubValue("call/state").getString();
                            Log.d(TAG, SUB_TAG + "state " + state);
                            XsiCall call = xsiCallsMap.get(callId);
                            if (call != null) {
                                call.setState(state);
                                if (uiListener != null) {
                                    uiListener.onHoldStateChanged(call);
                                }
                            }
                        } else if (XSI_CALL_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
                            String callId = eventData.getSubValue("call/callId").getString();
                            onCallEnded(callId);
                        } else if (XSI_CALL_REDIRECTED_EVENT.equalsIgnoreCase(eventName)) {
                            XsiVariant callsVariant = eventData.getSubValue("calls/call*", XsiVariant.TYPE_LIST);
                            if (callsVariant != null) {
                                List<XsiVariant> xsiCallVariants = callsVariant.getList();
                                for (XsiVariant variant : xsiCallVariants) {
                                    String callId = variant.getSubValue("callId").getString();
                                    onCallEnded(callId);
                                }
                            }
                        } else if (XSI_CALL_ORIGINATED_EVENT.equalsIgnoreCase(eventName)) {
                            XsiVariant callVariant = eventData.getSubValue("call");
                            handleOriginatedCall(callVariant);
                        } else if (XSI_CALL_ANSWERED_EVENT.equalsIgnoreCase(eventName)) {
                            XsiVariant callVariant = eventData.getSubValue("call");
                            XsiCall answeredCall = updateCall(callVariant);
                            if (answeredCall != null) {
                                XsiVariant answerTimeVariant = eventData.getSubValue("call/answerTime");
                                // Without an answer time in the event, the local clock at handling
                                // time stands in, so the call clock starts near zero.
                                if (answerTimeVariant == null) {
                                    answeredCall.setAnswerTime(System.currentTimeMillis());
                                } else {
                                    answeredCall.setAnswerTime(answerTimeVariant.getInt());
                                }
                                if (currentCall == null) {
                                    currentCall = answeredCall;
                                } else if (!currentCall.equals(answeredCall)) {
                                    backgroundCall = currentCall;
                                    currentCall = answeredCall;
                                }
                                updateCallsOnUi();
                            }
                        } else if (XSI_CALL_TRANSFERRED_EVENT.equalsIgnoreCase(eventName)) {
                            XsiVariant callVariant = eventData.getSubValue("call");
                            XsiCall answeredCall = updateCall(callVariant);
                            if (answeredCall != null) {
                                XsiVariant answerTimeVariant = eventData.getSubValue("call/answerTime");
                                if (answerTimeVariant == null) {
                                    answeredCall.setAnswerTime(System.currentTimeMillis());
                                } else {
                                    answeredCall.setAnswerTime(answerTimeVariant.getInt());
                                }
                                updateCallsOnUi();
                            }
                        } else if (XSI_CALL_RECEIVED_EVENT.equalsIgnoreCase(eventName)) {
                            if (isCallControlEnabled()) {
                                XsiVariant callVariant = eventData.getSubValue("call");
                                if (backgroundCall == null) {
                                    handleReceivedCall(callVariant);
                                } else {
                                    String callId = callVariant.getSubValue("callId").getString();
                                    declineIncomingCall(callId);
                                }
                            }
                        } else if (XSI_CALL_SUBSCRIPTION_EVENT.equalsIgnoreCase(eventName) || XSI_CALL_SUBSCRIPTION_RESYNC_EVENT.equalsIgnoreCase(eventName)) {
                            handleSubscriptionEvent(eventData);
                        } else if (XSI_CONFERENCE_STARTED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceStarted(eventData);
                        } else if (XSI_CONFERENCE_HELD_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceHeld(0);
                        } else if (XSI_CONFERENCE_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceResumed(0);
                        } else if (XSI_CONFERENCE_UPDATED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceUpdated(eventData);
                        } else if (XSI_CONFERENCE_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceReleased();
                        }
                    } catch (XsiVariant.TypeException e) {
                        Log.e(TAG, "onEventReceived exception", e);
                    }
                }
            }
        });
    }

    /**
     * Realigns the clock with the current call's answer time before the UI redraws, so the shown
     * time follows slot changes.
     */
    private void updateCallsOnUi() {
        if (currentCall != null) {
            initCallTimer(currentCall.getAnswerTime());
        }
        onCallsUpdated();
    }

    /**
     * Also hides the spinner, so every path that reaches it ends a pending action's waiting state.
     */
    private void onCallsUpdated() {
        hideBlockingSpinner();
        if (uiListener != null) {
            uiListener.onCallsUpdated(currentCall, backgroundCall);
        }
    }

    /**
     * Takes up a call the user placed. The endpoint check runs only when no tracked call has call
     * control; once one has, the call is accepted with no endpoint number, which makes
     * extractCallDetails mark it with call control.
     */
    private void handleOriginatedCall(XsiVariant eventData) throws XsiVariant.TypeException {
        String endPointNumber = null;
        if (!isEndpointOnMobile()) {
            XsiVariant address = eventData.getSubValue("endpoint/address");
            if (address == null) {
                return;
            }
            endPointNumber = address.getString();
            String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            // A match is any result other than NO_MATCH and NOT_A_NUMBER, so partial matches such
            // as a short national form of the own number still count.
            PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, endPointNumber);
            boolean endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
            if (!endpointMatch) {
                return;
            }
        }

        String callId = eventData.getSubValue("callId").getString();
        XsiCall existingCall = xsiCallsMap.get(callId);
        // A call id already in the map is ignored, so a repeated originated event does not shift
        // the slots again.
        if (existingCall == null) {
            XsiCall call = extractCallDetails(eventData, endPointNumber, callId);
            // The new call becomes current and the former current call becomes background; a
            // previous background call loses its slot.
            backgroundCall = currentCall;
            currentCall = call;
            updateCallsOnUi();
        }
    }

    /**
     * Same endpoint check as handleOriginatedCall, but an existing entry is replaced rather than
     * skipped, and the slots are left to the caller. Returns null when the endpoint is missing or
     * not the own number.
     */
    private XsiCall updateCall(XsiVariant eventData) throws XsiVariant.TypeException {
        String endPointNumber = null;
        if (!isEndpointOnMobile()) {
            XsiVariant address = eventData.getSubValue("endpoint/address");
            if (address == null) {
                return null;
            }
            endPointNumber = address.getString();
            String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, endPointNumber);
            boolean endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
            if (!endpointMatch) {
                return null;
            }
        }

        String callId = eventData.getSubValue("callId").getString();
        return extractCallDetails(eventData, endPointNumber, callId);
    }

    /**
     * True as soon as any tracked call, conference included, has call control; with an empty map
     * it is false, so the first call of a session always goes through the endpoint check.
     */
    private boolean isEndpointOnMobile() {
        boolean result = false;
        Collection<XsiCall> calls = xsiCallsMap.values();
        for (XsiCall call : calls) {
            if (call.hasCallControl()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Stores a new incoming call and raises the call intent with its id, name and address; the
     * call enters no slot here, which happens in acceptWaitingCall.
     */
    private void handleReceivedCall(XsiVariant eventData) throws XsiVariant.TypeException {
        String endPointNumber = null;
        if (!isEndpointOnMobile()) {
            XsiVariant address = eventData.getSubValue("endpoint/address");
            if (address == null) {
                return;
            }
            endPointNumber = address.getString();
            String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, endPointNumber);
            boolean endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
            if (!endpointMatch) {
                return;
            }
        }

        String callId = eventData.getSubValue("callId").getString();
        XsiCall existingCall = xsiCallsMap.get(callId);
        // A repeated received event for a tracked id sends no second intent.
        if (existingCall == null) {
            XsiCall call = extractCallDetails(eventData, endPointNumber, callId);
            app.getCallIntentHelper().sendXsiCallIntent(call.getCallId(), call.getName(), call.getAddress());
        }
    }

    /**
     * Rebuilds tracked state from a full snapshot. A conference on the own endpoint is stored
     * first with participant stubs; the calls list then fills in details, and calls without an
     * endpoint are added only if some call on the own endpoint has call control. Finally the slots
     * are chosen and the trigger listener fires.
     */
    private void handleSubscriptionEvent(XsiVariant eventData) throws XsiVariant.TypeException {
        String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
        XsiConference conference = null;
        XsiVariant conferenceVariant = eventData.getSubValue("conference");
        boolean hasCallControlEndpoint = false;
        // The conference counts only when its endpoint address matches the own number; otherwise
        // conference stays null and every call is handled as a plain call.
        if (conferenceVariant != null) {
            XsiVariant address = conferenceVariant.getSubValue("endpoint/address");
            if (address != null) {
                XsiVariant conferenceEndpointVariant = conferenceVariant.getSubValue("endpoint");
                String endPointNumber = address.getString();
                PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, endPointNumber);
                boolean endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
                if (endpointMatch) {
                    XsiVariant conferenceTypeVariant = conferenceEndpointVariant.getSubValue("@args/type");
                    String type = conferenceTypeVariant.getString();
                    if (ENDPOINT_MOBILITY.equals(type)) {
                        hasCallControlEndpoint = CallSettings.getInstance().hasMobilityCallControl();
                    } else if (ENDPOINT_ANYWHERE.equals(type)) {
                        hasCallControlEndpoint = CallSettings.getInstance().hasAnywhereCallControl(endPointNumber);
                    }

                    XsiVariant participantsVariant = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", XsiVariant.TYPE_LIST);
                    if (participantsVariant != null) {
                        conference = new XsiConference();
                        // Stored before the calls are read, so a conference with no matching calls
                        // still keeps the map non-empty and later becomes the current call.
                        xsiCallsMap.put("XSI_CONFERENCE", conference);
                        List<XsiVariant> participants = participantsVariant.getList();
                        for (XsiVariant participant : participants) {
                            String participantId = participant.getSubValue("callId").getString();
                            XsiCall participantCall = new XsiCall(participantId);
                            participantCall.setCallControl(hasCallControlEndpoint);
                            conference.addParticipant(participantCall);
                        }
                    }
                }
            }
        }

        XsiVariant callsVariant = eventData.getSubValue("calls/call*", XsiVariant.TYPE_LIST);
        // A snapshot with no calls list means there is nothing to track, so everything is
        // released.
        if (callsVariant == null) {
            releaseXsiCallLogic();
        } else {
            List<XsiVariant> xsiCallVariants = callsVariant.getList();
            final ArrayList<XsiCall> pendingCalls = new ArrayList<XsiCall>();

            for (XsiVariant callVariant : xsiCallVariants) {
                String callId = callVariant.getSubValue("callId").getString();

                XsiVariant endpointVariant = callVariant.getSubValue("endpoint");
                // Calls without an endpoint are built without being stored. Those in the
                // conference replace their stub, share the conference's call-control flag and are
                // stored; the rest wait in pendingCalls until every call has been read.
                if (endpointVariant == null) {
                    XsiCall call = extractCallDetails(callVariant, callId);
                    if (conference != null && conference.hasParticipant(call)) {
                        call.setCallControl(hasCallControlEndpoint);
                        conference.updateParticipant(call);
                        long currentCallTime = conference.getAnswerTime();
                        long backgroundCallTime = call.getAnswerTime();
                        // The conference keeps the earliest answer time among its participants.
                        // Example: conference 1000 and participant 800 gives 800, so the clock
                        // counts from the earliest answer.
                        if (currentCallTime > backgroundCallTime) {
                            currentCallTime = backgroundCallTime;
                        }
                        conference.setAnswerTime(currentCallTime);
                        xsiCallsMap.put(callId, call);
                    } else {
                        pendingCalls.add(call);
                    }
                    continue;
                }

                XsiVariant address = endpointVariant.getSubValue("address");
                if (address != null) {
                    String endPointNumber = address.getString();
                    PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, endPointNumber);
                    boolean endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
                    // Calls on a non-matching endpoint are not tracked. A matching one is stored
                    // by extractCallDetails, and its call control decides whether the
                    // endpoint-less calls are taken up.
                    if (endpointMatch) {
                        XsiCall call = extractCallDetails(callVariant, endPointNumber, callId);
                        if (call.hasCallControl()) {
                            hasCallControlEndpoint = true;
                        }
                    }
                }
            }

            // Endpoint-less calls are adopted only when some matching call had call control, and
            // then they get call control themselves.
            if (hasCallControlEndpoint) {
                for (XsiCall call : pendingCalls) {
                    call.setCallControl(true);
                    xsiCallsMap.put(call.getCallId(), call);
                }
            }

            // Checked after the loop because a snapshot can list calls that all fail the endpoint
            // test.
            if (xsiCallsMap.isEmpty()) {
                releaseXsiCallLogic();
            } else {
                setInitialCurrentAndBackgroundCall(conference);
                onActiveXsiCall();
            }
        }
    }

    /**
     * Chooses the two slots from the map after a snapshot. With a conference, it becomes current
     * unless a call outside it exists, which then becomes current with the conference in
     * background. Without one, the later-answered call becomes current unless that one is held.
     */
    private void setInitialCurrentAndBackgroundCall(XsiConference conference) {
        boolean hasConference = conference != null;
        if (hasConference) {
            currentCall = conference;
        }
        Collection<XsiCall> activeCalls = xsiCallsMap.values();
        for (XsiCall call : activeCalls) {
            // Calls already in a slot are skipped, so calls kept from before the snapshot are not
            // placed twice.
            if (!call.equals(currentCall) && !call.equals(backgroundCall)) {
                if (hasConference) {
                    // Participants and the conference entry itself are skipped; if several calls
                    // lie outside the conference, the last one iterated ends up current.
                    if (!conference.hasParticipant(call) && !call.isConference()) {
                        currentCall = call;
                        backgroundCall = conference;
                    }
                    continue;
                }
                if (currentCall == null) {
                    currentCall = call;
                    continue;
                }
                // Only two slots exist; a third call stays in the map but is shown nowhere.
                if (backgroundCall != null) {
                    Log.d(TAG, SUB_TAG + "already have two calls - call is lost ");
                    continue;
                }
                // A held current call yields its slot to the newer call.
                if (currentCall.isHeld()) {
                    backgroundCall = currentCall;
                    currentCall = call;
                    continue;
                }
                // Example, order independent: A answered at 100 and B at 200. A first makes A
                // current, then B gives 100 > 200 false, so A goes background and B current; B
                // first makes B current, then A gives 200 > 100, so A goes background. B ends
                // current either way.
                if (currentCall.getAnswerTime() > call.getAnswerTime()) {
                    backgroundCall = call;
                    continue;
                }
                backgroundCall = currentCall;
                currentCall = call;
            }
        }
        initCallTimer(currentCall.getAnswerTime());
    }

    /**
     * Builds the call and decides call control: a null endpoint number means the caller skipped
     * the endpoint check because a tracked call already has call control, so this one gets it too.
     * The call is then stored, replacing any entry with that id.
     */
    private XsiCall extractCallDetails(XsiVariant eventData, String endPointNumber, String callId) throws XsiVariant.TypeException {
        XsiCall call = extractCallDetails(eventData, callId);
        if (endPointNumber == null) {
            call.setCallControl(true);
        } else {
            XsiVariant typeVariant = eventData.getSubValue("endpoint").getSubValue("@args/type");
            String type = typeVariant.getString();

            if (ENDPOINT_MOBILITY.equals(type)) {
                call.setCallControl(CallSettings.getInstance().hasMobilityCallControl());
            } else if (ENDPOINT_ANYWHERE.equals(type)) {
                call.setCallControl(CallSettings.getInstance().hasAnywhereCallControl(endPointNumber));
            }
        }
        xsiCallsMap.put(callId, call);
        // A slot holding a call equal to this one is pointed at the new object, so slots and map
        // hold the same instance and later state changes on either are seen in both.
        if (currentCall != null && currentCall.equals(call)) {
            currentCall = call;
        } else if (backgroundCall != null && backgroundCall.equals(call)) {
            backgroundCall = call;
        }
        return call;
    }

    /**
     * Reads name, address, state and answer time into a new call but does not store it. Missing
     * name or address become empty strings and a missing answer time is left unset.
     */
    private XsiCall extractCallDetails(XsiVariant eventData, String callId) throws XsiVariant.TypeException {
        XsiCall call = new XsiCall(callId);

        XsiVariant nameVariant = eventData.getSubValue("remoteParty/name");
        if (nameVariant == null) {
            call.setName("");
        } else {
            call.setName(nameVariant.getString());
        }

        XsiVariant numberVariant = eventData.getSubValue("remoteParty/address");
        if (numberVariant == null) {
            call.setAddress("");
        } else {
            call.setAddress(numberVariant.getString());
        }

        String state = eventData.getSubValue("state").getString();
        call.setState(state);

        XsiVariant answerTimeVariant = eventData.getSubValue("answerTime");
        if (answerTimeVariant != null) {
            call.setAnswerTime(answerTimeVariant.getInt());
        }

        return call;
    }

    /**
     * Toggles hold on the current call or the conference. The local held state changes only when
     * the server result arrives, in the result handlers.
     */
    public void toggleHold() {
        Log.d(TAG, SUB_TAG + "toggleHold");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (currentCall.isConference()) {
            toggleConferenceHold();
        } else {
            toggleCallHold();
        }
    }

    /**
     * Picks unhold or hold from the conference's local held state; the result goes through
     * onConferenceResumed or onConferenceHeld on eventsPool.
     */
    private void toggleConferenceHold() {
        if (currentCall.isHeld()) {
            xsiManager.unholdConference(new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            onConferenceResumed(code);
                        }
                    });
                }
            });
        } else {
            xsiManager.holdConference(new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            onConferenceHeld(code);
                        }
                    });
                }
            });
        }
    }

    /**
     * Uses talk to resume and hold to hold. On failure nothing changes and the UI is not told, so
     * it keeps showing the state it had.
     */
    private void toggleCallHold() {
        if (currentCall.isHeld()) {
            xsiManager.talk(currentCall.getCallId(), new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            Log.d(TAG, SUB_TAG + "resume onRequestFinished " + code + " " + data);
                            if (code == IXsiResultCallback.CODE_SUCCESS) {
                                currentCall.resume();
                                if (uiListener != null) {
                                    uiListener.onHoldStateChanged(currentCall);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            xsiManager.hold(currentCall.getCallId(), new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            Log.d(TAG, SUB_TAG + "hold onRequestFinished " + code + " " + data);
                            if (code == IXsiResultCallback.CODE_SUCCESS) {
                                currentCall.hold();
                                if (uiListener != null) {
                                    uiListener.onHoldStateChanged(currentCall);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Places a new outgoing call while one is active. A conference gets the add-participant path;
     * otherwise the current call is held first unless it is already held or lacks call control.
     */
    public void startNewCall(final String number) {
        Log.d(TAG, SUB_TAG + "startNewCall");
        showBlockingSpinner(R.string.dialing);
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (currentCall.isConference()) {
            startAddParticipantCall(number);
        } else {
            // With call-back not shown in the configuration, the request is refused with a message
            // and the UI refresh also hides the spinner.
            if (!app.getUCConfiguration().isCallBackShown()) {
                BackgroundToast.show(app, app.getString(R.string.bw_error_config));
                updateCallsOnUi();
            } else {
                if (currentCall.isHeld() || !isCallControlEnabled()) {
                    startNewCallAfterHold(number);
                } else {
                    xsiManager.hold(currentCall.getCallId(), new IXsiResultCallback() {
                        @Override
                        public void onRequestFinished(final int code, final XsiVariant data) {
                            eventsPool.execute(new Runnable() {
                                public void run() {
                                    startNewCallHoldFinished(number, code, data);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Both spinner helpers do nothing while no communication listener is set.
     */
    private void showBlockingSpinner(int resId) {
        if (communicationEventsListener != null) {
            communicationEventsListener.showBlockingSpinner(resId);
        }
    }

    private void hideBlockingSpinner() {
        if (communicationEventsListener != null) {
            communicationEventsListener.hideBlockingSpinner();
        }
    }

    /**
     * Holds the conference, then places the call; an already held conference skips straight to
     * placing it.
     */
    public void startAddParticipantCall(final String number) {
        showBlockingSpinner(R.string.conferencing);
        Log.d(TAG, SUB_TAG + "startAddParticipantCall");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (currentCall.isHeld()) {
            startNewCallAfterHold(number);
        } else {
            xsiManager.holdConference(new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            startNewCallHoldFinished(number, code, data);
                        }
                    });
                }
            });
        }
    }

    /**
     * On success nothing changes here; the new call enters the slots only when its originated
     * event is handled. On failure the UI is refreshed, which also hides the spinner.
     */
    private void startNewCallAfterHold(final String number) {
        Log.d(TAG, SUB_TAG + "startNewCallAfterHold");
        xsiManager.newCall(number, null, null, null, null, null, null, new IXsiResultCallback() {
            @Override
            public void onRequestFinished(final int code, final XsiVariant data) {
                eventsPool.execute(new Runnable() {
                    public void run() {
                        Log.d(TAG, SUB_TAG + "startNewCall onRequestFinished " + code + " " + data);
                        if (code != IXsiResultCallback.CODE_SUCCESS) {
                            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
                            updateCallsOnUi();
                        }
                    }
                });
            }
        });
    }

    /**
     * Exchanges current and background calls. With no background call it only refreshes the UI,
     * which hides the spinner.
     */
    public void swap() {
        showBlockingSpinner(R.string.swapping);
        Log.d(TAG, SUB_TAG + "swap");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (backgroundCall == null) {
            onCallsUpdated();
        } else {
            if (currentCall.isHeld()) {
                swapResumeBackgroundCall();
            } else {
                // Holds the current call first, then resumes the background one in
                // swapResumeBackgroundCall; if the hold fails, the resume is not tried.
                xsiManager.hold(currentCall.getCallId(), new IXsiResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final XsiVariant data) {
                        eventsPool.execute(new Runnable() {
                            public void run() {
                                Log.d(TAG, SUB_TAG + "swap hold currentCall onRequestFinished " + code + " " + data);
                                if (code == IXsiResultCallback.CODE_SUCCESS) {
                                    currentCall.hold();
                                    if (uiListener != null) {
                                        uiListener.onHoldStateChanged(currentCall);
                                    }
                                    swapResumeBackgroundCall();
                                } else {
                                    BackgroundToast.show(app, app.getString(R.string.operation_failed));
                                    onCallsUpdated();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Joins the current call to the background call: into the conference when background is one,
     * otherwise by consult transfer between the two call ids.
     */
    public void startTransferToBackgroundCall() {
        showBlockingSpinner(R.string.transferring);
        Log.d(TAG, SUB_TAG + "startTransferToBackgroundCall");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (backgroundCall.isConference()) {
            addParticipant();
        } else {
            xsiManager.consultTransfer(currentCall.getCallId(), backgroundCall.getCallId(), new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            Log.d(TAG, SUB_TAG + "attendedTransfer onRequestFinished " + code + " " + data);
                            onTransferToBackgroundCallCompleted(code);
                        }
                    });
                }
            });
        }
    }

    /**
     * Transfers the current call to the given number; on success it is ended locally through
     * onTransferCompleted.
     */
    public void startDirectTransfer(final String number) {
        Log.d(TAG, SUB_TAG + "startDirectTransfer");
        showBlockingSpinner(R.string.transferring);
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            // Captured before the request, so the call that was transferred is the one ended even
            // if the slots change before the result arrives.
            final String transferredCallId = currentCall.getCallId();
            xsiManager.blindTransfer(transferredCallId, number, false, new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            Log.d(TAG, SUB_TAG + "blindTransfer onRequestFinished " + code + " " + data);
                            onTransferCompleted(transferredCallId, code);
                        }
                    });
                }
            });
        }
    }

    /**
     * Asks the server to join both slot calls into a conference; on success a local conference
     * replaces both slots.
     */
    public void merge() {
        showBlockingSpinner(R.string.merging);
        Log.d(TAG, SUB_TAG + "merge");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (backgroundCall == null) {
            onCallsUpdated();
        } else {
            String[] participants = { currentCall.getCallId(), backgroundCall.getCallId() };
            xsiManager.startConference(participants, new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            Log.d(TAG, SUB_TAG + "startConference onRequestFinished " + code + " " + data);
                            if (code == IXsiResultCallback.CODE_SUCCESS) {
                                // Both calls keep their own map entries and become participants,
                                // and the conference starts from the earlier answer time. Example:
                                // 5000 and 3000 give 3000.
                                XsiConference conference = new XsiConference();
                                conference.addParticipant(currentCall);
                                conference.addParticipant(backgroundCall);
                                long currentCallTime = currentCall.getAnswerTime();
                                long backgroundCallTime = backgroundCall.getAnswerTime();
                                if (currentCallTime > backgroundCallTime) {
                                    currentCallTime = backgroundCallTime;
                                }
                                conference.setAnswerTime(currentCallTime);
                                xsiCallsMap.put("XSI_CONFERENCE", conference);
                                backgroundCall = null;
                                currentCall = conference;
                                updateCallsOnUi();
                            } else {
                                handleErrorCode(data);
                                onCallsUpdated();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Adds the current call to the conference held in background; on success the conference moves
     * back to current and background empties.
     */
    public void addParticipant() {
        showBlockingSpinner(R.string.conferencing);
        Log.d(TAG, SUB_TAG + "addParticipant");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            xsiManager.addParticipantToConference(currentCall.getCallId(), new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            Log.d(TAG, SUB_TAG + "addParticipant onRequestFinished " + code + " " + data);
                            if (code == IXsiResultCallback.CODE_SUCCESS) {
                                // Relies on the conference entry being present whenever this
                                // succeeds.
                                XsiConference conference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
                                conference.addParticipant(currentCall);
                                currentCall = backgroundCall;
                                backgroundCall = null;
                                updateCallsOnUi();
                            } else {
                                handleErrorCode(data);
                                onCallsUpdated();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Ends the conference or the current call; the result goes to onEndCallFinished with the id to
     * remove, the conference key for a conference.
     */
    public void endCall() {
        showBlockingSpinner(R.string.ending);
        Log.d(TAG, SUB_TAG + "endCall");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (currentCall.isConference()) {
            xsiManager.endConference(new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            onEndCallFinished("XSI_CONFERENCE", code, data);
                        }
                    });
                }
            });
        } else {
            final String endedCallId = currentCall.getCallId();
            xsiManager.releaseCall(endedCallId, false, 0, new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            onEndCallFinished(endedCallId, code, data);
                        }
                    });
                }
            });
        }
    }

    /**
     * False whenever no call is current, which also makes incoming calls be ignored and makes
     * startNewCall skip the hold request.
     */
    public boolean isCallControlEnabled() {
        return currentCall != null && currentCall.hasCallControl();
    }

    public boolean hasCall() {
        return currentCall != null;
    }

    public boolean hasBackgroundCall() {
        return backgroundCall != null;
    }

    /**
     * Checks the conference key in the map, not the slots, so a conference held in background also
     * counts.
     */
    public boolean hasConference() {
        return xsiCallsMap.get("XSI_CONFERENCE") != null;
    }

    /**
     * Asks the server for its calls only when a manager exists, a phone call is in progress and no
     * call is tracked yet; a successful answer goes to handleCalls on eventsPool.
     */
    private void getCalls() {
        boolean hasToProceed = xsiManager != null && app.getPhoneCallStateHandler().isPhoneCallInProgress() && !hasCall();
        if (hasToProceed) {
            Log.d(TAG, SUB_TAG + "getCalls  class:" + this.toString() + " hash: " + this.hashCode());
            xsiManager.getCalls(new IXsiResultCallback() {
                @Override
                public void onRequestFinished(final int code, final XsiVariant data) {
                    eventsPool.execute(new Runnable() {
                        public void run() {
                            Log.d(TAG, SUB_TAG + "getCalls onRequestFinished " + data);
                            if (code == IXsiResultCallback.CODE_SUCCESS) {
                                handleCalls(data);
                            }
                        }
                    });
                }
            });
        } else {
            Log.d(TAG, SUB_TAG + "getCalls return - no CS calls or already in xsi call class:" + this.toString() + " hash: " + this.hashCode());
        }
    }

    /**
     * Fires the trigger listener at most once and then drops it, so repeated subscription events
     * do not reopen the UI.
     */
    private void onActiveXsiCall() {
        Log.d(TAG, SUB_TAG + "onActiveXsiCall");
        if (triggerUiListener != null) {
            Log.d(TAG, SUB_TAG + "notifyUI");
            triggerUiListener.onExistingXsiCalls();
            triggerUiListener = null;
        }
    }

    /**
     * With a tracked call and a waiting trigger listener it notifies at once without clearing the
     * listener. Otherwise, when the extended call control window is enabled, it fetches calls;
     * with a call tracked but no listener, getCalls then returns early because hasCall is true.
     */
    public void initXsiCallLogic() {
        Log.d(TAG, SUB_TAG + "initXsiCallLogic");
        if (hasCall() && triggerUiListener != null) {
            triggerUiListener.onExistingXsiCalls();
        } else {
            if (app.getUCConfiguration().isExtendedCallControlWindowEnabled()) {
                getCalls();
            }
        }
    }

    /**
     * Pass network changes to the manager; with no manager they do nothing.
     */
    public void internetAvailable() {
        if (xsiManager != null) {
            xsiManager.networkAvailable();
        }
    }

    public void internetUnavailable() {
        if (xsiManager != null) {
            xsiManager.networkUnavailable();
        }
    }

    /**
     * Resumes the background call and, on success, exchanges the slots so the resumed call becomes
     * current and the held one background.
     */
    private void swapResumeBackgroundCall() {
        xsiManager.talk(backgroundCall.getCallId(), new IXsiResultCallback() {
            @Override
            public void onRequestFinished(final int code, final XsiVariant data) {
                eventsPool.execute(new Runnable() {
                    public void run() {
                        Log.d(TAG, SUB_TAG + "swap resume backgroundCall onRequestFinished " + code + " " + data);
                        if (code == IXsiResultCallback.CODE_SUCCESS) {
                            backgroundCall.resume();
                            XsiCall swappedCall = currentCall;
                            currentCall = backgroundCall;
                            backgroundCall = swappedCall;
                            updateCallsOnUi();
                        } else {
                            BackgroundToast.show(app, app.getString(R.string.operation_failed));
                            onCallsUpdated();
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes an ended call and repairs the slots. A conference participant only leaves the
     * conference; an ended current call lets background take over and possibly resume; an ended
     * background call empties that slot; any other call is reported as a terminated waiting call.
     */
    private void onCallEnded(String endedCallId) {
        Log.d(TAG, SUB_TAG + "callEnded " + endedCallId);
        // This lock keeps end handling one at a time across pool threads, so two releases cannot
        // interleave their map and slot updates. It is released when the method ends, on an
        // exception too.
        endCallLock.lock();
        try {
            XsiConference conferenceCall = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
            // Removed before the slot checks; for the conference key every participant entry is
            // removed too, so none is left behind without its conference.
            XsiCall endedCall = xsiCallsMap.remove(endedCallId);
            if (conferenceCall != null) {
                if (endedCallId.equals("XSI_CONFERENCE")) {
                    List<XsiCall> participants = conferenceCall.getParticipants();
                    for (XsiCall participant : participants) {
                        xsiCallsMap.remove(participant.getCallId());
                    }
                }
            }

            // Participants leave only the conference, so the slots and clock are not touched.
            if (conferenceCall != null && conferenceCall.hasParticipant(endedCall)) {
                Log.d(TAG, SUB_TAG + "callEnded conference participant removed");
                conferenceCall.removeParticipant(endedCall);
            } else if (currentCall != null && endedCallId.equals(currentCall.getCallId())) {
                currentCall = backgroundCall;
                backgroundCall = null;
                // The promoted call is resumed only when it has call control and is held, through
                // toggleHold, whose result arrives later on eventsPool.
                if (currentCall != null) {
                    Log.d(TAG, SUB_TAG + "callEnded currentCall ended, backgroundCall set to current");
                    unholdBackgroundCallOnCallEnd();
                }
            } else if (backgroundCall != null && endedCallId.equals(backgroundCall.getCallId())) {
                Log.d(TAG, SUB_TAG + "callEnded backgroundCall ended");
                backgroundCall = null;
            } else {
                if (uiListener != null) {
                    uiListener.onWaitingCallTerminated();
                }
            }

            // When nothing is left the whole state is released; otherwise the UI redraws with the
            // updated slots.
            if (xsiCallsMap.isEmpty()) {
                releaseXsiCallLogic();
            } else {
                updateCallsOnUi();
            }
        } finally {
            endCallLock.unlock();
        }
    }

    /**
     * Clears calls, slots and clock, closes the event channel if it was opened, and tells the
     * communication listener that all calls ended. Repeated calls are harmless since each step is
     * guarded or idempotent.
     */
    public void releaseXsiCallLogic() {
        Log.d(TAG, SUB_TAG + "releaseXsiCallLogic");
        xsiCallsMap.clear();
        currentCall = null;
        backgroundCall = null;
        cancelCallTimer();

        // ECS_NOT_INITIALIZED is the status that handleCalls treats as the channel not being open.
        if (xsiManager != null && xsiManager.getEventChannelStatus() != XsiManager.ECS_NOT_INITIALIZED) {
            Log.d(TAG, SUB_TAG + "close event channel");
            // Uses the same package number that handleCalls registers, so the next getCalls
            // reopens the channel.
            xsiManager.unregisterForEventPackage(2);
        }

        if (communicationEventsListener != null) {
            Log.d(TAG, SUB_TAG + "onAllCallsEnded close UI ");
            hideBlockingSpinner();
            communicationEventsListener.onCallEnded();
        }
    }

    /**
     * Final teardown: unlike releaseXsiCallLogic it also stops listening to telephony and releases
     * the manager.
     */
    public void clearXsiCallLogic() {
        app.getPhoneCallStateHandler().removeListener(xsiPhoneStateListener);
        releaseXsiCallLogic();
        if (xsiManager != null) {
            xsiManager.release();
        }
    }

    /**
     * Success ends the transferred call locally; failure shows an error and refreshes the UI,
     * which hides the spinner.
     */
    private void onTransferCompleted(final String transferredCallId, int code) {
        if (code == IXsiResultCallback.CODE_SUCCESS) {
            onCallEnded(transferredCallId);
        } else {
            BackgroundToast.show(app, app.getString(R.string.operation_failed));
            onCallsUpdated();
        }
    }

    /**
     * Runs after the current call ended and background was promoted; toggleHold then resumes it.
     */
    private void unholdBackgroundCallOnCallEnd() {
        if (isCallControlEnabled()) {
            if (currentCall.isHeld()) {
                toggleHold();
            }
        }
    }

    /**
     * A successful consult transfer moves both calls off this device, so everything is released.
     */
    private void onTransferToBackgroundCallCompleted(int code) {
        if (code == IXsiResultCallback.CODE_SUCCESS) {
            releaseXsiCallLogic();
        } else {
            BackgroundToast.show(app, app.getString(R.string.operation_failed));
            onCallsUpdated();
        }
    }

    /**
     * A failure whose code says the call or conference no longer exists is treated as success,
     * since the server no longer has it.
     */
    private void onEndCallFinished(final String callId, final int code, final XsiVariant data) {
        Log.d(TAG, SUB_TAG + "onEndCallFinished onRequestFinished " + code + " " + data);
        if (code == IXsiResultCallback.CODE_SUCCESS) {
            onCallEnded(callId);
        } else {
            // Stays -1 if the code cannot be read, including when data is null, since that
            // exception is caught too; -1 matches neither code, so the error message is shown.
            long error = -1;
            try {
                error = data.getSubValue("ErrorInfo/errorCode", XsiVariant.TYPE_INTEGER).getInt();
            } catch (Exception e) {
                Log.e(TAG, "onEndCallFinished exception", e);
            }
            if (error == CALL_NOT_FOUND || error == NO_CONFERENCE_PRESENT) {
                onCallEnded(callId);
            } else {
                BackgroundToast.show(app, app.getString(R.string.ending_failed));
                hideBlockingSpinner();
            }
        }
    }

    /**
     * Second step of placing a call: once the hold succeeds it is marked locally and the new call
     * is placed; on failure the UI is refreshed.
     */
    private void startNewCallHoldFinished(final String number, final int code, final XsiVariant data) {
        Log.d(TAG, SUB_TAG + "startNewCall hold currentCall onRequestFinished " + code + " " + data);
        if (code == IXsiResultCallback.CODE_SUCCESS) {
            currentCall.hold();
            if (uiListener != null) {
                uiListener.onHoldStateChanged(currentCall);
            }
            startNewCallAfterHold(number);
        } else {
            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
            updateCallsOnUi();
        }
    }

    /**
     * Opens the event channel only when the server reports a calls list and the channel is not yet
     * initialized; the calls themselves are not read here.
     */
    private void handleCalls(final XsiVariant data) {
        XsiVariant xsiCallsVariant = data.getSubValue("Calls/call*", XsiVariant.TYPE_LIST);
        if (xsiCallsVariant != null) {
            if (xsiManager.getEventChannelStatus() == XsiManager.ECS_NOT_INITIALIZED) {
                Log.d(TAG, SUB_TAG + "open event channel ");
                xsiManager.registerForEventPackage(2);
            }
        }
    }

    /**
     * Answers a call from the map, normally one taken up by handleReceivedCall. An unknown id only
     * refreshes the UI, which hides any spinner.
     */
    public void acceptWaitingCall(final String callId) {
        final XsiCall callToAnswer = xsiCallsMap.get(callId);
        if (callToAnswer == null) {
            updateCallsOnUi();
            return;
        }

        showBlockingSpinner(R.string.answering);
        xsiManager.talk(callId, new IXsiResultCallback() {
            @Override
            public void onRequestFinished(final int code, final XsiVariant data) {
                eventsPool.execute(new Runnable() {
                    public void run() {
                        Log.d(TAG, SUB_TAG + "acceptWaitingCall onRequestFinished " + code + " " + data);
                        if (code == IXsiResultCallback.CODE_SUCCESS) {
                            // The former current call moves to background; any earlier background
                            // call loses its slot.
                            backgroundCall = currentCall;
                            currentCall = callToAnswer;
                        } else {
                            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
                        }
                        updateCallsOnUi();
                    }
                });
            }
        });
    }

    /**
     * Removed before the request, so later events for this id find no entry; the UI is refreshed
     * whatever the result.
     */
    public void declineIncomingCall(String callId) {
        xsiCallsMap.remove(callId);
        xsiManager.releaseCall(callId, true, 0, new IXsiResultCallback() {
            @Override
            public void onRequestFinished(final int code, final XsiVariant data) {
                eventsPool.execute(new Runnable() {
                    public void run() {
                        updateCallsOnUi();
                    }
                });
            }
        });
    }

    /**
     * Shows a message for a failed conference action: known codes get their own text, while null
     * data, a missing code, an unknown code or a read failure get the generic one.
     */
    private void handleErrorCode(XsiVariant data) {
        Log.d(TAG, SUB_TAG + "handleErrorCode data " + data);
        if (data == null) {
            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
            return;
        }

        try {
            XsiVariant errorVariant = data.getSubValue("ErrorInfo/errorCode", XsiVariant.TYPE_INTEGER);
            if (errorVariant == null) {
                BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
                return;
            }

            long error = errorVariant.getInt();
            if (error == ALREADY_AT_MAX_PARTICIPANTS) {
                BackgroundToast.show(app, app.getResources().getString(R.string.bw_error_110649));
            } else if (error == BLOCKED_BY_SESSION_ADMIN) {
                BackgroundToast.show(app, app.getResources().getString(R.string.bw_error_100026));
            } else if (error == BLOCKED_BY_ZONE_CALLING_RESTRICTIONS) {
                BackgroundToast.show(app, app.getResources().getString(R.string.bw_error_100022));
            } else if (error == EMERGENCY_CALL_PRESENT) {
                BackgroundToast.show(app, app.getResources().getString(R.string.bw_error_110581));
            } else if (error == NO_CONFERENCE_PRESENT) {
                BackgroundToast.show(app, app.getResources().getString(R.string.bw_error_110640));
            } else if (error == NO_CALL_PRESENT) {
                BackgroundToast.show(app, app.getResources().getString(R.string.bw_error_101002));
            } else if (error == CALL_ALREADY_IN_CONFERENCE) {
                BackgroundToast.show(app, app.getResources().getString(R.string.bw_error_110648));
            } else {
                BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
            }
        } catch (Exception e) {
            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
            Log.e(TAG, "handleErrorCode exception", e);
        }
    }

    /**
     * Builds the local conference from a started event when none is tracked. Participants are
     * taken only from calls already in the map, each gets the endpoint's call control, and the
     * conference becomes current with background cleared.
     */
    private void onConferenceStarted(XsiVariant eventData) throws XsiVariant.TypeException {
        if (xsiCallsMap.get("XSI_CONFERENCE") == null) {
            String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            XsiVariant conferenceVariant = eventData.getSubValue("conference");
            if (conferenceVariant != null) {
                XsiVariant address = conferenceVariant.getSubValue("endpoint/address");
                if (address == null) {
                    return;
                }
                XsiVariant conferenceEndpointVariant = conferenceVariant.getSubValue("endpoint");
                String endPointNumber = address.getString();
                PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, endPointNumber);
                boolean endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
                // A conference on another endpoint is ignored and the slots stay as they were.
                if (endpointMatch) {
                    boolean hasCallControlEndpoint = false;
                    XsiVariant conferenceTypeVariant = conferenceEndpointVariant.getSubValue("@args/type");
                    String type = conferenceTypeVariant.getString();
                    if (ENDPOINT_MOBILITY.equals(type)) {
                        hasCallControlEndpoint = CallSettings.getInstance().hasMobilityCallControl();
                    } else if (ENDPOINT_ANYWHERE.equals(type)) {
                        hasCallControlEndpoint = CallSettings.getInstance().hasAnywhereCallControl(endPointNumber);
                    }
                    XsiVariant participantsVariant = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", XsiVariant.TYPE_LIST);
                    if (participantsVariant != null) {
                        XsiConference conference = new XsiConference();
                        // Starts from now so the minimum over the participants yields the earliest
                        // answer time. Example: now 9000 with participants 4000 and 6000 gives
                        // 4000; with no tracked participant it stays 9000.
                        long answerTime = System.currentTimeMillis();
                        List<XsiVariant> participants = participantsVariant.getList();
                        for (XsiVariant participant : participants) {
                            String participantId = participant.getSubValue("callId").getString();
                            XsiCall participantCall = xsiCallsMap.get(participantId);
                            if (participantCall != null) {
                                long participantAnswerTime = participantCall.getAnswerTime();
                                if (answerTime > participantAnswerTime) {
                                    answerTime = participantAnswerTime;
                                }
                                participantCall.setCallControl(hasCallControlEndpoint);
                                conference.addParticipant(participantCall);
                            }
                        }
                        conference.setAnswerTime(answerTime);
                        xsiCallsMap.put("XSI_CONFERENCE", conference);
                        backgroundCall = null;
                        currentCall = conference;
                        updateCallsOnUi();
                    }
                }
            }
        }
    }

    /**
     * Used both for request results and for events. The held state changes only on success, but
     * the UI is told either way so it can redraw.
     */
    private void onConferenceResumed(int code) {
        Log.d(TAG, SUB_TAG + "onConferenceResumed " + code);
        if (code == IXsiResultCallback.CODE_SUCCESS) {
            currentCall.resume();
        }
        if (uiListener != null) {
            uiListener.onHoldStateChanged(currentCall);
        }
    }

    private void onConferenceHeld(int code) {
        Log.d(TAG, SUB_TAG + "onConferenceHeld " + code);
        if (code == IXsiResultCallback.CODE_SUCCESS) {
            currentCall.hold();
        }
        if (uiListener != null) {
            uiListener.onHoldStateChanged(currentCall);
        }
    }

    /**
     * Reconciles the tracked conference with an updated event. A missing or non-matching endpoint
     * ends the conference locally; otherwise participants missing from the event are dropped and
     * ids listed there are added from the map.
     */
    private void onConferenceUpdated(XsiVariant eventData) throws XsiVariant.TypeException {
        XsiConference currentConference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
        if (currentConference != null) {
            String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            XsiVariant conferenceVariant = eventData.getSubValue("conference");
            if (conferenceVariant != null) {
                XsiVariant address = conferenceVariant.getSubValue("endpoint/address");
                if (address == null) {
                    onCallEnded("XSI_CONFERENCE");
                    return;
                }
                String endPointNumber = address.getString();
                PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, endPointNumber);
                boolean endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
                if (!endpointMatch) {
                    onCallEnded("XSI_CONFERENCE");
                } else {
                    XsiVariant participantsVariant = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", XsiVariant.TYPE_LIST);
                    if (participantsVariant != null) {
                        List<XsiVariant> updatedParticipants = participantsVariant.getList();
                        ArrayList<String> updatedIds = new ArrayList<String>();
                        for (XsiVariant participant : updatedParticipants) {
                            String participantId = participant.getSubValue("callId").getString();
                            updatedIds.add(participantId);
                        }
                        // Participants are removed by comparing call ids with the event's list.
                        List<XsiCall> currentParticipants = currentConference.getParticipants();
                        for (XsiCall participant : currentParticipants) {
                            if (!updatedIds.contains(participant.getCallId())) {
                                currentConference.removeParticipant(participant);
                            }
                        }
                        // Each id is looked up in the map; the participant is added when the
                        // conference does not already hold it.
                        for (String id : updatedIds) {
                            XsiCall participant = xsiCallsMap.get(id);
                            if (!currentConference.hasParticipant(participant)) {
                                currentConference.addParticipant(participant);
                            }
                        }
                        updateCallsOnUi();
                    }
                }
            }
        }
    }

    /**
     * With one participant left, that call takes over the conference's slot as a plain call; with
     * any other count the whole conference is ended through onCallEnded.
     */
    private void onConferenceReleased() {
        XsiConference conferenceCall = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
        if (conferenceCall != null) {
            List<XsiCall> participants = conferenceCall.getParticipants();
            if (participants.size() == 1) {
                xsiCallsMap.remove("XSI_CONFERENCE");
                if (conferenceCall.equals(currentCall)) {
                    currentCall = participants.get(0);
                } else {
                    backgroundCall = participants.get(0);
                }
                updateCallsOnUi();
            } else {
                onCallEnded("XSI_CONFERENCE");
            }
        }
    }

    /**
     * Maps telephony state to this class: idle releases every tracked call, ringing and off-hook
     * start or refresh call tracking, and other states are ignored.
     */
    private class XsiPhoneStateListener implements TelephonyStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    releaseXsiCallLogic();
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    initXsiCallLogic();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
