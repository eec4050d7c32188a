/*
 * Shows one directory or phone-book contact (name, avatar, phone numbers and instant-messaging id)
 * and turns taps into voice or video calls, SMS/MMS, native phone-book inserts, buddy additions
 * and chats. The contact is set through newInstance or setContactInfo, or restored from saved
 * state in onCreate. onCreateView binds every view and then calls initContactInfoUI to fill them,
 * and updateContactInfo redraws the same views for a new contact. Every tap goes through onClick,
 * which branches on which view was pressed. A buddy addition runs a ContactTask whose success
 * callback hides the add row, and onDestroy dismisses that task's dialog.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.NumberTypeMatcher;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.util.StringUtils;
import com.xo.worktime.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Most fields are view references bound once in onCreateView and reused on every redraw, and
 * contactInfo is the shared state that every click handler reads.
 */
public class ViewDirectoryContactFragment extends SelectableFragment implements View.OnClickListener, OnContactAddListener {
    private ImageButton mobileBtnVoiceCall, mobileBtnVideoCall, sendSmsMmsButton;
    private ImageButton extensionBtnVoiceCall, extensionBtnVideoCall;
    private ImageButton numberBtnVoiceCall, numberBtnVideoCall;
    private ImageButton addToContactsButton, addToImBuddiesButton;
    private TextView nametxt, mobile_phonelink, extension_phonelink, number_phonelink;
    /**
     * Must be non-null by the time onCreateView runs, because initContactInfoUI dereferences it
     * without a check.
     */
    private ContactInfo contactInfo;
    private ContactAvatarManager imageManager;
    private ImageButton startChatButton;
    /**
     * Only the most recent buddy-add task is kept, so onDestroy can dismiss its progress dialog.
     */
    private ContactTask contactTask;
    /**
     * Application context taken in onCreate and used for some of the toasts in onClick.
     */
    private Context mContext;
    private LinearLayout contactcardlayout;
    /**
     * Bound in initContactInfoUI rather than onCreateView, which is why onContactSuccessfullyAdded
     * checks it for null.
     */
    private LinearLayout addToImBuddiesLayout;
    private View sendSmsMmsLayout, mobileLayout, extensionLayout, numberLayout, addToContactsLayout;
    private ImageView directoryIcon;
    private TextView mainNumberTextView, imIDTextView;
    private Toolbar toolbar;
    private LinearLayout focusPool;
    private UserDirectoryInfo userDirectoryInfo;

    /**
     * The contact and listener are set directly on the instance rather than in an arguments
     * bundle, so after the system recreates the fragment only the contact comes back, through
     * onSaveInstanceState.
     */
    public static ViewDirectoryContactFragment newInstance(ContactInfo contactInfo, SelectionListener selectionListener) {
        ViewDirectoryContactFragment fragment = new ViewDirectoryContactFragment();
        fragment.setContactInfo(contactInfo);
        fragment.setSelectionListener(selectionListener);
        return fragment;
    }

