/*
 * Drives the contacts tab of the main screen through Robolectric against a local XMPP server, an
 * XSI server and a SIP account, with the phone's contacts loaded from a file. setUp has to start
 * the servers, connect and log in before it builds the activity, then finds the tab and waits for
 * the three roster contacts. tearDown destroys the activity before it closes XMPP and stops both
 * servers. Each test acts on views or on the tab directly. It reads the screen back through
 * contacts, directory, groups and children, and reads the server's side through stored and
 * rostered, each of which opens its own Watcher connection as alice.
 */
package com.welmelin.android.common.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.ViewDirectoryContactFragment;
import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XmppTesting;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.xo.worktime.ContactsProviderStandIn;
import com.xo.worktime.R;
import com.xo.worktime.SipLogin;
import com.xo.worktime.XmppServerStub;
import com.xo.worktime.XsiLogin;
import com.xo.worktime.XsiServerStandIn;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.PrivateDataManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contacts tab over the XMPP, XSI and SIP stand-ins and the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactTabFragmentTest {

	/**
	 * One application instance for the whole test: setUp configures it, and the tests read its
	 * call, SIP, XMPP and XSI managers through it.
	 */
	private final ClientCommonApplication app = ClientCommonApplication.getInstance();
	private XmppServerStub xmpp;
	private XsiServerStandIn xsi;
	/**
	 * Kept so tearDown can take the activity through to destroy; the recreation test replaces it,
	 * so tearDown then destroys the newer activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ContactTabFragment tab;

	@Before
	public void setUp() throws Exception {
		xmpp = XmppTesting.startServer();
		xsi = XsiLogin.start();
		// Both permissions are granted before the activity is built below, so any permission check
		// made while it is created already sees them.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
		// The SIP account settings are joined with XMPP settings for alice on the running server's
		// port, plus an XSI search delay of zero for the directory searches in these tests.
		SipLogin.connect(SipLogin.ACCOUNT + XmppTesting.settings(xmpp, xmpp.getPort(), "alice", "alice-pw")
				+ "<xsiSearchDelay>0</xsiSearchDelay>");
		XmppTesting.connect();
		// Loads the phone book that the local filter lists; localListsThePhonesContactsThatMatch
		// expects exactly three entries from it.
		ContactsProviderStandIn.install(app, new File("stubs/data/phonebook.xml"));
		// Set before the activity is built, so the main screen is created as logged in.
		app.setLoggedIn(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// The cast fails at once if some other fragment sits in the contacts container.
		tab = (ContactTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.contacts_container);
		// Three is the roster's starting size (Bob, Carol and the conference bridge), which the
		// first test lists in full.
		XmppTesting.await(() -> contacts().size() == 3);
	}

	/**
	 * Closes the main screen: a chat page left open would stay a listener of the chat manager,
	 * which outlives the test, and redraw this screen's menu in later tests.
	 */
	@After
	public void tearDown() {
		// Null when setUp failed before it built the activity; XMPP and the servers are still shut
		// down below.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// The client connection is closed before the server under it is stopped.
		app.getXmppManager().closeXmpp();
		xmpp.stop();
		xsi.stop();
	}

	@Test
	public void rosterShowsPresenceAndLocationAndOnlineHidesTheOffline() throws Exception {
		// Before any other account signs in, all three contacts show as offline.
		assertEquals(Arrays.asList("Bob Builder: Offline", "Carol Singer: Offline", "Conference bridge: Offline"), contacts());
		// Signs in as bob with alice as the peer, so that presence sent on this connection comes
		// from Bob.
		XmppTesting.Watcher bob = new XmppTesting.Watcher(xmpp, "bob", "bob-pw", "alice");
		DefaultPacketExtension place = new DefaultPacketExtension(GeoLocation.GEOLOCATION_NAME, GeoLocation.GEOLOCATION_NAMESPACE);
		place.setValue(GeoLocation.GEOLOCATION_LOCALITY, "Lyon");
		place.setValue(GeoLocation.GEOLOCATION_COUNTRY, "France");
		// Available in dnd mode with the status text "at work"; the row is expected to read "Busy
		// - at work" followed by the locality and country from the geolocation extension added
		// next.
		Presence presence = new Presence(Presence.Type.available, "at work", 0, Presence.Mode.dnd);
		presence.addExtension(place);
		bob.connection.sendPacket(presence);
		// startsWith allows more text after the country in Bob's row.
		XmppTesting.await(() -> contacts().get(0).startsWith("Bob Builder: Busy - at work, Lyon, France"));

		((Spinner) main.findViewById(R.id.contactFilterSpinner)).setSelection(2);
		// Filter entry 2 is expected to keep only the online contacts, so only Bob remains.
		XmppTesting.await(() -> contacts().size() == 1);
		assertTrue(contacts().get(0).startsWith("Bob Builder"));
		// Bob's connection is closed here because tearDown does not know about it.
		bob.connection.disconnect();
	}

	@Test
	public void localListsThePhonesContactsThatMatch() throws Exception {
		((Spinner) main.findViewById(R.id.contactFilterSpinner)).setSelection(4);
		// Filter entry 4 lists the phone book; its three entries come from phonebook.xml.
		XmppTesting.await(() -> directory().size() == 3);
		// Mum has two numbers and appears once for each of them.
		assertEquals(Arrays.asList("Dentist: +15550188001", "Mum: +15550188002", "Mum: +15550188003"), directory());
		// "mu" matches both Mum rows whatever the case, and not Dentist, so the list drops from
		// three rows to two.
		tab.onQueryTextChange("mu");
		XmppTesting.await(() -> directory().size() == 2);
	}

	@Test
	public void directorySearchesTheServerAndItsCardCalls() throws Exception {
		((Spinner) main.findViewById(R.id.contactFilterSpinner)).setSelection(5);
		// The hint is expected to show when a query has too few letters.
		View hint = main.findViewById(R.id.min_letters_error_text_view);
		// Three letters are enough to search; the only match is Bob Baker.
		tab.onQueryTextChange("bak");
		XmppTesting.await(() -> directory().equals(Arrays.asList("Bob Baker: +15550100002")));
		// Two letters are too few, so the hint shows.
		tab.onQueryTextChange("ca");
		assertEquals(View.VISIBLE, hint.getVisibility());
		// "*" is a single character, yet it hides the hint and lists the three entries.
		tab.onQueryTextChange("*");
		assertEquals(View.GONE, hint.getVisibility());
		XmppTesting.await(() -> directory().size() == 3);

		((ListView) main.findViewById(R.id.directoryListView)).performItemClick(null, 1, 1);
		// The click opens the card through a fragment transaction; running pending transactions
		// makes the card findable right away.
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.card_container) instanceof ViewDirectoryContactFragment);
		// Row 1 is Bob Baker, so the call should go to his number.
		main.findViewById(R.id.number_voice_call).performClick();
		assertCallTo("+15550100002");

		// Without a configuration, a search closes the screen.
		UCConfiguration configuration = app.getUCConfiguration();
		// With no configuration the search is expected to finish the main screen.
		app.setUCConfiguration(null);
		tab.onQueryTextChange("dal");
		// Put back before the assertion, so a failing assertion cannot leave the shared
		// application without its configuration.
		app.setUCConfiguration(configuration);
		assertTrue(main.isFinishing());
	}

	@Test
	public void cardsTextAPhoneContactAtItsNumberAndShowAnEntryWithOnlyAnExtensionAlsoOnceRecreated() throws Exception {
		((Spinner) main.findViewById(R.id.contactFilterSpinner)).setSelection(4);
		// The phone book has to be listed before a row can be clicked.
		XmppTesting.await(() -> directory().size() == 3);
		((ListView) main.findViewById(R.id.directoryListView)).performItemClick(null, 1, 1);
		main.getSupportFragmentManager().executePendingTransactions();
		// Row 1 is Mum's first number, so the SMS intent is expected to carry
		// "smsto:+15550188002".
		main.findViewById(R.id.send_sms_mms_button).performClick();
		assertEquals("smsto:+15550188002", shadowOf(main).getNextStartedActivity().getDataString());

		// Only a name and the extension 1005 are given, with no phone number.
		main.viewDirectoryContactDetail(new ContactInfo("Erin Evans", null, "1005", null, null, null, null, null));
		main.getSupportFragmentManager().executePendingTransactions();
		// With no number, the number section is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.numberLayout).getVisibility());
		Bundle saved = new Bundle();
		// The state is saved between pause and stop, in the order the system uses, and the old
		// activity is then destroyed.
		controller.pause().saveInstanceState(saved).stop().destroy();
		// Rebuilt from the saved bundle; the field now holds the new controller, so tearDown
		// destroys this activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
		main = controller.get();
		// The recreated screen still shows the extension card.
		assertEquals("1005", ((TextView) main.findViewById(R.id.extension_phoneno_link)).getText().toString());
	}

	@Test
	public void longPressMenuCallsChatsAndSwitchesTheFavoriteStoredOnTheServer() throws Exception {
		// "Voice call" on Bob Builder opens the call chooser, and assertCallTo picks VoIP from it.
		menu("Voice call");
		assertCallTo("+15550100002");
		menu("Chat");
		// The chat session is identified by Bob's JID.
		assertEquals("bob@example.org", MockMSRPChatManager.getInstance().getCurrentChat().getSessionId());

		menu("Add to favorites");
		// The favorite is recorded in the private address book on the server, next to Bob's name
		// and number.
		XmppTesting.await(() -> stored().contains("name=\"Bob Builder\" number=\"+15550100002\" favorite=\"true\""));
		// Group 0 is Favorites, and Bob should be its only member.
		XmppTesting.await(() -> children(0).equals(Arrays.asList("Bob Builder")));
		menu("Remove from favorites");
		// The stored XML should no longer carry a favorite attribute anywhere.
		XmppTesting.await(() -> !stored().contains("favorite"));
	}

	@Test
	public void addedContactJoinsTheRosterAndTheStoredAddressBookAndRemoveTakesItOutOfBoth() throws Exception {
		// The add screen gets the JID and the name through extras, as a caller would pass them.
		ContactAddActivity add = Robolectric.buildActivity(ContactAddActivity.class,
				new Intent().putExtra("extra_number", "erin@example.org").putExtra("extra_name", "Erin")).setup().get();
		add.findViewById(R.id.contact_add_button).performClick();
		// The add screen finishes once it has handled the click.
		XmppTesting.await(add::isFinishing);
		XmppTesting.await(() -> contacts().contains("Erin: Offline"));
		// A roster contact is stored with only its JID and name.
		assertTrue(stored().contains("<contact jid=\"erin@example.org\" name=\"Erin\"/>"));

		// Erin comes after the three existing contacts, at index 3 of the all-contacts group.
		menu(3, "Remove");
		// All three must hold at once; rostered counts a failed lookup as still listed, so a
		// lookup error does not end the wait.
		XmppTesting.await(() -> contacts().size() == 3 && !stored().contains("erin@example.org") && !rostered("erin@example.org"));
	}

	@Test
	public void newGroupIsShownAndStored() throws Exception {
		// Opens the dialog that asks for the new group's name.
		main.onCreateNewGroup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Friends");
		// The positive button confirms the name typed into the dialog's first EditText.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Friends is expected between Team and the last group, All.
		XmppTesting.await(() -> groups().equals(Arrays.asList("Favorites", "Team", "Friends", "All")));
		// The new group is stored with order 1.
		XmppTesting.await(() -> stored().contains("name=\"Friends\" order=\"1\""));
	}

	/** Long-presses Bob Builder among all contacts and chooses the entry of the menu. */
	private void menu(String entry) {
		menu(0, entry);
	}

	/** Long-presses the contact at the index among all contacts and chooses the entry of the menu. */
	private void menu(int child, String entry) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contactExpandableListView);
		// Packs the child index into the last group, the all-contacts group; with four groups, for
		// example, that is group 3.
		long position = ExpandableListView.getPackedPositionForChild(list.getExpandableListAdapter().getGroupCount() - 1, child);
		// No real long press happens: the menu is built straight from this position. choose then
		// reads its entries from the latest dialog, so the tab is expected to show its menu as a
		// dialog.
		tab.onCreateContextMenu(null, list, new ExpandableListView.ExpandableListContextMenuInfo(null, position, 0));
		choose(entry);
	}

	/** Chooses the entry of the list of the dialog shown last. */
	static void choose(String entry) {
		// The dialog's list is found by searching the whole window, since its id is not used.
		ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each item's toString is compared exactly with the entry's text.
			if (adapter.getItem(i).toString().equals(entry)) {
				// The position and the id passed are both the item's index.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test, naming the entry, if no item matches.
		throw new AssertionError(entry + " not offered");
	}

	/** The first view of the type in the view's tree. */
	private static View find(View view, Class<? extends View> type) {
		// Depth first: the view itself is tested before its children, in child order.
		if (type.isInstance(view)) {
			return view;
		}
		// The loop condition also checks for a ViewGroup, so a leaf view ends the search at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Places the call that CallHelper offers as VoIP, and waits until the SIP stand-in's far end answers it. */
	private void assertCallTo(String number) throws Exception {
		// The VoIP option of the call chooser is picked by its displayed text.
		choose(main.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call));
		// Both checks are needed: a call can be current before it has been accepted.
		XmppTesting.await(() -> app.getCallControllerBusinessLogic().getCurrentCall() != null
				&& app.getCallControllerBusinessLogic().getCurrentCall().isAccepted());
		Call call = app.getCallControllerBusinessLogic().getCurrentCall();
		// The first remote contact's default number has to be the dialled number.
		assertEquals(number, call.getRemoteContactInfosList().get(0).getDefaultNumber());
		// Ends the call and waits until no call is current, so later steps and tests start with
		// none.
		app.getSipCallManager().endCall(call.getId());
		XmppTesting.await(() -> app.getCallControllerBusinessLogic().getCurrentCall() == null);
	}

	/** The address book that the server stores for alice. */
	private String stored() {
		try {
			// A second connection as alice reads the server's copy rather than the app's, with
			// "nobody" as its peer.
			XmppTesting.Watcher alice = new XmppTesting.Watcher(xmpp, "alice", "alice-pw", "nobody");
			// Reads the private data element contact_storage in the bsft-private-storage namespace
			// and turns it into XML text for substring checks.
			String xml = new PrivateDataManager(alice.connection).getPrivateData("contact_storage", "bsft-private-storage").toXML();
			alice.connection.disconnect();
			return xml;
		} catch (Exception e) {
			// Any failure returns an empty string instead of throwing, so the wait conditions can
			// call this.
			return "";
		}
	}

	/** Whether the address is in the roster that the server keeps for alice. */
	private boolean rostered(String jid) {
		try {
			XmppTesting.Watcher alice = new XmppTesting.Watcher(xmpp, "alice", "alice-pw", "nobody");
			// A separate connection as alice shows the server's roster, not the one held by the
			// app.
			boolean found = alice.connection.getRoster().getEntry(jid) != null;
			alice.connection.disconnect();
			return found;
		} catch (Exception e) {
			// A failed lookup counts as still listed.
			return true;
		}
	}

	/** All contacts (the last group), each "name: status". */
	private List<String> contacts() {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contactExpandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yet gives no rows; otherwise only the last group, all contacts,
		// is read.
		int group = adapter == null ? 0 : adapter.getGroupCount() - 1;
		for (int i = 0; adapter != null && i < adapter.getChildrenCount(group); i++) {
			// With no view to reuse, the adapter builds a fresh row view, and row reads its name
			// and detail.
			rows.add(row(adapter.getChildView(group, i, false, null, list)));
		}
		return rows;
	}

	private List<String> groups() {
		ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.contactExpandableListView)).getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Each group's toString, for example "Favorites".
			names.add(adapter.getGroup(i).toString());
		}
		return names;
	}

	/** The names in a group. */
	private List<String> children(int group) {
		ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.contactExpandableListView)).getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// The children are expected to be AbstractContact objects; the cast fails if they are
			// not.
			names.add(((AbstractContact) adapter.getChild(group, i)).getDisplayName());
		}
		return names;
	}

	/** The directory or phone book entries shown, each "name: number". */
	private List<String> directory() {
		ListView list = (ListView) main.findViewById(R.id.directoryListView);
		List<String> rows = new ArrayList<String>();
		// The adapter is checked on every pass, so a list with none gives an empty result.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(row(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static String row(View row) {
		// For example, "Bob Baker: +15550100002", or "Bob Builder: Offline" for a roster row.
		return ((TextView) row.findViewById(R.id.contact_name)).getText() + ": " + ((TextView) row.findViewById(R.id.contact_detail)).getText();
	}
}
