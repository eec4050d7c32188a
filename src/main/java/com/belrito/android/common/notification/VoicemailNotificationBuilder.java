/*
 * Builds the voicemail notification. Its text reports the count, and tapping it opens
 * LauncherActivity with action "action_voicemail" and then dismisses the notification.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.xo.worktime.R;

public class VoicemailNotificationBuilder {

    public static Notification build(final Context app, final int count) {
        final Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        intent.setAction("action_voicemail");

        final PendingIntent contentIntent =
                PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentText;
        try {
            // Formatting with count may throw; the raw plural string is used in that case.
            contentText = app.getString(R.string.notify_new_voicemail_counts, count);
        } catch (Exception e) {
            contentText = app.getString(R.string.notify_new_voicemail_counts);
        }
        
        // A count of 1 overrides with the singular string. Any other value, including 0, keeps the
        // plural text; for example, 5 gives the plural string formatted with 5.
        if (count == 1) {
            contentText = app.getString(R.string.notify_new_voicemail_count);
        }

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_stat_voicemail).setContentTitle(
                        app.getString(R.string.new_voicemail)).setContentText(contentText).setContentIntent(contentIntent)
                        .setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS);
        return mBuilder.build();
    }

}
