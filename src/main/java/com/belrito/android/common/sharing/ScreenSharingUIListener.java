package com.belrito.android.common.sharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.uss.IUssCallbacksListener;

/**
 * The screen that shows a chat's screen sharing, told by ScreenSharingController to show it (with
 * the listener for its start) or take it away (null), of its picture's ratio, and of its errors.
 */
public interface ScreenSharingUIListener {

	void handleCurrentScreenSharing(IUssCallbacksListener screenSharingListener, ChatBean chat);

	/**
	 * ratio is that of the shared picture in the named room.
	 */
	void onRatioUpdated(double ratio, String room);

	/**
	 * errorStringRes is the string resource of the message to show.
	 */
	void onSharingError(int errorStringRes, ChatBean chat);
}
