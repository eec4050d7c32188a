/*
 * Tracks one multi-user chat room: its XmppRoom and chat object, the occupant list with roles,
 * guest display names and queued message bodies. Control enters through the room's listeners:
 * initListeners registers this bean and a RoomPacketListener, then replays the current occupant
 * presences through onNewPresence, which routes each one to joined or left. Those two handlers
 * keep the occupant list and the lastKnownParticipants string in step. They also archive a
 * "joined"/"left" system message through XmppManager and notify MockMSRPChatManager. updateRoom,
 * clearListeners, clearRoomInfo and leaveRoom detach the same five listeners that initListeners
 * attaches; initListeners needs the room's chat to be non-null.
 */
package com.belrito.android.common.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.RoomPacketListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.xmpp.android.core.IGroupChatListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

public class GroupChatBean extends ChatBean implements IGroupChatListener
{

	public static final int CONTACT_CARD = 1;
	public static final int GROUPCHAT_PARTICIPANT_KICK = 0;
	/**
	 * Starts as an empty room so the field is not null; both constructors, updateRoom and
	 * updateRoomInfo replace it.
	 */
	protected XmppRoom		xmppRoom		= new XmppRoom();
	/**
	 * Created by the second constructor when the room has a chat, or supplied by updateRoom;
	 * clearListeners sets it back to null.
	 */
	private RoomPacketListener messageListener;
	/**
	 * Read and written only through its getter and setter; the constructor argument of the same
	 * name is stored in the inherited lastMessageTime instead.
	 */
	protected Date			lastChatMessageTime;
	/* Participants */
	private HashMap<String, String> occupantRoles = new HashMap<String, String>();
	/**
	 * Both constructors store the caller's map object itself, and onNewPresence adds entries to
	 * it, so the caller sees the names learned from presences.
	 */
	private HashMap<String, String> guestOccupantNames = new HashMap<String, String>();
	/**
	 * Ordered nicknames without duplicates, because addOccupant checks first; getOccupants hands
	 * out this same list.
	 */
	private ArrayList<String> occupants = new ArrayList<String>();
	/**
	 * Display names of the other occupants joined with ", ", or null when there are no occupants;
	 * getRoomName falls back to it when no title is usable.
	 */
	private String			lastKnownParticipants;
	/**
	 * Message bodies that resumeSession sends to the room.
	 */
	private ArrayList<String> pendingMessages = new ArrayList<String>();
	/**
	 * joined writes a "joined" system message only while this is true; clearRoomInfo and leaveRoom
	 * reset it.
	 */
	private boolean hasShownInChatMessage = false;

	/**
	 * Sets title and sessionId from the room but registers no listeners; the inherited
	 * lastMessageTime is kept unless a non-null time is given.
	 */
	public GroupChatBean(XmppRoom room, Date lastChatMessageTime, HashMap<String, String> guestOccupantNames)
	{
		super();
		type = GROUP_CHAT;
		title = room.getRoomName();
		xmppRoom = room;
		sessionId = room.getRoomJid();
		this.guestOccupantNames = guestOccupantNames;
		if ( lastChatMessageTime != null )
		{
			lastMessageTime = lastChatMessageTime;
		}
	}

	/**
	 * Attaches only the message listener; the participant, status and subject listeners are added
	 * later by initListeners.
	 */
	public GroupChatBean(XmppRoom room, HashMap<String, String> guestOccupantNames)
	{
		super();
		type = GROUP_CHAT;
		xmppRoom = room;
		title = room.getRoomName();
		sessionId = room.getRoomJid();
		this.guestOccupantNames = guestOccupantNames;
		if ( room.getChat() != null )
		{
			if ( messageListener == null )
			{
				messageListener = new RoomPacketListener(room.getChat());
			}
			// Removing before adding keeps a single registration of this listener on the chat.
			room.getChat().removeMessageListener(messageListener);
			room.getChat().addMessageListener(messageListener);
		}
	}

