package com.belrito.android.common.calls.xsi;

/**
 * A call of the user's phone as the XSI server reports it: its id, the remote party, its state
 * ("Alerting", "Active", "Held", ...), when it was answered and whether this client can control it.
 * Calls are equal when their ids are.
 */
public class XsiCall {

    private static final String STATE_ACTIVE = "Active";
    private static final String STATE_HELD = "Held";

    private final String callId;
    private String name;
    private String address;
    /**
     * Any state other than "Held" counts as not held, including null before the first report.
     */
    private volatile String state;
    private long answerTime;
    private boolean callControl;

    public XsiCall(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public void setCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    /**
     * Plain calls are never conferences; XsiConference overrides this.
     */
    public boolean isConference() {
        return false;
    }

    public boolean isHeld() {
        return STATE_HELD.equals(state);
    }

    /**
     * This sets only the local state.
     */
    public void hold() {
        state = STATE_HELD;
    }

    public void resume() {
        state = STATE_ACTIVE;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id counts, so a newer copy of a call matches its old copy in lists and sets.
        return obj instanceof XsiCall && callId.equals(((XsiCall) obj).callId);
    }

    @Override
    public int hashCode() {
        return callId.hashCode();
    }
}
