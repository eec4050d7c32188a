/*
 * Hosts one conversation's chat, call, XSI call and screen sharing pages in a ViewPager that
 * CommunicationPagerAdapter fills, and keeps the call overlays and page indicator in step with
 * them. onViewCreated reads the argument flags once to choose the start mode: open a chat, show
 * the current call, or show an XSI call. Events from the call controller and XSI call manager
 * (calls updated, call ended) reload the pages through loadCommunication, which loads only when
 * the screen sharing controller allows it for the chat. The call control, audio sources list and
 * overflow menu are child fragments found again by their tags. Requests for them arrive as
 * messages on a pausable handler, which onPause pauses and onResume resumes. Phones and tablets
 * differ in page indicator handling, screen orientation and when the call control stays attached.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.sharing.ScreenSharingController;
import com.belrito.android.common.sharing.ScreenSharingFragment;
import com.belrito.android.common.sharing.ScreenSharingUIListener;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.view.CommunicationPageIndicator;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.xo.worktime.R;

import java.lang.reflect.Field;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class CommunicationFragment holds Chat and Call Views and handles
 * events between them and Activities. Drives the calling and chat process.
 */
public class CommunicationFragment extends BaseFragment implements CommunicationEventsListener,
        CallFragment.CallControlManagementEventListener, ScreenSharingUIListener {

    /** The Constant TAG. */
    private static final String TAG = CommunicationFragment.class.getSimpleName();

    /**
     * Keys of the argument Bundle. onViewCreated checks INIT_CHAT_EXTRA, then HANDLE_CURRENT_CALL,
     * then HANDLE_XSI_CALL to pick the start mode, and IS_CALL_FOCUS picks the call focus.
     * CHAT_BEAN_EXTRA holds an XMPP URI to look up, and initiateChat overwrites it with the chat's
     * session id.
     */
    public static final String CHAT_BEAN_EXTRA = "chat_bean_extra";
    public static final String IS_CALL_FOCUS = "is_all_focus";
    public static final String INIT_CHAT_EXTRA = "init_chat";
    public static final String HANDLE_CURRENT_CALL = "handle_current_call";
    public static final String HANDLE_XSI_CALL = "handle_xsi_call";

    /** The m pager adapter. */
    private CommunicationPagerAdapter mPagerAdapter;

    /** The call business logic. */
    private CallControllerBusinessLogic callControllerBusinessLogic;

    /** The call operation spinner. */
    private ProgressDialog callOperationSpinner;

    /** The call operation spinner handler, hides the spinner when a message arrives. */
    private Handler callOperationSpinnerHandler = new Handler() {
        // Any message hides the spinner. The only one sent is the delayed empty message with what
        // 0 from showBlockingSpinner, so it works as the spinner's timeout.
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "callOperationSpinnerHandler Message arrived.");
            hideBlockingSpinner();
        }
    };

    /** The call overflow menu fragment. */
    private RelativeLayout callOverflowMenuFragment;

    /** The communication page indicator. */
    private CommunicationPageIndicator communicationPageIndicator;
    /**
     * Created in onViewCreated and needed by loadCommunication, which asks it whether a chat may
     * be loaded before any page is built.
     */
    private ScreenSharingController screenSharingController;

    /**
     * Root view found in onViewCreated and returned by getFocusPool for BaseFragment.
     */
    private LinearLayout focusPool;
    /**
     * Last value reported through onCallSecurityPresent. The next create, reattach or refresh of
     * the call control copies it into the control's arguments.
     */
    private boolean hasCallSecurity;
    /** Handles call control UI messages, storing them while paused. */
    private PauseHandler callControlHandler = new PauseHandler() {

        // Returning true for every message asks the handler to keep each request that arrives
        // while paused, so requests made between onPause and onResume are not lost.
        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message message) {
            // The sender fragment travels in obj and the action in arg1, as sendMessage packs
            // them. For example, what 4 with arg1 1 opens the audio sources list for that sender.
            // Combinations not listed are ignored.
            int type = message.arg1;
            Fragment from = (Fragment) message.obj;
            // what: 1 call control, 4 audio sources, 8 overflow menu
            // type: 1 show, 4 remove, 16 detach
            if (1 == message.what) {
                if (16 == type) {
                    detachCallControl();
                } else if (4 == type) {
                    removeCallControl();
                } else if (1 == type) {
                    // The hide timer is set on every page except chat, so the control can hide
                    // itself over the call or sharing page.
                    showCallControl(from, !(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
                }
            } else if (4 == message.what) {
                if (1 == type) {
                    showAudioSourcesFragment(from);
                } else if (4 == type) {
                    removeAudioSourcesFragment();
                }
            } else if (8 == message.what) {
                if (1 == type) {
                    showOverflowMenu(from);
                } else if (4 == type) {
                    removeOverflowMenu();
                }
            }
        }
    };

    /**
     * Update call control args.
     * 
     * @param call
     *            the call
     * @param args
     *            the args
     */
    private void updateCallControlArgs(Call call, Bundle args) {
        // Copies the call's hold, mute and test flags, the controller's speaker, transfer and
        // add-video state, and the stored call security flag into the Bundle the call control
        // reads. It runs on create, reattach and in-place refresh, so the same Bundle keeps
        // following the call.
        args.putBoolean("isOnHold", call.isOnHold());
        args.putBoolean("isRemoteHold", call.isRemoteHold());
        args.putBoolean("isMuted", call.isMuted());
        args.putBoolean("isSpeakerOn", callControllerBusinessLogic.getSpeakerOn());
        args.putBoolean("hasTransferTalkFirst", callControllerBusinessLogic.hasTransferTalkFirstCalls());
        args.putBoolean("isTestCall", call.isTestCall());
        args.putBoolean("EXTRA_CAN_ADD_VIDEO", callControllerBusinessLogic.canAddVideo());
        args.putBoolean("EXTRA_HAS_CALL_SECURITY", hasCallSecurity);
    }

    /**
     * Gets the call control. This Retrieve previously created instance from
     * ChildFragmentManager.
     * 
     * @return the call control
     */
    private CallControlBase getCallControl() {
        // Returns null when there is no child manager or no fragment with this tag. Each call
        // control add uses this tag, so the cast matches what was added.
        if (getChildFragmentManager() == null) {
            return null;
        }
        Fragment f = getChildFragmentManager().findFragmentByTag("CALL_CONTROL_FRAGMENT");
        return (CallControlBase) f;
    }

    /**
     * Shows a create a new call control fragment depending of the device 3in1
     * for Phones and one call controls for tablets. If these views are already
     * created update there state so they are in sync with the currentCall.
     * Attaches them to the ChildFragmentManager if they are detached.
     * 
     * @param sender
     *            the sender
     * @param hasHideTimer
     *            the has hide timer
     */
    public void showCallControl(final Fragment sender, final boolean hasHideTimer) {
        // Only an accepted current call gets a call control. With no call, or one not yet
        // accepted, nothing is shown or changed.
        final Call call = callControllerBusinessLogic.getCurrentCall();
        if (call != null && call.isAccepted()) {
            // Fragment transactions and view changes must run on the UI thread. Nothing runs if
            // the fragment is no longer attached.
            runOnUiThreadIfAttached(new Runnable() {

                @Override
                public void run() {
                    // The indicator is shown and switched to the audio or video call icon before
                    // the control, because the control is tied to the call page entry.
                    if (communicationPageIndicator != null) {
                        communicationPageIndicator.setVisibility(View.VISIBLE);
                        communicationPageIndicator.updateCallIndicator(call.isVideo());
                    }
                    if (getChildFragmentManager() == null) {
                        return;
                    } else {
                        CallControlBase callControl = getCallControl();
                        // Three cases: no control yet, so create and add one; a detached control,
                        // so refresh its arguments and reattach it; or an attached one, so refresh
                        // it in place.
                        if (callControl == null) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            // Phones get PhoneCallControlFragment and tablets
                            // TabletCallControlFragment. updateVideoBackgroundCalls later acts
                            // only on the phone variant.
                            if (!ClientCommonApplication.getInstance().isTablet()) {
                                callControl = new PhoneCallControlFragment();
                            } else {
                                callControl = new TabletCallControlFragment();
                            }
                            Bundle args = new Bundle();
                            updateCallControlArgs(call, args);
                            // The camera switch is offered only when the device reports at least
                            // two cameras, for example a front and a back one. This value is set
                            // only when the control is created.
                            args.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA", (Camera.getNumberOfCameras() > 1));
                            callControl.setArguments(args);
                            callControl.setHasHideTimer(hasHideTimer);
                            // The sender is wired as a listener only for the interfaces it
                            // implements. A sender implementing neither leaves the control without
                            // listeners.
                            if (sender instanceof CallFunctionEventListener) {
                                callControl.setCallFunctionEventListener((CallFunctionEventListener) sender);
                            }
                            if (sender instanceof CallControlBase.OnCallControlEventListener) {
                                callControl.setCallControlEventListener((CallControlBase.OnCallControlEventListener) sender);
                            }
                            ft.add(R.id.callControlFragmentContainer, callControl, "CALL_CONTROL_FRAGMENT");
                            ft.commit();
                            // Runs the add now instead of on a later loop, so the control is in
                            // the manager before setShowSwapCamera and the background call update
                            // below touch it.
                            getChildFragmentManager().executePendingTransactions();
                        } else if (callControl.isDetached()) {
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            // A detached control keeps its Bundle, so it is refreshed in place
                            // instead of replaced. Listeners are set again because the sender may
                            // differ from the one that created it.
                            Bundle args = callControl.getArguments();
                            updateCallControlArgs(call, args);
                            callControl.setHasHideTimer(hasHideTimer);
                            if (sender instanceof CallFunctionEventListener) {
                                callControl.setCallFunctionEventListener((CallFunctionEventListener) sender);
                            }
                            if (sender instanceof CallControlBase.OnCallControlEventListener) {
                                callControl.setCallControlEventListener((CallControlBase.OnCallControlEventListener) sender);
                            }
                            ft.attach(callControl).commit();
                        } else {
                            // An attached control only gets its arguments, hide timer, grid and
                            // state refreshed. Its listeners stay as they were.
                            Bundle args = callControl.getArguments();
                            updateCallControlArgs(call, args);
                            callControl.setHasHideTimer(hasHideTimer);
                            callControl.rebuildGrid();
                            callControl.update();
                        }

                        // The camera swap button is shown only for video calls, and not while the
                        // chat page is current.
                        callControl.setShowSwapCamera((call.isVideo())
                                && !(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
                        // Only the phone control shows the background call, so tablets skip this
                        // update.
                        if (!ClientCommonApplication.getInstance().isTablet()) {
                            updateVideoBackgroundCalls(callControllerBusinessLogic.getBackgroundCall());
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes the call control fragment from the getChildFragmentManager.
     */
    private void removeCallControl() {
        // Removes the call control completely, unlike detachCallControl, so the next
        // showCallControl builds a new one. If no control exists, nothing happens.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (getChildFragmentManager() != null) {
                    Fragment f = getChildFragmentManager().findFragmentByTag("CALL_CONTROL_FRAGMENT");
                    if (f != null) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.remove(f).commit();
                    }
                }
            }
        });

    }

    /**
     * Detaches the call control from the ChildFragmentManager and updates the
     * page indicators. On tablets the call control stays attached while the
     * chat is shown during a call. If the call control is null or already
     * detached nothing is done.
     */
    private void detachCallControl() {
        // Used when a page or call should not show the call control. The indicator update runs
        // even when the control itself is kept.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                Fragment selectedFragment = mPagerAdapter.getCurrentItem();
                if (getCurrentCall() != null) {
                    communicationPageIndicator.updateCallIndicator(getCurrentCall().isVideo());
                }
                // Phones always show the indicators here. Tablets show them on the chat page or on
                // an audio-only call page, and hide them elsewhere, for example on a video call
                // page or the sharing page.
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    showPageIndicators();
                } else if (selectedFragment instanceof ChatFragment || (selectedFragment instanceof CallFragment && getCurrentCall() != null && !getCurrentCall().isVideo())) {
                    showPageIndicators();
                } else {
                    hidePageIndicators();
                }

                // On tablets the chat page shows the call control beside the chat while a call
                // exists, so it stays attached.
                if (getChildFragmentManager() == null
                        || (getCurrentCall() != null && ClientCommonApplication.getInstance().isTablet() && mPagerAdapter.getCurrentItem() instanceof ChatFragment)) {
                    return;
                }

                Fragment f = getChildFragmentManager().findFragmentByTag("CALL_CONTROL_FRAGMENT");
                // A missing or already detached control needs no transaction, so a repeated detach
                // does nothing.
                if (f == null || f.isDetached()) {
                    return;
                }
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.detach(f).commit();
            }
        });

    }

    /**
     * Both showPageIndicators and hidePageIndicators turn off the hide timer, so the indicators
     * stay in the chosen state until something changes them again.
     */
    public void showPageIndicators() {
        if (communicationPageIndicator != null) {
            communicationPageIndicator.setHasHideTimer(false);
            communicationPageIndicator.updateVisibility(true);
        }
    }

    public void hidePageIndicators() {
        if (communicationPageIndicator != null) {
            communicationPageIndicator.setHasHideTimer(false);
            communicationPageIndicator.updateVisibility(false);
        }
    }

    /**
     * Update the visibility of the page indicators.
     */
    private void updatePageIndicatorVisibility() {
        // Phones and the tablet chat page always show the indicators. On a tablet audio call page
        // they are shown and the method returns. On a tablet video call or sharing page the
        // visibility toggles: if visible they hide, and if hidden they show with the hide timer.
        // Any other tablet page hides them with no timer.
        boolean showPageIndicators = false;
        boolean hasHideTimer = false;
        boolean pageIndicatorsVisible = communicationPageIndicator.getVisibility() == View.VISIBLE;
        Fragment selectedFragment = mPagerAdapter.getCurrentItem();
        if (!ClientCommonApplication.getInstance().isTablet()) {
            showPageIndicators();
        } else if (selectedFragment instanceof ChatFragment) {
            showPageIndicators();
        } else {
            if (selectedFragment instanceof CallFragment) {
                if (getCurrentCall() != null && !getCurrentCall().isVideo()) {
                    showPageIndicators();
                    return;
                } else if (getCurrentCall() != null && getCurrentCall().isVideo()) {
                    hasHideTimer = !pageIndicatorsVisible;
                    showPageIndicators = !pageIndicatorsVisible;
                }
            }
            if (selectedFragment instanceof ScreenSharingFragment) {
                hasHideTimer = !pageIndicatorsVisible;
                showPageIndicators = !pageIndicatorsVisible;
            }
            if (communicationPageIndicator != null) {
                communicationPageIndicator.setHasHideTimer(hasHideTimer);
                communicationPageIndicator.updateVisibility(showPageIndicators);
            }
        }
    }

    /**
     * Gets the audio sources fragment.
     * 
     * @return the audio sources fragment
     */
    private AudioSourcesFragment getAudioSourcesFragment() {
        // Returns null when there is no child manager or no list has been added under this tag.
        if (getChildFragmentManager() == null) {
            return null;
        }
        Fragment f = getChildFragmentManager().findFragmentByTag("AUDIO_SOURCES_FRAGMENT");
        return (AudioSourcesFragment) f;
    }

    /**
     * Creates a new Fragment in the ChildFragmentManager to hold audio sources
     * and if not previously showed.
     * 
     * @param sender
     *            the sender
     */
    private void showAudioSourcesFragment(final Fragment sender) {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Without a child manager no transaction is possible, so nothing is shown.
                if (getChildFragmentManager() == null) {
                    return;
                }
                // The list reports choices back to the sender, so a sender that does not implement
                // the selection listener gets no list and the overlay stays as it is.
                if (sender instanceof AudioSourcesFragment.OnAudioSourceSelectedEventListener) {
                    Fragment f = getAudioSourcesFragment();
                    // A list that already exists is not added twice. The overlay is still made
                    // visible and its click handler set again.
                    if (f == null) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        AudioSourcesFragment fragment = AudioSourcesFragment
                                .newInstance((AudioSourcesFragment.OnAudioSourceSelectedEventListener) sender);
                        // The audio list shares the overflow menu container and the overlay behind
                        // it, so removing either one hides the same overlay.
                        ft.add(R.id.callOverflowMenuFragmentContainer, fragment,
                                "AUDIO_SOURCES_FRAGMENT");
                        ft.commit();
                    }
                    // The overlay container becomes visible with the fragment, also with one that
                    // the system restored behind the hidden overlay; clicking outside it removes
                    // the list and brings the call control back when needed.
                    callOverflowMenuFragment.setVisibility(View.VISIBLE);

                    callOverflowMenuFragment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            removeAudioSourcesFragment();
                            // The call control is restored for video calls or when the call page
                            // is not shown, while a call is left.
                            if (getCurrentCall() != null && (getCurrentCall().isVideo()
                                    || !(mPagerAdapter.getCurrentItem() instanceof CallFragment))) {
                                showCallControl(getCallFragment(), !(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Removes AudioSourcesFragment.
     */
    private void removeAudioSourcesFragment() {
        // Removes the list found by tag, from any thread, by posting to the UI thread while
        // attached.
        Log.d(TAG, "removeAudioSourcesFragment()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (getChildFragmentManager() == null) {
                    return;
                }
                Fragment f = getChildFragmentManager().findFragmentByTag("AUDIO_SOURCES_FRAGMENT");
                if (f != null) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.remove(f).commit();
                    // The overlay is hidden only when a list was actually removed, so a removal
                    // with no list leaves the overflow menu overlay as it was.
                    callOverflowMenuFragment.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Gets the call overflow.
     * 
     * @return the call overflow
     */
    private CallOverflowFragment getCallOverflow() {
        // Returns null when there is no child manager or no menu has been added under this tag.
        if (getChildFragmentManager() == null) {
            return null;
        }
        return (CallOverflowFragment) getChildFragmentManager().findFragmentByTag("CALL_OVERFLOW_FRAGMENT");
    }

    /**
     * Creates a new Fragment in the ChildFragmentManager to hold
     * CallOverflowFragment, if not previously showed.
     * 
     * @param sender
     *            the sender
     */
    private void showOverflowMenu(final Fragment sender) {
        Log.d(TAG, "showCallOverflow()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // If a menu is already present nothing happens, so a repeated request does not
                // stack menus or reset the overlay click handler.
                Fragment f = getCallOverflow();
                if (getChildFragmentManager() != null && f == null) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // The flag passed to the menu is true only on tablets while the call page is
                    // current. The menu also gets the sender as its call function listener if the
                    // sender implements it.
                    CallOverflowFragment fragment = new CallOverflowFragment(ClientCommonApplication.getInstance().isTablet()
                            && mPagerAdapter.getCurrentItem() instanceof CallFragment);
                    ft.add(R.id.callOverflowMenuFragmentContainer, fragment, "CALL_OVERFLOW_FRAGMENT");
                    if (sender instanceof CallFunctionEventListener) {
                        fragment.setCallFunctionListener((CallFunctionEventListener) sender);
                    }
                    ft.commit();
                    callOverflowMenuFragment.setVisibility(View.VISIBLE);

                    callOverflowMenuFragment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Tapping the overlay outside the menu dismisses the menu first.
                            removeOverflowMenu();
                            // As for audio sources, dismissing the menu restores the call control
                            // for video calls or when the call page is not shown, while a call is
                            // left.
                            if (getCurrentCall() != null && (getCurrentCall().isVideo()
                                    || !(mPagerAdapter.getCurrentItem() instanceof CallFragment))) {
                                showCallControl(getCallFragment(), !(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the call overflow from the getChildFragmentManager.
     */
    public void removeOverflowMenu() {
        Log.d(TAG, "removeCallOverflow()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (getChildFragmentManager() == null) {
                    return;
                }
                Fragment f = getChildFragmentManager().findFragmentByTag("CALL_OVERFLOW_FRAGMENT");
                if (f != null) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.remove(f).commit();
                    callOverflowMenuFragment.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Update the background call information of the call control for phones.
     * 
     * @param backgroundCall
     *            the background call
     */
    private void updateVideoBackgroundCalls(Call backgroundCall) {
        // Only a phone call control shows the background call. With no control, or a tablet
        // control, nothing is updated.
        Log.d(TAG, "updateVideoBackgroundCalls()");
        CallControlBase phoneCallControl = getCallControl();
        if (phoneCallControl == null || !(phoneCallControl instanceof PhoneCallControlFragment)) {
            return;
        }
        PhoneCallControlFragment fragment = (PhoneCallControlFragment) phoneCallControl;
        fragment.updateBackgroundCall(backgroundCall);

    }

    /**
     * Start handler and shows blocking spinner. The spinner is automatically
     * hidden after 30 seconds
     * 
     * @param id
     *            message id
     */
    @Override
    public void showBlockingSpinner(int id) {
        Log.d(TAG, "showCallOperationSpinner() ");
        // No dialog can be shown without an activity, so the call is ignored before attach or
        // after detach.
        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        // A spinner already shown is dismissed and its timeout cleared first, so only one dialog
        // and one timeout are active at a time.
        if (callOperationSpinner != null) {
            hideBlockingSpinner();
        }
        callOperationSpinner = new ProgressDialog(activity);
        callOperationSpinner.setMessage(getString(id));
        // The dialog cannot be cancelled by the user. It goes away only through
        // hideBlockingSpinner or the timeout.
        callOperationSpinner.setCancelable(false);
        callOperationSpinner.show();
        // 30 * 1000 ms is 30000 ms, that is 30 seconds, after which the handler hides the spinner.
        callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30 * 1000);
    }

    /**
     * Hides the blocking spinner and handler.
     */
    @Override
    public void hideBlockingSpinner() {
        Log.d(TAG, "dismissCallOperationSpinner()");
        // The pending timeout is cleared even when no dialog is showing, so a later timeout cannot
        // dismiss a newer spinner.
        callOperationSpinnerHandler.removeMessages(0);
        if (callOperationSpinner != null && callOperationSpinner.isShowing()) {
            callOperationSpinner.dismiss();
            // The field is cleared only after a dismiss. A dialog that exists but is not showing
            // stays in the field until the next show replaces it.
            callOperationSpinner = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. Finding views and building the pager happen in onViewCreated.
        return inflater.inflate(R.layout.communication_view_layout, container, false);
    }

    /**
     * Handle screen orientation on phones. While a non-video call or an xsi
     * call is shown the screen orientation is portrait, otherwise the user
     * orientation is used.
     * 
     */
    private void handleScreenOrientation() {
        // Tablets are skipped, so their orientation is set only in onHiddenChanged.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            final Activity activity = getActivity();
            if (activity == null || isDetached()) {
                return;
            }
            // The check runs on the UI thread because onPageSelected calls this from a background
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallFragment callFragment = mPagerAdapter.getCallFragment();
                    // The business logic comes from the application instead of the field, because
                    // onViewCreated calls this method before it assigns
                    // callControllerBusinessLogic.
                    Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
                    XsiCallFragment xsiCallFragment = mPagerAdapter.getXsiCallFragment();
                    // User orientation applies when there is no XSI call page and no audio call is
                    // shown, for example with no call page, a detached one, no current call or a
                    // video call. Any XSI call page, or an attached call page with an audio call,
                    // locks portrait.
                    if ((callFragment == null || callFragment.isDetached() || currentCall == null || currentCall.isVideo())
                            && xsiCallFragment == null) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            });
        }
    }

    /**
     * Press back in the holding activity.
     */
    private void pressBack() {
        // Leaves through the activity's back handling. onViewCreated uses this when no start mode
        // applies or a chat cannot be found.
        final Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        activity.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resuming first lets call control requests stored during the pause run before the updates
        // below.
        callControlHandler.resume();
        // On tablets the chat page shows the call control beside the chat, so it is restored here
        // without a hide timer.
        if (ClientCommonApplication.getInstance().isTablet()
                && isChatFragmentVisible() && getCurrentCall() != null && isCallFragmentAvailable()) {
            showCallControl(getCallFragment(), false);
        }
        if (isChatFragmentVisible()) {
            ChatBean chat = getChatFragment().getCurrentChatBean();
            // Unread state is cleared only when the shown chat is the chat manager's current chat,
            // matched with equals. The count, the notification and the page indicator badge are
            // updated together.
            if (chat != null && chat.equals(MockMSRPChatManager.getInstance().getCurrentChat())) {
                chat.clearNewMessageCount();
                updateChatMessageCount();
                ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
                MockMSRPChatManager.getInstance().removeNotificationUri(chat.getSessionId());
            }
        }
    }

    /**
     * Initiate view elements and all components listeners.
     * 
     * @param view
     *            the view
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are found and listeners built before the adapter, because the adapter takes the
        // pager listener when it is constructed.
        final ViewPager mPager = (ViewPager) view.findViewById(R.id.pager);
        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        callOverflowMenuFragment = (RelativeLayout) view.findViewById(R.id.callOverflowMenuFragment);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The indicator is updated first on each page change. The branches below then set
                // the call control, the selections and the indicator's current page.
                Fragment selectedFragment = mPagerAdapter.getItem(position);
                if (ClientCommonApplication.getInstance().isTablet()) {
                    // On a tablet, a video call page or the sharing page always shows the
                    // indicators with the hide timer, unlike the toggle in
                    // updatePageIndicatorVisibility.
                    if (selectedFragment instanceof CallFragment && getCurrentCall() != null && getCurrentCall().isVideo() ||
                            selectedFragment instanceof ScreenSharingFragment) {
                        communicationPageIndicator.setHasHideTimer(true);
                        communicationPageIndicator.updateVisibility(true);
                    } else {
                        updatePageIndicatorVisibility();
                    }
                } else {
                    updatePageIndicatorVisibility();
                }
                // Call pages have no text input, so the keyboard is closed when one is selected.
                if (selectedFragment instanceof CallFragment || selectedFragment instanceof XsiCallFragment) {
                    hideKeyboard();
                }
                if (!ClientCommonApplication.getInstance().isTablet()) {

                    // handleScreenOrientation posts its work back to the UI thread, so this thread
                    // only starts it.
                    new Thread() {
                        @Override
                        public void run() {
                            handleScreenOrientation();
                        }
                    }.start();
                    // On phones the chat page hides the call control while a call exists. On
                    // tablets the chat branch below shows it instead.
                    if (selectedFragment instanceof ChatFragment && getCurrentCall() != null && isCallFragmentAvailable()) {
                        detachCallControl();
                    }
                } else if (selectedFragment instanceof ChatFragment) {
                    // Showing the chat page on a tablet marks its chat as read, updates the badge
                    // and notifications, and tells the chat manager the chat changed.
                    ChatBean chatBean = ((ChatFragment) selectedFragment).getCurrentChatBean();
                    if (chatBean != null) {
                        chatBean.clearNewMessageCount();
                        updateChatMessageCount();
                        ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
                        MockMSRPChatManager.getInstance().removeNotificationUri(chatBean.getSessionId());
                        MockMSRPChatManager.getInstance().notifyChatChanged();
                    }
                    // On tablets the call control stays beside the chat during a call, with no
                    // hide timer.
                    if (getCurrentCall() != null && isCallFragmentAvailable()) {
                        showCallControl(getCallFragment(), false);
                    }
                    // Indicator indexes are 0 chat, 1 call and 2 sharing. switchPage uses the same
                    // indexes.
                    communicationPageIndicator.setCurrentPage(0);
                    handleChatSelection(chatBean);

                } else if (selectedFragment instanceof CallFragment) {
                    if (getCurrentCall() != null) {
                        // Only an accepted video call keeps the control over the call page, with
                        // the hide timer. An audio or unanswered call detaches it.
                        if (getCurrentCall().isVideo() && getCurrentCall().isAccepted()) {
                            showCallControl(getCallFragment(), true);
                        } else {
                            detachCallControl();
                        }
                    }
                    communicationPageIndicator.setCurrentPage(1);
                    handleCallSelection();
                } else {
                    // Any other page, such as screen sharing, gets the call control with the hide
                    // timer and indicator index 2.
                    showCallControl(getCallFragment(), true);
                    communicationPageIndicator.setCurrentPage(2);
                }
                // The toolbar follows the page now current, through updateToolbar.
                updateToolbar();
            }

            // Tablets only. The chat and call log selections are cleared before the current call
            // is selected, so the host activity ends with just the call selected.
            public void handleCallSelection() {
                if (ClientCommonApplication.getInstance().isTablet()) {
                    Activity activity = getActivity();
                    if (activity instanceof SelectionListener) {
                        SelectionListener selectionListener = ((SelectionListener) activity);
                        selectionListener.onRemoveChatSelection();
                        selectionListener.onRemoveCallLogSelection();
                        selectionListener.onSelectCurrentCall(getCurrentCall());
                    }
                }
            }

            // Tablets only. The call selection is cleared, then set again to the current call
            // while a call page exists. The chat selection is then replaced with the given chat.
            public void handleChatSelection(ChatBean chatBean) {
                if (ClientCommonApplication.getInstance().isTablet()) {
                    Activity activity = getActivity();
                    if (activity instanceof SelectionListener) {
                        SelectionListener selectionListener = ((SelectionListener) activity);
                        selectionListener.onRemoveCallSelection();
                        if (isCallFragmentAvailable()) {
                            selectionListener.onSelectCurrentCall(getCurrentCall());
                        }
                        selectionListener.onRemoveChatSelection();
                        selectionListener.onSelectChat(chatBean);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // not used.
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // not used.
            }
        };

        mPager.addOnPageChangeListener(pageChangeListener);
        CommunicationPagerListener pagerListener = new CommunicationPagerListener() {

            // Index 0 opens the chat page, 1 the call page and 2 the sharing page. Any other
            // index, or a page that does not exist, leaves the pager where it is.
            @Override
            public void switchPage(int index) {
                Fragment fragment = null;

                switch (index) {
                    case 0:
                        fragment = getChatFragment();
                        break;
                    case 1:
                        fragment = getCallFragment();
                        break;
                    case 2:
                        fragment = getScreenSharingFragment();
                        break;
                    default:
                        break;
                }
                if (fragment != null) {
                    // The pager position comes from the adapter, because the order of pages
                    // depends on which ones exist.
                    int position = mPagerAdapter.getItemPosition(fragment);
                    mPager.setCurrentItem(position, true);
                }
            }

            // Tablets only. The chat page keeps its indicator margin only while more than one page
            // is left. The indicator entry for the removed page type is removed.
            @Override
            public void pageRemoved(Fragment fragment) {
                if (ClientCommonApplication.getInstance().isTablet()) {
                    if (mPagerAdapter.getChatFragment() != null) {
                        mPagerAdapter.getChatFragment().setPageIndicatorMarginVisibility(mPagerAdapter.getCount() != 1);
                    }
                    if (fragment instanceof ChatFragment) {
                        communicationPageIndicator.removePage(0);
                    } else if (fragment instanceof CallFragment) {
                        communicationPageIndicator.removePage(1);
                    } else if (fragment instanceof ScreenSharingFragment) {
                        communicationPageIndicator.removePage(2);
                    }

                    // A single page needs no indicator, so entry 0 is also removed. For example,
                    // removing the call page from chat plus call removes entries 1 and then 0.
                    if (mPagerAdapter.getCount() == 1) {
                        communicationPageIndicator.removePage(0);
                    }
                }
            }

            // Tablets only. The chat margin follows the page count, and entry 0 is added once
            // there are at least two pages.
            @Override
            public void pageAdded(Fragment fragment) {
                if (ClientCommonApplication.getInstance().isTablet()) {
                    if (mPagerAdapter.getChatFragment() != null) {
                        mPagerAdapter.getChatFragment().setPageIndicatorMarginVisibility(mPagerAdapter.getCount() != 1);
                    }
                    if (mPagerAdapter.getCount() > 1) {
                        communicationPageIndicator.addPage(0);
                    }
                    // The call entry is added only when a chat page exists. If the chat page is
                    // current, the call control is shown beside it with no hide timer.
                    if (fragment instanceof CallFragment) {
                        if (mPagerAdapter.getChatFragment() != null) {
                            communicationPageIndicator.addPage(1);
                        }
                        if (mPagerAdapter.getCurrentItem() instanceof ChatFragment) {
                            showCallControl(getCallFragment(), false);
                        }
                    } else if (fragment instanceof ScreenSharingFragment) {
                        communicationPageIndicator.addPage(2);
                    }
                }
            }
        };

        // The adapter reports page additions and removals back through pagerListener, which is
        // built above for this purpose.
        mPagerAdapter = new CommunicationPagerAdapter(getChildFragmentManager(), mPager, pagerListener);
        // Create an adapter that when requested, will return a fragment
        // representing an object in the collection.

        communicationPageIndicator = (CommunicationPageIndicator) view.findViewById(R.id.communicationPageIndicator);
        // The indicator gets the same listener, so tapping an indicator entry switches pages
        // through switchPage.
        communicationPageIndicator.setCommunicationPagerListener(pagerListener);
        communicationPageIndicator.setViewPager(mPager);

        handleScreenOrientation();
        // The field must be set before the start modes below, since they ask the controller for
        // calls and chats. Registering here means call and XSI events can reach this fragment from
        // now on.
        callControllerBusinessLogic = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
        callControllerBusinessLogic.setCommunicationEventsListener(this);
        ClientCommonApplication.getInstance().getXsiCallManager().setCommunicationEventsListener(this);

        // The controller must exist before loadCommunication, which every start mode reaches.
        screenSharingController = new ScreenSharingController(CommunicationFragment.this);

        // The arguments must be set before the view is created. The first flag that is true picks
        // the mode, and with none of them set the screen is closed.
        Bundle args = getArguments();
        if (args.getBoolean(INIT_CHAT_EXTRA)) {
            if (!initiateChat()) {
                pressBack();
            }
        } else if (args.getBoolean(HANDLE_CURRENT_CALL)) {
            handleCurrentCall(args.getBoolean(CommunicationFragment.IS_CALL_FOCUS));
        } else if (args.getBoolean(CommunicationFragment.HANDLE_XSI_CALL)) {
            handleXsiCall();
        } else {
            pressBack();
        }
    }

    /**
     * Initialize chat operation. This operation can fail because there is no
     * chats with specified id, in this case we return false to close this view.
     * {@link #getArguments()} is updated with the ChatBean session id. After
     * we dispatch his chat as selected to {@link SelectionListener}.
     * 
     * @return true, if successful
     */
    public boolean initiateChat() {
        // Needs an activity and arguments, and returns false without them, which makes
        // onViewCreated close the screen.
        Bundle args = getArguments();
        if (getActivity() != null && args != null) {
            // The chat manager's current chat wins. Only without one is the chat looked up by the
            // XMPP URI from the arguments.
            ChatBean chat = MockMSRPChatManager.getInstance().getCurrentChat();
            if (chat == null) {
                chat = MockMSRPChatManager.getInstance().findChatByXmppUri(args.getString(CHAT_BEAN_EXTRA));
            }
            // With no chat found, the chat flag is cleared and false is returned, so the caller
            // can close the view.
            if (chat == null) {
                args.putBoolean(INIT_CHAT_EXTRA, false);
                return false;
            }
            // The arguments now describe this chat by session id and no longer ask to handle the
            // current call.
            args.putBoolean(INIT_CHAT_EXTRA, true);
            args.putString(CHAT_BEAN_EXTRA, chat.getSessionId());
            args.putBoolean(HANDLE_CURRENT_CALL, false);
            Activity activity = getActivity();
            if (activity != null && !isDetached() && activity instanceof SelectionListener) {
                ((SelectionListener) activity).onSelectChat(chat);
            }
            Call call = getCurrentCall();
            ChatBean callChat = callControllerBusinessLogic.getChatBeanForCall(call);
            // The call is loaded with the chat only if the controller links it to this same chat
            // object. A call that belongs to another chat is left out.
            if (chat != callChat) {
                call = null;
            }
            // The chat page gets focus before the pages are loaded.
            mPagerAdapter.setFocusOnChat();
            loadCommunication(chat, call);
            return true;
        }
        return false;
    }

    /**
     * Starts the communication by rebuilding the communication pages.
     * 
     * @param chat
     *            the ChatBean to load
     * @param call
     *            the Call to load
     */
    private void loadCommunication(ChatBean chat, Call call) {
        // Nothing is loaded when the screen sharing controller declines the chat, so the pages,
        // call control and toolbar stay as they were.
        if (screenSharingController.handleScreenSharingOnCurrentChat(chat)) {
            mPagerAdapter.loadCommunication(chat, call);
            // A load without a call also removes any call control that was still shown.
            if (call == null) {
                removeCallControl();
            }
            updateToolbar();
        }
    }

    /**
     * Handle current call. {@link #getArguments()} is updated to handle the
     * current call, which is then loaded together with its chat.
     * 
     * @param focusOnCall
     *            whether the focus is set on the call
     */
    public void handleCurrentCall(boolean focusOnCall) {
        // The arguments are switched to the call mode, replacing the chat mode.
        getArguments().putBoolean(INIT_CHAT_EXTRA, false);
        getArguments().putBoolean(HANDLE_CURRENT_CALL, true);
        Call currentCall = getCurrentCall();
        ChatBean callChat = callControllerBusinessLogic.getChatBeanForCall(currentCall);
        // The focus is set on the call page, or in the background mode from the adapter when
        // focusOnCall is false. onCallsUpdated uses false.
        if (focusOnCall) {
            mPagerAdapter.setFocusOnCall();
        } else {
            mPagerAdapter.setFocusOnCallFromBackground();
        }
        loadCommunication(callChat, currentCall);
    }

    /**
     * Gets the current call.
     * 
     * @return the current call
     */
    private Call getCurrentCall() {
        // Falls back to the call whose id is in the activity's EXTRA_CALL_ID intent extra, with -1
        // when the extra is missing. No fallback is tried while the activity is finishing.
        Call current = callControllerBusinessLogic.getCurrentCall();
        if (current == null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                current = callControllerBusinessLogic.getCall(activity.getIntent().getIntExtra("EXTRA_CALL_ID", -1));
            }
        }
        return current;
    }

    /**
     * Gets the call fragment.
     * 
     * @return the call fragment
     */
    public CallFragment getCallFragment() {
        // Page lookups delegate to the adapter, which returns null when that page does not exist.
        // Callers check for null.
        return mPagerAdapter.getCallFragment();
    }

    /**
     * Gets the chat fragment.
     * 
     * @return the chat fragment
     */
    public ChatFragment getChatFragment() {
        return mPagerAdapter.getChatFragment();
    }

    public ScreenSharingFragment getScreenSharingFragment() {
        return mPagerAdapter.getScreenSharingFragment();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        // Listeners are removed first, so no call event reaches this fragment after it is
        // detached.
        callControllerBusinessLogic.removeCommunicationEventsListener(this);
        ClientCommonApplication.getInstance().getXsiCallManager().removeCommunicationEventsListener(this);
        // A spinner still shown goes with the activity, and its timeout with it.
        hideBlockingSpinner();
        // Uses reflection to set the support library Fragment's mChildFragmentManager field to
        // null, so the child manager is not kept after detach. A missing or inaccessible field is
        // rethrown as a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(CommunicationFragment.this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        super.onDetach();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        // The overlays are removed before the handler pauses. Later show requests are stored and
        // run after onResume.
        removeOverflowMenu();
        removeCallControl();
        callControlHandler.pause();
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        // Repeats the removal from onPause. Each remove is a no-op when its fragment is gone.
        removeOverflowMenu();
        removeCallControl();
        super.onStop();
    }

    /**
     * Checks if the chat fragment is available.
     * 
     * @return true, if the chat fragment is available
     */
    public boolean isChatFragmentAvailable() {
        // True whenever the adapter holds a chat page, whether or not it is the page shown.
        return mPagerAdapter.getChatFragment() != null;
    }

    /**
     * Checks if the current visible page is the Chat mode.
     * 
     * @return true, if is chat fragment visible
     */
    public boolean isChatFragmentVisible() {
        // Checks that the chat page exists and is the adapter's current item.
        return isChatFragmentAvailable() && mPagerAdapter.getCurrentItem() instanceof ChatFragment;
    }

    /**
     * Checks if the call fragment is available.
     * 
     * @return true, if the call fragment is available
     */
    public boolean isCallFragmentAvailable() {
        return mPagerAdapter.getCallFragment() != null;
    }

    private boolean isXsiCallFragmentAvailable() {
        return mPagerAdapter.getXsiCallFragment() != null;
    }

    /**
     * Checks if the current visible page is the Call mode.
     * 
     * @return true, if is call fragment visible
     */
    public boolean isCallFragmentVisible() {
        // An XSI call page also counts as a visible call page.
        return (isCallFragmentAvailable() && mPagerAdapter.getCurrentItem() instanceof CallFragment)
                || (isXsiCallFragmentAvailable() && mPagerAdapter.getCurrentItem() instanceof XsiCallFragment);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrito.android.common.calls.controller.CommunicationEventsListener
     * #onCallsUpdated()
     */
    @Override
    public void onCallsUpdated() {
        // Reloads the current call and its chat without taking focus from the page the user is on.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                handleCurrentCall(false);
            }
        });

    }

    /**
     * Reloads the communication with the remaining call and its chat, or the
     * current chat. If no page is left the activity is notified.
     */
    @Override
    public void onCallEnded() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // The XSI call page is dropped first, so a load that keeps no page leaves the
                // adapter empty.
                mPagerAdapter.removeXsiCallFragment();
                Call call = getCurrentCall();
                // The chat linked to a call that is still going wins over the chat manager's
                // current chat.
                ChatBean chat = MockMSRPChatManager.getInstance().getCurrentChat();
                if (call != null) {
                    chat = callControllerBusinessLogic.getChatBeanForCall(call);
                }
                loadCommunication(chat, call);
                FragmentActivity activity = getActivity();
                // An empty adapter means nothing is left to show. The activity is told only while
                // it is attached and not finishing.
                if (mPagerAdapter.getCount() == 0 && activity != null && !isDetached() && !activity.isFinishing() && activity instanceof CommunicationViewEventListener) {
                    ((CommunicationViewEventListener) activity).onEmptyCommunicationFragment();
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrito.android.common.calls.controller.CommunicationEventsListener
     * #onAudioSourceUpdated()
     */
    @Override
    public void onAudioSourceUpdated() {
        // Only video calls keep the control over a non-chat page, so it is refreshed there with
        // the hide timer.
        if (getCurrentCall().isVideo() && !(mPagerAdapter.getCurrentItem() instanceof ChatFragment)) {
            showCallControl(getCallFragment(), true);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the fragment that started the request by forwarding to each child
        // fragment.
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager == null) {
            return;
        }
        List<Fragment> fragments = childFragmentManager.getFragments();
        if (fragments == null || fragments.size() == 0) {
            return;
        }
        for (Fragment fragment : fragments) {
            // The list may hold null entries, and detached or removing fragments are skipped.
            if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * When a CommunicationView is hidden the current chat is cleared and the
     * chat selection removed. When visible clear his chat notifications,
     * notify it is read and set it as the current chat. The hidden state is
     * forwarded to the call fragment.
     * 
     * @param hidden
     *            the hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Activity activity = getActivity();
        if (activity != null && !isDetached() && activity instanceof SelectionListener) {
            // Nothing in this block runs unless the activity implements SelectionListener. The
            // call page is still told about the change below.
            if (hidden) {
                if (ClientCommonApplication.getInstance().isTablet() && getActivity() instanceof SelectionListener) {
                    ((SelectionListener) getActivity()).onRemoveChatSelection();
                }
                // A hidden conversation has no current chat, so incoming messages are not treated
                // as already seen.
                MockMSRPChatManager.getInstance().setCurrentChat(null);
                // A hidden view sets the orientation directly: sensor landscape on tablets,
                // portrait on phones.
                if (ClientCommonApplication.getInstance().isTablet()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                // When shown again, the chat page's chat is marked read, becomes the current chat
                // and, on tablets, is selected in the activity.
                ChatFragment chatFragment = getChatFragment();
                if (chatFragment != null) {
                    ChatBean chat = chatFragment.getCurrentChatBean();
                    if (chat != null) {
                        chat.clearNewMessageCount();
                        updateChatMessageCount();
                        ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
                        MockMSRPChatManager.getInstance().removeNotificationUri(chat.getSessionId());
                        MockMSRPChatManager.getInstance().setCurrentChat(chat);
                        if (ClientCommonApplication.getInstance().isTablet() && getActivity() instanceof SelectionListener) {
                            ((SelectionListener) getActivity()).onSelectChat(chat);
                        }
                    }
                }
                // When visible again, the orientation comes from the page and call state as in
                // handleScreenOrientation.
                handleScreenOrientation();
            }
        }
        // The call page gets the hidden state whether or not the activity handles selections.
        CallFragment callFragment = getCallFragment();
        if (callFragment != null) {
            callFragment.onHiddenChanged(hidden);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    public void handleXsiCall() {
        // Loads the XSI call page through the adapter, then updates the toolbar for it.
        mPagerAdapter.handleXsiCall();
        updateToolbar();
    }

    public void handleScreenSharingInfoReceived(ChatBean chat) {
        Log.started(TAG, "[screen-sharing] handleScreenSharingInfoReceived");
        ChatFragment chatFragment = getChatFragment();
        // Tablets only. Sharing starts only when the chat's session id matches the chat shown on
        // the chat page.
        if (ClientCommonApplication.getInstance().isTablet() && chatFragment != null) {
            ChatBean currentChat = chatFragment.getCurrentChatBean();
            if (chat != null && currentChat != null
                    && chat.getSessionId().equals(currentChat.getSessionId())) {
                screenSharingController.initSharingForChat(chat);
            }
        }
    }

    @Override
    public void handleCurrentScreenSharing(final IUssCallbacksListener screenSharingListener, final ChatBean chat) {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Same call matching as initiateChat: the call is loaded only when its linked chat
                // is this exact chat object.
                Call call = getCurrentCall();
                ChatBean callChat = callControllerBusinessLogic.getChatBeanForCall(call);
                if (chat != callChat) {
                    call = null;
                }
                // Unlike loadCommunication, the pages are loaded directly with the sharing
                // listener, with no check by the screen sharing controller.
                mPagerAdapter.loadCommunication(chat, call, screenSharingListener);
                if (call == null) {
                    removeCallControl();
                }
                updateToolbar();
            }
        });
    }

    @Override
    public void onRatioUpdated(final double ratio, String room) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // The ratio is dropped when there is no sharing page to show it.
                ScreenSharingFragment fragment = mPagerAdapter.getScreenSharingFragment();
                if (fragment != null) {
                    fragment.onRatioUpdated(ratio);
                }
            }
        });
    }

    @Override
    public void onSharingError(int errorCodeId, ChatBean chat) {
        // The error string is added to the chat as a system message only while XMPP is connected.
        if (ClientCommonApplication.getInstance().isXmppConnected()) {
            chat.addSystemMessage(getActivity().getString(errorCodeId));
        }
    }

    @Override
    public void updateToolbar() {
        // A page that is a BaseFragment updates the toolbar itself. Otherwise the activity
        // rebuilds its options menu.
        Fragment currentFragment = mPagerAdapter.getCurrentItem();
        if (currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).updateToolbar();
        } else if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCallControlManagementEvent(int what, int action, Fragment sender) {
        // Requests go through the pausable handler, not straight to the UI, so ones made while
        // paused run after onResume.
        sendMessage(what, action, sender);
    }

    private void sendMessage(int what, int action, Fragment sender) {
        // Packs the request the way processMessage reads it: what selects the overlay, arg1 the
        // action and obj the sender.
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = action;
        msg.obj = sender;
        callControlHandler.sendMessage(msg);
    }

    @Override
    public void updateCallControlVisibility() {
        // The overflow menu is removed first. The call control then toggles.
        removeOverflowMenu();
        CallControlBase callControl = getCallControl();
        // An attached control is detached. Otherwise an accepted call brings it back, with the
        // hide timer everywhere but the chat page, and the indicators are shown.
        if (callControl != null && !callControl.isDetached()) {
            detachCallControl();
        } else if (getCurrentCall() != null && getCurrentCall().isAccepted()) {
            showCallControl(getCallFragment(), !(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
            communicationPageIndicator.setHasHideTimer(!(mPagerAdapter.getCurrentItem() instanceof ChatFragment));
            communicationPageIndicator.updateVisibility(true);
        } else {
            // Without an accepted call only the indicator state is updated.
            updatePageIndicatorVisibility();
        }
    }

    public void updateChatMessageCount() {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // The badge shows the chat page's current chat count, and nothing changes while
                // there is no chat page, no chat or no indicator.
                if (getChatFragment() != null && getChatFragment().getCurrentChatBean() != null && communicationPageIndicator != null) {
                    communicationPageIndicator.updateChatMessageCount(getChatFragment().getCurrentChatBean().getNewMessageCount());
                }

            }
        });
    }

    public void closeConversation(ChatBean chat) {
        // Sharing is stopped only while a sharing page exists.
        if (getScreenSharingFragment() != null) {
            screenSharingController.stopSharingForChat(chat);
        }
    }

    @Override
    public void onCallSecurityPresent(boolean hasCallSecurity) {
        // The value is read the next time updateCallControlArgs runs.
        this.hasCallSecurity = hasCallSecurity;
    }
}