	/**
	 * Requires a non-null chat. Replaying existing presences fills occupants and roles for members
	 * already in the room; "joined" messages are written only if hasShownInChatMessage is already
	 * set.
	 */
	public void initListeners()
	{
		xmppRoom.getChat().removeMessageListener(messageListener);
		xmppRoom.getChat().addMessageListener(messageListener);
		xmppRoom.getChat().addInvitationRejectionListener(this);
		xmppRoom.getChat().addParticipantStatusListener(this);
		xmppRoom.getChat().addSubjectUpdatedListener(this);
		xmppRoom.getChat().addParticipantListener(this);
		// This local iterator shadows the occupants field; the field itself is filled through
		// onNewPresence.
		Iterator<String> occupants = xmppRoom.getChat().getOccupants();
		while (occupants.hasNext())
		{
			String occupant = occupants.next();
			Presence occupantPresence = xmppRoom.getChat().getOccupantPresence(occupant);
			onNewPresence(occupantPresence);
		}
	}

	@Override
	public String toString()
	{
		return "GroupChatBean{" + "parent=" + super.toString() + '}';
	}

	public RoomPacketListener getMessageListener()
	{
		return messageListener;
	}

	/**
	 * Clears occupants so the presence replay in initListeners rebuilds them for the new room.
	 * Listeners are detached from the old chat before the room is swapped, because afterwards that
	 * chat can no longer be reached. The new room must have a chat, since initListeners
	 * dereferences it.
	 */
	public void updateRoom(XmppRoom xmppRoom, RoomPacketListener messageListener)
	{
		this.occupants.clear();
		if ( this.xmppRoom.getChat() != null && this.messageListener != null )
		{
			this.xmppRoom.getChat().removeMessageListener(this.messageListener);
			this.xmppRoom.getChat().removeInvitationRejectionListener(this);
			this.xmppRoom.getChat().removeParticipantStatusListener(this);
			this.xmppRoom.getChat().removeSubjectUpdatedListener(this);
			this.xmppRoom.getChat().removeParticipantListener(this);
		}
		this.xmppRoom = xmppRoom;
		this.messageListener = messageListener == null ? new RoomPacketListener(this.xmppRoom.getChat()) : messageListener;
		initListeners();
	}

	/**
	 * The new room takes over the current chat object, so the listeners already attached stay
	 * valid. The title is chosen from the owning contact first, then the own-room id, otherwise
	 * the room name. Conference data is filled only when the conference type is empty and the
	 * version check passes. The directory lookup runs first (when licensed); the vCard is used if
	 * the type is still empty after that.
	 */
	public void updateRoomInfo(XmppRoom newRoom)
	{
		newRoom.setChat(this.xmppRoom.getChat());
		xmppRoom = newRoom;
		XMPPContactManager xmppCManager = ClientCommonApplication.getInstance().getXmppContactManager();
		XMPPContact contactForRoom = xmppCManager.getContactForRoom(newRoom.getRoomJid());
		MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
		String myRoomId = chatManager.getOwnRoomId();
		title = newRoom.getRoomName();
		if ( contactForRoom != null )
		{
			try
			{
				// If formatting with the display name throws, the plain users_room string is used
				// instead.
				title = ClientCommonApplication.getInstance().getString(R.string.users_room, contactForRoom.getDisplayName());
			} catch (Exception ex)
			{
				title = ClientCommonApplication.getInstance().getString(R.string.users_room);
			}
		}
		else if ( newRoom.getRoomJid().equals(myRoomId) )
		{
			title = ClientCommonApplication.getInstance().getString(R.string.my_room);
		}
		if ( TextUtils.isEmpty(newRoom.getData().getConfType()) && CallSettings.getInstance().isBroadWorksVersionAbove20() )
		{
			// Looked up by sessionId, the room jid set at construction.
			XMPPContact myRoomContact = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(sessionId);
			if ( LicenseManager.getInstance().isUvsAudioLicensed() )
			{
				extractDataFromDirectoryDetails(myRoomContact);
			}
			if ( TextUtils.isEmpty(newRoom.getData().getConfType()) )
			{
				extractDataFromVCard(myRoomContact);
			}

		}
	}

