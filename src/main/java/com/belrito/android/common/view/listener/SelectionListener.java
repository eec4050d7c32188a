package com.belrito.android.common.view.listener;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;

/**
 * Told which entry a card or the communication screen shows, so that the list beside it marks
 * that entry.
 */
public interface SelectionListener {

	/**
	 * Each select has a remove of the same kind that clears the list's mark.
	 */
	void onSelectCallLog(CallLogInfo callLogInfo);

	void onRemoveCallLogSelection();

	void onSelectContact(ContactInfo contactInfo);

	void onRemoveContactSelection();

	void onSelectChat(ChatBean chat);

	void onRemoveChatSelection();

	void onSelectCurrentCall(Call call);

	void onRemoveCallSelection();
}
