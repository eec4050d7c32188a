/*
 * Shows one call log entry as a detail card: a direction icon, the name and number, buttons to
 * call, video call, message, add to the phone book or add as a buddy, and a menu action that
 * deletes the entry on the server. The entry arrives through newInstance or updateCallLogInfo and
 * survives recreation through the saved state bundle. initCallLogInfoUI turns it into view state
 * and needs the views that onCreateView looks up. On phones the fragment's own toolbar carries the
 * menu, while tablets use the host's options menu. A logged-out session finishes the host activity
 * in both onCreate and onResume.
 */
package com.belrito.android.common.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.tab.CallHistoryTab;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Reports the shown entry to the base class's selection callbacks whenever it is rendered or the
 * fragment becomes visible, and clears that selection when hidden.
 */
public class ViewCallLogContactFragment extends SelectableFragment implements View.OnClickListener {

    private static final String TAG = Log.getTagUI(ViewCallLogContactFragment.class);

    /**
     * The entry on screen. It stays null until newInstance, state restoration or updateCallLogInfo
     * sets it, and the click handlers and the delete request all read it.
     */
    private CallLogInfo       callLogInfo = null;
    private TextView          nametxt;
    private TextView          phonelink;

    private ImageView         callLogTypeIcon;

    private LinearLayout      contactcardlayout;
    private ImageButton       btnVoiceCall;
    private ImageButton       btnVideoCall;
    private ImageButton       sendSmsMmsButton;
    private ImageButton       addToContactsButton;
    private TextView          addToContactTextView;
    private ImageButton       addToBuddiesButton;
    /**
     * Hidden together with add_local_layout and the call buttons when the number is not dialable.
     */
    private LinearLayout      sms_layout;
    private LinearLayout      add_local_layout;
    /**
     * Made visible in onCreateView only when the configuration enables adding call log entries to
     * buddies.
     */
    private View              addToBuddiesLayout;
    /**
     * Looked up only on phones; on tablets it stays null, and updateToolbar skips it.
     */
    private Toolbar           toolbar;

    /**
     * The entry and listener are set on the instance itself and not stored in arguments; a
     * fragment recreated by the system through the empty constructor gets the entry back from its
     * saved state, and has no listener.
     */
    public static ViewCallLogContactFragment newInstance(CallLogInfo callLogInfo, SelectionListener listener) {
        ViewCallLogContactFragment fragment = new ViewCallLogContactFragment();
        fragment.setCallLogInfo(callLogInfo);
        fragment.setSelectionListener(listener);
        return fragment;
    }

    private void setCallLogInfo(CallLogInfo callLogInfo) {
        this.callLogInfo = callLogInfo;
    }

    public ViewCallLogContactFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring here puts the entry in place before onCreateView renders it. On a first
        // creation, the value that newInstance set on the instance is kept.
        if (savedInstanceState != null) {
            callLogInfo = (CallLogInfo) savedInstanceState.getSerializable("callLogInfo");
        }

        // When logged out the host closes. Otherwise tablets opt into options menu callbacks,
        // because the in-layout toolbar is not used there.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        } else if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putSerializable("callLogInfo", callLogInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.directory_calllog_fragment, container, false);

        initToolbar(view);
        contactcardlayout = (LinearLayout) view.findViewById(R.id.directory_contactcard);

        callLogTypeIcon = (ImageView) view.findViewById(R.id.call_Log_type_icon);

        nametxt = (TextView) view.findViewById(R.id.name);
        phonelink = (TextView) view.findViewById(R.id.phoneno_link);
        sendSmsMmsButton = (ImageButton) view.findViewById(R.id.send_sms_mms_button);
        btnVoiceCall = (ImageButton) view.findViewById(R.id.voice_call);
        btnVideoCall = (ImageButton) view.findViewById(R.id.video_call);

        addToContactsButton = (ImageButton) view.findViewById(R.id.addtocontact);
        addToContactTextView = (TextView) view.findViewById(R.id.add_to_contact_textview);
        sms_layout = (LinearLayout) view.findViewById(R.id.sms_layout);
        add_local_layout = (LinearLayout) view.findViewById(R.id.add_local_layout);
        addToBuddiesLayout = view.findViewById(R.id.add_to_im_buddies_layout);
        addToBuddiesButton = (ImageButton) view.findViewById(R.id.addtoimbuddies);