	/**
	 * Makes two directory lookups by email: first the contact's URI, then the bridge id from the
	 * first enterprise result. The room data comes from the bridge's number, the contact's room id
	 * and the bridge id. A null contact or any lookup failure is caught and logged, and the room
	 * data is left unchanged.
	 */
	private void extractDataFromDirectoryDetails(XMPPContact contact)
	{
		XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
		try
		{
			ContactsData contactData = xsiRequestManager.getContactInfoByEmail(contact.getUri());
			if ( contactData != null )
			{
				if ( !contactData.getEnterpriseContacts().isEmpty() )
				{
					ContactInfo contactInfo = contactData.getEnterpriseContacts().get(0);
					String roomId = contactInfo.getRoomId();
					String bridgeId = contactInfo.getBridgeId();
					if ( !TextUtils.isEmpty(bridgeId) )
					{
						ContactsData bridgeData = xsiRequestManager.getContactInfoByEmail(bridgeId);
						if ( bridgeData != null && !bridgeData.getEnterpriseContacts().isEmpty() )
						{
							ContactInfo bridgeInfo = bridgeData.getEnterpriseContacts().get(0);
							xmppRoom.setData(ClientCommonApplication.getInstance().getMyRoomDataManager()
									.getConferenceData(bridgeInfo.getNumber(), roomId,null,bridgeId));
						}
					}
				}
				
			}
		} catch (Exception e)
		{
			Log.e(Log.getTagClient(GroupChatBean.class), "", e);
		}
	}

	/**
	 * The call id holds owner, room number and bridge id separated by ";". For example,
	 * "o1;5001;b7" yields all three; "o1" yields only the owner, with null for the rest.
	 */
	private void extractDataFromVCard(XMPPContact myRoomContact)
	{
		String owner = null;
		String roomNumber = null;
		String bridgeId = null;
		if ( myRoomContact != null && !TextUtils.isEmpty(myRoomContact.getMyRoomCallId()) )
		{
			String[] values = myRoomContact.getMyRoomCallId().split(";");
			// Splitting a string such as ";;" gives a zero-length array, so this check can fail
			// even though the string is not empty.
			if ( values.length > 0 )
			{
				owner = values[0];
				if ( values.length > 1 )
				{
					roomNumber = values[1];
				}
				if ( values.length > 2 )
				{
					bridgeId = values[2];
				}
				xmppRoom.setData(ClientCommonApplication.getInstance().getMyRoomDataManager().getConferenceData(owner, roomNumber,bridgeId,null));
			}
		}		
	}

	/**
	 * Resets the flag, system messages and occupants, then detaches listeners and drops the chat.
	 * Afterwards updateRoom is needed before initListeners can run again.
	 */
	public void clearRoomInfo()
	{
		hasShownInChatMessage = false;
		ClientCommonApplication.getInstance().getXmppManager().clearSystemRoomMessages(sessionId);
		occupants.clear();
		clearListeners();
		xmppRoom.setChat(null);
	}

	/**
	 * Detaches only when both the chat and the listener exist, but always forgets the listener.
	 */
	public void clearListeners()
	{
		if ( xmppRoom.getChat() != null && messageListener != null )
		{
			xmppRoom.getChat().removeMessageListener(messageListener);
			xmppRoom.getChat().removeInvitationRejectionListener(this);
			xmppRoom.getChat().removeParticipantStatusListener(this);
			xmppRoom.getChat().removeSubjectUpdatedListener(this);
			xmppRoom.getChat().removeParticipantListener(this);
		}
		messageListener = null;
	}

	/**
	 * These three checks compare the room type case-insensitively against fixed type strings.
	 */
	public boolean isRoomMembersOnly()
	{
		return "members_only_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
	}

	public boolean isRoomPersistent()
	{
		return "persistent_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
	}

	public boolean isRoomAdHoc()
	{
		return "add_hoc_room_type".equalsIgnoreCase(xmppRoom.getRoomType());
	}

	/**
	 * True for our own room or for any room that the contact manager maps to a contact.
	 */
	public boolean isRoomUser()
	{
		String sessionId = this.getSessionId();
		MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
		String myRoomId = chatManager.getOwnRoomId();
		XMPPContact contactForRoom = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(sessionId);
		return sessionId.equals(myRoomId) || contactForRoom != null;
	}

	/**
	 * Unlike clearRoomInfo, keeps both the chat and the messageListener reference. A failure in
	 * leave() is dropped, so the sharing cleanup below still runs.
	 */
	public void leaveRoom()
	{
		hasShownInChatMessage = false;
		ClientCommonApplication.getInstance().getXmppManager().clearSystemRoomMessages(sessionId);
		occupants.clear();

		if ( xmppRoom.getChat() != null )
		{
			xmppRoom.getChat().removeMessageListener(messageListener);
			xmppRoom.getChat().removeInvitationRejectionListener(this);
			xmppRoom.getChat().removeParticipantStatusListener(this);
			xmppRoom.getChat().removeSubjectUpdatedListener(this);
			xmppRoom.getChat().removeParticipantListener(this);
			try
			{
				xmppRoom.getChat().leave();
			} catch (Exception ex)
			{

			}
		}	
		handleSharingOnRoomExit();
	}