    /**
     * Compares by reference, so passing the same object again skips the redraw but still refreshes
     * the toolbar; the view must already exist, since initContactInfoUI writes into views bound in
     * onCreateView.
     */
    public void updateContactInfo(ContactInfo contactInfo) {
        if (this.contactInfo != contactInfo) {
            this.contactInfo = contactInfo;
            initContactInfoUI(getView());
        }
        updateToolbar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system gets its contact back from its saved state.
        if (savedInstanceState != null) {
            contactInfo = (ContactInfo) savedInstanceState.getSerializable("contactInfo");
        }
        mContext = getActivity().getApplicationContext();
        imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();
        // The activity is finished when no user is logged in, but the rest of onCreate has already
        // run and the fragment continues its setup.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putSerializable("contactInfo", contactInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.directory_contact_fragment, container, false);
        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        initToolbar(view);

        directoryIcon = (ImageView) view.findViewById(R.id.directory_icon);
        contactcardlayout = (LinearLayout) view.findViewById(R.id.directory_contactcard);
        sendSmsMmsLayout = view.findViewById(R.id.send_sms_mms_layout);
        mobileLayout = view.findViewById(R.id.mobileLayout);
        extensionLayout = view.findViewById(R.id.extensionLayout);
        numberLayout = view.findViewById(R.id.numberLayout);
        addToContactsLayout = view.findViewById(R.id.add_to_contacts_layout);
        nametxt = (TextView) view.findViewById(R.id.name);
        extension_phonelink = (TextView) view.findViewById(R.id.extension_phoneno_link);
        number_phonelink = (TextView) view.findViewById(R.id.number_phoneno_link);
        mobile_phonelink = (TextView) view.findViewById(R.id.phoneno_link);
        sendSmsMmsButton = (ImageButton) view.findViewById(R.id.send_sms_mms_button);
        mobileBtnVoiceCall = (ImageButton) view.findViewById(R.id.voice_call);
        mobileBtnVideoCall = (ImageButton) view.findViewById(R.id.video_call);
        extensionBtnVoiceCall = (ImageButton) view.findViewById(R.id.extension_voice_call);
        extensionBtnVideoCall = (ImageButton) view.findViewById(R.id.extension_video_call);
        numberBtnVoiceCall = (ImageButton) view.findViewById(R.id.number_voice_call);
        numberBtnVideoCall = (ImageButton) view.findViewById(R.id.number_video_call);
        addToContactsButton = (ImageButton) view.findViewById(R.id.addtocontact);
        addToImBuddiesButton = (ImageButton) view.findViewById(R.id.addtoimbuddies);
        startChatButton = (ImageButton) view.findViewById(R.id.startchat);
        imIDTextView = (TextView) view.findViewById(R.id.chat_link);
        mainNumberTextView = (TextView) view.findViewById(R.id.number_text);
        userDirectoryInfo = (UserDirectoryInfo) view.findViewById(R.id.user_directory_info_layout);

        // Every clickable view shares this fragment as its listener, and onClick tells them apart
        // by comparing references.
        mobileBtnVideoCall.setOnClickListener(this);
        mobileBtnVoiceCall.setOnClickListener(this);
        extensionBtnVoiceCall.setOnClickListener(this);
        extensionBtnVideoCall.setOnClickListener(this);
        numberBtnVoiceCall.setOnClickListener(this);
        numberBtnVideoCall.setOnClickListener(this);
        sendSmsMmsButton.setOnClickListener(this);
        addToContactsButton.setOnClickListener(this);
        addToImBuddiesButton.setOnClickListener(this);
        startChatButton.setOnClickListener(this);
        contactcardlayout.setOnClickListener(this);

        // Runs only after all lookups above, because it writes into those fields.
        initContactInfoUI(view);
        return view;
    }

