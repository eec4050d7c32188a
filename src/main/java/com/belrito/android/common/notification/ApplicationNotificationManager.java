/*
 * Posts and cancels the app's status-bar notifications, and passes message, voicemail and
 * missed-call events to registered MessageNotifiable listeners. Each show method builds a
 * Notification with a builder class from this package and posts it under a fixed ID for its kind.
 * Posting the same kind again replaces the earlier notification, and the matching cancel method
 * removes it. Several show and cancel methods also call the notify methods, which loop over the
 * listener list. Message and background-event notifications are posted only while the application
 * reports an XMPP connection.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

public class ApplicationNotificationManager {

    private static final String TAG = Log.getTagClient(ApplicationNotificationManager.class);

    /**
     * Fixed notification IDs, one per kind. NotificationManager.notify and cancel match on these
     * IDs, so each kind has at most one visible notification from this class.
     */
    private static final int NOTIFICATION_TYPE_PAGEMESSAGE = 3;
    private static final int NOTIFICATION_TYPE_CALL = 6;
    private static final int NOTIFICATION_TYPE_VOICEMAIL = 7;
    private static final int NOTIFICATION_TYPE_MISSED_CALLS = 8;
    private static final int NOTIFICATION_TYPE_BG_EVENT = 9;
    private static final int NOTIFICATION_TYPE_PENDING_GUEST = 11;

    /**
     * Callbacks for screens that show unread state. They are called synchronously, in registration
     * order, from the notify methods below.
     */
    public interface MessageNotifiable {
        void onMessageArrived();

        void onTabletMessageArrived();

        void onMessageRead();

        void onVoicemailArrived(int count);

        void onVoicemailRead();

        void onMissedCall();

        void onMissedCallRead();
    }

    private NotificationManager notificationManager;
    /**
     * Listeners in registration order. A listener added twice is called twice per event, and each
     * remove call drops only one occurrence.
     */
    private List<MessageNotifiable> messageNotifiables = new ArrayList<MessageNotifiable>();
    private ClientCommonApplication app;

    public ApplicationNotificationManager() {
        Log.started(TAG, "ApplicationNotificationManager()#");
        this.app = ClientCommonApplication.getInstance();
        // Looked up once and reused by every post and cancel call in this class.
        this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void addMessageNotifiable(MessageNotifiable messageNotifiable) {
        messageNotifiables.add(messageNotifiable);
    }

    public void removeMessageNotifiable(MessageNotifiable messageNotifiable) {
        messageNotifiables.remove(messageNotifiable);
    }

    public void showXMPPMessageNotification(final String uri) {
        Log.d(TAG, "showXMPPMessageNotify#started");
        // While XMPP is disconnected, nothing is posted and no listener is told, so the message
        // event is dropped here.
        if (app.isXmppConnected()) {
            // Passing false builds the full notification. The builder also records uri with the
            // chat manager, and the unread count in the text comes from that record.
            Notification notification = XMPPMessageNotificationBuilder.build(app, uri, false);
            // Listeners hear about the message before the notification is posted.
            notifyMessageArrived();
            this.notificationManager.notify(NOTIFICATION_TYPE_PAGEMESSAGE, notification);
        }
    }

    public void showTabletXMPPMessageNotification() {
        Log.d(TAG, "showTabletXMPPMessageNotify#started");
        // Only listeners are told; no status-bar notification is posted on the tablet path.
        if (app.isXmppConnected()) {
            notifyTabletMessageArrived();
        }
    }

    public void cancelXMPPMessage() {
        this.notificationManager.cancel(NOTIFICATION_TYPE_PAGEMESSAGE);
    }

    public void showBackgroundEventNotification() {
        Log.d(TAG, "showBackgroundEventNotify#started");
        if (app.isXmppConnected()) {
            Notification notification = BackgroundEventNotificationBuilder.build(app);
            this.notificationManager.notify(NOTIFICATION_TYPE_BG_EVENT, notification);
        }
    }

    public void cancelBackgroundEventMessage() {
        this.notificationManager.cancel(NOTIFICATION_TYPE_BG_EVENT);
    }

    public void showVoicemailNotification(int count) {
        // Unlike messages, this is posted whatever the connection state. Listeners receive the
        // same count that the notification text shows.
        Notification notification = VoicemailNotificationBuilder.build(app, count);
        notifyVoicemailArrived(count);
        this.notificationManager.notify(NOTIFICATION_TYPE_VOICEMAIL, notification);
    }

    public void cancelVoicemailNotification() {
        // Cancelling also tells listeners that voicemail is read, so callers need not call
        // notifyVoicemailRead separately.
        this.notificationManager.cancel(NOTIFICATION_TYPE_VOICEMAIL);
        notifyVoicemailRead();
    }

    public void showCallingNotification(final int callID, String uri) {
        Log.d(TAG, "showCallingNotify#started");
        // The built notification is ongoing, so it stays until cancelCallingNotification removes
        // it.
        Notification notification = CallInProgressNotificationBuilder.build(app, callID, uri);
        this.notificationManager.notify(NOTIFICATION_TYPE_CALL, notification);
    }

    public void cancelCallingNotification() {
        this.notificationManager.cancel(NOTIFICATION_TYPE_CALL);
    }
    
    public void showPendingGuestNotification(final GuestIQ pendingGuest, int size) {
        Log.d(TAG, "showCallingNotify#started");
        // size appears in the title and summary, but only the given guest gets accept and decline
        // buttons.
        Notification notification = PendingGuestRequestNotificationBuilder.build(pendingGuest, size);
        this.notificationManager.notify(NOTIFICATION_TYPE_PENDING_GUEST, notification);
    }
    
    public void cancelPendingGuestNotification() {
        this.notificationManager.cancel(NOTIFICATION_TYPE_PENDING_GUEST);
    }
    
    public void showMissedCallsNotification(final String lastMissedCall) {
        Log.d(TAG, "showCallingNotify#started");
        // Runs before getNewMissedCallsCount is read, so the count passed to the builder is taken
        // after this call.
        app.notifyNewMissedCall();
        this.notificationManager.notify(NOTIFICATION_TYPE_MISSED_CALLS,
                MissedCallsNotificationBuilder.build(app, lastMissedCall, app.getNewMissedCallsCount()));
        // Listeners are told after the notification is posted, the reverse of the message path.
        notifyMissedCall();
    }

    public void cancelMissedCallsNotification() {
        // Clears the application's missed-call state first, then the notification, then tells
        // listeners.
        ClientCommonApplication.getInstance().notifyNewMissedCallsResolved();
        this.notificationManager.cancel(NOTIFICATION_TYPE_MISSED_CALLS);
        notifyMissedCallRead();
    }
    
    /**
     * Cancel all notification.
     */
    public void cancelAll() {
        // Removes every notification this app has posted, including ones posted elsewhere. No
        // listener is told.
        this.notificationManager.cancelAll();
    }

    /**
     * Notify the UI to display an update of the unread message list
     */
    public void notifyMessageArrived() {
        Log.d(TAG, "notifyMessageArrived# ");
        for (final MessageNotifiable messageRecipient : messageNotifiables) {
            messageRecipient.onMessageArrived();
        }
    }

    /**
     * Notify the UI to display an update of the unread message list for the
     * tablet.
     */
    public void notifyTabletMessageArrived() {
        Log.d(TAG, "notifyTabletMessageArrived# ");
        for (final MessageNotifiable messageRecipient : messageNotifiables) {
            messageRecipient.onTabletMessageArrived();
        }
    }

    /**
     * Clears the background event notification if all background events are
     * read.
     */
    public void notifyBackgroundEventRead() {
        Log.d(TAG, "notifyBackgroundEventRead#started");
        // Cancels only when the background event manager reports nothing unread; otherwise the
        // posted notification stays.
        if (!ClientCommonApplication.getInstance().getBackgroundEventManager().haveBackgroundEventNotRead()) {
            cancelBackgroundEventMessage();
        }

        Log.d(TAG, "notifyBackgroundEvent#finished");
    }

    /**
     * Notify the UI that there are read messages so that we can clear the
     * notification state if all messages are read.
     */
    public void notifyMessageRead() {
        Log.d(TAG, "notifyMessageRead#started");
        // The notification is cleared only once the chat manager reports no unread messages, but
        // listeners are told on every call.
        if (!MockMSRPChatManager.getInstance().haveMsgNotRead()) {
            cancelXMPPMessage();
        }
        for (final MessageNotifiable messageRecipient : messageNotifiables) {
            messageRecipient.onMessageRead();
        }

        Log.d(TAG, "notifyMessageRead#finished");
    }

    public void notifyVoicemailArrived(int count) {
        Log.d(TAG, "notifyVoicemailArrived# ");
        for (final MessageNotifiable messageRecipient : messageNotifiables) {
            messageRecipient.onVoicemailArrived(count);
        }
    }

    /**
     * Notify the UI that voicemails have been read.
     */
    public void notifyVoicemailRead() {
        Log.d(TAG, "notifyVoicemailRead#started");
        for (final MessageNotifiable messageRecipient : messageNotifiables) {
            messageRecipient.onVoicemailRead();
        }

        Log.d(TAG, "notifyVoicemailRead#finished");
    }

    public void notifyMissedCall() {
        Log.d(TAG, "notifyMissedCall# ");
        for (final MessageNotifiable messageRecipient : messageNotifiables) {
            messageRecipient.onMissedCall();
        }
    }

    /**
     * Notify the UI that missed calls have been read.
     */
    public void notifyMissedCallRead() {
        Log.d(TAG, "notifyMissedCallRead#started");
        for (final MessageNotifiable messageRecipient : messageNotifiables) {
            messageRecipient.onMissedCallRead();
        }

        Log.d(TAG, "notifyMissedCallRead#finished");
    }
}
