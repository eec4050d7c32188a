/*
 * Receives XMPP chat messages from Smack and routes each one, on its own worker thread, to a chat
 * record, a new chat, or the group-chat rejoin logic. Notifications are raised on the main thread.
 * processMessage waits briefly if the client is disconnected, then calls handleMessage, which
 * splits stanzas into error and chat types. For chat messages it first updates typing state. It
 * then resolves or creates the sender's contact and either records the message through
 * handleMessageDetails or goes through showXMPPChatInvitationReceived, which creates the chat bean
 * on the main looper before calling handleMessageDetails on another thread. handleMessageDetails
 * posts MESSAGE_RECEIVED to MyHandler, which chooses the notification, and one shared instance is
 * created lazily by getInstance.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.xo.worktime.R;

import java.net.HttpURLConnection;
import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

public class XMPPMessageUIListener implements MessageListener
{
    private final String TAG = Log.getTagClient(XMPPMessageUIListener.class);

    /**
     * Set only inside getInstance while holding objectMutex, and never reset to null in this
     * class.
     */
    private static volatile XMPPMessageUIListener instance = null;
    /**
     * The only what value MyHandler acts on; a message with any other value is ignored.
     */
    private final static int MESSAGE_RECEIVED = 2;
    /**
     * Bound to the main looper, so notification work runs on the UI thread even though messages
     * arrive on worker threads.
     */
    private MyHandler myHandler = null;
    private Context context;
    private static Object objectMutex = new Object();



    /**
     * This class extends android.os.Handler
     */
    private class MyHandler extends Handler
    {
        public MyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            if (MESSAGE_RECEIVED == msg.what)
            {
                // msg.obj is the three-element array built in handleMessageDetails: the contact,
                // the Smack message and the chat bean. Index 0 is used and index 1 is logged.
                Object[] objects = (Object[]) msg.obj;
                final AbstractContact mContact = (AbstractContact) objects[0];
                Log.d(TAG,"MESSAGE_RECEIVED toUserUri = " + objects[1]);
                SingleChatBean scb = null;
                // Only a single chat on screen can suppress the regular notification; a group chat
                // or no current chat leaves scb null.
                if (MockMSRPChatManager.getInstance().getCurrentChat() instanceof SingleChatBean)
                {
                    scb = (SingleChatBean) MockMSRPChatManager.getInstance().getCurrentChat();
                }

                // If the user is viewing this contact's single chat with the app focused, phones
                // show nothing and tablets get the tablet notification; otherwise a notification
                // for the sender URI is shown.
                if (null != scb
                        && scb.getContact().getUri().equals(((XMPPContact) mContact).getUri())
                        && ClientCommonApplication.getInstance().hasFocus())
                {
                    if (ClientCommonApplication.getInstance().isTablet())
                    {
                        ClientCommonApplication.getInstance().getAppNotificationManager().showTabletXMPPMessageNotification();
                    }
                }
                else
                {
                    ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(((XMPPContact) mContact).getUri());
                }
            }
        }
    }



    private XMPPMessageUIListener(final Context context)
    {
        this.context = context;
        // Using the main looper makes handleMessage run on the UI thread whichever thread calls
        // sendMessage.
        myHandler = new MyHandler(Looper.getMainLooper());
    }

    /**
     * Get instance from XMPPMessageUIListener
     * 
     * @param context
     *            the context
     * @return the XMPPMessageUIListener instance
     */
    public static XMPPMessageUIListener getInstance(Context context)
    {

        // This first check has no lock; the field is volatile, so an instance seen here is fully
        // built. Every call replaces the stored context with the caller's, even when the
        // instance already exists.
        if (null != instance)
        {
            instance.setContext(context);
            return instance;
        }
        synchronized (objectMutex)
        {
            // Another thread may have created the instance between the unlocked check and taking
            // the lock.
            if (null != instance)
            {
                instance.setContext(context);
                return instance;
            }
            // Always true here, because the check above returns when an instance exists.
            if (null == instance)
            {
                instance = new XMPPMessageUIListener(context);
            }
        }

        return instance;
    }

    /**
     * set context from XMPPMessageUIListener
     * 
     * @param context
     *            the context
     */
    private void setContext(Context context)
    {
        this.context = context;
    }

    

    /**
     * Process the Message
     * 
     * @param xmppChat
     *            Chat
     * @param message
     *            Message
     */
    @Override
    public void processMessage(final Chat xmppChat, final Message message)
    {
        // Each incoming message gets its own thread so the sleep and lookups don't hold up the
        // caller, and messages on separate threads may finish in any order.
        new Thread()
        {
            public void run()
            {
                // Waits two seconds once if disconnected, then goes on without checking the
                // connection again; an interrupt only ends the wait early.
                if(!ClientCommonApplication.getInstance().isXmppConnected())
                {
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                
                Log.started(TAG, "processMessage()#started");
                XMPPMessageUIListener.this.handleMessage(xmppChat, message);
                Log.finished(TAG, "processMessage()#finished");
            }
        }.start();
    }

    private void handleMessage(final Chat xmppChat, final Message message)
    {

        // Error stanzas go to the group-chat rejoin logic. Chat messages are processed. All other
        // types are dropped without action.
        if (message.getType() == Message.Type.error)
        {
            handleErrorMessage(message);
        }
        else if (message.getType() == Message.Type.chat)
        {
            ClientCommonApplication mApp = ClientCommonApplication.getInstance();
            XmppManager mXmppManager = mApp.getXmppManager();
            // The participant may carry a resource, as in "user@host/phone"; splitting on "/"
            // keeps "user@host" for contact and chat lookups.
            String fromUserUri = xmppChat.getParticipant();

            if (null != fromUserUri && fromUserUri.contains("/"))
            {
                fromUserUri = fromUserUri.split("/")[0];
            }

            // Runs before the body check, so a body-less message carrying only a chat-state
            // element still updates the typing state.
            handleTypingNotification(message, mXmppManager.getTypingNotificationListener(), fromUserUri);
            if (!TextUtils.isEmpty(message.getBody()))
            {
                // An unknown sender gets a contact built from the participant address; if that
                // also fails, the message is dropped.
                XMPPContact contact = mApp.getXmppContactManager().findContactByXmppUri(fromUserUri);
                boolean createContactFromParticipant = false;
                if(contact == null)
                {
                    Log.d(TAG, String.format("processMessage# there is no contact in a contacts list with uri = %s, try to create contact from chat participant ...", fromUserUri));
                    contact = mApp.getXmppContactManager().createContactFromParticipant(fromUserUri);
                    createContactFromParticipant = true;
                    if(contact == null)
                    {
                        Log.d(TAG, String.format("processMessage# create contact from participant with uri = %s failed ...", fromUserUri));
                        return;
                    }
                }
                
                // Looked up by the contact's URI, and anything other than a single chat is nulled
                // so it takes the invitation path below.
                ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());
                // only single chats are handled directly here
                if (!(chatBean instanceof SingleChatBean))
                {
                    chatBean = null;
                }
                
                
                // A new chat is announced when no chat exists for the sender and either the Smack
                // chat is closed or the contact was just created.
                if ((MockMSRPChatManager.getInstance().findChatByXmppUri(fromUserUri)) == null
                        && (mXmppManager.isClosedChat(xmppChat) || createContactFromParticipant))
                {
                 
                    // another case: create chat
                    mXmppManager.notifyNewChat(xmppChat, false);
                    // A freshly created contact passes the incoming Smack chat itself; otherwise
                    // the manager's active chat for the contact URI is used.
                    if (createContactFromParticipant)
                    {
                        showXMPPChatInvitationReceived(message, xmppChat, contact);
                    }
                    else
                    {
                        showXMPPChatInvitationReceived(message, mXmppManager.getActiveChat(contact.getUri()), contact);
                    }
                }

                else if (chatBean != null && chatBean.getChat() != null)
                {
                    // regular chat message
                    handleMessageDetails(message,  mApp, contact, chatBean);
                }
                else
                {
                    // Fallback for a missing or non-single chat, or one with no Smack chat; the
                    // invitation path creates a bean if none is found.
                    showXMPPChatInvitationReceived(message, mXmppManager.getActiveChat(contact.getUri()), contact);
                }
            }
        }

    }

    private void handleMessageDetails(Message message,  ClientCommonApplication mApp, XMPPContact contact,  ChatBean chatBean)
    {
        // Controls both the unread flag and whether MESSAGE_RECEIVED is posted to MyHandler.
        boolean needToShowToast = true;
        boolean isApplicationRunForeground = ClientCommonApplication.getInstance().hasFocus();

        String body = message.getBody();
        boolean isSystemData = false;
        // A body starting with this prefix is screen-sharing data, not text. A licensed tablet
        // stores it and shows share_started. On other devices an empty room-ip is ignored, and
        // anything else becomes a share_error system record with no notification.
        if (body.startsWith("<uss-share><room-ip>"))
        {
            if (ClientCommonApplication.getInstance().isTablet() && LicenseManager.getInstance().isScreenSharingLicensed())
            {
                chatBean.setScreenSharingInfo(body);

                // If the bean holds no sharing info after setScreenSharingInfo, the message is
                // dropped.
                if (!chatBean.hasScreenSharingInfo())
                {
                    Log.d(TAG, "[screen-sharing] groupChat processPacket tablet skipped");
                    return;
                }
                else
                {
                    Log.d(TAG, "[screen-sharing] groupChat processPacket tablet started");
                    body = ClientCommonApplication.getInstance().getString(R.string.share_started);
                    MockMSRPChatManager.getInstance().notifyScreenSharingInfoReceived(chatBean);
                    isSystemData = true;
                    // No notification when the app is in front and this chat is the one on screen.
                    if (isApplicationRunForeground && chatBean.equals(MockMSRPChatManager.getInstance().getCurrentChat()))
                    {
                        needToShowToast = false;
                    }
                }
            }
            else
            {
                // do not distinguish first and second information about
                // screen sharing
                if (body.contains("<room-ip></room-ip>"))
                {
                    return;
                }
                isSystemData = true;
                needToShowToast = false;
                body = ClientCommonApplication.getInstance().getString(R.string.share_error);
            }
        }
        else if (body.startsWith("<share>"))
        {
            // Bodies starting with "<share>" are dropped entirely.
            return;
        }
        // chatBean is null only when reached from the invitation path and createChatBean returned
        // null.
        if (chatBean != null)
        {
            // System data doesn't replace the last-message preview or its time.
            if (!isSystemData)
            {
                chatBean.setLastMessage(body);
                chatBean.setLastMessageTime(new Date());
            }
            // Marked unread when a notification is due and either another chat is on screen or the
            // app is not in front.
            if(needToShowToast && (chatBean.isDifferentChat() || !isApplicationRunForeground))
            {
                chatBean.setHaveNewMessage();
            }
            
            
            // The record is stored only while connected, but listeners are told the chat changed
            // either way.
            if (mApp.isXmppConnected())
            {
                MockMSRPChatManager.getInstance().addChatRecord(contact.getUri(), true, body, isSystemData);
            }
            MockMSRPChatManager.getInstance().notifyChatChanged();
            if(needToShowToast)
            {
                // The array order must match the index reads in MyHandler, where index 0 is the
                // contact.
                android.os.Message msg = new android.os.Message();
                msg.what = MESSAGE_RECEIVED;
                msg.obj = new Object[]
                {
                    contact, message, chatBean
                };
                myHandler.sendMessage(msg);
            }
        }
        else if (mApp.isXmppConnected())
        {
            // With no bean, the record is stored without a change notification.
            MockMSRPChatManager.getInstance().addChatRecordNoNotify(contact.getUri(), true, body, isSystemData);
        }
    }

    private void handleErrorMessage(Message message)
    {
        // A 403 or 404 error from a joined group chat causes the room to be queued as pending,
        // left, and joined again one second later.
        int errorCode = message.getError().getCode();
        if (errorCode == HttpURLConnection.HTTP_FORBIDDEN || errorCode == HttpURLConnection.HTTP_NOT_FOUND)
        {
            final String jid = message.getFrom();
            ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(jid);
            if (MockMSRPChatManager.getInstance().isJoinedGroupChat(chatBean))
            {
                MockMSRPChatManager.getInstance().addPendingChatBean((GroupChatBean)chatBean);


                ((GroupChatBean)chatBean).leaveRoom();

                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // The rejoin runs one second after leaving, off the calling thread; an
                            // interrupt only shortens the delay.
                            Thread.sleep(1000);

                        }
                        catch (InterruptedException e)
                        {
                        }
                        // The address is the error stanza's sender, the same one used for the chat
                        // lookup above.
                        ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(jid);
                    }
                }.start();
            }
        }
    }
    
    
    
    
    

    private void showXMPPChatInvitationReceived(final Message message, final Chat xmppChat, final XMPPContact contact)
    {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // While disconnected nothing is done, so the message is dropped.
        if (app.isXmppConnected())
        {
            // Chat bean lookup and creation run on the main thread, and handleMessageDetails then
            // runs on a new worker thread.
            Handler mHandler = new Handler(ClientCommonApplication.getInstance().getMainLooper());
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());
                    if (chatBean == null)
                    {
                        chatBean = MockMSRPChatManager.getInstance().createChatBean(contact, xmppChat);
                    }
                    if (chatBean != null)
                    {
                        // This background notification comes in addition to any that
                        // handleMessageDetails later posts through MyHandler.
                        if (app.isAppRunAtBackground())
                        {
                            app.getAppNotificationManager().showXMPPMessageNotification(contact.getUri());
                        }

                    }
                   
                    // Copied into a final local so the inner thread class can read it.
                    final ChatBean bean = chatBean;
                    new Thread()
                    {
                        public void run()
                        {
                            handleMessageDetails(message,  app, contact, bean);
                        }
                        
                    }.start();
                }
            });
        }
    }

    private void handleTypingNotification(Message message,  INotificationListener mTypingNotificationListener, String fromUserUri)
    {
        if (mTypingNotificationListener != null
                && ClientCommonApplication.getInstance().getUCConfiguration().isChatTypingNotificationsEnabled())
        {
            // Matches the element name in the serialized XML; composing is checked first, and if
            // neither element is present the listener is not called.
            if (message.toXML().contains((new ComposingPacketExtension()).getElementName()))
            {
                mTypingNotificationListener.onTypingNotification(fromUserUri);
            }

            else if (message.toXML().contains((new ActivePacketExtension()).getElementName()))
            {
                mTypingNotificationListener.onTypingNotificationCanceled(fromUserUri);
            }
        }
    }

}
