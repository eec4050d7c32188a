/*
 * Builds the notification for pending background events. Tapping it opens LauncherActivity with
 * action "action_bg_event", and its text states how many events exist. Sound is added only when
 * there is text. Vibration is also held back while either call check reports a call.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

public class BackgroundEventNotificationBuilder {

    public static Notification build(final ClientCommonApplication app) {
        final Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        intent.setAction("action_bg_event");

        // Request code 3 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across rebuilds
        // and updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String contentTitle = app.getString(R.string.notify_new_bg_requests_title);
        final String contentText = assembleContentText(app);

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_stat_message).setContentTitle(contentTitle)
                        .setDefaults(Notification.DEFAULT_LIGHTS).setContentText(contentText).setAutoCancel(true)
                        .setContentIntent(contentIntent);

        // With zero events the text is null, so the notification keeps only the light default and
        // plays no sound.
        if (!TextUtils.isEmpty(contentText)) {
            final Uri notifyRingToneUri =
                    Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notify);
            mBuilder.setSound(notifyRingToneUri);
            final boolean isInCall =
                    app.getPhoneCallStateHandler().isPhoneCallInProgress()
                            || app.getCallControllerBusinessLogic().isCurrentlyCalling();
            if (!isInCall) {
                // setDefaults replaces the earlier value, so lights must be repeated here
                // alongside vibrate.
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
        }
        return mBuilder.build();
    }

    private static String assembleContentText(final ClientCommonApplication app) {
        int size = app.getBackgroundEventManager().getBackgroundEventSize();
        // Any count below one yields null text.
        if (size < 1) {
            return null;
        }

        String text;
        try {
            // If formatting with the count throws, the unformatted resource string is used
            // instead.
            text = app.getString(R.string.notify_new_bg_events_counts, size);
        } catch (Exception e) {
            text = app.getString(R.string.notify_new_bg_events_counts);
        }
        // One event overrides the plural result. For example, size 1 gives the singular string,
        // while size 4 keeps the plural string formatted with 4.
        if (size == 1) {
            text = app.getString(R.string.notify_new_bg_event_count);
        }

        return text;
    }
}
