package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.xmpp.XmppTesting;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.xo.worktime.R;
import com.xo.worktime.ShadowTPJniManager;
import com.xo.worktime.SipLogin;
import com.xo.worktime.XmppServerStub;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The communication screen on the main screen: the chat page, opened from a contact. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommunicationFragmentTest {

	final ClientCommonApplication app = ClientCommonApplication.getInstance();
	XmppServerStub xmpp;
	XsiServerStandIn xsi;
	ShadowTPJniManager stack;
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		xmpp = XmppTesting.startServer();
		xsi = XsiLogin.start();
		MockMSRPChatManager.getInstance().clear();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		stack = SipLogin.connect(SipLogin.ACCOUNT + XmppTesting.settings(xmpp, xmpp.getPort(), "alice", "alice-pw"));
		XmppTesting.connect();
		app.setLoggedIn(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void tearDown() {
		xmpp.stop();
		xsi.stop();
	}

	/** The communication screen shown, or null. */
	CommunicationFragment communication() {
		return (CommunicationFragment) main.getSupportFragmentManager().findFragmentById(R.id.card_container);
	}

	/** Long-presses bob in the roster and chooses the entry of the menu. */
	void contactMenu(String entry) throws Exception {
		ContactTabFragment tab = (ContactTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.contacts_container);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contactExpandableListView);
		XmppTesting.await(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		long position = ExpandableListView.getPackedPositionForChild(list.getExpandableListAdapter().getGroupCount() - 1, 0);
		tab.onCreateContextMenu(null, list, new ExpandableListView.ExpandableListContextMenuInfo(null, position, 0));
		ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(entry)) {
				menu.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(entry + " not offered");
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void chatFromAContactShowsSendsAndReceivesItsMessagesAndIsRead() throws Exception {
		XmppTesting.Watcher bob = new XmppTesting.Watcher(xmpp, "bob", "bob-pw", "alice");
		BlockingQueue<String> toBob = new LinkedBlockingQueue<String>();
		bob.connection.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((c, m) -> toBob.add(m.getBody())));
		MockMSRPChatManager.getInstance().addChatRecord("bob@example.org", true, "earlier", false);

		contactMenu("Chat");
		XmppTesting.await(() -> communication() != null && communication().isChatFragmentVisible()
				&& communication().getChatFragment().getView() != null);
		ChatFragment page = communication().getChatFragment();
		ChatBean chat = page.getCurrentChatBean();
		assertEquals("bob@example.org", chat.getSessionId());
		ListView messages = (ListView) page.getView().findViewById(R.id.chat_messages);
		assertEquals("Bob Builder: earlier", messages.getAdapter().getItem(0));

		((EditText) page.getView().findViewById(R.id.chat_input)).setText("hi bob");
		page.getView().findViewById(R.id.chat_send).performClick();
		assertEquals("hi bob", toBob.poll(20, TimeUnit.SECONDS));
		XmppTesting.await(() -> messages.getAdapter().getCount() == 2);
		assertEquals("Me: hi bob", messages.getAdapter().getItem(1));

		bob.connection.getChatManager().createChat("alice@example.org", null).sendMessage("hello alice");
		XmppTesting.await(() -> messages.getAdapter().getCount() == 3);
		assertEquals("Bob Builder: hello alice", messages.getAdapter().getItem(2));
		assertEquals(0, chat.getNewMessageCount());
		assertTrue(!MockMSRPChatManager.getInstance().haveMsgNotRead());
		bob.connection.disconnect();

		main.onBackPressed();
		XmppTesting.await(() -> communication() == null);
	}
}