        // onClick tells the clicked view apart by identity against these fields, so they must be
        // assigned before any click can arrive.
        btnVideoCall.setOnClickListener(this);
        btnVoiceCall.setOnClickListener(this);
        sendSmsMmsButton.setOnClickListener(this);
        addToContactsButton.setOnClickListener(this);
        contactcardlayout.setOnClickListener(this);
        addToBuddiesButton.setOnClickListener(this);

        // Must run after every findViewById above, since it writes into those views. The buddies
        // row visibility that follows does not depend on the entry.
        initCallLogInfoUI();
        if (ClientCommonApplication.getInstance().getUCConfiguration().isAddCallLogToBuddiesEnabled()) {
            addToBuddiesLayout.setVisibility(View.VISIBLE);
        } else {
            addToBuddiesLayout.setVisibility(View.GONE);
        }

        return view;
    }

    private void initToolbar(View view) {
        // Phones get an in-layout toolbar holding the contact card menu. Its item clicks go
        // through onOptionsItemSelected, so the toolbar and the tablet options menu share one
        // handler.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            this.toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
            this.toolbar.setVisibility(View.VISIBLE);
            this.toolbar.inflateMenu(R.menu.contactcard);
            // Runs onPrepareOptionsMenu on the freshly inflated toolbar menu, removing the items
            // this screen does not offer.
            updateToolbar();
            this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });

            this.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            this.toolbar.setTitle(R.string.contextmenu_call_details);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    public void updateToolbar() {
        // Invalidating the activity menu makes the framework prepare the options menu again on
        // tablets. The toolbar's menu is pruned by calling onPrepareOptionsMenu on it directly.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only tablets inflate into the options menu; on phones the same menu resource is already
        // on the toolbar.
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.contactcard, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Removes favorite, subscribe and edit from whichever menu is passed, leaving remove among
        // the shown items. Each item is looked up first, so running this again on an already
        // pruned menu just skips the missing items.
        MenuItem favoriteItem = menu.findItem(R.id.favorite);
        if (favoriteItem != null) {
            menu.removeItem(R.id.favorite);
        }

        MenuItem subscribeItem = menu.findItem(R.id.subscribe);
        if (subscribeItem != null) {
            menu.removeItem(R.id.subscribe);
        }

        MenuItem menuItem = menu.findItem(R.id.edit);
        if (menuItem != null) {
            menu.removeItem(R.id.edit);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);
        // Only the remove item is handled here. Any other id returns false so another handler can
        // take it, and the super call's result is ignored.
        boolean handled = true;
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.remove) {
            // An indeterminate dialog with an empty title.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.processing),
                    true);
            // The delete request runs off the main thread, and the progress dialog stays up until
            // it finishes. A thrown XsiException is shown and leaves success false, so the screen
            // stays open.
            new Thread() {
                @Override
                public void run() {
                    ClientCommonApplication app = ClientCommonApplication.getInstance();
                    // success stays false both when the request returns false and when it throws.
                    boolean success = false;
                    try {
                        success = app.getXsiRequestManager().deleteUserCallLogRequest(callLogInfo);
                    } catch (XsiException e) {
                        XsiErrorToastUtil.showToast(app, e);
                    }

                    // Dismissed after the request returns, whatever the outcome.
                    progressDialog.dismiss();

                    if (success) {
                        final FragmentActivity activity = getActivity();
                        // The request can outlive the fragment. Navigating back only happens while
                        // the fragment is attached and its activity is not finishing, on the
                        // activity's thread.
                        if (!isDetached() && activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onBackPressed();
                                }
                            });
                        }
                    }

                }
            }.start();
        } else {
            handled = false;
        }
        return handled;
    }


    @Override
    protected View getFocusPool() {
        // Returns null, so this fragment offers the base class no view as a focus pool.
        return null;
    }

    /**
     * Does nothing while detached, because the name, number and phone book helpers need the
     * activity. The icon follows the first flag that matches, checked in the order missed,
     * received, placed; if none matches, the icon keeps its previous image.
     */
    private void initCallLogInfoUI() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (callLogInfo.isMissed()) {
                callLogTypeIcon.setImageResource(R.drawable.missed);
            } else if (callLogInfo.isReceived()){
                callLogTypeIcon.setImageResource(R.drawable.incoming);
            }else if(callLogInfo.isPlaced()){
                callLogTypeIcon.setImageResource(R.drawable.outgoing);
            }

            // The number gates the action rows. A dialable value such as "+15551234567" passes
            // isGlobalPhoneNumber and shows the calling, messaging and phone book rows. A null or
            // non-dialable value makes the call buttons INVISIBLE, so they keep their space, and
            // the rows GONE.
            String number = callLogInfo.getNumber();

            nametxt.setText(CallHistoryTab.getCallLogName(callLogInfo, activity));
            phonelink.setText(CallHistoryTab.getCallLogNumber(callLogInfo, activity, true));

            if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                // Shown again after an entry that hid them.
                btnVoiceCall.setVisibility(View.VISIBLE);
                sms_layout.setVisibility(View.VISIBLE);
                add_local_layout.setVisibility(View.VISIBLE);
                if (LicenseManager.getInstance().isVideoLicensed()) {
                    btnVideoCall.setVisibility(View.VISIBLE);
                } else {
                    btnVideoCall.setVisibility(View.GONE);
                }

                // A non-null lookup result means the number is already in the device phone book,
                // so the button image and label switch to viewing that contact; otherwise they
                // offer adding it.
                if (PhoneBookUtils.contactExistsInPhonebook(activity, callLogInfo.getNumber()) != null) {
                    addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
                    addToContactTextView.setText(R.string.btn_view_local_contact);
                } else {
                    addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
                    addToContactTextView.setText(R.string.btn_search_addcontact);
                }
            } else {
                btnVoiceCall.setVisibility(View.INVISIBLE);
                btnVideoCall.setVisibility(View.INVISIBLE);
                sms_layout.setVisibility(View.GONE);
                add_local_layout.setVisibility(View.GONE);
            }

            // Reports the entry to the base class's selection on every render.
            onSelectCallLog(callLogInfo);
        }
    }

    public void updateCallLogInfo(CallLogInfo callLogInfo) {
        // Compares by reference, so passing the same object skips re-rendering, while the toolbar
        // is refreshed in either case.
        if (this.callLogInfo != callLogInfo) {
            this.callLogInfo = callLogInfo;
            initCallLogInfoUI();
        }
        updateToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a session that ended while the fragment was paused closes
        // the host on return.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        // A new CallHelper is built for each click, and each branch reads the number from the
        // current entry. The voice call also passes the outgoing call option from settings.
        CallHelper callHelper = new CallHelper(getActivity());
        if (view == btnVoiceCall) {
        	
        	int callOption = CallSettings.getInstance().getOutgoingCallOption();
            callHelper.makeVoiceCall(callLogInfo.getNumber(), callOption);
        } else if (view == btnVideoCall) {
            callHelper.makeVideoCall(callLogInfo.getNumber());
        } else if (view == sendSmsMmsButton) {
            ContextUtils.sendSmsMms(getActivity(), callLogInfo.getNumber());
        } else if (view == addToContactsButton) {
            PhoneBookUtils.addToNativePhonebook(getActivity(), callLogInfo.getNumber(), callLogInfo.getName(), null);
        } else if (view == addToBuddiesButton) {
            // Opens the add-contact screen with the number and name prefilled under the extra keys
            // that ContactAddFragment defines.
            Intent addContactIntent = new Intent(getActivity(), ContactAddActivity.class);
            addContactIntent.putExtra(ContactAddFragment.EXTRA_NUMBER, callLogInfo.getNumber());
            addContactIntent.putExtra(ContactAddFragment.EXTRA_NAME, callLogInfo.getName());
            startActivity(addContactIntent);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding clears the base class selection. Showing again re-selects the entry only if one
        // is set, matching what initCallLogInfoUI reports.
        if (hidden) {
            onRemoveCallLogSelection();
        } else {
            if (callLogInfo != null) {
                onSelectCallLog(callLogInfo);
            }
        }
    }	
}