    private void initToolbar(View view) {
        // On tablets no toolbar is set up and the field stays null.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setTitle(R.string.contact_details);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before navigating back so it does not stay open over
                    // the previous screen.
                    hideKeyboard();
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * Fills the header by contact kind (directory, local phone book, or other), then the number
     * rows, then the messaging rows, and finally reports the contact as selected; it can run
     * repeatedly on one view, so each branch sets visibility both ways.
     */
    private void initContactInfoUI(View view) {
        if (contactInfo.isDirectory()) {
            mainNumberTextView.setText(R.string.work_phone);
            addToContactsLayout.setVisibility(View.VISIBLE);
            directoryIcon.setTag(null);
            directoryIcon.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());

        } else if (contactInfo.isLocal()) {
            // For a local contact, NumberTypeMatcher maps the default number to a string resource
            // id; 0 means no known type, so the number's own label is shown, otherwise
            // setText(int) resolves the resource.
            UCPhoneNumber number = contactInfo.getDefaultUCNumber();
            int phoneTypeId = NumberTypeMatcher.getType(number);
            if (phoneTypeId == 0) {
                mainNumberTextView.setText(number.getLabel());
            } else {
                mainNumberTextView.setText(phoneTypeId);
            }
            addToContactsLayout.setVisibility(View.GONE);
            // The tag records which number the avatar was requested for; the other branches clear
            // it to null before showing a fixed image.
            directoryIcon.setTag(number.getNumber());
            imageManager.displayImage(number.getNumber(), directoryIcon);

        } else {
            mainNumberTextView.setText(R.string.work_phone);
            addToContactsLayout.setVisibility(View.VISIBLE);
            directoryIcon.setTag(null);
            directoryIcon.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
        if (TextUtils.isEmpty(contactInfo.getDisplayName())) {
            nametxt.setText("");
        } else {
            nametxt.setText(contactInfo.getDisplayName());
        }
        // With no default number the mobile row still shows, carrying the "no number" text, while
        // every other row and both mobile call buttons are hidden.
        if (TextUtils.isEmpty(contactInfo.getDefaultNumber())) {
            mobileLayout.setVisibility(View.VISIBLE);
            mobile_phonelink.setText(getString(R.string.no_number));
            sendSmsMmsLayout.setVisibility(View.GONE);
            numberLayout.setVisibility(View.GONE);
            extensionLayout.setVisibility(View.GONE);
            mobileBtnVoiceCall.setVisibility(View.GONE);
            mobileBtnVideoCall.setVisibility(View.GONE);
        } else {
            // Video buttons on all three rows follow the video license alone, independent of which
            // rows end up visible.
            if (LicenseManager.getInstance().isVideoLicensed()) {
                mobileBtnVideoCall.setVisibility(View.VISIBLE);
                extensionBtnVideoCall.setVisibility(View.VISIBLE);
                numberBtnVideoCall.setVisibility(View.VISIBLE);
            } else {
                mobileBtnVideoCall.setVisibility(View.GONE);
                extensionBtnVideoCall.setVisibility(View.GONE);
                numberBtnVideoCall.setVisibility(View.GONE);
            }
            sendSmsMmsLayout.setVisibility(View.VISIBLE);
            // The mobile voice button is made visible again here because the no-number branch may
            // have hidden it on an earlier draw of this same view.
            if (TextUtils.isEmpty(contactInfo.getMobile())) {
                mobileLayout.setVisibility(View.GONE);
            } else {
                mobileBtnVoiceCall.setVisibility(View.VISIBLE);
                mobileLayout.setVisibility(View.VISIBLE);
                mobile_phonelink.setText(contactInfo.getMobile());
            }
            if (TextUtils.isEmpty(contactInfo.getExtension())) {
                extensionLayout.setVisibility(View.GONE);
            } else {
                extensionLayout.setVisibility(View.VISIBLE);
                extension_phonelink.setText(contactInfo.getExtension());
            }
            // The number row prefers getNumber and falls back to the local number's value, the
            // same order getAvailablePhoneNumber uses, so the row's call buttons dial the number
            // shown.
            if (TextUtils.isEmpty(contactInfo.getNumber())) {
                if (contactInfo.getLocalNumber() == null || TextUtils.isEmpty(contactInfo.getLocalNumber().getNumber())) {
                    numberLayout.setVisibility(View.GONE);
                } else {
                    numberLayout.setVisibility(View.VISIBLE);
                    number_phonelink.setText(contactInfo.getLocalNumber().getNumber());
                }
            } else {
                numberLayout.setVisibility(View.VISIBLE);
                number_phonelink.setText(contactInfo.getNumber());
            }

        }

        // Looked up from the passed view on each draw instead of once in onCreateView.
        addToImBuddiesLayout = (LinearLayout) view.findViewById(R.id.add_to_im_buddies_layout);
        RelativeLayout startChatLayout = (RelativeLayout) view.findViewById(R.id.start_chat_layout);
        String impId = contactInfo.getImpId();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Messaging rows are hidden when the id is empty, is the literal "Unknown", or XMPP is
        // disabled.
        if (TextUtils.isEmpty(impId) || impId.equals("Unknown") || !app.isXmppEnabled()) {
            addToImBuddiesLayout.setVisibility(View.GONE);
            startChatLayout.setVisibility(View.GONE);
            userDirectoryInfo.setVisibility(View.GONE);
        } else {
            startChatLayout.setVisibility(View.VISIBLE);
            userDirectoryInfo.setVisibility(View.VISIBLE);
            userDirectoryInfo.updateLayout(contactInfo);
            imIDTextView.setText(impId);
            // The add-buddy row appears only when the id is not already in the XMPP roster; XMPP
            // is known to be enabled at this point.
            if (app.isXmppEnabled() && app.getXmppContactManager().findContactByXmppUri(impId) == null) {
                addToImBuddiesLayout.setVisibility(View.VISIBLE);
            } else {
                addToImBuddiesLayout.setVisibility(View.GONE);
            }
        }

        // Reports the shown contact to the selection handling in SelectableFragment.
        if (contactInfo != null) {
            onSelectContact(contactInfo);
        }

    }

    @Override
    public void onClick(View v) {
        // The outgoing call option is read on every tap, so a settings change takes effect without
        // rebuilding the fragment; video calls do not use it.
        CallHelper callHelper = new CallHelper(getActivity());
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        if (v == mobileBtnVoiceCall) {
            callHelper.makeVoiceCall(contactInfo.getMobile(), callOption);
        } else if (v == extensionBtnVoiceCall) {
            callHelper.makeVoiceCall(contactInfo.getExtension(), callOption);
        } else if (v == numberBtnVoiceCall) {
            callHelper.makeVoiceCall(getAvailablePhoneNumber(contactInfo), callOption);
        } else if (v == mobileBtnVideoCall) {
            callHelper.makeVideoCall(contactInfo.getMobile());
        } else if (v == extensionBtnVideoCall) {
            callHelper.makeVideoCall(contactInfo.getExtension());
        } else if (v == numberBtnVideoCall) {
            callHelper.makeVideoCall(getAvailablePhoneNumber(contactInfo));
        } else if (v == sendSmsMmsButton) {

            // Collects number, extension and mobile in that order, skipping empty ones, with no
            // duplicate check among them; for example number "5551", extension "22" and an empty
            // mobile give ["5551", "22"].
            ArrayList<String> numbers = new ArrayList<String>();
            if (!TextUtils.isEmpty(contactInfo.getNumber())) {
                numbers.add(contactInfo.getNumber());
            }
            if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                numbers.add(contactInfo.getExtension());
            }
            if (!TextUtils.isEmpty(contactInfo.getMobile())) {
                numbers.add(contactInfo.getMobile());
            }
            // A local contact's default number is appended only if it is not already listed, so a
            // default of "5551" in the example above adds nothing.
            if (contactInfo.isLocal()) {
                UCPhoneNumber number = contactInfo.getDefaultUCNumber();
                String phone = number.getNumber();
                if (!TextUtils.isEmpty(phone) && !numbers.contains(phone)) {
                    numbers.add(phone);
                }
            }

            ContextUtils.sendSmsMms(getActivity(), numbers, contactInfo.getDisplayName());
        } else if (v == addToContactsButton) {
           	PhoneBookUtils.addToNativePhonebook(getActivity(), contactInfo.getDefaultNumber(), contactInfo.getDisplayName(), contactInfo.getEmailAddress());
        } else if (v == addToImBuddiesButton) {
            String impId = contactInfo.getImpId();
            AbstractContact abstractContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(impId);
            if (abstractContact != null) {
                // fall back to the plain message if formatting with the id fails
                String searchExists = null;
                // If formatting the message with the id throws, the unformatted message is shown
                // instead.
                try {
                    searchExists = getString(R.string.search_exists, impId);
                } catch (Exception e) {
                    searchExists = getString(R.string.search_exists);
                }
                Toast.makeText(getActivity(), searchExists,
                        Toast.LENGTH_SHORT).show();

            } else {
                String xmppUri = null;
                if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                    // An '@' after the first character is treated as a full address; no '@', or
                    // one at position 0, gets a domain appended.
                    if (impId.indexOf('@') > 0) { // respect the entered domain
                        xmppUri = impId;
                    } else { // if there's no domain use the XMPP domain
                        String xmppUserName = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
                        String domain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
                        if (!TextUtils.isEmpty(xmppUserName) && xmppUserName.indexOf('@') > -1) {
                            domain = xmppUserName.substring(xmppUserName.indexOf('@') + 1);
                        }
                        xmppUri = getString(R.string.uri, impId, domain);
                    }

                    UCConfiguration ucConfig = ClientCommonApplication.getInstance().getUCConfiguration();
                    String ownXmppUri = ucConfig.getXmppUserName();
                    // The built uri is compared case-insensitively with the user's own XMPP user
                    // name, so the user cannot add themselves.
                    if (xmppUri.equalsIgnoreCase(ownXmppUri)) {
                        Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // With XMPP disabled the id is turned into a SIP uri and compared with the
                    // user's own SIP uri in the same way.
                    xmppUri = getSipUri(impId);
                    String ownSipUri = getOwnSipUri();
                    if (xmppUri.equalsIgnoreCase(ownSipUri)) {
                        Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The task runs only when the address book reports it can be uploaded; otherwise a
                // background toast reports the schema error.
                if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
                    contactTask = new ContactTask(getActivity(), xmppUri,
                            contactInfo.getDisplayName());
                    // Success comes back through onContactSuccessfullyAdded on this fragment.
                    contactTask.setOnContactAddSuccessListener(this);
                    contactTask.execute();
                } else {
                    BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication
                            .getInstance().getString(R.string.address_book_schema_error));
                }
            }
        } else if (v == startChatButton) {
            String impId = contactInfo.getImpId();
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            // Starting a chat needs a live XMPP connection, not just XMPP being enabled.
            if (app.isXmppConnected()) {
                String xmppUri = null;
                if (impId.indexOf('@') > 0) { // respect the entered domain
                    xmppUri = impId;
                } else { // if there's no domain use the XMPP domain
                    String xmppUserName = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
                    String domain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
                    if (!TextUtils.isEmpty(xmppUserName) && xmppUserName.indexOf('@') > -1) {
                        domain = xmppUserName.substring(xmppUserName.indexOf('@') + 1);
                    }
                    xmppUri = getString(R.string.uri, impId, domain);
                }
                // A contact not in the roster is created from the uri, so a chat can start with
                // someone who is not yet a buddy.
                XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(xmppUri);
                if (xmppContact == null) {
                    xmppContact = app.getXmppContactManager().createContactFromParticipant(xmppUri);
                }
                // Nothing happens if no chat is returned, or if the hosting activity does not
                // implement ChatManagementListener.
                ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(xmppContact, null);
                if (chatBean != null) {
                    Activity activity = getActivity();
                    if (activity instanceof ChatManagementListener) {
                        ((ChatManagementListener) activity).initiateChat(chatBean);
                    }
                }
            } else {
                Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns "" for a null contact; otherwise getNumber when non-empty, else the local number's
     * value, or "" when there is no local number.
     */
    private String getAvailablePhoneNumber(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return "";
        } else {
            if (StringUtils.isEmpty(contactInfo.getNumber())) {
                return contactInfo.getLocalNumber() != null ? contactInfo.getLocalNumber().getNumber() : "";
            } else {
                return contactInfo.getNumber();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The task's progress dialog is dismissed before the fragment goes away.
        if (contactTask != null) {
            contactTask.dismissDialog();
        }
        super.onDestroy();
    }

    /**
     * Prefixes "sip:" and appends "@" plus the configured domain only where missing; contains
     * checks anywhere in the string, so "alice" with domain "d" becomes "sip:alice@d" while
     * "sip:bob@x" is unchanged.
     */
    private String getSipUri(String impId) {
        String sipUri = impId;
        if (!sipUri.contains("sip:")) {
            sipUri = "sip:" + sipUri;
        }
        if (!sipUri.contains("@")) {
            sipUri += "@"
                    + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }
        return sipUri;
    }

    /**
     * Builds the user's own SIP uri from the configured SIP user name with the same rules as
     * getSipUri, so the two compare in the same form.
     */
    private String getOwnSipUri() {
        String sipUri = ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName();
        if (!sipUri.contains("sip:")) {
            sipUri = "sip:" + sipUri;
        }
        if (!sipUri.contains("@")) {
            sipUri += "@"
                    + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }
        return sipUri;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Login is checked again on resume, because the session may have ended while the fragment
        // was in the background.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        } else {
            hideKeyboard();
        }
    }

    /**
     * Only stores the contact and does not redraw; after the view exists use updateContactInfo
     * instead.
     */
    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding the fragment clears the selection, and showing it again re-selects the current
        // contact if there is one.
        if (hidden) {
            onRemoveContactSelection();
        } else {
            if (contactInfo != null) {
                onSelectContact(contactInfo);
            }
        }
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

    @Override
    public void onContactSuccessfullyAdded() {
        // The row is hidden only while the fragment is attached and the row has been bound, since
        // the task can finish after the fragment has left.
        if (getActivity() != null && !this.isDetached() && addToImBuddiesLayout != null) {
            addToImBuddiesLayout.setVisibility(View.GONE);
        }
    }

}
