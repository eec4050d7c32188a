package com.belrito.android.common.calls.xsi;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.LauncherActivity;

/**
 * Opens the app's call screens from outside an activity.
 */
public class CallIntentHelper {

    private final Context context;

    public CallIntentHelper(Context context) {
        this.context = context;
    }

    /**
     * Opens the XSI call screen for an incoming call: the launcher hands the call's id, name and
     * address (under {@link XsiCallManager#CALL_INFO_EXTRA}) to the main screen.
     */
    public void sendXsiCallIntent(String callId, String name, String address) {
        Intent intent = new Intent(context, LauncherActivity.class);
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The array has no keys, so keep the order id, name, address.
        intent.putExtra(XsiCallManager.CALL_INFO_EXTRA, new String[] { callId, name, address });
        context.startActivity(intent);
    }
}
