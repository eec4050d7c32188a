package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.tab.AbstractCallHistoryTab;

/**
 * Opens the card of a call log entry.
 */
public interface OnShowCallLogContactCardListener {

	/**
	 * tab is the history tab on which the entry was chosen.
	 */
	void onShowCallLogContactCard(AbstractCallHistoryTab tab, CallLogInfo callLogInfo);
}
