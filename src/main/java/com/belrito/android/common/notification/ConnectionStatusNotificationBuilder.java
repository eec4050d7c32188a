/*
 * Builds the connection-state notifications. All of them share one builder setup: the app name as
 * title, the status icon, and a tap that opens LauncherActivity. The public methods differ only in
 * their text. buildNoCalls and buildNoIncomingCalls show the same string, and so do
 * buildDisconnected and buildPushDisconnected.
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

public class ConnectionStatusNotificationBuilder {

    public static Notification buildConnected(final Context app) {
        return getBuilder(app).setContentText(app.getString(R.string.connected)).build();
    }

    public static Notification buildNoCalls(final Context app) {
        return getBuilder(app).setContentText(app.getString(R.string.calls_unavailable)).build();
    }

    public static Notification buildNoChat(final Context app) {
        return getBuilder(app).setContentText(app.getString(R.string.chat_unavailable)).build();
    }

    public static Notification buildDisconnected(final Context app) {
        return getBuilder(app).setContentText(app.getString(R.string.chat_calls_unavailable)).build();
    }

    public static Notification buildNoIncomingCalls(final Context app) {
        return getBuilder(app).setContentText(app.getString(R.string.calls_unavailable)).build();
    }

    public static Notification buildPushDisconnected(final Context app) {
        return getBuilder(app).setContentText(app.getString(R.string.chat_calls_unavailable)).build();
    }
    
    /**
     * No action, sound, defaults or auto-cancel are set here, so tapping does not dismiss these
     * notifications.
     */
    private static NotificationCompat.Builder getBuilder(Context app) {
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(app).setSmallIcon(R.drawable.status_icon).setContentTitle(
                        app.getString(R.string.app_name));

        final Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        // Flags 0 means an existing matching PendingIntent is returned unchanged rather than
        // updated.
        final PendingIntent contentIntent = PendingIntent.getActivity(app, 0, intent, 0);
        mBuilder.setContentIntent(contentIntent);
        return mBuilder;
    }

}
