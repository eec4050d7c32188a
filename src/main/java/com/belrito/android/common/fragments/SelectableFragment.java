/*
 * Holds at most one SelectionListener and passes call-log and contact selections, and their
 * removal, on to it. Each forwarder does nothing while no listener is set, so subclasses may call
 * them at any time.
 */
package com.belrito.android.common.fragments;

import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;

/**
 * A card that tells its selection listener which entry it shows.
 */
public abstract class SelectableFragment extends BaseFragment {

    /**
     * Null until setSelectionListener is called; setting null stops the forwarding.
     */
    private SelectionListener selectionListener;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    protected void onSelectCallLog(CallLogInfo callLogInfo) {
        if (selectionListener != null) {
            selectionListener.onSelectCallLog(callLogInfo);
        }
    }

    protected void onRemoveCallLogSelection() {
        if (selectionListener != null) {
            selectionListener.onRemoveCallLogSelection();
        }
    }

    protected void onSelectContact(ContactInfo contactInfo) {
        if (selectionListener != null) {
            selectionListener.onSelectContact(contactInfo);
        }
    }

    protected void onRemoveContactSelection() {
        if (selectionListener != null) {
            selectionListener.onRemoveContactSelection();
        }
    }
}
