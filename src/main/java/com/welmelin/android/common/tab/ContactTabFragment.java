/*
 * Shows the contacts tab as a Fragment with two modes. The buddy view is backed by the XMPP
 * contact manager: a grouped expandable list when the search text is empty, and a flat result list
 * otherwise. The directory view merges device contacts with asynchronous Xsi directory results. A
 * filter spinner picks the mode, and the search text, held in mSearchViewText, feeds both modes
 * through onQueryTextChange. Long presses open dialog-based menus whose numeric commands are
 * dispatched to call, chat, favorite and subscription actions. Tablets use an in-layout search
 * view and an add-contact bar with an overflow fragment; phones use the action bar menu instead.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.ContactFilterAdapter;
import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.common.adapter.ContactListExpandableAdapter;
import com.belrito.android.common.adapter.ContactListExpandableAdapter.GroupEventListener;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.DirectoryListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.AddContactOverflowFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.belrito.android.common.listener.OnSpinnerEventsListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.ContactFilterHeader;
import com.belrito.android.common.view.ContactFilterItem;
import com.belrito.android.common.view.ContactFilterSpinner;
import com.belrito.android.common.view.listener.FilterItem;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The class implements the listener interfaces itself and passes this instance at each
 * registration. Search view events, list context menus, group expand and collapse requests from
 * the expandable adapter, overflow entries, language changes and directory search callbacks
 * therefore all land on one object that owns the shared state below.
 */