	/**
	 * Stops the unified screen sharing for the stored room id and clears the sharing state before
	 * notifying the chat manager, so listeners see it inactive.
	 */
	private void handleSharingOnRoomExit()
	{
		if(hasActiveSharing() )
		{
			ClientCommonApplication.getInstance().getUnifiedScreenSharing().stop(getScreenSharingInfo().getRoomId());
			setActiveSharing(false);
			clearScreenSharingInfo();
			MockMSRPChatManager.getInstance().notifyChatChanged();
		}
	}

	/**
	 * Duplicates are ignored; a new occupant triggers a rebuild of lastKnownParticipants.
	 */
	public void addOccupant(String from)
	{
		if ( !this.isOccupant(from) )
		{
			occupants.add(from);
			updateParticipantsInfo();
		}
	}

	/**
	 * Also drops the occupant's role and rebuilds the participant string, even if the name was
	 * absent.
	 */
	public void removeOccupant(String participant)
	{
		occupants.remove(participant);
		occupantRoles.remove(participant);
		updateParticipantsInfo();
	}

	public boolean isOccupant(String participant)
	{
		return occupants.contains(participant);
	}

	public ArrayList<String> getOccupants()
	{
		return occupants;
	}
	
	/**
	 * Returns null for a participant that has no recorded presence role.
	 */
	public String getOccupantRole(String participant)
	{
		return occupantRoles.get(participant);
	}

	public boolean isOwner(String participant)
	{
		String role = occupantRoles.get(participant);
		return isRoleOwner(role);
	}

	/**
	 * Static, so roles can be tested without a bean; comparison ignores case and a null role gives
	 * false.
	 */
	public static boolean isRoleOwner(String role)
	{
		return "owner".equalsIgnoreCase(role);
	}

	public boolean isModerator(String participant)
	{
		String role = occupantRoles.get(participant);
		return isRoleModerator(role);
	}

	public static boolean isRoleModerator(String role)
	{
		return "moderator".equalsIgnoreCase(role);
	}

	public XmppRoom getXmppRoom()
	{
		return xmppRoom;
	}

	/**
	 * Same owner-based naming as updateRoomInfo; other rooms fall back to title, then
	 * participants, then a generic label.
	 */
	public String getRoomName(Context context)
	{
		String roomOwner = null;
		XMPPContactManager xmppCManager = ClientCommonApplication.getInstance().getXmppContactManager();
		XMPPContact contactForRoom = xmppCManager.getContactForRoom(xmppRoom.getRoomJid());
		MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
		String myRoomId = chatManager.getOwnRoomId();
		if ( contactForRoom != null )
		{
			try
			{
				roomOwner = ClientCommonApplication.getInstance().getString(R.string.users_room, contactForRoom.getDisplayName());
			} catch (Exception ex)
			{
				roomOwner = ClientCommonApplication.getInstance().getString(R.string.users_room);
			}
		}
		else if ( xmppRoom.getRoomJid().equals(myRoomId) )
		{
			roomOwner = ClientCommonApplication.getInstance().getString(R.string.my_room);
		}
		else
		{
			// Trace: a title that is non-empty and differs from the room jid wins. Otherwise
			// lastKnownParticipants is used when it is non-empty and is not exactly our own user
			// name. Otherwise an ad-hoc type (matched case-sensitively here) gives
			// group_chat_string, and anything else gives room_value.
			roomOwner = !TextUtils.isEmpty(title) && !title.equals(sessionId) ? title : !TextUtils.isEmpty(lastKnownParticipants)
					&& !lastKnownParticipants.contentEquals(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName()) ? lastKnownParticipants
					: "add_hoc_room_type".equals(xmppRoom.getRoomType()) ? context.getString(R.string.group_chat_string) : context
							.getString(R.string.room_value);
		}
		return roomOwner;
	}

