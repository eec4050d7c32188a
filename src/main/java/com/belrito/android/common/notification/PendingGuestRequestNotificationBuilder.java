/*
 * Builds the notification for guests asking to join the user's room, with a tap action, an
 * expanded inbox layout, and accept and decline buttons. The tap opens LauncherActivity with
 * ACTION_VIEW_PENDING_LIST. The buttons start NotificationService with the guest object attached.
 * size is the number of pending requests and appears in the title and summary. The displayed name
 * and both buttons refer only to pendingUser.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.service.NotificationService;
import com.belrito.xmpp.android.core.GuestIQ;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

public class PendingGuestRequestNotificationBuilder {

    /**
     * Action set on the tap intent; it is public so code handling LauncherActivity can compare
     * against it.
     */
    public static final String ACTION_VIEW_PENDING_LIST = "view_pending_list";

    public static Notification build(GuestIQ pendingUser, int size) {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        String pendingUsername = pendingUser.getFirstName() + " " + pendingUser.getLastName();
        // The title appends the count in parentheses; for example, size 2 gives the join-request
        // text followed by " (2)". The collapsed text puts the name and the request message on
        // separate lines.
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_stat_guest_request)
                        .setContentTitle(app.getString(R.string.my_room_join_request) + " (" + size + ")")
                        .setContentText(pendingUsername + "\n"
                                + app.getString(R.string.user_has_requested_to_join_your_room));

        // Creates an Intent for the Activity
        PendingIntent generalPendingIntent = getGeneralPendingIntent(app);

        mBuilder.setContentIntent(generalPendingIntent);
        PendingIntent acceptIntent = getAcceptPendingIntent(app, pendingUser);
        PendingIntent declineIntent = getDeclinePendingIntent(app, pendingUser);

        // The expanded view shows the name and the request message as separate lines, with the
        // pending count in the summary.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(app.getString(R.string.my_room_join_request));
        inboxStyle.addLine(pendingUsername);
        inboxStyle.addLine(app.getString(R.string.user_has_requested_to_join_your_room));
        inboxStyle.setSummaryText(app.getString(R.string.pending_my_room_join_requests) + " (" + size + ")");
        mBuilder.setStyle(inboxStyle);

        mBuilder.addAction(R.drawable.btn_round_accept_notification, app.getString(R.string.accept), acceptIntent);
        mBuilder.addAction(R.drawable.btn_round_decline_notification, app.getString(R.string.decline), declineIntent);

        final Uri notifyRingToneUri =
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notify);
        // Sound is set even during a call; only vibration is held back.
        mBuilder.setSound(notifyRingToneUri);
        final boolean isInCall =
                app.getPhoneCallStateHandler().isPhoneCallInProgress()
                        || app.getCallControllerBusinessLogic().isCurrentlyCalling();
        // During a call setDefaults is never called, so neither default vibration nor default
        // lights apply.
        if (!isInCall) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        return mBuilder.build();
    }

    private static PendingIntent getDeclinePendingIntent(Context app, GuestIQ pendingUser) {
        Intent resultIntentDecline = new Intent(app, NotificationService.class);
        resultIntentDecline.setAction("ACTION_DECLINE_PENDING_GUEST");
        // The guest object travels as an extra so the service receiving the intent knows which
        // request it concerns.
        resultIntentDecline.putExtra("EXTRA_PENDING_GUEST_IQ", pendingUser);
        PendingIntent declineIntent =
                PendingIntent.getService(app, 0, resultIntentDecline, PendingIntent.FLAG_UPDATE_CURRENT);
        return declineIntent;
    }

    private static PendingIntent getAcceptPendingIntent(Context app, GuestIQ pendingUser) {
        Intent resultIntentAccept = new Intent(app, NotificationService.class);
        resultIntentAccept.setAction("ACTION_ACCEPT_PENDING_GUEST");
        resultIntentAccept.putExtra("EXTRA_PENDING_GUEST_IQ", pendingUser);
        PendingIntent acceptIntent =
                PendingIntent.getService(app, 0, resultIntentAccept, PendingIntent.FLAG_UPDATE_CURRENT);
        return acceptIntent;
    }

    private static PendingIntent getGeneralPendingIntent(Context app) {
        // Also request code 0, but this one targets an activity, so it does not collide with the
        // service intents above.
        Intent generalIntent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        generalIntent.setAction(PendingGuestRequestNotificationBuilder.ACTION_VIEW_PENDING_LIST);
        PendingIntent generalPendingIntent =
                PendingIntent.getActivity(app, 0, generalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return generalPendingIntent;
    }

}
