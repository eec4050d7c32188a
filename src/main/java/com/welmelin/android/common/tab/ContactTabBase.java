package com.welmelin.android.common.tab;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.fragments.BaseFragment;
import com.belrito.android.common.listener.ContactDataChangedListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The base of the contacts tab. Its handler refreshes the contact list on message 1, which any
 * thread may send, and which a change of the XMPP contacts sends; it keeps the long-press menu and
 * runs the commands chosen there for a contact.
 */
public abstract class ContactTabBase extends BaseFragment implements ContactDataChangedListener {

    protected ThemedAlertDialog contextMenu;

    /**
     * The handler runs on the main thread, so message 1 may be sent from any thread and the
     * refresh still runs on the UI thread. The listener stays registered from onCreate to
     * onDestroy, which outlives the view, so the getView() check skips refreshes that arrive while
     * there is no view.
     */
    protected final Handler contactHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && getView() != null) {
                refreshContactList(false);
            }
        }
    };

    protected abstract int onGetLayoutResId();

    protected abstract void onStartChat(AbstractContact contact);

    protected abstract void onInitControls();

    protected abstract void refreshContactList(boolean shouldExpandGroups);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is paired with the removal in onDestroy, so the contact manager holds this fragment
        // only while it exists. Each created fragment registers once.
        ClientCommonApplication.getInstance().getXmppContactManager().addContactDataChangedListener(this);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before super.onDestroy(), so no change notice arrives for a
        // fragment that is being destroyed.
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactDataChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses set up their controls here, once the view exists and can be searched.
        onInitControls();
    }

    @Override
    public void onContactDataChanged() {
        // This may be called from any thread; the message moves the refresh onto the main thread.
        contactHandler.sendEmptyMessage(1);
    }

    /** Shows the contact list afresh, with every group open. */
    public void onRefresh() {
        refreshContactList(true);
    }

    /** Releases what the tab shows; the next refresh builds it again. */
    public void onClear() {
        dismissContextMenu();
    }

    public void onTabUnselected() {
        dismissContextMenu();
    }

    protected boolean hasContextMenu() {
        // A menu that was built but is not showing counts as no menu.
        return contextMenu != null && contextMenu.isShowing();
    }

    protected void dismissContextMenu() {
        if (contextMenu != null) {
            contextMenu.dismiss();
            // The field is cleared, so a second dismiss does nothing and hasContextMenu() stays
            // false until a new menu is set.
            contextMenu = null;
        }
    }

    /**
     * Runs a command of the long-press menu: 1000 voice and 1012 video call (an address book
     * contact at its priority number, others at their SIP address), 1002 chat, 1005 remove, 1014
     * and 1015 subscribe to and unsubscribe from the presence of an XMPP contact, 1021 join its
     * room.
     */
    protected void onContactCommand(AbstractContact contact, int command) {
        XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        // The number is worked out for every command, but only 1000 and 1012 use it.
        String number = contact instanceof ExtendedContact ? ((ExtendedContact) contact).getPriorityNumber()
                : contact.getSipUri();
        switch (command) {
            case 1000:
                new CallHelper(getActivity()).makeVoiceCall(number, CallSettings.getInstance().getOutgoingCallOption());
                break;
            case 1012:
                new CallHelper(getActivity()).makeVideoCall(number);
                break;
            case 1002:
                onStartChat(contact);
                break;
            case 1005:
                contactManager.removeContact(contact);
                break;
            case 1014:
            case 1015:
                // Only an XMPPContact may reach 1014 and 1015; any other type throws
                // ClassCastException. The same holds for 1021 below.
                contactManager.subscribe((XMPPContact) contact, command == 1014);
                break;
            case 1021:
                // The room id is read on the calling thread before the worker starts. The join
                // runs off the main thread.
                final String room = ((XMPPContact) contact).getMyRoomId();
                new Thread() {
                    @Override
                    public void run() {
                        ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(room);
                    }
                }.start();
                break;
            default:
                // Unknown commands are ignored.
                break;
        }
    }
}