	/**
	 * Trace with occupants ["u1", "me", "u2"], where "me" is our user name. "u1" is followed by ",
	 * ", "me" is skipped and "u2" is last, giving "u1, u2". With ["u1", "me"], the builder holds
	 * "u1, ", trim gives "u1,", and the comma is cut, leaving "u1".
	 */
	private void updateParticipantsInfo()
	{
		if ( !occupants.isEmpty() )
		{
			StringBuilder participants = new StringBuilder();
			for ( int i = 0; i < occupants.size(); i++ )
			{
				String occupant = occupants.get(i);
				// we don't add ourself as participants
				if ( !occupant.equals(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName()) )
				{
					XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(occupant);
					String participant = contact != null ? contact.getDisplayName() : occupant;
					participants.append(participant);
					if ( i + 1 < occupants.size() )
					{
						participants.append(", ");
					}
				}
			}			
			String result = participants.toString().trim();
			if(result.endsWith(","))
			{
				result = result.substring(0, result.length() -1);
			}
			lastKnownParticipants = result;
		}
		else
		{
			lastKnownParticipants = null;
		}

	}

	/**
	 * These participant-status callbacks have no body; role state comes only from MUCUser items in
	 * onNewPresence.
	 */
	@Override
	public void adminGranted(String participant)
	{
	}

	@Override
	public void adminRevoked(String participant)
	{
	}

	@Override
	public void banned(String participant, String actor, String reason)
	{

	}

	@Override
	public void invitationDeclined(String invitee, String reason)
	{
	}

