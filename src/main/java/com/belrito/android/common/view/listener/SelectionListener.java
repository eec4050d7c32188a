package com.belrito.android.common.view.listener;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;

/**
 * Told which entry a card shows, so that the list beside it marks that entry.
 */
public interface SelectionListener {

	void onSelectCallLog(CallLogInfo callLogInfo);

	void onRemoveCallLogSelection();

	void onSelectContact(ContactInfo contactInfo);

	void onRemoveContactSelection();
}
