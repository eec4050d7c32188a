package com.belrito.android.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.OrderedTab;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ViewCallLogContactFragment;
import com.belrito.android.common.fragments.ViewDirectoryContactFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.listener.TriggerXsiCallControlUiListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.tab.AbstractCallHistoryTab;
import com.welmelin.android.common.tab.CallHistoryTab;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.welmelin.android.common.ui.setting.MobilityManageActivity;
import com.welmelin.android.common.ui.setting.UntilActivity;
import com.welmelin.android.common.ui.setting.UntilFragment;
import com.welmelin.android.common.ui.setting.VoiceManageActivity;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * The main screen: the contacts and call history tabs, in the configured order (call history only
 * when licensed), and over them the card of a contact or call log entry, which back closes, or the
 * communication screen (a chat, a call, an XSI call), which closes when it has nothing left to
 * show. Its options menu opens the screens that nothing else opens.
 */
public class MainActivity extends ActivityBase implements ViewContactDetailsListener, OnShowCallLogContactCardListener,
		ContactTabFragment.OnStartChatEventListener, ChatManagementListener, SelectionListener, AddNewContactListener,
		GroupManagementListener, CommunicationViewEventListener, TriggerXsiCallControlUiListener {

	private static final String TAG = Log.getTagClient(MainActivity.class);

	/**
	 * The request code of the until picker, matched in onActivityResult.
	 */
	private static final int REQUEST_UNTIL = 1;

	/** True when the main screen is opened to choose a contact during a call. */
	public static final String EXTRA_MODE_CHOOSER = "extra_mode_chooser";

	/** The chat notification's extra: the chat partner's address. */
	public static final String EXTRA_CONTACT_URI = "com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI";

	private static final String COMMUNICATION = "communication";

	private ContactTabFragment contactTab;
	private CallHistoryTab callHistoryTab;
	private String currentTab;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager already holds the contacts tab, so a new one is
		// made only when none is found.
		contactTab = (ContactTabFragment) fm.findFragmentById(R.id.contacts_container);
		if (contactTab == null) {
			contactTab = new ContactTabFragment();
			// commitNow attaches the tab at once, since selectTab below shows or hides it in the
			// same pass.
			fm.beginTransaction().add(R.id.contacts_container, contactTab).commitNow();
		}
		// The call history tab is a plain view, not a fragment, so a new one is made on every
		// create.
		callHistoryTab = new CallHistoryTab(this, this);
		((ViewGroup) findViewById(R.id.history_container)).addView(callHistoryTab);
		final LinearLayout tabBar = (LinearLayout) findViewById(R.id.tab_bar);
		final List<OrderedTab> tabs = ClientCommonApplication.getInstance().getUCConfiguration().getOrderedTabs();
		for (final OrderedTab tab : tabs) {
			// An unlicensed history tab gets no button, so it can't be selected from the bar.
			if (OrderedTab.HISTORY_TAB_NAME.equals(tab.getName()) && !LicenseManager.getInstance().isCallogsLicensed()) {
				continue;
			}
			// Any tab name other than the history one is titled as contacts.
			final String title = getString(OrderedTab.HISTORY_TAB_NAME.equals(tab.getName()) ? R.string.tab_history : R.string.tab_contacts);
			final Button button = new Button(this);
			button.setText(title);
			button.setTextColor(Color.WHITE);
			// The tag carries the tab name, read by the click and by selectTab to mark the chosen
			// button.
			button.setTag(tab.getName());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab((String) v.getTag());
				}
			});
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showTabTitleToast(v, title);
					return true;
				}
			});
			// Zero width with weight 1 gives every button an equal share of the bar.
			tabBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// The bar needs at least one button. The first configured tab that is shown opens first.
		selectTab((String) tabBar.getChildAt(0).getTag());
		// On a phone a card brings its own toolbar, in place of the action bar.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// The chat of a communication screen that closed is no longer the current one. The
				// change is told before an added screen is in its container, so its entry tells.
				final int entries = fm.getBackStackEntryCount();
				if (entries == 0 || !COMMUNICATION.equals(fm.getBackStackEntryAt(entries - 1).getName())) {
					MockMSRPChatManager.getInstance().setCurrentChat(null);
				}
				if (!ClientCommonApplication.getInstance().isTablet() && getSupportActionBar() != null) {
					if (fm.getBackStackEntryCount() > 0) {
						getSupportActionBar().hide();
					} else {
						getSupportActionBar().show();
					}
				}
			}
		});
		// A screen recreated with its saved state has its communication screen back already.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	/** While shown, the main screen opens the XSI call page for the cellular calls that XSI controls. */
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so only a resumed main screen opens the XSI call
		// page.
		ClientCommonApplication.getInstance().getXsiCallManager().setTriggerUIListener(this);
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause, so no page is opened by a paused screen.
		ClientCommonApplication.getInstance().getXsiCallManager().removeTriggerUIListener();
		super.onPause();
	}

	@Override
	public void onExistingXsiCalls() {
		// The XSI call manager may call back off the UI thread, and fragments change only on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Bundle args = new Bundle();
				args.putBoolean(CommunicationFragment.HANDLE_XSI_CALL, true);
				showCommunication(args);
			}
		});
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// setIntent lets isModeChooser and later reads see the newest intent, not the first one.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Opens the communication screen for an XSI call to control, a SIP call (the call in progress
	 * notification, a call placed or received) or a chat notification's chat; the missed calls
	 * notification shows the call history, the voicemail one calls the voicemail center.
	 */
	private void handleIntent(final Intent intent) {
		final Bundle args = new Bundle();
		// Only the first match is handled, in this order: XSI call, SIP call, chat, missed calls,
		// voicemail.
		if (intent.hasExtra(XsiCallManager.CALL_INFO_EXTRA)) {
			args.putBoolean(CommunicationFragment.HANDLE_XSI_CALL, true);
			showCommunication(args);
		} else if (intent.hasExtra("EXTRA_CALL_ID")) {
			args.putBoolean(CommunicationFragment.HANDLE_CURRENT_CALL, true);
			args.putBoolean(CommunicationFragment.IS_CALL_FOCUS, true);
			showCommunication(args);
		} else if (intent.hasExtra(EXTRA_CONTACT_URI)) {
			final ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(intent.getStringExtra(EXTRA_CONTACT_URI));
			// An address with no known chat opens nothing.
			if (chat != null) {
				initiateChat(chat);
			}
		} else if ("action_missed_calls".equals(intent.getAction())) {
			selectTab(OrderedTab.HISTORY_TAB_NAME);
		} else if ("action_voicemail".equals(intent.getAction())) {
			new CallHelper(this).makeVoicemailCall();
		}
	}

	/** Shows the communication screen with the arguments, or has the one shown load them. */
	private void showCommunication(final Bundle args) {
		final CommunicationFragment shown = (CommunicationFragment) getSupportFragmentManager().findFragmentByTag(COMMUNICATION);
		// A communication screen found without a view isn't on screen, for instance one under a
		// card on the back stack. A new one then replaces the card.
		if (shown != null && shown.getView() != null) {
			// A chat wins over a call. Anything else is taken as an XSI call.
			if (args.getBoolean(CommunicationFragment.INIT_CHAT_EXTRA)) {
				shown.initiateChat();
			} else if (args.getBoolean(CommunicationFragment.HANDLE_CURRENT_CALL)) {
				shown.handleCurrentCall(true);
			} else {
				shown.handleXsiCall();
			}
			return;
		}
		final CommunicationFragment communication = new CommunicationFragment();
		communication.setArguments(args);
		// The tag and the back stack name are both COMMUNICATION, so findFragmentByTag and the
		// inclusive pop find this screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.card_container, communication, COMMUNICATION)
				.addToBackStack(COMMUNICATION).commit();
	}

	@Override
	public void onEmptyCommunicationFragment() {
		// The inclusive pop removes the communication entry and any card stacked above it.
		getSupportFragmentManager().popBackStack(COMMUNICATION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/** Shows the tab and tells the tabs which of them is shown. */
	private void selectTab(final String name) {
		final boolean contacts = OrderedTab.CONTACTS_TAB_NAME.equals(name);
		// Re-selecting the shown tab does nothing, not even a menu refresh.
		if (name.equals(currentTab)) {
			return;
		}
		// Before the first selection no tab is told it was unselected. With two tabs, choosing
		// contacts means history was the one shown.
		if (currentTab != null) {
			if (contacts) {
				callHistoryTab.onTabUnselected();
			} else {
				contactTab.onTabUnselected();
			}
		}
		currentTab = name;
		final ViewGroup tabBar = (ViewGroup) findViewById(R.id.tab_bar);
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			tabBar.getChildAt(i).setBackgroundResource(name.equals(tabBar.getChildAt(i).getTag()) ? R.color.primary_dark : R.color.primary);
		}
		if (contacts) {
			// The commit is synchronous, so the contacts tab is shown or hidden before the
			// containers change visibility.
			getSupportFragmentManager().beginTransaction().show(contactTab).commitNow();
		} else {
			getSupportFragmentManager().beginTransaction().hide(contactTab).commitNow();
			callHistoryTab.onTabSelected();
		}
		findViewById(R.id.contacts_container).setVisibility(contacts ? View.VISIBLE : View.GONE);
		findViewById(R.id.history_container).setVisibility(contacts ? View.GONE : View.VISIBLE);
		// The menu is rebuilt so that delete_all_logs follows the shown tab.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Shows a tab's title near its button, for tabs whose button shows only an icon.
	 */
	public static void showTabTitleToast(final View view, final String title) {
		// The toast's top-left sits just below the button's left edge. A button at (120, 40) that
		// is 48 high puts it at x 120, y 88.
		final int[] location = new int[2];
		view.getLocationOnScreen(location);
		final Toast toast = Toast.makeText(view.getContext(), title, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1] + view.getHeight());
		toast.show();
	}

	public boolean isModeChooser() {
		// False when the extra is absent.
		return getIntent().getBooleanExtra(EXTRA_MODE_CHOOSER, false);
	}

	private void showCard(final Fragment card) {
		// An unnamed back stack entry: back pops the card, and the back stack listener clears the
		// current chat.
		getSupportFragmentManager().beginTransaction().replace(R.id.card_container, card).addToBackStack(null).commit();
	}

	/** A contact of the list shows on the card of a directory entry: its name, number and XMPP address. */
	@Override
	public void viewContactDetail(final AbstractContact contact) {
		// Only an ExtendedContact gives a number. The XMPP address comes only from a presence
		// contact.
		final String number = contact instanceof ExtendedContact ? ((ExtendedContact) contact).getPriorityNumber() : null;
		final XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getPresenceContact(contact);
		viewDirectoryContactDetail(new ContactInfo(contact.getDisplayName(), number, null, null, null,
				xmppContact == null ? null : xmppContact.getUri(), null, null));
	}

	@Override
	public void viewDirectoryContactDetail(final ContactInfo contactInfo) {
		showCard(ViewDirectoryContactFragment.newInstance(contactInfo, this));
	}

	@Override
	public void onShowCallLogContactCard(final AbstractCallHistoryTab tab, final CallLogInfo callLogInfo) {
		showCard(ViewCallLogContactFragment.newInstance(callLogInfo, this));
	}

	/** The chat with the contact (with its first XMPP address, for an address book contact). */
	@Override
	public void onStartChatEvent(final AbstractContact contact) {
		final XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
		XMPPContact xmppContact = contactManager.getPresenceContact(contact);
		// The first listed JID is used only when the contact has no presence contact.
		if (xmppContact == null && contact instanceof ExtendedContact && !((ExtendedContact) contact).getJidList().isEmpty()) {
			xmppContact = contactManager.createContactFromParticipant(((ExtendedContact) contact).getJidList().get(0));
		}
		// With no XMPP address at all, no chat opens.
		if (xmppContact != null) {
			initiateChat(MockMSRPChatManager.getInstance().retrieveContactChat(xmppContact, null));
		}
	}

	/** The chat becomes the current one and opens in the communication screen. */
	@Override
	public void initiateChat(final ChatBean chatBean) {
		// It is set before the screen opens. The back stack listener keeps it while a
		// communication entry is on top.
		MockMSRPChatManager.getInstance().setCurrentChat(chatBean);
		final Bundle args = new Bundle();
		args.putBoolean(CommunicationFragment.INIT_CHAT_EXTRA, true);
		// The chat is passed by its session id.
		args.putString(CommunicationFragment.CHAT_BEAN_EXTRA, chatBean.getSessionId());
		showCommunication(args);
	}

	@Override
	public void onSelectCallLog(final CallLogInfo callLogInfo) {
		callHistoryTab.onSelection(callLogInfo);
	}

	@Override
	public void onRemoveCallLogSelection() {
		callHistoryTab.onRemoveSelection();
	}

	@Override
	public void onSelectContact(final ContactInfo contactInfo) {
		contactTab.onSelectContact(contactInfo);
	}

	@Override
	public void onRemoveContactSelection() {
		contactTab.onRemoveSelection();
	}

	/** The main screen lists no chats or calls: there is nothing to mark. */
	@Override
	public void onSelectChat(final ChatBean chat) {
	}

	@Override
	public void onRemoveChatSelection() {
	}

	@Override
	public void onSelectCurrentCall(final Call call) {
	}

	@Override
	public void onRemoveCallSelection() {
	}

	@Override
	public void onAddContact(final int action) {
		startActivity(new Intent(this, ContactAddActivity.class).putExtra(ContactAddFragment.EXTRA_ACTION, action));
	}

	/** Asks for the new group's name and adds the group to the address book. */
	@Override
	public void onCreateNewGroup() {
		final EditText name = new EditText(this);
		name.setHint(R.string.group_name);
		new AlertDialog.Builder(this).setTitle(R.string.new_group).setView(name)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty name creates no group.
						if (!TextUtils.isEmpty(name.getText())) {
							ClientCommonApplication.getInstance().getXmppContactManager().createGroup(name.getText().toString());
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Back closes the card or the communication screen (stopping its chat's screen sharing), else an open search of the contacts tab. */
	@Override
	public void onBackPressed() {
		final Fragment shown = getSupportFragmentManager().findFragmentById(R.id.card_container);
		if (shown instanceof CommunicationFragment && ((CommunicationFragment) shown).getChatFragment() != null) {
			((CommunicationFragment) shown).closeConversation(((CommunicationFragment) shown).getChatFragment().getCurrentChatBean());
		}
		// On the contacts tab with nothing stacked, back stays on the screen when the tab says it
		// can't go to the background.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0
				&& OrderedTab.CONTACTS_TAB_NAME.equals(currentTab) && !contactTab.canGoBackground()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Delete all logs is offered only while the history tab is shown.
		menu.findItem(R.id.delete_all_logs).setVisible(OrderedTab.HISTORY_TAB_NAME.equals(currentTab));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// While shown, the history tab gets the first chance at each item.
		if (OrderedTab.HISTORY_TAB_NAME.equals(currentTab) && callHistoryTab.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_voice_messaging) {
			startActivity(new Intent(this, VoiceManageActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_mobility) {
			startActivity(new Intent(this, MobilityManageActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_until) {
			openUntilPicker();
			return true;
		}
		if (item.getItemId() == R.id.menu_send_logs) {
			sendLogs();
			return true;
		}
		if (item.getItemId() == R.id.menu_delete_logs) {
			ClientCommonApplication.getInstance().getLogFileWriter().deleteAllLogs();
			return true;
		}
		if (item.getItemId() == R.id.menu_logout) {
			// The launcher's logout branch logs out and shows the form. This screen closes so back
			// can't reach it.
			startActivity(new Intent(LauncherActivity.ACTION_LOGOUT).setClass(this, LauncherActivity.class));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shares an archive of the log files, the buffered lines written first.
	 */
	private void sendLogs() {
		try {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("application/zip");
			// With no log files this throws FileNotFoundException. Nothing is shared then; the
			// error is only logged.
			send.putExtra(Intent.EXTRA_STREAM, ClientCommonApplication.getInstance().getLogFileWriter().getLogsArchiveUri());
			startActivity(Intent.createChooser(send, getString(R.string.send_logs)));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "sendLogs: no log files", e);
		}
	}

	/**
	 * Fetches the personal assistant settings, then opens the until picker at their expiry.
	 */
	private void openUntilPicker() {
		// The fetch runs off the UI thread. The picker opens only when the fetch returns true,
		// else nothing is shown.
		new Thread() {
			@Override
			public void run() {
				final PersonalAssistantBusinessLogic personalAssistant = PersonalAssistantBusinessLogic.getInstance();
				if (personalAssistant.fetchPersonalAssistantData()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(MainActivity.this, UntilActivity.class);
							intent.putExtra("DATE_EXTRA", personalAssistant.getExpirationTime());
							startActivityForResult(intent, REQUEST_UNTIL);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * The picked time becomes the personal assistant's expiry (Forever: none) and is put to the
	 * server.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick changes nothing. A RESULT_OK pick is expected to carry data with the
		// time.
		if (requestCode == REQUEST_UNTIL && resultCode == RESULT_OK) {
			final String time = data.getStringExtra(UntilFragment.TIME);
			final PersonalAssistantBusinessLogic personalAssistant = PersonalAssistantBusinessLogic.getInstance();
			if (UntilFragment.FOREVER.equals(time)) {
				personalAssistant.setExpirationTimeEnabled(false);
			} else {
				personalAssistant.setExpirationTimeEnabled(true);
				personalAssistant.setExpirationTime(time);
			}
			// The put runs off the UI thread, and its outcome isn't checked here.
			new Thread() {
				@Override
				public void run() {
					personalAssistant.putPersonalAssistantData();
				}
			}.start();
		}
	}
}
