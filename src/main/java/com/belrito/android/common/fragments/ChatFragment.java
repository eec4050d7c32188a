/*
 * Keeps the chat handed to setChat and rebuilds the message list from MockMSRPChatManager's
 * records when the chat is set, when the view is created and when the manager reports a change in
 * that chat's history. The fragment listens to the manager from onViewCreated to onDestroyView.
 * Sending runs on a new thread, and the options menu comes from ChatMenuUtils.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ChatEventListener;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.database.DBMessage;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPException;

/**
 * The chat page of the communication screen: the chat's stored messages, a field and a send
 * button. A message that arrives while the page is shown is read at once; a screen sharing
 * invitation of the chat goes to the communication screen.
 */
public class ChatFragment extends BaseFragment implements ChatEventListener {

	private static final String TAG = Log.getTagUI(ChatFragment.class);

	private ChatBean chat;

	private ArrayAdapter<CharSequence> messages;

	private EditText input;

	private View indicatorMargin;

	private LinearLayout focusPool;

	public void setChat(ChatBean chat) {
		// Can come before the view exists; showMessages then returns early and onViewCreated draws
		// the messages.
		this.chat = chat;
		showMessages();
	}

	public ChatBean getCurrentChatBean() {
		return chat;
	}

	/** Leaves room above the messages for the page indicator while there are several pages. */
	public void setPageIndicatorMarginVisibility(boolean visible) {
		if (indicatorMargin != null) {
			indicatorMargin.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Holds CharSequence so that system lines can be the styled text of Html.fromHtml.
		messages = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1);
		((ListView) view.findViewById(R.id.chat_messages)).setAdapter(messages);
		input = (EditText) view.findViewById(R.id.chat_input);
		indicatorMargin = view.findViewById(R.id.page_indicator_margin);
		focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
		view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a field of spaces sends nothing.
				send(input.getText().toString().trim());
			}
		});
		// Listens for as long as the view exists.
		MockMSRPChatManager.getInstance().addChatEventListener(this);
		showMessages();
	}

	@Override
	public void onDestroyView() {
		MockMSRPChatManager.getInstance().removeChatEventListener(this);
		super.onDestroyView();
	}

	private void showMessages() {
		if (messages == null || chat == null || getView() == null) {
			return;
		}
		final boolean room = chat instanceof GroupChatBean;
		((TextView) getView().findViewById(R.id.chat_title)).setText(room ? ((GroupChatBean) chat).getRoomName(getActivity()) : chat.getTitle());
		// The whole list is rebuilt on each call.
		messages.clear();
		for (DBMessage message : MockMSRPChatManager.getInstance().getChatRecords(chat)) {
			// A room's line is from the occupant it names; a system line is marked up.
			String from = message.isSystem() ? "*" : !message.isReceived() ? getString(R.string.chat_me) : room ? message.getUserId() : chat.getTitle();
			// E.g. a sent message "hi" is formatted with the chat_me string as its sender.
			String line = getString(R.string.chat_line, from, message.getMessage());
			messages.add(message.isSystem() ? Html.fromHtml(line) : line);
		}
		// The menu depends on the chat, so it is refreshed after each redraw.
		updateToolbar();
	}

	/**
	 * Sends the text: a one-to-one message is stored as sent; a room's message is stored when the
	 * room echoes it.
	 */
	private void send(final String text) {
		if (TextUtils.isEmpty(text) || chat == null) {
			return;
		}
		// The field clears at once; a failed send is only logged and the text is not put back.
		input.setText("");
		// Captured, so a setChat during the send does not change where the text goes.
		final ChatBean target = chat;
		// The send runs on a new thread, away from the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					if (target instanceof GroupChatBean) {
						((GroupChatBean) target).addPendingMessage(text);
						((GroupChatBean) target).getXmppRoom().getChat().sendMessage(text);
					} else {
						target.getChat().sendMessage(text);
						// Stored only after sendMessage returns; when it throws XMPPException no
						// record is added.
						MockMSRPChatManager.getInstance().addChatRecord(target.getSessionId(), false, text, false);
					}
				} catch (XMPPException e) {
					Log.e(TAG, "send failed", e);
				}
			}
		}.start();
	}

	@Override
	public void onChatChanged() {
		updateToolbar();
	}

	/** A message of this chat shows; on the page shown it is read at once. */
	@Override
	public void onChatHistoryChanged(ChatBean changed, DBMessage message) {
		// Changes in other chats are ignored.
		if (chat == null || !chat.equals(changed)) {
			return;
		}
		showMessages();
		Fragment parent = getParentFragment();
		// Messages are marked read only while this page is resumed and the communication screen
		// shows it; otherwise the new message count stays.
		if (isResumed() && parent instanceof CommunicationFragment && ((CommunicationFragment) parent).isChatFragmentVisible()) {
			chat.clearNewMessageCount();
			ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
			MockMSRPChatManager.getInstance().removeNotificationUri(chat.getSessionId());
			((CommunicationFragment) parent).updateChatMessageCount();
		}
	}

	@Override
	public void onScreenSharingInfoReceived(ChatBean changed) {
		// Forwarded for any chat; the communication screen handles it.
		if (getParentFragment() instanceof CommunicationFragment) {
			((CommunicationFragment) getParentFragment()).handleScreenSharingInfoReceived(changed);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.xmpp_chat_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		ChatMenuUtils.onPrepareOptionsMenu(menu, chat, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ChatMenuUtils.handleCallItemSelected(item, chat, getActivity()) || super.onOptionsItemSelected(item);
	}

	@Override
	protected View getFocusPool() {
		return focusPool;
	}

	@Override
	public void updateToolbar() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}
}
