/*
 * Places an outgoing SIP call on its own thread and reports the outcome to a listener. The
 * constructor builds the remote URI. run then starts a video or audio call through the JNI manager
 * according to isVideo, and passes the boolean result to notifyListener, which calls
 * onInviteSuccessful or onInviteFail with the call id. The listener is called on this thread, not
 * the UI thread.
 */
package com.belrito.android.common.sip;

import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

public class InviteThread extends Thread {
    
    private OnCallInviteFinishedListener inviteFinishedListener;
    private String remoteUri;
    private int callId;
    private boolean isVideo;
    
    
    public InviteThread(int callId, String number, boolean isVideo, OnCallInviteFinishedListener inviteFinishedListener) {
        this.inviteFinishedListener = inviteFinishedListener;
        // A number containing "sip:" anywhere is used unchanged; any other number is formatted
        // with the teluri_format string resource.
        if (number.indexOf("sip:") >= 0) {
            this.remoteUri = number;
        } else {
            this.remoteUri = ClientCommonApplication.getInstance().getString(R.string.teluri_format, number);
        }
        this.isVideo = isVideo;
        this.callId = callId;
    }
    
    public void run() {
        if (isVideo) {
            startVideoCall();
        } else {
            startAudioCall();
        }
    }
    
    private void startAudioCall() {
        boolean isCallEstablished = ClientCommonApplication.getInstance().getTPJniManager().startOutgoingAudioCall(callId, remoteUri);
        notifyListener(isCallEstablished);
    }
    
    private void notifyListener(boolean isCallEstablished) {
        if(isCallEstablished) {
            inviteFinishedListener.onInviteSuccessful(callId);
        } else {
            inviteFinishedListener.onInviteFail(callId);
        }
    }
    private void startVideoCall() {
        boolean isCallEstablished = ClientCommonApplication.getInstance().getTPJniManager().startOutgoingVideoCall(callId, remoteUri);
        notifyListener(isCallEstablished);
    }
}
