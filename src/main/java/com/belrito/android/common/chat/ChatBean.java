/*
 * Holds the shared state of a chat list entry: session id, title, last message and time, unread
 * count, screen-sharing info and the Smack Chat, with subclasses supplying system messages and the
 * isDifferentChat test. Equality and hashing use only the session id and exact class, and
 * compareTo puts chats with unread messages first, then the newest message time, then session id.
 */
package com.belrito.android.common.chat;

import java.util.Date;

import org.jivesoftware.smack.Chat;

public abstract class ChatBean implements Comparable<ChatBean> {

  public static final int SINGLE_CHAT = 1;
  public static final int GROUP_CHAT = 2;

  public static final String SHARING_LINK_MAIN_TAG = "<uss-share><room-ip>";
  public static final String SHARING_LINK_IGNORE_TAG = "<room-ip></room-ip>";

  /**
   * getChatType returns SINGLE_CHAT unless a subclass assigns this field.
   */
  protected int type = SINGLE_CHAT;

  protected String sessionId;
  private String lastMessage;

  protected Date lastMessageTime;
  protected String title;
  private ScreenSharingInfo sharingInfo = new ScreenSharingInfo();
  private boolean hasActiveSharing;
  private Chat chat;
  /**
   * Grows by one per setHaveNewMessage call and drops to zero on clearNewMessageCount; compareTo
   * only tests whether it is above zero.
   */
  protected int newMessageCount = 0;

  public String getSessionId() {
    return sessionId;
  }

  public String getLastMessage() {
    return lastMessage;
  }

  public void setLastMessage(String lastMessage) {
    this.lastMessage = lastMessage;
  }

  public Date getLastMessageTime() {
    return lastMessageTime;
  }

  public void setLastMessageTime(Date lastMessageTime) {
    this.lastMessageTime = lastMessageTime;
  }

  public String getTitle() {
    return title;
  }

  public abstract void addSystemMessage(String message);

  public abstract boolean isDifferentChat();

  public boolean hasScreenSharingInfo() {
    return sharingInfo.hasScreenSharing();
  }

  public ScreenSharingInfo getScreenSharingInfo() {
    return sharingInfo;
  }

  public void setScreenSharingInfo(String stringValue) {
    sharingInfo.set(stringValue);
  }

  public void clearScreenSharingInfo() {
    sharingInfo.clear();
  }

  public boolean hasActiveSharing() {
    return hasActiveSharing;
  }

  public void setActiveSharing(boolean hasActiveSharing) {
    this.hasActiveSharing = hasActiveSharing;
  }

  public Chat getChat() {
    return chat;
  }

  public void setChat(Chat chat) {
    this.chat = chat;
  }

  public int getNewMessageCount() {
    return newMessageCount;
  }

  public void setHaveNewMessage() {
    newMessageCount++;
  }

  public void clearNewMessageCount() {
    newMessageCount = 0;
  }

  public int getChatType() {
    return type;
  }

  @Override
  public String toString() {
    return "ChatBean{" + "type=" + type + ", sessionId='" + sessionId + '\'' + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ChatBean chatBean = (ChatBean) o;
    if (sessionId == null) {
      if (chatBean.sessionId != null) return false;
    } else if (!sessionId.equals(chatBean.sessionId)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = sessionId == null ? 0 : sessionId.hashCode();
    // A null session id hashes to 31; equal ids give equal hashes, matching equals.
    result = 31 + result;
    return result;
  }

  @Override
  public int compareTo(ChatBean another) {
    // Returns 0 only for equal non-null session ids, so two distinct chats never compare as equal.
    if (this.sessionId != null && this.sessionId.equals(another.sessionId)) {
      return 0;
    }
    int result;
    boolean anotherContainUnreadMessages = another.newMessageCount > 0;
    boolean thisContainUnreadMessages = newMessageCount > 0;
    if (anotherContainUnreadMessages == thisContainUnreadMessages) {
      // without message times we compare by session id
      if (lastMessageTime == null && another.lastMessageTime == null) {
        // Case-insensitive order first; for "abc" against "ABC" that gives 0, and the
        // case-sensitive tie-break then returns a positive value ('a' is 97, 'A' is 65), putting
        // "ABC" first.
        result = sessionId.compareToIgnoreCase(another.sessionId);
        if (result == 0) { // for case if ignore case returns 0
          result = sessionId.compareTo(another.sessionId);
        }
      } else {
        // Negating puts the newer time first: this at 10:00 against another at 09:00 compares as
        // positive, negated to -1, so this sorts first; a chat with a time sorts before one
        // without.
        result =
            lastMessageTime != null
                ? (another.lastMessageTime == null ? -1 : -lastMessageTime.compareTo(another.lastMessageTime))
                : 1;
        // equal message times are ordered by session id, as only equal ids compare as 0
        if (result == 0) {
          result = sessionId.compareTo(another.sessionId);
        }
      }
    } else {
      // chats with unread messages go first
      result = anotherContainUnreadMessages ? 1 : -1;
    }
    return result;
  }
}