	/**
	 * Non-guests are added at once. Guests are added only after a presence has supplied their
	 * name, so a guest can be skipped until then. The display name is taken from the address book
	 * first, then the contact list, then the guest name, otherwise the raw nickname.
	 */
	@Override
	public void joined(String participant)
	{
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		String occupant = extractFrom(participant);
		if ( !this.isOccupant(occupant) && (!this.isGuestOccupant(occupant) || this.hasGuestData(occupant)) )
		{
			this.addOccupant(occupant);
			if ( hasShownInChatMessage )
			{
				Message m = new Message();
				XMPPContact c = app.getXmppContactManager().findContactByXmppUri(occupant);
				String user = occupant;
	
				ArrayList<ExtendedContact> extendedContacts = app.getXmppContactManager().getAddressbook().getContactsByJid(occupant);
				if ( extendedContacts != null && !extendedContacts.isEmpty() )
				{
					user = extendedContacts.get(0).getDisplayName();
				}
				else if ( c != null )
				{
					user = c.getDisplayName();
				}
				else if ( this.isGuestOccupant(occupant) )
				{
					user = this.getGuestOccupant(occupant);
				}
				StringBuilder sb = new StringBuilder();
				// The name is HTML-encoded because the message body itself carries <b> markup.
				sb.append("<b>").append(TextUtils.htmlEncode(user)).append("</b> ").append(app.getString(R.string.joined_chat)).append(" ")
						.append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date()));
	
				// The Message serves only to supply a fresh packet id for the archived DBMessage.
				m.setFrom(sessionId);
				DBMessage message = app.getXmppManager().createMessage(m.getPacketID(), sb.toString(), sessionId, true, null, true);
				app.getXmppManager().archiveMessageForRoom(message, sessionId);
	
				MockMSRPChatManager.getInstance().notifyChatChanged();
				MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, message);
			}
		}
	}
	
	private String extractFrom(String participant)
	{
		String occupant = participant;
		if ( participant.contains(xmppRoom.getChat().getRoom()) && !participant.equals(xmppRoom.getChat().getRoom()) )
		{
			occupant = participant.substring(participant.indexOf(xmppRoom.getChat().getRoom()) + xmppRoom.getChat().getRoom().length() + 1);
		}
		
		return occupant;
	}

	@Override
	public void left(String participant)
	{
		// Unlike joined, always archives a "left" message, regardless of hasShownInChatMessage.
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		Message m = new Message();
		String occupant = extractFrom(participant);
		// A departure reaches both the participant status listener and the presence listener;
		// only the first one, while the participant is still an occupant, is written.
		if ( !this.isOccupant(occupant) )
		{
			return;
		}
		// If the occupant is us, every listener is detached, so no further events arrive for this
		// room.
		this.removeOccupant(occupant);
		// Our own nickname is our user name, so only that occupant is us.
		if ( occupant.equals(app.getUCConfiguration().getXmppUserName()) )
		{
			this.occupants.clear();
			if ( xmppRoom.getChat()!=null )
			{
				xmppRoom.getChat().removeMessageListener(messageListener);
				xmppRoom.getChat().removeInvitationRejectionListener(this);
				xmppRoom.getChat().removeParticipantStatusListener(this);
				xmppRoom.getChat().removeSubjectUpdatedListener(this);
				xmppRoom.getChat().removeParticipantListener(this);
			}		
		}
		XMPPContact c = app.getXmppContactManager().findContactByXmppUri(occupant);
		String messageParticipantName = occupant;
		ArrayList<ExtendedContact> extendedContacts = app.getXmppContactManager().getAddressbook().getContactsByJid(occupant);
		if ( extendedContacts != null && !extendedContacts.isEmpty() )
		{
			messageParticipantName = extendedContacts.get(0).getDisplayName();
		}
		else if ( c != null )
		{
			messageParticipantName = c.getDisplayName();
		}
		else if ( this.isGuestOccupant(occupant) && this.hasGuestData(occupant) )
		{
			messageParticipantName = this.getGuestOccupant(occupant);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<b>").append(TextUtils.htmlEncode(messageParticipantName)).append("</b> ").append(app.getString(R.string.left_chat)).append(" ")
				.append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date()));

		m.setFrom(sessionId);
		DBMessage message = app.getXmppManager().createMessage(m.getPacketID(), sb.toString(), sessionId, true, null, true);
		app.getXmppManager().archiveMessageForRoom(message, sessionId);
		// When we ourselves left and this room is not the chat on screen, the room is left fully
		// and a kicked toast is shown. When it is on screen, only the sharing is stopped.
		if ( occupant.equals(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName()) )
		{
			if ( this.isDifferentChat() )
			{
				setLastMessage(null);
				leaveRoom();
				BackgroundToast.show(ClientCommonApplication.getInstance(),
						ClientCommonApplication.getInstance().getString(R.string.group_chat_participant_kicked_message));
			}
			else
			{
				handleSharingOnRoomExit();
			}
		}
		MockMSRPChatManager.getInstance().notifyChatChanged();
		MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, message);
	}

	@Override
	public void kicked(String participant, String actor, String reason)
	{
		// left will take care of the chat update logic and event dispatched
	}

	@Override
	public void membershipGranted(String participant)
	{
	}

	@Override
	public void membershipRevoked(String participant)
	{
	}

	@Override
	public void moderatorGranted(String participant)
	{
	}

	@Override
	public void moderatorRevoked(String participant)
	{
	}

	@Override
	public void nicknameChanged(String participant, String newNickname)
	{
	}

	@Override
	public void ownershipGranted(String participant)
	{
	}

	@Override
	public void ownershipRevoked(String participant)
	{
	}

	@Override
	public void voiceGranted(String participant)
	{
	}

	@Override
	public void voiceRevoked(String participant)
	{
	}

	@Override
	public void subjectUpdated(String subject, String from)
	{

	}

	/**
	 * True when there is no current chat or the current chat is not a group chat; otherwise
	 * compares the two rooms' chat objects.
	 */
	@Override
	public boolean isDifferentChat()
	{
		boolean different = true;
		ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();
		if ( currentChat != null && currentChat instanceof GroupChatBean )
		{
			different = !this.xmppRoom.getChat().equals(((GroupChatBean) currentChat).getXmppRoom().getChat());
		}
		return different;
	}

	/**
	 * Packets other than presences are ignored here.
	 */
	@Override
	public void processPacket(Packet packet)
	{
		if ( packet instanceof Presence )
		{
			Presence presence = (Presence) packet;
			onNewPresence(presence);
		}
	}
	
	/**
	 * The room's own bare jid is excluded in both branches, because it is not a participant. An
	 * unavailable presence goes to left, and an available one records guest name and role and then
	 * goes to joined. Own-room join and leave are reported to the chat manager separately.
	 */
	private void onNewPresence(Presence presence)
	{
		String participant = presence.getFrom();
		if ( !presence.isAvailable() && !participant.equals(this.xmppRoom.getChat().getRoom()) )
		{
			this.left(participant);
			if ( this.sessionId.equals(MockMSRPChatManager.getInstance().getOwnRoomId()) )
			{
				MockMSRPChatManager.getInstance().notifyOwnRoomLeft();
			}
		}
		else if ( presence.isAvailable() )
		{
			// get guest info from presence
			if ( this.isGuestOccupant(participant) )
			{

				String guest = extractFrom(participant);
				// The guest name is stored under the extracted nickname and also handed to
				// XmppManager for this room.
				DefaultPacketExtension extension = (DefaultPacketExtension) presence.getExtension("urn:xmpp:belrito:userinfo");
				if ( extension != null )
				{
					String firstName = extension.getValue("firstname");
					String lastName = extension.getValue("lastname");
					String name = firstName + " " + lastName;
					guestOccupantNames.put(guest, name);
					ClientCommonApplication.getInstance().getXmppManager().addGuestForRoom(this.xmppRoom.getChat().getRoom(), guest, name);
				}

			}

			for ( PacketExtension packetExt : presence.getExtensions() )
			{
				if ( packetExt instanceof MUCUser )
				{
					MUCUser mucUser = (MUCUser) packetExt;
					if ( mucUser != null && mucUser.getItem() != null )
					{
						// Role trace: affiliation "owner" gives "owner" whatever the role;
						// otherwise a non-empty role such as "moderator" is kept; with neither,
						// "unknown" is stored.
						String occupantRole = "unknown";
						if ( "owner".equals(mucUser.getItem().getAffiliation()) )
						{
							occupantRole = "owner";
						}
						else if ( !TextUtils.isEmpty(mucUser.getItem().getRole()) )
						{
							occupantRole = mucUser.getItem().getRole();
						}
						occupantRoles.put(extractFrom(participant), occupantRole);
					}
				}
			}
			
			if ( !participant.equals(this.xmppRoom.getChat().getRoom()) )
			{
				this.joined(participant);
				if ( this.sessionId.equals(MockMSRPChatManager.getInstance().getOwnRoomId()) )
				{
					MockMSRPChatManager.getInstance().notifyOwnRoomJoined(this);
				}
			}
		}
	}

	public void addPendingMessage(String message)
	{
		this.pendingMessages.add(message);
	}
	
	public void removePendingMessage(String message)
	{
		this.pendingMessages.remove(message);
	}
	
	/**
	 * Synchronized so two resumes do not interleave sends. Each body is sent as a groupchat
	 * message from the configured user. A failure skips only that body, and sent bodies stay in
	 * the list until removePendingMessage is called.
	 */
	public synchronized void resumeSession()
	{
		if ( this.xmppRoom != null )
		{
			for ( String m : this.pendingMessages )
			{
				try
				{
					Message message = new Message(this.xmppRoom.getChat().getRoom(), Message.Type.groupchat);
					message.setBody(m);
					String from = XMPPConnector.getInstance(ClientCommonApplication.getInstance()).getConfig().getUser();
					message.setFrom(from);
		
					this.xmppRoom.getChat().sendMessage(message);
				} catch (Exception ex)
				{
	
				}
			}
		}
	}
	
	public Date getLastChatMessageTime()
	{
		return lastChatMessageTime;
	}

	public void setLastChatMessageTime(Date lastChatMessageTime)
	{
		this.lastChatMessageTime = lastChatMessageTime;
	}

	public boolean isGuestOccupant(String occupant)
	{
		return StringUtils.parseServer(occupant).equals(ClientCommonApplication.getInstance().getUCConfiguration().getGuestClientDomain());
	}
	
	/**
	 * Returns null when no name has been learned yet; hasGuestData tells these cases apart.
	 */
	public String getGuestOccupant(String occupant)
	{
		return guestOccupantNames.get(occupant);
	}
	
	public boolean hasGuestData(String occupant)
	{
		return guestOccupantNames.containsKey(occupant);
	}

	public boolean hasShownInChatMessage()
	{
		return hasShownInChatMessage;
	}

	public void setHasShownInChatMessage(boolean hasShownInChatMessage)
	{
		this.hasShownInChatMessage = hasShownInChatMessage;
	}

	/**
	 * Archives arbitrary content through the same path joined and left use, then refreshes the
	 * chat list and this room's history.
	 */
	@Override
	public void addSystemMessage(String content)
	{
		Message m = new Message();
		XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
		DBMessage message = xmppManager.createMessage(m.getPacketID(), content, sessionId, true, null, true);
		xmppManager.archiveMessageForRoom(message, sessionId);
		MockMSRPChatManager.getInstance().notifyChatChanged();
		MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, message);
	}
}
