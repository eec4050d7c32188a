/*
 * Handles the packets one multi-user chat room delivers, turning group-chat messages into stored
 * chat history and notifications. processPacket finds the chat bean for the room, drops
 * status-only messages, share-control messages and messages from the bare room address, then works
 * out the sender and whether the message is our own. It skips replayed delayed messages, archives
 * the rest through the XMPP manager, updates the chat's last-message fields for non-system
 * messages and tells chat listeners. Screen-sharing invitations become system messages with
 * localized text.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBMessage;
import com.xo.worktime.R;

import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;

public class RoomPacketListener implements PacketListener {
	private static final String TAG = Log.getTagClient(RoomPacketListener.class);
	/**
	 * Set once in the constructor; its address is used to find the chat bean and to split sender
	 * nicknames out of full addresses.
	 */
	private MultiUserChat room;

	public RoomPacketListener(MultiUserChat room) {
		this.room = room;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof Message) {
			Message message = (Message) packet;
			GroupChatBean chat = (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoom());
			String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
			String body = message.getBody();
			boolean appHasFocus = ClientCommonApplication.getInstance().hasFocus();

			if (message.getType() == Message.Type.groupchat) {
				boolean notifyUI = true;
				boolean isSystem = false;

				// A body-less groupchat message carries no text to store; if it holds a MUC user
				// status code the room info is refreshed, and in every case processing stops here.
				if (TextUtils.isEmpty(body)) {
					MUCUser mucUserExt = (MUCUser) message.getExtension("http://jabber.org/protocol/muc#user");

					if ((mucUserExt != null) && (mucUserExt.getStatus() != null)
							&& (mucUserExt.getStatus().getCode() != null)) {
						ClientCommonApplication.getInstance().getXmppManager().updateRoomInfo(chat.getSessionId());
					}
					return;
				}

				if (body.startsWith("<uss-share><room-ip>")) {
					// Only licensed tablets keep the sharing info; a "started" system message is
					// stored only if the bean accepts the info.
					if ((ClientCommonApplication.getInstance().isTablet()) && (LicenseManager.getInstance().isScreenSharingLicensed())) {
						Log.d(TAG, "[screen-sharing] groupChat processPacket tablet");
						chat.setScreenSharingInfo(body);

						if (chat.hasScreenSharingInfo()) {
							Log.d(TAG, "[screen-sharing] groupChat processPacket tablet started");
							body = ClientCommonApplication.getInstance().getString(R.string.share_started);
							MockMSRPChatManager.getInstance().notifyScreenSharingInfoReceived(chat);
							isSystem = true;
						} else {
							Log.d(TAG, "[screen-sharing] groupChat processPacket tablet skipped");
							return;
						}
						// The user is already looking at this chat, so the message is stored
						// without a notification.
						if ((appHasFocus) && (chat.equals(MockMSRPChatManager.getInstance().getCurrentChat())))
							notifyUI = false;
					} else {
						// On other devices an invite with an empty room-ip is dropped silently,
						// and any other invite becomes an error system message with no
						// notification.
						if (body.contains("<room-ip></room-ip>")) {

							return;
						} else {
							body = ClientCommonApplication.getInstance().getString(R.string.share_error);
						}
						notifyUI = false;
						isSystem = true;
					}
				} else if (body.startsWith("<share>")) {
					return;
				}

				boolean received = true;
				String from;
				// Our own message echoed back by the room (from our nickname, the user name) is
				// stored as sent, and its pending copy is cleared by matching the body text.
				if (message.getFrom().equals(room.getRoom() + "/" + user)) {
					from = user;
					received = false;

					chat.removePendingMessage(body);
				} else if (message.getFrom().equals(room.getRoom())) {
					return;
				} else {
					// Nickname parse example: from "r@conf/alice" with room "r@conf" gives index 0
					// + 6 + 1 = 7, so from is "alice".
					if (message.getFrom().contains(room.getRoom())) {
						from = message.getFrom().substring(
								message.getFrom().indexOf(room.getRoom()) + room.getRoom().length() + 1);
					} else
						from = message.getFrom();
				}

				DelayInformation delayInfo = null;
				Date archived = null;

				// Any failure reading the delay extension is swallowed, so the message is still
				// stored with a null archive time.
				try {
					delayInfo = (DelayInformation) message.getExtension("jabber:x:delay");

					if (delayInfo != null) {
						archived = delayInfo.getStamp();
						if ((archived != null) && (isOldMessage(archived, chat.getLastChatMessageTime()))) {
							return;
						}
					}

				} catch (Exception e) {
				}

				DBMessage dbMessage = ClientCommonApplication.getInstance().getXmppManager()
						.createMessage(message.getPacketID(), body, from, received, archived, isSystem);
				ClientCommonApplication.getInstance().getXmppManager()
						.archiveMessageForRoom(dbMessage, room.getRoom(), delayInfo);
				Log.d(TAG, "[screen-sharing] groupChat processPacket dbMessage " + dbMessage.getMessage());

				// System messages leave the last-message times unchanged, so they never move the
				// cutoff isOldMessage uses for replayed history.
				if (!isSystem) {
					chat.setLastMessageTime(new Date(dbMessage.getArchivedTime()));
					chat.setLastChatMessageTime(new Date(dbMessage.getArchivedTime()));
					chat.setLastMessage(body);
				}

				Log.d(TAG, "[screens-sharing-notify] notifyUI: " + notifyUI);
				// On a tablet, while the app has focus and the message is for the current chat, a
				// tablet notification is shown; otherwise a new-message flag and notification are
				// raised only when the chat differs or the app lacks focus.
				if (notifyUI) {
					if ((ClientCommonApplication.getInstance().isTablet()) && (!chat.isDifferentChat())
							&& (appHasFocus)) {
						ClientCommonApplication.getInstance().getAppNotificationManager()
								.showTabletXMPPMessageNotification();
					} else {
						if ((chat.isDifferentChat()) || (!appHasFocus)) {
							chat.setHaveNewMessage();
							ClientCommonApplication.getInstance().getAppNotificationManager()
									.showXMPPMessageNotification(room.getRoom());
						}
					}
				}

				MockMSRPChatManager.getInstance().notifyChatChanged();
				// System messages refresh history without passing a message object.
				if (isSystem) {
					MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chat, null);
				} else {
					MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chat, dbMessage);
				}
			}
		}
	}

	/**
	 * True when the stamp is at or before the last chat message time (0 when there is none) or at
	 * or before the seven-day filter; a stamp of 1000 against a last time of 1000 counts as old.
	 */
	private boolean isOldMessage(Date delayTime, Date lastMessageTime) {
		long delayTimeInMillis = delayTime.getTime();
		long lastMessageTimeInMillis = 0;
		if (lastMessageTime != null) {
			lastMessageTimeInMillis = lastMessageTime.getTime();
		}
		return ((delayTimeInMillis <= lastMessageTimeInMillis) || (delayTimeInMillis <= ChatDbAdapter
				.getOlderThanSevenDaysFilter()));
	}
}
