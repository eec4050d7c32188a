/*
 * Builds the missed-call notification. It picks one of three texts from the count and the caller,
 * and a tap opens LauncherActivity with action "action_missed_calls".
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

public class MissedCallsNotificationBuilder {

    public static Notification build(final Context app, final String lastMissedCall, int missedCalls) {
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(app).setSmallIcon(R.drawable.status_icon).setContentTitle(
                        app.getString(R.string.app_name));

        // A count above 1 shows the count; for example, 3 formats the count string with 3. A count
        // of 1 or less shows the caller when lastMissedCall is non-empty, and otherwise keeps this
        // generic text.
        String text = app.getString(R.string.missed_calls);
        if (missedCalls > 1) {
            try {
                // A formatting exception falls back to the unformatted string, and the caller text
                // below works the same way.
                text = app.getString(R.string.missed_calls_count, missedCalls);
            } catch (Exception e) {
                text = app.getString(R.string.missed_calls_count);
            }
        } else if (!TextUtils.isEmpty(lastMissedCall)) {
            try {
                text = app.getString(R.string.missed_calls_from, lastMissedCall);
            } catch (Exception e) {
                text = app.getString(R.string.missed_calls_from);
            }
        }

        mBuilder.setContentText(text);
        Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        intent.setAction("action_missed_calls");
        final PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        // Auto-cancel is not set, so tapping the notification does not dismiss it.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        return mBuilder.build();
    }

}
