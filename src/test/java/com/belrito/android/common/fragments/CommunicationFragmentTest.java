/*
 * Drives the communication fragment of the main screen under Robolectric with a local XMPP server,
 * an XSI server and a SIP stack shadow: chats opened from the roster or a notification, group
 * rooms, placed and incoming calls with their controls, overflow and audio sources, and screen
 * sharing on a tablet. setUp connects SIP and XMPP, marks the app logged in and builds
 * MainActivity. Helpers act the way a user would: contactMenu and choose click dialog entries,
 * launch and tapChatNotification route started intents through LauncherActivity into the existing
 * main screen, and button finds call control slots.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sharing.ScreenSharingFragment;
import com.belrito.android.xmpp.XmppTesting;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.xo.worktime.R;
import com.xo.worktime.ShadowTPJniManager;
import com.xo.worktime.SipLogin;
import com.xo.worktime.XmppServerStub;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The communication screen on the main screen: the chat page opened from a contact, the call page
 * of a call placed to a contact or received, with the call controls, the overflow and the audio
 * sources; on a tablet, the screen sharing of a chat.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommunicationFragmentTest {

	final ClientCommonApplication app = ClientCommonApplication.getInstance();
	XmppServerStub xmpp;
	XsiServerStandIn xsi;
	ShadowTPJniManager stack;
	/**
	 * The tests look for the chat notification under id 3 in this manager.
	 */
	final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		xmpp = XmppTesting.startServer();
		xsi = XsiLogin.start();
		// The chat manager is a single instance for the whole run, so chats and records left by an
		// earlier test are cleared first.
		MockMSRPChatManager.getInstance().clear();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		// SIP connects with the account settings, the XMPP server's address and credentials, and
		// screen sharing enabled; the returned stack shadow lets the tests ring calls, read
		// far-end states and hang up.
		stack = SipLogin.connect(SipLogin.ACCOUNT + XmppTesting.settings(xmpp, xmpp.getPort(), "alice", "alice-pw")
				+ "<screenSharingEnabled>true</screenSharingEnabled>");
		XmppTesting.connect();
		// The logged-in flag is set directly, with no form login, before MainActivity is built.
		app.setLoggedIn(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void tearDown() {
		// LicenseManager outlives the test, so a licence turned on by the screen sharing test is
		// turned off again.
		LicenseManager.getInstance().setScreenSharingLicensed(false);
		xmpp.stop();
		xsi.stop();
	}

	/** The communication screen shown, or null. */
	CommunicationFragment communication() {
		// The fragment in the card container, null while no chat or call page is open, which is
		// how the tests check that a page has closed.
		return (CommunicationFragment) main.getSupportFragmentManager().findFragmentById(R.id.card_container);
	}

	/** Long-presses bob in the roster and chooses the entry of the menu. */
	void contactMenu(String entry) throws InterruptedException {
		ContactTabFragment tab = (ContactTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.contacts_container);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contactExpandableListView);
		XmppTesting.await(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		// Packs the first child of the last roster group into an expandable list position, the
		// entry the tests long-press.
		long position = ExpandableListView.getPackedPositionForChild(list.getExpandableListAdapter().getGroupCount() - 1, 0);
		// Calls the context menu handler directly with no menu and a built menu info; its entries
		// then appear as a list in the latest dialog, which is searched below.
		tab.onCreateContextMenu(null, list, new ExpandableListView.ExpandableListContextMenuInfo(null, position, 0));
		ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(entry)) {
				menu.performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no entry's text matches exactly.
		throw new AssertionError(entry + " not offered");
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first: the view itself first, then each child in order; the first match is
		// returned, and null means the tree has none.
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

	/** Chooses the entry of the list of the dialog shown last. */
	static void choose(String entry) {
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(entry)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(entry + " not offered");
	}

	/** The launcher hands the intent that the app started on to the main screen. */
	void launch() throws InterruptedException {
		// A placed or received call makes the app start an activity from its own context; the
		// intent is awaited, then taken off the queue.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		open(shadowOf(app).getNextStartedActivity());
	}

	void open(Intent started) {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, started).setup().get();
		// The launcher turns the intent into one for the main screen, which reaches the existing
		// MainActivity as a new intent rather than building another activity.
		controller.newIntent(shadowOf(launcher).getNextStartedActivity());
	}

	/** Taps the chat notification once it shows. */
	void tapChatNotification() throws InterruptedException {
		await(() -> shadowOf(notifications).getNotification(3) != null);
		// The notification's content PendingIntent keeps the intent it would start; that intent is
		// opened through the launcher as a tap would be.
		open(shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntent());
	}

	/** The lines of the chat page shown, once it shows. */
	ListView chatLines() throws InterruptedException {
		// The fragment, the chat page and its view can each still be null while the page is being
		// added, so all three are checked.
		await(() -> communication() != null && communication().getChatFragment() != null && communication().getChatFragment().getView() != null);
		return (ListView) communication().getChatFragment().getView().findViewById(R.id.chat_messages);
	}

	Fragment overlay(String tag) {
		// Call controls, the overflow and the audio sources are child fragments of the
		// communication fragment, found by these tags.
		return communication().getChildFragmentManager().findFragmentByTag(tag);
	}

	/** The call controls' button of the slot, once the controls show. */
	View button(int slot) {
		try {
			// The InterruptedException is turned into an AssertionError so button can be called
			// inside the lambdas given to await.
			XmppTesting.await(() -> overlay("CALL_CONTROL_FRAGMENT") != null && overlay("CALL_CONTROL_FRAGMENT").getView() != null);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Buttons carry their slot as an Integer tag. In these tests slot 0 mutes, 1 holds, 2
		// turns the speaker on or opens the audio sources, and 13 opens the overflow.
		return overlay("CALL_CONTROL_FRAGMENT").getView().findViewById(R.id.callControlGrid).findViewWithTag(slot);
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		XmppTesting.await(condition);
	}

	static void idle(int seconds) {
		// Moves the main looper's clock forward by the given seconds, running delayed work that a
		// plain looper run would not reach.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void chatFromAContactShowsSendsAndReceivesItsMessagesAndIsRead() throws Exception {
		// A second XMPP account that has the local user in its roster; it sends the incoming
		// messages and receives the sent one.
		XmppTesting.Watcher bob = new XmppTesting.Watcher(xmpp, "bob", "bob-pw", "alice");
		BlockingQueue<String> toBob = new LinkedBlockingQueue<String>();
		// Each chat the watcher gets adds the body of every message it receives to toBob.
		bob.connection.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((c, m) -> toBob.add(m.getBody())));
		// A stored history record makes the page open with one line already present.
		MockMSRPChatManager.getInstance().addChatRecord("bob@example.org", true, "earlier", false);

		contactMenu("Chat");
		XmppTesting.await(() -> communication() != null && communication().isChatFragmentVisible()
				&& communication().getChatFragment().getView() != null);
		ChatFragment page = communication().getChatFragment();
		ChatBean chat = page.getCurrentChatBean();
		assertEquals("bob@example.org", chat.getSessionId());
		ListView messages = (ListView) page.getView().findViewById(R.id.chat_messages);
		// Each line shows the sender's display name, then the message body.
		assertEquals("Bob Builder: earlier", messages.getAdapter().getItem(0));

		((EditText) page.getView().findViewById(R.id.chat_input)).setText("hi bob");
		page.getView().findViewById(R.id.chat_send).performClick();
		// Waits up to 20 s for the watcher to receive the text, which shows it went out over XMPP.
		assertEquals("hi bob", toBob.poll(20, TimeUnit.SECONDS));
		XmppTesting.await(() -> messages.getAdapter().getCount() == 2);
		assertEquals("Me: hi bob", messages.getAdapter().getItem(1));

		bob.connection.getChatManager().createChat("alice@example.org", null).sendMessage("hello alice");
		XmppTesting.await(() -> messages.getAdapter().getCount() == 3);
		assertEquals("Bob Builder: hello alice", messages.getAdapter().getItem(2));
		// The message arrived while the page was open, so it is counted as read at once and the
		// chat stays the current one.
		assertEquals(0, chat.getNewMessageCount());
		assertTrue(!MockMSRPChatManager.getInstance().haveMsgNotRead());
		assertEquals(chat, MockMSRPChatManager.getInstance().getCurrentChat());
		bob.connection.disconnect();

		// Going back closes the page and clears the current chat.
		main.onBackPressed();
		XmppTesting.await(() -> communication() == null);
		assertNull(MockMSRPChatManager.getInstance().getCurrentChat());
	}

	@Test
	public void chatOpenedFromItsNotificationIsTheCurrentOneAndRead() throws Exception {
		XmppTesting.Watcher bob = new XmppTesting.Watcher(xmpp, "bob", "bob-pw", "alice");
		org.jivesoftware.smack.Chat toAlice = bob.connection.getChatManager().createChat("alice@example.org", null);
		toAlice.sendMessage("one");
		toAlice.sendMessage("two");
		// The messages arrive in the background, so the wait lasts until both are counted as new,
		// a count of 2.
		await(() -> MockMSRPChatManager.getInstance().findChatByXmppUri("bob@example.org") != null
				&& MockMSRPChatManager.getInstance().findChatByXmppUri("bob@example.org").getNewMessageCount() == 2);
		ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri("bob@example.org");
		tapChatNotification();
		ListView lines = chatLines();
		await(() -> lines.getAdapter().getCount() == 2);
		assertEquals(chat, MockMSRPChatManager.getInstance().getCurrentChat());
		assertEquals(0, chat.getNewMessageCount());
		// Opening the chat marks it read and removes its notification.
		assertNull(shadowOf(notifications).getNotification(3));
		bob.connection.disconnect();
	}

	@Test
	public void roomOpenedFromItsNotificationNamesItsSendersAndShowsItsSystemLinesAsText() throws Exception {
		String team = "team@conference.example.org";
		XmppTesting.Watcher bob = new XmppTesting.Watcher(xmpp, "bob", "bob-pw", "alice");
		XmppTesting.Watcher carol = new XmppTesting.Watcher(xmpp, "carol", "carol-pw", "alice");
		MultiUserChat bobRoom = new MultiUserChat(bob.connection, team);
		bobRoom.join("bob@example.org");
		MultiUserChat carolRoom = new MultiUserChat(carol.connection, team);
		carolRoom.join("carol@example.org");
		// The app joins the room after both watchers, so the second watcher's leaving later
		// reaches it as a system line.
		app.getXmppManager().joinGroupChat(team);
		GroupChatBean room = (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(team);
		bobRoom.sendMessage("Standup in 5 minutes");
		// One room message raises the notification; the departure is awaited through the room's
		// occupant list.
		await(() -> room.getNewMessageCount() == 1);
		carolRoom.leave();
		await(() -> !room.isOccupant("carol@example.org"));
		tapChatNotification();
		ListView lines = chatLines();
		await(() -> lines.getAdapter().getCount() == 2);
		assertEquals("bob@example.org: Standup in 5 minutes", lines.getAdapter().getItem(0));
		// System lines show * as the sender, and this one is matched by its start only.
		assertTrue(lines.getAdapter().getItem(1).toString().startsWith("*: Carol Singer left the chat"));
		// The title shows the room name, and that name must not be empty.
		assertEquals(room.getRoomName(main), text(communication().getChatFragment().getView(), R.id.chat_title));
		assertTrue(!room.getRoomName(main).isEmpty());
		bob.connection.disconnect();
		carol.connection.disconnect();
	}

	@Test
	public void callToAContactOpensTheCallPageWhoseControlsActOnTheCallUntilTheFarEndHangsUp() throws Exception {
		CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();
		contactMenu("Voice call");
		// After the menu entry, a call type chooser shows, and its VoIP entry is chosen.
		choose(main.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call));
		XmppTesting.await(() -> calls.getCurrentCall() != null && calls.getCurrentCall().isAccepted());
		Call bob = calls.getCurrentCall();
		// The placed call makes the app start an activity, which is routed into the main screen
		// before the call page is checked.
		launch();
		XmppTesting.await(() -> communication() != null && communication().isCallFragmentVisible());
		View page = communication().getCallFragment().getView();
		assertEquals("Bob Baker", text(page, R.id.call_name));
		assertEquals("In call", text(page, R.id.call_state));

		button(0).performClick();
		// Each control is checked at both ends: the stack's far-end state and the button's
		// selected state.
		XmppTesting.await(() -> "muted".equals(stack.farEndState(bob.getId())) && button(0).isSelected());
		button(0).performClick();
		button(1).performClick();
		XmppTesting.await(() -> "held".equals(stack.farEndState(bob.getId())) && button(1).isSelected());
		assertEquals("On hold", text(page, R.id.call_state));
		button(1).performClick();
		XmppTesting.await(() -> "talking".equals(stack.farEndState(bob.getId())) && !button(1).isSelected());
		button(2).performClick();
		// The speaker change needs main looper time, so each poll first moves the clock forward by
		// 1 s.
		XmppTesting.await(() -> {
			idle(1);
			return calls.getSpeakerOn() && button(2).isSelected();
		});

		button(13).performClick();
		XmppTesting.await(() -> overlay("CALL_OVERFLOW_FRAGMENT") != null && overlay("CALL_OVERFLOW_FRAGMENT").getView() != null);
		ListView overflow = find(overlay("CALL_OVERFLOW_FRAGMENT").getView(), ListView.class);
		// With one call the overflow offers these four entries; position 1, Add call, opens a
		// dialog for a number.
		assertEquals("[Keypad, Add call, Transfer, Conference]", items(overflow));
		overflow.performItemClick(null, 1, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		find(ask.getWindow().getDecorView(), EditText.class).setText("+15550100003");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper so the call type chooser for the new number shows before choose looks
		// for it.
		shadowOf(Looper.getMainLooper()).idle();
		choose(main.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call));
		// The second call becomes current, and the first is held in the background.
		XmppTesting.await(() -> calls.getBackgroundCall() == bob && calls.getCurrentCall().isAccepted());
		Call carol = calls.getCurrentCall();
		XmppTesting.await(() -> "Carol Cooper".equals(text(communication().getCallFragment().getView(), R.id.call_name)));

		TextView strip = find(overlay("CALL_CONTROL_FRAGMENT").getView().findViewById(R.id.waiting_calls_layout), TextView.class);
		// The waiting strip names the held call; tapping it swaps the two calls, and the second
		// one is then held.
		assertEquals("On hold: Bob Baker +15550100002 (tap to swap)", strip.getText().toString());
		strip.performClick();
		XmppTesting.await(() -> calls.getCurrentCall() == bob && "held".equals(stack.farEndState(carol.getId())));

		button(13).performClick();
		XmppTesting.await(() -> overlay("CALL_OVERFLOW_FRAGMENT") != null && overlay("CALL_OVERFLOW_FRAGMENT").getView() != null);
		ListView withBackground = find(overlay("CALL_OVERFLOW_FRAGMENT").getView(), ListView.class);
		// With a call in the background the entries change; position 2, Merge, turns the first
		// call into a conference, clears the background call and closes the overflow.
		assertEquals("[Swap, Keypad, Merge, Transfer]", items(withBackground));
		withBackground.performItemClick(null, 2, 2);
		XmppTesting.await(() -> bob.isConference() && calls.getBackgroundCall() == null && overlay("CALL_OVERFLOW_FRAGMENT") == null);
		button(13).performClick();
		XmppTesting.await(() -> overlay("CALL_OVERFLOW_FRAGMENT") != null && overlay("CALL_OVERFLOW_FRAGMENT").getView() != null);
		ListView ofConference = find(overlay("CALL_OVERFLOW_FRAGMENT").getView(), ListView.class);
		// A conference offers Participants at position 2, which lists both numbers in a dialog.
		assertEquals("[Keypad, Add call, Participants]", items(ofConference));
		ofConference.performItemClick(null, 2, 2);
		ListView participants = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("[+15550100002, +15550100003]", items(participants));

		// The overflow is opened again so that the hang-up comes while an overlay is showing.
		button(13).performClick();
		XmppTesting.await(() -> overlay("CALL_OVERFLOW_FRAGMENT") != null && overlay("CALL_OVERFLOW_FRAGMENT").getView() != null);
		hangUpAndTapBesideTheOverlay(bob.getId());
		// With the call over, the contacts view shows again.
		assertTrue(main.findViewById(R.id.contacts_container).isShown());
	}

	/** The far end hangs up while an overlay shows, and the user taps beside it before the screen follows. */
	void hangUpAndTapBesideTheOverlay(int id) throws InterruptedException {
		// The far end ends the call; the loop then sleeps, without running the main looper, until
		// the call controller has no current call or 20 s pass, so the screen has not yet reacted
		// to the hang-up.
		stack.farEndHangsUp(id);
		for (long end = System.currentTimeMillis() + 20000; app.getCallControllerBusinessLogic().getCurrentCall() != null
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		// The tap lands on the overflow container beside the list while the page is still open,
		// and the page must still close afterwards.
		communication().getView().findViewById(R.id.callOverflowMenuFragment).performClick();
		await(() -> communication() == null);
	}

	static String items(ListView list) {
		// Joins the entry texts in list order as [a, b, c], so a whole menu compares as one
		// string.
		java.util.List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i).toString());
		}
		return items.toString();
	}

	/** A Bluetooth headset, for the audio sources to be offered; set again after the app closed it. */
	static BluetoothHeadset headset(BluetoothHeadset headset) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Only the first call creates a headset with one connected device; after the main screen
		// is rebuilt, the same headset is passed in again.
		if (headset == null) {
			headset = Shadow.newInstanceOf(BluetoothHeadset.class);
			shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		}
		// The headset profile proxy and SCO availability off a call make Bluetooth one of the
		// offered audio sources.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf((AudioManager) ClientCommonApplication.getInstance().getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
		return headset;
	}

	@Test
	public void incomingCallOpensTheCallPageWhereItIsAnsweredRoutedToTheChosenAudioAndEnded() throws Exception {
		headset(null);
		CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();

		// Rings a call in through the stack; the returned id is used to read the far end's state
		// and to end the call.
		int id = stack.ringIncomingCall("+15550100003", false);
		XmppTesting.await(() -> calls.getCurrentCall() != null);
		launch();
		XmppTesting.await(() -> communication() != null && communication().isCallFragmentVisible());
		View page = communication().getCallFragment().getView();
		assertEquals("Incoming call", text(page, R.id.call_state));
		assertTrue(page.findViewById(R.id.btn_answer).isShown());
		page.findViewById(R.id.btn_answer).performClick();
		XmppTesting.await(() -> "talking".equals(stack.farEndState(id)) && "In call".equals(text(page, R.id.call_state)));

		button(2).performClick();
		XmppTesting.await(() -> overlay("AUDIO_SOURCES_FRAGMENT") != null && overlay("AUDIO_SOURCES_FRAGMENT").getView() != null);
		ListView sources = find(overlay("AUDIO_SOURCES_FRAGMENT").getView(), ListView.class);
		// With the headset connected, Bluetooth is offered besides speaker and handset; position 0
		// picks the speaker and closes the overlay.
		assertEquals("[Speaker, Handset, Bluetooth]", items(sources));
		sources.performItemClick(null, 0, 0);
		XmppTesting.await(() -> calls.getSpeakerOn() && overlay("AUDIO_SOURCES_FRAGMENT") == null);

		page.findViewById(R.id.btn_end).performClick();
		// After the end button, the stack has no state for the call, so null is read, and the page
		// closes.
		XmppTesting.await(() -> stack.farEndState(id) == null && communication() == null);
	}

	/** The screen turns with the audio sources open: the system restores them, hidden, with no listener. */
	@Test
	public void audioSourcesRestoredWithTheScreenRouteTheCallAndGoWhenItEnds() throws Exception {
		BluetoothHeadset headset = headset(null);
		CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();
		int id = stack.ringIncomingCall("+15550100003", false);
		XmppTesting.await(() -> calls.getCurrentCall() != null);
		launch();
		XmppTesting.await(() -> communication() != null && communication().isCallFragmentVisible());
		communication().getCallFragment().getView().findViewById(R.id.btn_answer).performClick();
		XmppTesting.await(() -> "talking".equals(stack.farEndState(id)));
		button(2).performClick();
		XmppTesting.await(() -> overlay("AUDIO_SOURCES_FRAGMENT") != null && overlay("AUDIO_SOURCES_FRAGMENT").getView() != null);

		Bundle saved = new Bundle();
		// Saves state and destroys the main screen while the audio sources are open, then rebuilds
		// it from that state, as a turn of the screen would.
		controller.pause().saveInstanceState(saved).stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved);
		main = controller.get();
		// The headset is passed in again for the rebuilt screen.
		headset(headset);
		// The restored overlay is hidden, so the button is pressed and the wait also requires its
		// view to be shown.
		button(2).performClick();
		XmppTesting.await(() -> overlay("AUDIO_SOURCES_FRAGMENT") != null && overlay("AUDIO_SOURCES_FRAGMENT").getView() != null
				&& overlay("AUDIO_SOURCES_FRAGMENT").getView().isShown());
		find(overlay("AUDIO_SOURCES_FRAGMENT").getView(), ListView.class).performItemClick(null, 0, 0);
		XmppTesting.await(() -> calls.getSpeakerOn() && overlay("AUDIO_SOURCES_FRAGMENT") == null);

		button(2).performClick();
		XmppTesting.await(() -> overlay("AUDIO_SOURCES_FRAGMENT") != null && overlay("AUDIO_SOURCES_FRAGMENT").getView() != null);
		// The call ends while the reopened overlay shows, and the page must close.
		hangUpAndTapBesideTheOverlay(id);
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void screenSharingInvitationOfAChatOpensTheSharingPageWithTheLicenceUntilTheChatCloses() throws Exception {
		XmppTesting.Watcher bob = new XmppTesting.Watcher(xmpp, "bob", "bob-pw", "alice");
		org.jivesoftware.smack.Chat toAlice = bob.connection.getChatManager().createChat("alice@example.org", null);
		// The invitation message; its room port is filled in as 5000 or left empty.
		String invitation = "<uss-share><room-ip>127.0.0.1</room-ip><room-port>%s</room-port><room-id>room-1</room-id></uss-share>";
		contactMenu("Chat");
		await(() -> communication() != null && communication().getChatFragment() != null && communication().getChatFragment().getView() != null);
		ChatFragment page = communication().getChatFragment();
		ChatBean chat = page.getCurrentChatBean();
		ListView messages = (ListView) page.getView().findViewById(R.id.chat_messages);

		toAlice.sendMessage(String.format(invitation, "5000"));
		await(() -> messages.getAdapter().getCount() == 1);
		// Without the licence, the invitation only adds a system line, and no sharing page opens.
		assertEquals("*: Screen sharing is not available here", String.valueOf(messages.getAdapter().getItem(0)));
		assertNull(communication().getScreenSharingFragment());

		LicenseManager.getInstance().setScreenSharingLicensed(true);
		toAlice.sendMessage(String.format(invitation, ""));
		// Licensed but with an empty port, the third line reports that the sharing server is
		// unavailable.
		await(() -> messages.getAdapter().getCount() == 3);
		assertEquals("*: The screen sharing server is not available.", String.valueOf(messages.getAdapter().getItem(2)));

		toAlice.sendMessage(String.format(invitation, "5000"));
		// Sharing starts on looper time, so each poll first moves the clock forward by 1 s.
		await(() -> {
			idle(1);
			return chat.hasActiveSharing() && communication().getScreenSharingFragment() != null;
		});
		ScreenSharingFragment sharing = communication().getScreenSharingFragment();
		assertTrue(sharing.getView().findViewById(R.id.sharingView).isShown());

		main.onBackPressed();
		// Going back closes the chat and ends its sharing.
		await(() -> communication() == null && !chat.hasActiveSharing());
		bob.connection.disconnect();
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void tabletCallControlsActOnTheCall() throws Exception {
		CallControllerBusinessLogic calls = app.getCallControllerBusinessLogic();
		int id = stack.ringIncomingCall("+15550100003", false);
		launch();
		await(() -> communication() != null && communication().isCallFragmentVisible());
		communication().getCallFragment().getView().findViewById(R.id.btn_answer).performClick();
		// The tablet layout uses TabletCallControlFragment; the wait also needs slot 1 to be
		// present.
		await(() -> overlay("CALL_CONTROL_FRAGMENT") instanceof TabletCallControlFragment && button(1) != null);
		button(1).performClick();
		// While the call is held, slot 0 is disabled; it is enabled again once the call is
		// resumed.
		await(() -> "held".equals(stack.farEndState(id)) && button(1).isSelected() && !button(0).isEnabled());
		button(1).performClick();
		await(() -> "talking".equals(stack.farEndState(id)) && button(0).isEnabled());
		communication().getCallFragment().getView().findViewById(R.id.btn_end).performClick();
		await(() -> calls.getCurrentCall() == null && communication() == null);
	}
}
