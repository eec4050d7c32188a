/*
 * Represents a one-to-one chat bound to one XMPP contact. The constructor fills the inherited
 * type, session id and title, and the overrides compare this chat with the chat manager's current
 * chat and send system messages to the manager under this session id.
 */
package com.belrito.android.common.chat;

import com.belrito.android.xmpp.XMPPContact;

public class SingleChatBean extends ChatBean {
    protected XMPPContact contact;

    /**
     * Takes the title from the contact's display name once, so a null contact throws here, and a
     * later setContact leaves the title unchanged.
     */
    public SingleChatBean(final String sessionID, final XMPPContact contact) {
        type = SINGLE_CHAT;
        this.sessionId = sessionID;
        title = contact.getDisplayName();
        this.contact = contact;
    }

    /**
     * @return the contact
     */
    public XMPPContact getContact() {
        return contact;
    }

    /**
     * @param contact the contact to set
     */
    public void setContact(final XMPPContact contact) {
        this.contact = contact;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SingleChatBean{");
        sb.append("parent=").append(super.toString());
        sb.append(", contact=").append(contact);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean isDifferentChat() {
        final ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();
        return currentChat == null
                || !(currentChat instanceof SingleChatBean)
                || !sessionId.equals(((SingleChatBean) currentChat).getSessionId());
    }

    @Override
    public void addSystemMessage(final String message) {
        MockMSRPChatManager.getInstance().addChatRecord(sessionId, true, message, true);
    }
}