public class ContactTabFragment extends ContactTabBase implements OnQueryTextListener,
        OnCreateContextMenuListener, GroupEventListener, OnAddContactOverflowEventListener,
        OnLanguageChangedListener, DirectoryContactsSearchListener {

    /**
     * These are the two states this tab distinguishes. The chooser state is entered when
     * MainActivity reports chooser mode; it suppresses the long-press contact menu and hides the
     * add-contact submenu on phones.
     */
    private static final int STATE_DEFAULT = 1;
    private static final int STATE_INCALL_CONTACT_CHOOSER = 3;

    /**
     * Set in onCreate and updateState, and read by onCreateContactContextMenu and
     * onCreateOptionsMenu.
     */
    private int currentState = STATE_DEFAULT;
    private static final String TAG = Log.getTagUI(ContactTabFragment.class);

    private SearchView mSearchView;
    private ListView contactListView;
    private ExpandableListView contactListExpandableView;
    private ListView directoryListView;
    private TextView noMatchesMessage;
    private TextView contactsEmptyText;
    private TextView directoryEmptyText;
    private LinearLayout progressBarWidget;
    private TextView progressMessage;
    private RelativeLayout contactsLayout;
    private RelativeLayout directoryLayout;
    private LinearLayout focusPool;
    private TextView minLettersErrorTextView;

    private ViewContactDetailsListener mContactDetailsListener;

    private ContactListExpandableAdapter mContactListExpandableAdapter = null;
    private ContactListAdapter mContactListAdapter = null;
    private ContactFilterAdapter mContactFilterAdapter = null;
    private DirectoryListAdapter directoryListAdapter = null;
    /**
     * Holds the local and enterprise result lists of the directory view. search() refills the
     * local part and clears the enterprise part, and onSearchCompleted supplies the enterprise
     * part.
     */
    private ContactsData directoryData = new ContactsData();
    /**
     * Guards the step that reads the contact manager's lists in refreshBuddyList and
     * searchBuddies. The UI runnables posted there run after the lock is released, so the lock
     * covers only that snapshot.
     */
    private Object contactMutex = new Object();
    /**
     * Query of the last directory search started by search(). A repeated non-empty query only
     * redraws, and onSearchFailed reports its empty result under this string.
     */
    private String lastsearchstr = "";
    /**
     * Directory source chosen in the spinner: 1 for the global directory and 2 for the local
     * address book. The initial 0 makes showList fall through to all contacts.
     */
    int currentFilter = 0;
    /**
     * Reset to false at the start of each search() and set true in onSearchCompleted. While it is
     * false, showList withholds the no-matches message for sources other than the local one, so a
     * remote search that has not answered yet is not reported as empty.
     */
    private boolean isDirectorySearchCompleted = false;

    private LocalContactsManager localContactsManager = LocalContactsManager
            .getInstance(ClientCommonApplication.getInstance());
    private OnStartChatEventListener ownerActivity = null;

    private RelativeLayout addContactMenuOverflow;

    private ContactFilterSpinner mContactFilterSpinner;

    private ImageButton mSearchButton;
    private RelativeLayout mBottomBarLayout;
    /**
     * Current search text. onResume and onPrepareOptionsMenu use it to decide whether the phone
     * search view is expanded, and onSelectContact uses it to tell which buddy list is showing.
     */
    private String mSearchViewText = "";
    /**
     * One-shot request set by refreshContactList; refreshBuddyList expands all groups when it is
     * set and then resets it.
     */
    private boolean shouldExpandGroups;

    /**
     * Set by the Online filter entry. It makes refreshBuddyList strip offline contacts before
     * handing the lists to the adapter.
     */
    private boolean mOnlineContactsFiltered;

    /**
     * Fragment tag under which the add-contact overflow fragment is added, found, hidden and
     * removed.
     */
    private String MENU_OVERFLOW_FRAGMENT_CONTACTTAB = "MENU_OVERFLOW_FRAGMENT_CONTACTTAB";

    @Override
    protected int onGetLayoutResId() {
        return R.layout.contactnogroup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to MainActivity, so this fragment works only inside it; the same object
        // also serves as the contact details listener. setHasOptionsMenu below is what makes
        // onCreateOptionsMenu run for this fragment.
        MainActivity mainActivity = (MainActivity)getActivity();
        mContactDetailsListener = mainActivity;
        if (mainActivity.isModeChooser()) {
            currentState = STATE_INCALL_CONTACT_CHOOSER;
        } else {
            currentState = STATE_DEFAULT;
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast failure is rethrown with the host named, so a host lacking
        // OnStartChatEventListener fails at attach time rather than on its first chat request.
        try {
            ownerActivity = (OnStartChatEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChatEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // If inflated for the first time, it will return the new view
        View view = inflater.inflate(onGetLayoutResId(), container, false);

        focusPool = (LinearLayout)view.findViewById(R.id.focusPool);

        progressBarWidget = (LinearLayout)view.findViewById(R.id.progressbarwidget);
        // The progress widget starts visible with the loading text; refreshBuddyList hides it once
        // the first contact snapshot is drawn.
        progressBarWidget.setVisibility(View.VISIBLE);
        progressMessage = (TextView)view.findViewById(R.id.progressmessage);
        progressMessage.setText(R.string.loadingcontacts);
        progressMessage.setVisibility(View.VISIBLE);
        noMatchesMessage = (TextView)view.findViewById(R.id.noMatchesMessage);
        noMatchesMessage.setVisibility(View.GONE);
        minLettersErrorTextView = (TextView) view.findViewById(R.id.min_letters_error_text_view);
        minLettersErrorTextView.setVisibility(View.GONE);
        // Fills in the minimum-length hint now, so the text is ready when
        // showMinLettersErrorIfNeeded reveals the view.
        setMinLettersErrorStringInView();

        contactsLayout = (RelativeLayout)view.findViewById(R.id.contactsLayout);
        contactListView = (ListView)view.findViewById(R.id.contactListView);
        contactListView.setOnCreateContextMenuListener(this);
        // A tap on the flat search-result list opens details for the tapped contact. Rows that are
        // not an AbstractContact are ignored.
        contactListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();

                // Don't start a detail view for items that have the context
                // menu open and the user
                // pressed on an item
                if (hasContextMenu()) {
                    return;
                }
                Object object = mContactListAdapter.getItem(position);
                if (object instanceof AbstractContact) {
                    AbstractContact contact = (AbstractContact)object;
                    if (contact != null) {
                        viewContactDetail(contact);
                    }
                }
            }
        });

        contactListExpandableView = (ExpandableListView)view
                .findViewById(R.id.contactExpandableListView);
        contactListExpandableView.setOnCreateContextMenuListener(this);
        // A child tap returns true only when a contact detail was opened, so the list handles
        // every other click itself.
        contactListExpandableView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                boolean handled = false;
                hideKeyboard();

                // Don't start a detail view for items that have the context
                // menu open and the user
                // pressed on an item
                if (hasContextMenu()) {
                    return false;
                }
                Object object = mContactListExpandableAdapter.getChild(groupPosition,
                        childPosition);
                if (object instanceof AbstractContact) {
                    AbstractContact contact = (AbstractContact)object;
                    if (contact != null) {
                        viewContactDetail(contact);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // Setup filter
        mContactFilterAdapter = new ContactFilterAdapter(getActivity(), populateContactFilter());
        mContactFilterSpinner = (ContactFilterSpinner)view.findViewById(R.id.contactFilterSpinner);
        mContactFilterSpinner.setAdapter(mContactFilterAdapter);
        // Position 1 is the first selectable entry after the leading header. That is All when XMPP
        // is enabled, otherwise the local address book, as laid out by populateContactFilter.
        mContactFilterSpinner.setSelection(1);

        // The spinner's dropdown is replaced by a PopupWindow built anew on each open. It shares
        // the filter adapter, takes the spinner's width and is anchored just below it.
        mContactFilterSpinner.setSpinnerEventsListener(new OnSpinnerEventsListener() {

            private PopupWindow dropDown;

            @Override
            public void onSpinnerOpened() {
                ImageView dropDownIcon = (ImageView)mContactFilterSpinner
                        .findViewById(R.id.dropDownArrow);
                if (dropDownIcon != null) {
                    dropDownIcon.setImageDrawable(ContextCompat.getDrawable(
                            ContactTabFragment.this.getContext(), R.drawable.online_arrow_up));
                }

                dropDown = new PopupWindow(ContactTabFragment.this.getActivity());
                ListView filterListView = new ListView(ContactTabFragment.this.getActivity());
                filterListView.setAdapter(mContactFilterAdapter);
                filterListView.setBackgroundResource(R.color.drawer_background);
                filterListView.setDivider(ContextCompat.getDrawable(
                        ContactTabFragment.this.getContext(), R.color.drawer_divider));
                filterListView.setDividerHeight(1);
                filterListView.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing a row sets the spinner selection, which fires the
                        // OnItemSelectedListener below to switch mode, and then the popup is
                        // closed.
                        mContactFilterSpinner.setSelection(position);
                        dropDown.dismiss();
                    }
                });
                dropDown.setFocusable(true);
                dropDown.setWidth(mContactFilterSpinner.getWidth());
                dropDown.setHeight(LayoutParams.WRAP_CONTENT);

                dropDown.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(
                        ContactTabFragment.this.getActivity(), android.R.color.transparent)));
                dropDown.setAnimationStyle(R.style.ContactFilterPopupAnimation);
                dropDown.setContentView(filterListView);
                dropDown.showAsDropDown(mContactFilterSpinner, 0, 0);
            }

            @Override
            public void onSpinnerClosed() {
                // Restores the down arrow that onSpinnerOpened replaced with the up arrow.
                ImageView dropDownIcon = (ImageView)mContactFilterSpinner
                        .findViewById(R.id.dropDownArrow);
                if (dropDownIcon != null) {
                    dropDownIcon.setImageDrawable(ContextCompat.getDrawable(
                            ContactTabFragment.this.getContext(), R.drawable.online_arrow_down));
                }
            }
        });

        mContactFilterSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen row is marked checked first, then its id picks a mode. All and Online
                // stay in the buddy view and differ only in mOnlineContactsFiltered. Local and
                // Directory switch to the directory view with currentFilter 2 or 1. A row that is
                // not a ContactFilterItem causes no mode change.
                mContactFilterAdapter.checkItem(position);

                Object object = mContactFilterAdapter.getItem(position);
                if (object instanceof ContactFilterItem) {
                    ContactFilterItem item = (ContactFilterItem)object;
                    switch (item.getItemId()) {
                        case FILTER_ALL:
                            mOnlineContactsFiltered = false;
                            showBuddies();
                            break;

                        case FILTER_ONLINE:
                            mOnlineContactsFiltered = true;
                            showBuddies();
                            break;

                        case FILTER_LOCAL:
                            currentFilter = 2;
                            showDirectory();
                            break;

                        case FILTER_GLOBAL:
                            currentFilter = 1;
                            showDirectory();
                            break;

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });

        directoryLayout = (RelativeLayout)view.findViewById(R.id.directoryLayout);
        // The directory layout starts hidden; showDirectory makes it visible when a directory
        // filter is chosen.
        directoryLayout.setVisibility(View.GONE);
        directoryListView = (ListView)view.findViewById(R.id.directoryListView);
        directoryListView.setOnCreateContextMenuListener(this);
        // A tap on a ContactInfo row in the directory list opens its details through the same
        // listener used for buddy details.
        directoryListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                hideKeyboard();

                // Don't start a detail view for items that have the
                // context menu open and the
                // user pressed on an item
                if (hasContextMenu()) {
                    return;
                }
                Object object = adapter.getItemAtPosition(position);
                if (object instanceof ContactInfo) {
                    ContactInfo listDataEntry = (ContactInfo)object;
                    if (listDataEntry != null) {
                        viewDirectoryContactDetail(listDataEntry);
                    }
                }
            }
        });

        // Both buddy lists share one empty view, so whichever of them is visible shows the same
        // empty state.
        View emptyContactView = view.findViewById(R.id.emptyContacts);
        contactListExpandableView.setEmptyView(emptyContactView);
        contactListView.setEmptyView(emptyContactView);

        View emptyDirectoryView = view.findViewById(R.id.emptyDirectory);
        directoryListView.setEmptyView(emptyDirectoryView);

        contactsEmptyText = (TextView)view.findViewById(R.id.contactsEmptyText);
        contactsEmptyText.setVisibility(View.INVISIBLE);
        directoryEmptyText = (TextView)view.findViewById(R.id.directoryEmptyText);
        return view;
    }

    @Override
    public void onCollapseGroup(int groupPosition) {
        // Called by the expandable adapter as its GroupEventListener, so it can open or close
        // groups on the list view it is attached to.
        contactListExpandableView.collapseGroup(groupPosition);
    }

    @Override
    public void onExpandGroup(int groupPosition) {
        contactListExpandableView.expandGroup(groupPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // request a contact list refresh
        contactHandler.sendEmptyMessageDelayed(1, 100);
        // Tablets keep the search view and the add-contact bar in the layout. Phones hide that bar
        // and get their search view from the action bar in onCreateOptionsMenu.
        if (isTablet()) {
            mSearchView = (SearchView)view.findViewById(R.id.searchView);
            if (mSearchView != null) {
                mSearchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
                mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                // Closing the tablet search view hides it and brings back the bottom bar.
                // Returning false leaves SearchView to apply its default close handling as well.
                mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        hideSearchView();
                        showBottomBar();
                        return false;
                    }
                });
            }

            mSearchButton = (ImageButton)view.findViewById(R.id.search_button_bottom_bar);
            if (mSearchButton != null) {
                // The search button swaps the bottom bar for the expanded search view.
                mSearchButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandSearchView();
                        hideBottomBar();
                    }
                });
            }

            mBottomBarLayout = (RelativeLayout)view.findViewById(R.id.add_contact_bar_tablet);

            addContactMenuOverflow = (RelativeLayout)view
                    .findViewById(R.id.addContactMenuOverflow);
            addContactMenuOverflow.setVisibility(View.GONE);
            // addContactMenuOverflow is the backdrop behind the overflow fragment; tapping it
            // removes the fragment and hides the backdrop.
            addContactMenuOverflow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeMenuOverflowFragment();
                }
            });

            ImageButton addContactButton = (ImageButton)view
                    .findViewById(R.id.add_contact_bottom_bar);
            if (addContactButton != null) {
                // The first press adds the overflow fragment under its tag, and later presses
                // toggle its hidden state. The backdrop is made visible on every press, including
                // one where the toggle hides the fragment.
                addContactButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = ContactTabFragment.this.getActivity()
                                .getSupportFragmentManager();
                        Fragment overflow = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);
                        if (overflow == null) {
                            FragmentTransaction ft = fm.beginTransaction();
                            overflow = new AddContactOverflowFragment();
                            ((AddContactOverflowFragment)overflow)
                                    .setEventListener(ContactTabFragment.this);
                            ft.add(R.id.addContactMenuOverflowContainer, overflow,
                                    MENU_OVERFLOW_FRAGMENT_CONTACTTAB);
                            ft.commit();
                        } else {
                            FragmentTransaction ft = fm.beginTransaction();
                            if (overflow.isHidden()) {
                                ft.show(overflow);
                            } else {
                                ft.hide(overflow);
                            }
                            ft.commit();
                        }

                        addContactMenuOverflow.setVisibility(View.VISIBLE);
                    }
                });
                // A long press shows a toast with the button's label. Returning false leaves the
                // press unconsumed.
                addContactButton.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.showTabTitleToast(v,
                                ContactTabFragment.this.getString(R.string.add_contact));
                        return false;
                    }
                });
            }
        } else {
            RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.add_contact_bar_tablet);
            rl.setVisibility(View.GONE);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // The overflow fragment is removed and the keyboard hidden before pausing, so neither is
        // still showing when the tab comes back.
        removeMenuOverflowFragment();
        hideKeyboard();
        
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Phones re-derive the search view state from mSearchViewText and then rerun search(), so
        // directory results match the kept text. Tablets skip this because their search view lives
        // in the layout.
        if (!isTablet()) {
            if (!StringUtils.isEmpty(mSearchViewText)) {
                expandSearchView();
            } else {
                collapseSearchView();
            }
            search();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onRefresh();
    }

    /**
     * Start contact detail
     * 
     * @param contact AbstractContact
     */
    private void viewContactDetail(AbstractContact contact) {
        mContactDetailsListener.viewContactDetail(contact);
    }

    private void viewDirectoryContactDetail(ContactInfo listDataEntry) {
        mContactDetailsListener.viewDirectoryContactDetail(listDataEntry);
    }

    /**
     * Handle favorite flag changing
     * 
     * @param contact AbstractContact
     */
    private void switchContactFavorite(AbstractContact contact) {
        // Only acts while XMPP is connected and for an ExtendedContact; otherwise nothing changes.
        // The flag is flipped first, and the old value picks the group edit: a former favorite is
        // removed from the favorites group, anything else is added. The edited group is then sent
        // through editGroup, and the contact manager is told its data changed.
        if (ClientCommonApplication.getInstance().isXmppConnected()
                && contact instanceof ExtendedContact) {
            ExtendedContact extContact = (ExtendedContact)contact;
            Addressbook addressbook = ClientCommonApplication
                    .getInstance().getXmppContactManager().getAddressbook();
            Group favorites = addressbook.getFavorites();
            boolean favorite = extContact.isFavorite();
            extContact.setFavorite(!favorite);
            if (favorite) {
                favorites.removeContact(extContact);
            } else {
                favorites.addContact(extContact);
            }
            ClientCommonApplication.getInstance().getXmppManager()
                    .editGroup(favorites, addressbook);
            ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
        }
    }

    /**
     * Start a chat with the specified buddy
     * 
     * @param contact Contact object containing details about the buddy to chat
     *            with
     */

    @Override
    protected void onStartChat(AbstractContact contact) {
        // Forwards to the host activity captured in onAttach.
        ownerActivity.onStartChatEvent(contact);
    }

    @Override
    protected void onInitControls() {
        Log.started(TAG, "onInitControls()#started");
        Log.finished(TAG, "onInitControls()#finished");
    }

    /**
     * Clear UI references, the thing that was pointing to an object and so
     * should be made null
     */
    @Override
    public void onClear() {
        Log.started(TAG, "onClear()#started");
        super.onClear();
        // Both contact adapters are nulled and detached from their lists. The next
        // refreshBuddyList or searchBuddies run therefore builds fresh adapters instead of
        // updating the old ones.
        mContactListExpandableAdapter = null;
        contactListExpandableView.setAdapter(mContactListExpandableAdapter);
        mContactListAdapter = null;
        contactListView.setAdapter(mContactListAdapter);
        Log.finished(TAG, "onClear()#finished");
    }

    @Override
    protected void refreshContactList(boolean shouldExpandGroups) {
        // Stores the expand request and reruns the buddy search with the current text. The request
        // is acted on only when that text is empty, because only refreshBuddyList reads it.
        this.shouldExpandGroups = shouldExpandGroups;
        searchBuddies(mSearchViewText);
    }

    private void refreshBuddyList() {
        Log.started(TAG, "refreshBuddyList()#started");
        
        // Contacts, favorites and groups are read from the XMPP contact manager under
        // contactMutex. The drawing is then posted through runOnUiThreadIfAttached, so the list
        // views are touched only inside that runnable.
        synchronized (contactMutex) {
            final ArrayList<Group> userGroups = new ArrayList<>();
            
            final List<AbstractContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();
            final Group favorites = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getFavorites();
            // userGroups is a new list, so later changes to the address book's group list do not
            // alter what is handed to the adapter. contacts and favorites are passed on as
            // returned.
            userGroups.addAll(ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getGroupList());
                       

            super.runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    List<AbstractContact> filteredContacts = contacts;
                    Group filteredFavorites = favorites;
                    List<Group> filteredGroups = userGroups;
                    // With the Online filter, filtered copies replace all three inputs; the
                    // unfiltered lists themselves are left unmodified.
                    if (mOnlineContactsFiltered) {
                        filteredContacts = removeOfflineContacts(contacts);
                        filteredFavorites = removeOfflineContacts(favorites);
                        filteredGroups = removeOfflineContactsGroups(userGroups);
                    }
                
                    progressBarWidget.setVisibility(View.GONE);
                    progressMessage.setVisibility(View.GONE);
                    // The empty text and the no-match message are touched only while the buddy
                    // view is showing, so a refresh arriving in directory mode leaves the
                    // directory messages alone.
                    if (contactsLayout.getVisibility() == View.VISIBLE) {
                        if (filteredContacts.size() == 0) {
                            hideKeyboard();
                            contactsEmptyText.setVisibility(View.VISIBLE);
                        } else {
                            contactsEmptyText.setVisibility(View.INVISIBLE);
                        }
                        noMatchesMessage.setVisibility(View.GONE);
                    }

                    // The first run builds the adapter and expands every group. Later runs update
                    // it in place, and only while XMPP is enabled; otherwise the shown data stays
                    // as it was.
                    if (mContactListExpandableAdapter == null)
                    {
                        mContactListExpandableAdapter = new ContactListExpandableAdapter(getActivity(), filteredContacts, filteredFavorites, filteredGroups, ContactTabFragment.this);
                        contactListExpandableView.setAdapter(mContactListExpandableAdapter);

                        for (int i = 0; i < mContactListExpandableAdapter.getGroupCount(); i++) {
                            contactListExpandableView.expandGroup(i);
                        }
                    } else if (ClientCommonApplication.getInstance().isXmppEnabled()){

                        mContactListExpandableAdapter.updateContacts(filteredContacts, filteredFavorites, filteredGroups);
                    }
                    
                    // Honors the one-shot expand request from refreshContactList and clears it, so
                    // later refreshes keep whatever groups the user collapsed.
                    if (shouldExpandGroups) {
                        shouldExpandGroups = false;
                        for (int i = 0; i < mContactListExpandableAdapter.getGroupCount(); i++) {
                            contactListExpandableView.expandGroup(i);
                        }
                    }
                }                
            });
        } 
        
        Log.finished(TAG, "refreshBuddyList()#finished");
    }
    
  

    public void updateState(boolean isModeChooser) {
        // Applies chooser mode only once the view exists, since focusPool is set in onCreateView.
        // Before that, onCreate has already derived the state from MainActivity.
        if (focusPool != null) {
            if (isModeChooser) {
                currentState = STATE_INCALL_CONTACT_CHOOSER;
            } else {
                currentState = STATE_DEFAULT;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfoIn) {
        Log.started(TAG, "onCreateContextMenu()#started");
        // This is a view for contacts
        if (view == contactListExpandableView
                && menuInfoIn instanceof ExpandableListContextMenuInfo
                && mContactListExpandableAdapter != null) {

            ExpandableListContextMenuInfo adapterMenuInfo = (ExpandableListContextMenuInfo)menuInfoIn;
            // The packed position encodes the row type, the group index and the child index. It is
            // unpacked with the ExpandableListView helpers before the adapter is asked for the
            // child.
            long packedPosition = adapterMenuInfo.packedPosition;
            if (ExpandableListView.getPackedPositionType(packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                return;
            }

            Object contact = mContactListExpandableAdapter.getChild(
                    ExpandableListView.getPackedPositionGroup(packedPosition),
                    ExpandableListView.getPackedPositionChild(packedPosition));
            if (!(contact instanceof AbstractContact)) {
                return;
            }
            Log.v(TAG, "onCreateContextMenu contact=" + ((AbstractContact)contact).getSipUri());
            if (contact != null) {
                onCreateContactContextMenu((AbstractContact)contact);
            }
        } else if (view == directoryListView
                && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfoIn;
            ContactInfo entry = (ContactInfo)directoryListView
                    .getItemAtPosition(adapterMenuInfo.position);
            Log.v(TAG, "onCreateContextMenu directoryListView");
            if (entry != null) {
                onCreateSearchContextMenu(entry);
            }
        }
        Log.finished(TAG, "onCreateContextMenu()#finished");
    }

    private void onCreateContactContextMenu(final AbstractContact contact) {
        Log.started(TAG, "onCreateContactContextMenu()#started   contact=" + contact);

        // Builds a dialog list rather than filling the passed ContextMenu, and builds nothing in
        // chooser state. Each entry carries a command code that onSelectContactMenuItem dispatches
        // on.
        if (currentState != STATE_INCALL_CONTACT_CHOOSER) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Options VARs
            final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
            // Calls are offered only when the contact has a number: the priority number for an
            // ExtendedContact, otherwise the SIP URI. The video entry additionally needs a video
            // license.
            boolean canCallContact = false;
            String number = null;
            if (contact instanceof ExtendedContact) {
                ExtendedContact extContact = (ExtendedContact)contact;
                number = extContact.getPriorityNumber();
                canCallContact = !TextUtils.isEmpty(number);
                if (canCallContact) {
                    // voice call
                    items.add(new DialogListItem(getString(R.string.contextmenu_voicecall),
                            1000));
                    if (LicenseManager.getInstance().isVideoLicensed()) {
                        // video call
                        items.add(new DialogListItem(getString(R.string.contextmenu_videocall),
                                1012));
                    }
                }

            } else {
                canCallContact = !TextUtils.isEmpty(number = contact.getSipUri());
                if (canCallContact) {
                    items.add(new DialogListItem(getString(R.string.contextmenu_voicecall),
                            1000));
                    if (LicenseManager.getInstance().isVideoLicensed()) {
                        items.add(new DialogListItem(getString(R.string.contextmenu_videocall),
                                1012, canCallContact));
                    }
                }
            }

            // Chat, details and the subscription and favorite entries appear only with a chat
            // license. Without one, the menu holds at most the call entries and Remove.
            if (LicenseManager.getInstance().isChatLicensed()) {
                if (contact instanceof XMPPContact) {
                    // chat
                    items.add(new DialogListItem(getString(R.string.contextmenu_chat),
                            1002));

                    if (!TextUtils.isEmpty(((XMPPContact)contact).getMyRoomId())) {
                        // join room
                        items.add(new DialogListItem(getString(R.string.join_room),
                                1021));
                    }

                    // details
                    items.add(new DialogListItem(getString(R.string.contact_details),
                            1013));

                    // Subscribe / unsubscribe
                    final int command;
                    final int resId;
                    // canSubscribe picks the toggle: a contact that can be subscribed gets
                    // Subscribe (1014), otherwise it gets Unsubscribe (1015).
                    if (((XMPPContact)contact).canSubscribe()) {
                        command = 1014;
                        resId = R.string.contextmenu_subscribe;
                    } else {
                        command = 1015;
                        resId = R.string.contextmenu_unsubscribe;
                    }

                    items.add(new DialogListItem(getString(resId), command));
                } else if (contact instanceof ExtendedContact) {
                    ExtendedContact extContact = (ExtendedContact)contact;

                    XMPPContact xmppContact = null;
                    // For an ExtendedContact only the first JID is looked up. Chat is offered
                    // whenever any JID exists, even if no XMPP contact is found for it.
                    List<String> jids = extContact.getJidList();
                    if (jids.size() > 0) {
                        // TODO: support many addresses
                        xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                .findContactByXmppUri(jids.get(0));
                        items.add(new DialogListItem(getString(R.string.contextmenu_chat),
                                1002));
                    }
                    if (xmppContact != null && !TextUtils.isEmpty(xmppContact.getMyRoomId())) {
                        items.add(new DialogListItem(getString(R.string.join_room),
                                1021));
                    }

                    items.add(new DialogListItem(getString(R.string.contact_details),
                            1013));

                    // Favorite or no
                    if (extContact.isFavorite()) {
                        items.add(new DialogListItem(getString(R.string.remove_from_favorites),
                                1019));
                    } else {
                        items.add(new DialogListItem(getString(R.string.add_to_favorites),
                                1018));
                    }

                    // Subscribe / unsubscribe

                    if (jids.size() > 0) {
                        final int command;
                        final int resId;

                        // TODO: support many addresses
                        if (xmppContact != null
                                && !xmppContact.canSubscribe()) {
                            command = 1015;
                            resId = R.string.contextmenu_unsubscribe;
                        } else {
                            command = 1014;
                            resId = R.string.contextmenu_subscribe;
                        }
                        items.add(new DialogListItem(getString(resId), command));
                    }

                }
            }
            // Remove
            items.add(new DialogListItem(getString(R.string.remove),
                    1005));
            

            // show as vertical list dialog
            final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);
            ListView list = new ListView(getActivity());
            list.setDivider(ContextCompat.getDrawable(getContext(),
                    R.color.listitem_divider_color));
            list.setDividerHeight(1);
            list.setCacheColorHint(
                    ContextCompat.getColor(getActivity(), R.color.listview_background));

            list.setAdapter(adapter);

            ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());
            menuBuilder.setTitle(contact.getDisplayName()).setContentView(list).setCancelable(true)
                    .setCanceledOnTouchOutside(true);

            // The built dialog is kept in contextMenu, which the tap handler below closes through
            // dismissContextMenu.
            contextMenu = menuBuilder.build();
            list.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The command is read from the tapped item and the dialog is closed before the
                    // action runs, so an action that opens another screen starts without the
                    // dialog on top.
                    int action = adapter.getItem(position).getCommand();
                    dismissContextMenu();
                    onSelectContactMenuItem(action, contact);
                }
            });
            contextMenu.show();
            Log.finished(TAG, "onCreateContactContextMenu()#finished");
        }
    }

    private void onSelectContactMenuItem(int item, final AbstractContact contact) {
        Log.started(TAG, "onSelectContactMenuItem()#started   contact=" + contact);

        // Calls, chat and remove go straight to onContactCommand with the given contact; details
        // and both favorite codes are handled in this class.
        switch (item) {
            case 1000: // voice call
            case 1012: // video call
            case 1002: // chat
            case 1005: // remove
                onContactCommand(contact, item);
                break;
            case 1013: // details
                viewContactDetail(contact);
                break;
            case 1018: // add to favorites
            case 1019: // remove from favorites
                switchContactFavorite(contact);
                break;
            case 1021: // join room
                // fall through
            case 1014: // subscribe
                // fall through
            case 1015: // unsubscribe
                // fall through
            case 1022:
                // fall through
            case 1023:
                // XMPP-level commands need an XMPPContact. An ExtendedContact's first JID is
                // resolved, falling back to a temporary contact built from the ExtendedContact. An
                // ExtendedContact without JIDs runs no command at all, and any other contact type
                // is passed through unchanged.
                if (contact instanceof ExtendedContact) {
                    ExtendedContact extContact = (ExtendedContact)contact;
                    XMPPContact xmppContact = null;
                    List<String> jids = extContact.getJidList();
                    if (jids.size() > 0) {
                        // TODO: support many addresses
                        xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                .findContactByXmppUri(jids.get(0));
                        if (xmppContact == null) {
                            xmppContact = ClientCommonApplication.getInstance()
                                    .getXmppContactManager()
                                    .createTempXmppContact(extContact);
                        }
                    }
                    if (xmppContact != null) {
                        onContactCommand(xmppContact, item);
                    }
                } else {
                    onContactCommand(contact, item);
                }
                break;
            default:
                break;
        }

        Log.finished(TAG, "onSelectContactMenuItem()#finished   contact=" + contact);
    }

    private void onCreateSearchContextMenu(final ContactInfo entry) {
        Log.started(TAG, "onCreateSearchContextMenu()#started");
        getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

        // "Call voice/video, Details"

        final ArrayList<Integer> itemIds = new ArrayList<Integer>();

        // Call voice
        items.add(new DialogListItem(getString(R.string.contextmenu_voicecall),
                1000));
        itemIds.add(1000);
        // Call video
        if (LicenseManager.getInstance().isVideoLicensed()) {
            items.add(new DialogListItem(getString(R.string.contextmenu_videocall),
                    1012));
            itemIds.add(1012);
        }

        // Details
        items.add(new DialogListItem(getString(R.string.contact_details),
                1013));
        itemIds.add(1013);      

        // show as vertical list dialog
        final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);
        ListView list = new ListView(getActivity());
        list.setDivider(ContextCompat.getDrawable(getContext(),
                R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.listview_background));
        list.setAdapter(adapter);
        ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());
        menuBuilder.setTitle(entry.getDisplayName()).setContentView(list).setCancelable(true)
                .setCanceledOnTouchOutside(true);

        contextMenu = menuBuilder.build();
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int item = itemIds.get(position);
                dismissContextMenu();
                onSelectSearchResultMenuItem(item, entry);
            }
        });
        contextMenu.show();
        Log.finished(TAG, "onCreateSearchContextMenu()#finished");
    } // onCreateSearchContextMenu

    public boolean onSelectSearchResultMenuItem(int item, ContactInfo entry) {
        Log.started(TAG, "onSelectSearchResultMenuItem()#started");
        CallHelper helper = new CallHelper(getActivity());

        // Both calls use the entry's default number, and voice calls also use the configured
        // outgoing call option. Other codes do nothing, and the method returns true in every case.
        switch (item) {
            case 1000: {
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                helper.makeVoiceCall(entry.getDefaultNumber(), callOption);
                break;
            }
            case 1012:
                helper.makeVideoCall(entry.getDefaultNumber());
                break;
            case 1013:
                viewDirectoryContactDetail(entry);
                break;
        }
        return true;
    } // onSelectSearchResultMenuItem

    public void showBuddies() {
        // Layouts are switched only when the buddy view is hidden. The buddy search then reruns
        // with the kept text, so choosing All or Online again re-filters without a layout change.
        if (contactsLayout.getVisibility() != View.VISIBLE) {
            noMatchesMessage.setVisibility(View.GONE);
            contactsLayout.setVisibility(View.VISIBLE);
            directoryLayout.setVisibility(View.GONE);
        }
        searchBuddies(mSearchViewText);
    }

    public void showDirectory() {
        // Switch to Directory mode
        if (directoryLayout.getVisibility() != View.VISIBLE) {
            contactsLayout.setVisibility(View.GONE);
            directoryLayout.setVisibility(View.VISIBLE);
            // On entering the directory view the progress text switches to the searching message.
            // The search itself runs on every call, even when the view was already showing.
            progressMessage.setText(R.string.searchingcontacts);
            noMatchesMessage.setVisibility(View.GONE);
            // Recreates directoryData when it is null, because search() uses it without a check.
            if (directoryData == null) {
                directoryData = new ContactsData();
            }
        }
        search();
    }

    private void collapseSearchView() {
        if (isTablet()) {
            hideSearchView();
            showBottomBar();
        }
        if (mSearchView != null) {
            // Setting the query runs onQueryTextChange when the text differs. Collapsing therefore
            // also empties mSearchViewText and reruns the current mode's search with an empty
            // string.
            mSearchView.setQuery("", true);
            mSearchView.setIconified(true);
            mSearchView.clearFocus();
        }
        hideKeyboard();
    }

    private void expandSearchView() {
        if (isTablet()) {
            showSearchView();
            hideBottomBar();
        }
        if (mSearchView != null) {
            // Re-setting the kept text redraws the query, and clearFocus keeps the phone keyboard
            // closed. Tablets then take focus explicitly and show the soft input.
            mSearchView.setQuery(mSearchViewText, true);
            mSearchView.setIconified(false);
            mSearchView.clearFocus();
        }

        if (isTablet()) {
            mSearchView.requestFocus();
            ContextUtils.showSoftInput(getActivity(), mSearchView);
        } else {
            hideKeyboard();
        }
    }

    private boolean isParentActivityAlive() {
        // Guards fragment transactions and activity calls made from callbacks that can arrive
        // while the activity is finishing or gone.
        return getActivity() != null && !getActivity().isFinishing();
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action
        // bar
        inflater.inflate(R.menu.contacts_menu, menu);
        
        // The menu is inflated before this check, so a finishing activity still gets the
        // unmodified contacts menu.
        if (!isParentActivityAlive()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        
        MenuItem search = menu.findItem(R.id.action_search);
        // Tablets drop the search and add entries because the in-layout search view and bottom bar
        // provide them.
        if (isTablet()) {
            if (search != null) {
                menu.removeItem(search.getItemId());
            }

            MenuItem addContact = menu.findItem(R.id.addcontact);
            if (addContact != null) {
                menu.removeItem(addContact.getItemId());
            }
        } else {
            if (search != null) {
                // On phones the search view is the action view of the search item. It is wired
                // here each time the menu is created and replaces any earlier instance in
                // mSearchView.
                mSearchView = (SearchView)MenuItemCompat.getActionView(search);
                if (mSearchView != null) {
                    mSearchView.setQueryHint(getActivity().getString(
                            R.string.contact_search_hint));
                    mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    mSearchView.setOnQueryTextListener(this);
                    mSearchView.setFocusable(true);
                    mSearchView.setFocusableInTouchMode(true);
                }
            }
                        
            MenuItem submenu = menu.findItem(R.id.addcontact);
            // The add-contact submenu is hidden in chooser state.
            if (currentState == STATE_INCALL_CONTACT_CHOOSER) {
                submenu.setVisible(false);
            } else {
                submenu.setVisible(true);
            }

            // Modify submenu by removing entries
            if (! ClientCommonApplication.getInstance().isXmppEnabled()) {
                submenu.getSubMenu().removeItem(R.id.addimcontact);
                submenu.getSubMenu().removeItem(R.id.addconferencecontact);
                submenu.getSubMenu().removeItem(R.id.addlocalcontact);
                submenu.getSubMenu().removeItem(R.id.addgroup);
            } else {
                submenu.getSubMenu().removeItem(R.id.addgroup);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show. It closes the overflow fragment and re-syncs
        // the phone search view with mSearchViewText.
        removeMenuOverflowFragment();
        
        if (!isTablet()) {
            if (!TextUtils.isEmpty(mSearchViewText) ) {
                expandSearchView();
            } else {
                collapseSearchView();
            }
        }
        super.onPrepareOptionsMenu(menu);
    }    


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Without XMPP, the add item opens the platform insert-or-edit contact screen with an
        // empty mobile number. With XMPP, its submenu handles the choice and the item itself goes
        // to the base class.
        if (item.getItemId() == R.id.addcontact) {
            if (!ClientCommonApplication.getInstance().isXmppEnabled()) {
                // Display simple native Add Contact
                Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "");
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                startActivity(contactIntent);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        } else if (item.getItemId() == R.id.addimcontact) {
            addImContact();
        } else if (item.getItemId() == R.id.addconferencecontact) {
            addConferenceContact();
        } else if (item.getItemId() == R.id.addlocalcontact) {
            addLocalContact();
        } else if (item.getItemId() == R.id.addgroup) {
            addGroup();
            // Group creation also passes the item to the base class, whose result becomes the
            // return value.
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    private void addGroup() {
        Activity activity = getActivity();
        // Each add action reaches the host activity through a listener interface; a host that
        // doesn't implement it makes the action do nothing.
        if (activity instanceof GroupManagementListener) {
            ((GroupManagementListener)activity).onCreateNewGroup();
        }
    }

    private void addLocalContact() {
        // Launches the same insert-or-edit intent as the non-XMPP add item, but starts it from the
        // activity.
        Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "");
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        getActivity().startActivity(contactIntent);
    }

    private void addConferenceContact() {
        Activity activity = getActivity();
        if (activity instanceof AddNewContactListener) {
            ((AddNewContactListener)activity)
                    .onAddContact(ContactAddFragment.ACTION_ADD_CONFERENCE);
        }
    }

    private void addImContact() {
        Activity activity = getActivity();
        if (activity instanceof AddNewContactListener) {
            ((AddNewContactListener)activity).onAddContact(ContactAddFragment.ACTION_ADD_IM);
        }
    }

    private void showList(String searchString) {
        // Update UI
        ArrayList<ContactInfo> listToShow = null;
        // currentFilter picks the source list: 1 for enterprise results, 2 for the local address
        // book, and any other value for all contacts. A null directoryData or a null list yields
        // an empty list.
        if (directoryData != null) {
            if (currentFilter == 1) {
                listToShow = directoryData.getEnterpriseContacts();
            } else if (currentFilter == 2) {
                listToShow = directoryData.getLocalContacts();
            } else {
                listToShow = directoryData.getAllContacts();
            }
        }
        
        if (listToShow == null) {
            listToShow = new ArrayList<ContactInfo>();
        }

        Activity activity = getActivity();
        // Checked after the list is chosen, so no adapter is built or updated while the fragment
        // has no activity.
        if (isDetached() || activity == null) {
            return;
        }
        
        // The adapter is created once and afterwards updated with both the list and the search
        // string, which it receives alongside the entries.
        if (directoryListAdapter == null) {
            directoryListAdapter = new DirectoryListAdapter(activity, listToShow, searchString);
            directoryListView.setAdapter(directoryListAdapter);
        } else {
            directoryListAdapter.updateDirectoryList(listToShow, searchString);
            directoryListAdapter.notifyDataSetChanged();
        }

        boolean isListEmpty = (listToShow == null) || listToShow.isEmpty();
        boolean hasSearchString = !TextUtils.isEmpty(searchString);

        // No-matches appears only for an empty list with a non-empty search, and only once the
        // answer is final. The local source is filled synchronously; other sources also need
        // isDirectorySearchCompleted. Typing "zz" with the Directory filter, for example, shows
        // nothing until the remote search reports back empty.
        if (isListEmpty && hasSearchString
                && (currentFilter == 2 || isDirectorySearchCompleted)) {
            noMatchesMessage.setVisibility(View.VISIBLE);
        } else {
            noMatchesMessage.setVisibility(View.GONE);
        }

        showMinLettersErrorIfNeeded(searchString);
    }

    @Override
    public void onSearchCompleted(final ArrayList<ContactInfo> searchResult,
            final String searchString) {
        super.runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // The completion flag and the progress bar are updated for every result, whichever
                // query it belongs to.
                isDirectorySearchCompleted = true;
                progressBarWidget.setVisibility(View.GONE);

                // Results are stored only when their query equals the current text ignoring case,
                // so results for an older query are dropped. A null result leaves the enterprise
                // list as search() cleared it and shows a failure toast.
                if (searchString.equalsIgnoreCase(mSearchViewText)) {
                    if (searchResult != null) {
                        directoryData.setEnterpriseContacts(searchResult);
                        directoryData.sortEntContacts();
                    } else {
                        Toast.makeText(ClientCommonApplication.getInstance(),
                                R.string.search_failed, Toast.LENGTH_SHORT).show();
                    }
                    showList(searchString);
                }
            }
        });
    }

    @Override
    public void onSearchFailed(XsiException e) {
        // Shows the Xsi error toast, then completes the search with an empty list under
        // lastsearchstr. The progress bar is hidden, and if that query is still current the empty
        // result is drawn.
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            XsiErrorToastUtil.showToast(activity, e);
            onSearchCompleted(new ArrayList<ContactInfo>(), lastsearchstr);
        }
    }

    @Override
    public void onLanguageChanged() {
        // re-populate labels etc that appear in this Activity
        if (contactsEmptyText != null) {
            contactsEmptyText.setText(R.string.no_contacts);
        }
        if (directoryEmptyText != null) {
            directoryEmptyText.setText(R.string.begin_search);
        }
        if (noMatchesMessage != null) {
            noMatchesMessage.setText(R.string.no_match);
        }
        setMinLettersErrorStringInView();

        // The progress text follows whichever layout is visible, matching the texts set in
        // onCreateView and showDirectory.
        if (progressMessage != null) {
            if (contactsLayout != null && contactsLayout.getVisibility() == View.VISIBLE) {
                progressMessage.setText(R.string.loadingcontacts);
            } else if (directoryLayout != null && directoryLayout.getVisibility() == View.VISIBLE) {
                progressMessage.setText(R.string.searchingcontacts);
            }
        }

        // notify adapters to refresh any translatable strings they contain
        if (mContactListExpandableAdapter != null) {
            mContactListExpandableAdapter.notifyDataSetChanged();
        }
        if (directoryListAdapter != null) {
            directoryListAdapter.notifyDataSetChanged();
        }
        // The filter adapter is rebuilt to pick up translated labels. Selecting position 1 again
        // resets the filter to the first entry, as at view creation.
        if (mContactFilterAdapter != null) {
            if (mContactFilterSpinner != null && isParentActivityAlive()) {
                mContactFilterAdapter = new ContactFilterAdapter(getActivity(),
                        populateContactFilter());
                mContactFilterSpinner.setAdapter(mContactFilterAdapter);
                mContactFilterSpinner.setSelection(1);
            }
        }
    }

    private void search() {
        String searchStr = mSearchViewText;

        // the same search is already displayed - no need to redo it
        if (lastsearchstr.equals(searchStr) && !TextUtils.isEmpty(searchStr)) {
            showList(searchStr);
            return;
        }

        lastsearchstr = searchStr;
        // Old enterprise results are dropped, and local contacts are reloaded synchronously when
        // the contacts permission is granted. The list is drawn right away, so local matches
        // appear before remote ones.
        directoryData.clearEnterpriseContacts();
        isDirectorySearchCompleted = false;

        if (ClientCommonApplication.getInstance().getPermissionManager().hasContactsPermissions()) {
            directoryData.setLocalContacts(localContactsManager.populateLocalContacts(searchStr));
        }
        showList(searchStr);

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        // Without a configuration no directory search can be set up, and the host activity is
        // finished.
        if (ucConfiguration == null) {
            if (isParentActivityAlive()) {
                getActivity().finish();
            }
        } else {
            boolean isDirectorySearchEnabled = ucConfiguration.isDirectorySearchEnabled();
            boolean isXsiCacheEnabled = ucConfiguration.isXsiCacheEnabled();
            int minSearchStringLength = ucConfiguration.getXsiMinimalSearchStringLength();
            int searchDelay = ucConfiguration.getXsiSearchDelay();
            List<SubDirectoryTypes> dirTypes = ucConfiguration.getXsiDirectorySources();

            // search the enterprise, if enabled
            if (isDirectorySearchEnabled && isXsiCacheEnabled) {
                app.getXsiRequestManager().searchCachedDirectory(searchStr, this, dirTypes);
                progressBarWidget.setVisibility(View.VISIBLE);
                progressMessage.setVisibility(View.VISIBLE);
                noMatchesMessage.setVisibility(View.GONE);
            } else if (isDirectorySearchEnabled && (("*").equals(searchStr)
                    || searchStr.length() >= minSearchStringLength)) {
                app.getXsiRequestManager().searchDirectory(searchStr, this, searchDelay, dirTypes);
                progressBarWidget.setVisibility(View.VISIBLE);
                progressMessage.setVisibility(View.VISIBLE);
                noMatchesMessage.setVisibility(View.GONE);
            } else {

                // No remote search runs, so the progress UI is hidden and the list redrawn.
                // isDirectorySearchCompleted stays false, so no-matches is withheld except with
                // the local filter.
                progressBarWidget.setVisibility(View.GONE);
                progressMessage.setVisibility(View.GONE);
                showList(searchStr);
            }
        }

    }

    private void searchBuddies(String searchStr) {
        // An empty query shows the grouped list rebuilt by refreshBuddyList. Any other text shows
        // the flat list of the contact manager's search results, to which the Online filter is not
        // applied.
        if (TextUtils.isEmpty(searchStr)) {
            hideContactsListView();
            showContactExpandableListView();
            // reload the buddy list
            refreshBuddyList();
        } else {
            hideContactExpandableListView();
            showContactListView();
            synchronized (contactMutex) {
                final List<AbstractContact> contacts = ClientCommonApplication.getInstance()
                        .getXmppContactManager().search(searchStr);

                super.runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        // No-matches follows the result count only while the buddy view is
                        // visible, and the empty-contacts text is always hidden in search mode.
                        if (contactsLayout.getVisibility() == View.VISIBLE) {
                            if (contacts.size() == 0) {
                                noMatchesMessage.setVisibility(View.VISIBLE);
                            } else {
                                noMatchesMessage.setVisibility(View.GONE);
                            }
                        }
                        contactsEmptyText.setVisibility(View.INVISIBLE);                        

                        // The flat adapter is created on the first search and later updated with
                        // both the results and the search string.
                        if (mContactListAdapter == null) {
                            mContactListAdapter = new ContactListAdapter(getActivity(), contacts,
                                    searchStr);
                            contactListView.setAdapter(mContactListAdapter);
                        } else {
                            mContactListAdapter.updateContacts(contacts, searchStr);
                        }
                    }
                });
            }
        }
    }

    private List<AbstractContact> removeOfflineContacts(List<AbstractContact> contacts) {
        List<AbstractContact> filteredContacts = new ArrayList<>();
        filteredContacts.addAll(contacts);
        
        // Works on a copy of the list. It drops ExtendedContacts that are not active and
        // XMPPContacts that are offline, and keeps contacts of any other type. For example,
        // [active extended, offline XMPP, other] becomes [active extended, other].
        for (Iterator<AbstractContact> iterator = filteredContacts.iterator(); iterator.hasNext();) {
        
            AbstractContact abstractContact = iterator.next();
            if (abstractContact instanceof ExtendedContact) {
                ExtendedContact contact = (ExtendedContact)abstractContact;
                if (!contact.isActive()) {
                    iterator.remove();
                }
            } else if (abstractContact instanceof XMPPContact){
                XMPPContact contact = (XMPPContact)abstractContact;
                if (contact.isOffline()) {
                    iterator.remove();
                }
            }
        }
        
        return filteredContacts;
    }
    
    private Group removeOfflineContacts(Group group) {
        List<AbstractContact> contacts = new ArrayList<>();
        contacts.addAll(group.getContacts());
        // Builds a new Group with the original's name, id and order plus the filtered contacts;
        // this method makes no change to the address book's own group.
        Group newGroup = new Group();
        newGroup.setName(group.getName());
        newGroup.setId(group.getId());
        newGroup.setOrder(group.getOrder());
        newGroup.setContacts(removeOfflineContacts(contacts));
        return newGroup;
    }
    
    private List<Group> removeOfflineContactsGroups(List<Group> groups) {
        List<Group> newGroups = new ArrayList<>();
        // Keeps every group in its original order, including groups the filter leaves empty.
        for (Group group : groups) {
            newGroups.add(removeOfflineContacts(group));
        }
        return newGroups;
    }
    
    

    @Override
    public boolean onQueryTextChange(String text) {
        // Stores the text, then searches whichever mode is visible: buddies directly, the
        // directory through search(). Returning false leaves SearchView to apply its default
        // handling.
        mSearchViewText = text;
        if (contactsLayout.getVisibility() == View.VISIBLE) {
            searchBuddies(text);
        } else {
            search();
        }
        showMinLettersErrorIfNeeded(text);
        return false;
    }

    private void showMinLettersErrorIfNeeded(String text) {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        // Without a configuration there is no hint; search() then closes the activity.
        boolean isDirectorySearchEnabled = ucConfiguration != null && ucConfiguration.isDirectorySearchEnabled();
        int minSearchStringLength = ucConfiguration == null ? 0 : ucConfiguration.getXsiMinimalSearchStringLength();
        // The hint shows only with directory search enabled and the global directory filter, for
        // non-empty text other than "*" that is shorter than the minimum. With a minimum of 3,
        // "ab" shows it, while "abc" and "*" hide it.
        if (isDirectorySearchEnabled && currentFilter == 1 && !TextUtils.isEmpty(text)
                && !("*").equals(text) && (text.length() < minSearchStringLength)) {
            minLettersErrorTextView.setVisibility(View.VISIBLE);
        } else {
            minLettersErrorTextView.setVisibility(View.GONE);
        }
    }

    private void setMinLettersErrorStringInView() {
        if (isDetached() || getActivity() == null) {
            return;
        }
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        int minSearchStringLength = ucConfiguration.getXsiMinimalSearchStringLength();
        String minLettersErrorString = null;
        // The formatted string takes the minimum length as its argument; if formatting throws, the
        // unformatted resource is used instead.
        try {
            minLettersErrorString = getString(
                    R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search,
                    minSearchStringLength);
        } catch (Exception e) {
            minLettersErrorString = getString(
                    R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search);
        }

        if (minLettersErrorTextView != null) {
            minLettersErrorTextView.setText(minLettersErrorString);
        }
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, since every text change already searches; returning false keeps
        // the default submit handling.
        return false;
    }

    /**
     * Ask the view whether the application is able to switch background at this
     * time; collapses an expanded search view first
     * 
     * @return true if the search view was not expanded
     */
    public boolean canGoBackground() {
        boolean canGoBack;
        // A caller gets true only when the search view is absent or iconified. Otherwise the first
        // call collapses it and returns false, and a second call then returns true.
        if (mSearchView == null || mSearchView.isIconified()) {
            canGoBack = true;
        } else {
            collapseSearchView();
            canGoBack = false;
        }
        return canGoBack;
    }

    @Override
    public void onTabUnselected() {
        // Hides the keyboard before the base class handles the tab change.
        hideKeyboard();
        super.onTabUnselected();
    }

    public void hideMenuOverflowFragment() {
        // Hide menu overflow fragment when "add" buttons are
        // pressed
        if (isParentActivityAlive()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment overflow = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);

            if (overflow != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (!overflow.isHidden()) {
                    ft.hide(overflow).commit();
                }
            }
            addContactMenuOverflow.setVisibility(View.GONE);
        }
    }

    public void removeMenuOverflowFragment() {
        // Removes the fragment entirely, so the add button creates a new one next time. The
        // backdrop is null-checked because only the tablet branch of onViewCreated looks it up.
        if (isParentActivityAlive()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment overflow = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);

            if (overflow != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(overflow).commit();
            }
            if (addContactMenuOverflow != null) {
                addContactMenuOverflow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Add contact links
     * 
     * @param command selected overflow entry
     */
    @Override
    public void onAddContactOverflowEvent(int command) {

        // The commands are the request codes of AddContactOverflowFragment's entries.
        switch (command) {
            case AddContactOverflowFragment.REQUEST_CODE_ADD_BUDDY: // IM contact
                addImContact();
                break;

            case AddContactOverflowFragment.REQUEST_CODE_ADD_CONFERENCE: // conference contact
                addConferenceContact();
                break;

            case AddContactOverflowFragment.REQUEST_CODE_ADD_LOCAL_CONTACT: // local contact
                addLocalContact();
                break;

            case AddContactOverflowFragment.REQUEST_CODE_ADD_GROUP: // group
                addGroup();
                break;

            default:
                break;
        }

        // Always hide menu overflow fragment
        hideMenuOverflowFragment();
    }

    private List<FilterItem> populateContactFilter() {
        List<FilterItem> filterItems = new ArrayList<FilterItem>();
        // isItemAdded records whether the XMPP section was added, and it decides which entries
        // start checked.
        boolean isItemAdded = false;
        
        // add UC One header and its corresponding items to the filter
        if (ClientCommonApplication.getInstance().isXmppEnabled() && !isDetached() 
                && getActivity() != null) {

            filterItems.add(new ContactFilterHeader(getString(R.string.uc_one_contacts)));

            ContactFilterItem all = new ContactFilterItem(getString(R.string.all),
                    R.drawable.contacts_filter_all, FILTER_ALL);
            all.setChecked(true);
            filterItems.add(all);
            filterItems.add(new ContactFilterItem(getString(R.string.online),
                    R.drawable.contacts_filter_online, FILTER_ONLINE));
            isItemAdded = true;
        }

        // add contact directories header and its corresponding items to the
        // filter
        filterItems.add(new ContactFilterHeader(getString(R.string.contact_directories)));

        ContactFilterItem local = (new ContactFilterItem(getString(R.string.local_address_book),
                getString(R.string.local), R.drawable.contacts_filter_local, FILTER_LOCAL));

        if (!isItemAdded) {
            local.setChecked(true);
        }

        filterItems.add(local);

        // if Directory search is enabled
        if (ClientCommonApplication.getInstance().getUCConfiguration().isDirectorySearchEnabled()) {
            ContactFilterItem directory = new ContactFilterItem(getString(R.string.directory),
                    R.drawable.contacts_filter_directory, FILTER_GLOBAL);
            if (!isItemAdded) {
                directory.setChecked(true);
            }
            filterItems.add(directory);
        }
        
        return filterItems;
    }

    public void onSelectContact(ContactInfo contactInfo) {
        // Marks the selected directory entry in the directory adapter, once that adapter has been
        // built.
        if (directoryListAdapter != null) {
            directoryListAdapter.setSelectedContact(contactInfo);
        }
    }

    public void onSelectContact(AbstractContact contact) {
        // An empty search text means the grouped list is showing, so the selection goes to that
        // adapter; otherwise it goes to the flat result adapter.
        if (TextUtils.isEmpty(mSearchViewText)) {
            if (mContactListExpandableAdapter != null) {
                mContactListExpandableAdapter.setSelectedContact(contact);
            }
        } else {
            if (mContactListAdapter != null) {
                mContactListAdapter.setSelectedContact(contact);
            }
        }
    }

    public void onRemoveSelection() {
        // Clears the selection only in the lists that are currently visible.
        if (contactListExpandableView != null
                && contactListExpandableView.getVisibility() == View.VISIBLE) {
            if (mContactListExpandableAdapter != null) {
                mContactListExpandableAdapter.removeSelection();
            }
        }

        if (directoryListView != null && directoryListView.getVisibility() == View.VISIBLE) {
            if (directoryListAdapter != null) {
                directoryListAdapter.removeSelection();
            }
        }

        if (contactListView != null && contactListView.getVisibility() == View.VISIBLE) {
            if (mContactListAdapter != null) {
                mContactListAdapter.removeSelection();
            }
        }
    }

    /**
     * These list helpers change visibility only when needed and do nothing before the views exist.
     */
    private void showContactExpandableListView() {
        if (contactListExpandableView != null) {
            if (contactListExpandableView.getVisibility() == View.GONE) {
                contactListExpandableView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideContactExpandableListView() {
        if (contactListExpandableView != null) {
            if (contactListExpandableView.getVisibility() == View.VISIBLE) {
                contactListExpandableView.setVisibility(View.GONE);
            }
        }
    }

    private void showContactListView() {
        if (contactListView != null) {
            if (contactListView.getVisibility() == View.GONE) {
                contactListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideContactsListView() {
        if (contactListView != null) {
            if (contactListView.getVisibility() == View.VISIBLE) {
                contactListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The search view and bottom bar helpers are reached only on tablets, where both views come
     * from the layout.
     */
    private void hideSearchView() {
        if (mSearchView.getVisibility() == View.VISIBLE) {
            mSearchView.setVisibility(View.GONE);
        }
    }

    private void showSearchView() {
        if (mSearchView.getVisibility() == View.GONE) {
            mSearchView.setVisibility(View.VISIBLE);
        }
    }

    private void hideBottomBar() {
        if (mBottomBarLayout.getVisibility() == View.VISIBLE) {
            mBottomBarLayout.setVisibility(View.GONE);
        }
    }

    private void showBottomBar() {
        if (mBottomBarLayout.getVisibility() == View.GONE) {
            mBottomBarLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private boolean isTablet() {
        // Asks the application for the device class on every call.
        return ClientCommonApplication.getInstance().isTablet();
    }
    
    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    @Override
    public void updateToolbar() {
        // Invalidating the options menu makes the platform rebuild it, which reruns
        // onCreateOptionsMenu and onPrepareOptionsMenu.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Implemented by the host activity, as onAttach requires; onStartChat forwards chat requests
     * to it.
     */
    public interface OnStartChatEventListener {
        void onStartChatEvent(AbstractContact contact);
    }

    /**
     * Ids of the filter spinner entries, matched in onItemSelected; each entry carries exactly one
     * of them.
     */
    public static final int FILTER_ALL = 0x01;
    public static final int FILTER_LOCAL = 0x04;
    public static final int FILTER_GLOBAL = 0x02;
    public static final int FILTER_ONLINE = 0x08;

}
