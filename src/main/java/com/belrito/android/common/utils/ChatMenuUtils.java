package com.belrito.android.common.utils;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The call items of a chat's menu: a voice and (when licensed) a video call to the partner of a
 * one-to-one chat, at its SIP address, while no call is on.
 */
public final class ChatMenuUtils {

	private ChatMenuUtils() {
	}

	public static void onPrepareOptionsMenu(Menu menu, ChatBean chat, boolean canCall) {
		MenuItem voice = menu.findItem(R.id.chat_voice_call);
		MenuItem video = menu.findItem(R.id.chat_video_call);
		// A menu without both call items is left as it is.
		if (voice == null || video == null) {
			return;
		}
		// Only the partner of a one-to-one chat can be called, and only while no call is on.
		boolean callable = canCall && chat instanceof SingleChatBean
				&& !ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isCurrentlyCalling();
		voice.setVisible(callable);
		// The video item also needs the video licence.
		video.setVisible(callable && LicenseManager.getInstance().isVideoLicensed());
	}

	/** @return true when the item was a call item of the chat */
	public static boolean handleCallItemSelected(MenuItem item, ChatBean chat, FragmentActivity activity) {
		// In any other chat no item is handled here, so the caller handles the item itself.
		if (!(chat instanceof SingleChatBean)) {
			return false;
		}
		// The call goes to the contact's SIP URI.
		String number = ((SingleChatBean) chat).getContact().getSipUri();
		if (item.getItemId() == R.id.chat_voice_call) {
			new CallHelper(activity).makeVoiceCall(number, CallSettings.getInstance().getOutgoingCallOption());
			return true;
		}
		if (item.getItemId() == R.id.chat_video_call) {
			new CallHelper(activity).makeVideoCall(number);
			return true;
		}
		return false;
	}
}
