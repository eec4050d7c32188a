/*
 * Builds the new-chat-message notification from the set of unread conversation URIs held by the
 * chat manager. In full mode it records uri with the chat manager, then uses the resulting URI
 * count for the text. It also adds a tap that opens LauncherActivity on that contact. In
 * sound-only mode it sets just the sound and, outside a call, vibration, with no icon, title, text
 * or tap action.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.utils.IntentUtils;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

public class XMPPMessageNotificationBuilder {

    public static Notification build(final ClientCommonApplication app, final String uri, final boolean isSoundOnly) {
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app);

        // Defaults are collected as bit flags and applied once at the end.
        int notifyDefaults = 0;
        if (!isSoundOnly) {
            final Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
            intent.setAction("action_xmpp_message");
            intent.putExtra(MainActivity.EXTRA_CONTACT_URI, uri);
            // Request code 3 matches the background-event builder, but the different action keeps
            // the two PendingIntents apart. FLAG_UPDATE_CURRENT replaces the stored contact URI
            // with the newest sender.
            PendingIntent contentIntent = PendingIntent.getActivity(app, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Must run before assembleContentText so the count includes this message's URI.
            MockMSRPChatManager.getInstance().addNotificationUri(uri);
            String contentText = assembleContentText(app);

            notifyDefaults |= Notification.DEFAULT_LIGHTS;
            mBuilder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_stat_message)
                    .setContentTitle(app.getString(R.string.notify_new_messages_title)).setAutoCancel(true)
                    .setContentText(contentText);
        }

        final Uri notifyRingToneUri = getClientNotificationUri(app);
        mBuilder.setSound(notifyRingToneUri);
        final boolean isInCall =
                app.getPhoneCallStateHandler().isPhoneCallInProgress()
                        || app.getCallControllerBusinessLogic().isCurrentlyCalling();
        if (!isInCall) {
            // Example: in full mode with no call, the defaults are lights plus vibrate. During a
            // call, only lights remain, and a sound-only build then has no defaults at all.
            notifyDefaults |= Notification.DEFAULT_VIBRATE;
        }
        mBuilder.setDefaults(notifyDefaults);

        return mBuilder.build();
    }

    /**
     * Get Client notification URI
     * 
     * @return notification URI
     */
    private static Uri getClientNotificationUri(Context context) {

        Uri notificationUri =
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
        return notificationUri;
    }

    private static String assembleContentText(final ClientCommonApplication app) {

        int size = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        // With no recorded URIs, the text is null.
        if (size < 1) {
            return null;
        }

        String text = null;
        try {
            // One URI uses the singular string. More than one passes the size into the plural
            // string, and the raw plural string is the fallback if formatting throws.
            text =
                    size == 1 ? app.getString(R.string.notify_new_messages_count) : app.getString(
                            R.string.notify_new_messages_counts, size);
        } catch (Exception e) {
            text =
                    size == 1 ? app.getString(R.string.notify_new_messages_count) : app
                            .getString(R.string.notify_new_messages_counts);
        }

        return text;
    }
}
