/*
 * Builds the ongoing notification shown during a call. Tapping it opens LauncherActivity with
 * action "action_voice_call" and the call ID as an extra.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.xo.worktime.R;

public class CallInProgressNotificationBuilder {
    public static Notification build(Context context, int callID, String calleeNumber) {
        String text;
        // An empty or null number selects a separate string that contains no number.
        if(TextUtils.isEmpty(calleeNumber)) {
            text = context.getString(R.string.callingnull);
        }
        else {
            try {
                // If formatting with the number throws, the raw calling string is shown instead.
                text = context.getString(R.string.calling, calleeNumber);
            } catch (Exception e) {
                text = context.getString(R.string.calling);
            }
        }
        final Intent intent = IntentUtils.createSingleTopActivityIntent(context, LauncherActivity.class);
        intent.setAction("action_voice_call");
        intent.putExtra("EXTRA_CALL_ID", callID);
        // FLAG_UPDATE_CURRENT with request code 0 means a later call replaces the stored
        // EXTRA_CALL_ID in the existing PendingIntent.
        final PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context).setSmallIcon(R.drawable.status_icon)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS);
        return builder.build();
    }
}
