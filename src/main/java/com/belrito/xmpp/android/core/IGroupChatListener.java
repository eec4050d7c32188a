package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

/**
 * Everything a group chat listens to on its room: rejected invitations, occupants' status
 * changes, subject changes and occupants' presence.
 */
public interface IGroupChatListener extends InvitationRejectionListener, ParticipantStatusListener, SubjectUpdatedListener,
        PacketListener {
}
