/*
 * Places an outgoing call by one of six routes chosen by an integer option: call through, call
 * back, the native mobile dialer, VoIP, a chooser dialog, or video. The four-argument
 * makeVoiceCall is the main entry point; the other overloads delegate to it or to the chooser. It
 * first sends feature access codes over VoIP during a cellular call, then validates the number in
 * shouldMakeCall, then dispatches to a handler. Server requests and SIP call setup run in
 * AsyncTask subclasses, which share the one progress dialog field of the outer class. A task first
 * dismisses any dialog still showing, then shows its own, and dismisses it when it finishes.
 */
package com.belrito.android.common.calls;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.belrito.common.application.ClientCommonApplication;

public class CallHelper {

    /**
     * Used for strings, toasts, dialogs and for starting activities, including from the background
     * tasks.
     */
    private Context ctx;
    /**
     * Progress dialog shared by all three task classes; only the most recently created one is
     * referenced, so dismissProgressDialog acts on that one.
     */
    private ProgressDialog dialog;

    public CallHelper(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Delegates with no conference data and with the emergency-number check active.
     */
    public void makeVoiceCall(final String number, final int callOption) {
        makeVoiceCall(number, callOption, null, false);

    }

    /**
     * Same as the two-argument form, but passes conference data so the handlers can swap in its
     * vCard number.
     */
    public void makeVoiceCall(final String number, final int callOption, RoomBridgeData conferenceData) {
        makeVoiceCall(number, callOption, conferenceData, false);

    }

    /**
     * Lets a caller skip only the emergency-number branch of shouldMakeCall; all other checks
     * still apply.
     */
    public void makeVoiceCall(final String number, final int callOption, boolean bypassEmergencyCheck) {
        makeVoiceCall(number, callOption, null, bypassEmergencyCheck);

    }


    /**
     * Opens the chooser directly with video allowed, so FAC routing and shouldMakeCall run only
     * after the user picks an entry, through makeVoiceCall.
     */
    public void makeAudioOrVideoCall(final String number, RoomBridgeData conferenceData) {
        handleAsk(number, conferenceData, true);
    }


    /**
     * Option codes must match the command values that handleAsk gives its list items, because the
     * chooser feeds those values back into this method. A value outside 0 to 5 does nothing.
     * Example: option 4 shows the chooser, and picking its VoIP entry calls back here with option
     * 3.
     */
    public void makeVoiceCall(final String number, final int callOption, RoomBridgeData conferenceData, boolean bypassEmergencyCheck) {
        if (!handleFACWhileInMobileCall(number) && shouldMakeCall(number, bypassEmergencyCheck)) {
            // 0 call through, 1 call back, 2 mobile, 3 VoIP, 4 ask, 5 video
            switch (callOption) {
                case 0:
                    handleCallThrough(number, conferenceData);
                    break;
                case 1:
                    handleCallBack(number, conferenceData);
                    break;
                case 2:
                    handleMobile(number, conferenceData);
                    break;
                case 3:
                    handleVoIP(number, conferenceData);
                    break;
                case 4:
                    handleAsk(number, conferenceData, false);
                    break;
                case 5:
                    makeVideoCall(number, conferenceData);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Unlike makeVoiceCall, this skips FAC routing and shouldMakeCall entirely. For the SIP-based
     * options 3 and 5 it first tells the native layer that the next call is an echo call. The
     * other options behave exactly as for a normal call.
     */
    public void makeEchoCall(final String number, final int callOption) {

        switch (callOption) {
            case 0:
                handleCallThrough(number, null);
                break;
            case 1:
                handleCallBack(number, null);
                break;
            case 2:
                handleMobile(number, null);
                break;
            case 3:
                // Must run before handleVoIP starts its task, so the flag is set before the call
                // is placed.
                ClientCommonApplication.getInstance().getTPJniManager().nextCallIsEcho();
                handleVoIP(number, null);
                break;
            case 4:
                handleAsk(number, null, false);
                break;
            case 5:
                ClientCommonApplication.getInstance().getTPJniManager().nextCallIsEcho();
                makeVideoCall(number, null);
                break;
            default:
                break;
        }

    }

    /**
     * Returns true when it has already placed the call, so the caller skips validation and the
     * chosen option. It applies only when SIP is enabled and connected, VoIP is shown, a cellular
     * call is active, and the number starts with '#' or '*'. Without it, shouldMakeCall would
     * refuse such a code during a cellular call whenever the Xsi call manager has no call.
     */
    private boolean handleFACWhileInMobileCall(String number) {
        ClientCommonApplication ccApp = ClientCommonApplication.getInstance();
        boolean handledFACWhileInMobileCall = false;

        if (ccApp.isSipEnabled() && ccApp.isSipConnected() && ccApp.getUCConfiguration().isVoipShown()
                        && ccApp.getPhoneCallStateHandler().isPhoneCallInProgress() && isFACNumber(number)) {
                handleVoIP(number, null);
                handledFACWhileInMobileCall = true;
        }

        return handledFACWhileInMobileCall;
    }

    /**
     * Example: "*72" and "#31#" give true, while "72*", "" and null give false, because
     * TextUtils.isEmpty treats null as empty.
     */
    public static boolean isFACNumber(String number) {
        return !TextUtils.isEmpty(number) && (number.startsWith("#") || number.startsWith("*"));
    }

    /**
     * Does nothing when no voicemail centre number is configured. Otherwise it uses the user's
     * default outgoing option, so an "ask" setting shows the chooser.
     */
    public void makeVoicemailCall() {
        String voiceMailNumber = ClientCommonApplication.getInstance().getUCConfiguration().getVoicemailCenterNumber();

        if (!TextUtils.isEmpty(voiceMailNumber)) {
            int callOption = CallSettings.getInstance().getOutgoingCallOption();

            makeVoiceCall(voiceMailNumber, callOption);
        }
    }

    public void makeVideoCall(final String number) {
        makeVideoCall(number, null);
    }

    /**
     * The permission check comes first, so a missing camera or audio permission only shows a
     * toast. A feature access code handled by handleFACWhileInMobileCall goes out as a voice call,
     * because handleVoIP starts the task with isVideo false.
     */
    public void makeVideoCall(final String number, RoomBridgeData conferenceData) {
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasVideoCallPermissions()) {
            String modules = ctx.getString(R.string.permission_group_camera) + ", " + ctx.getString(R.string.permission_group_audio);
            BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error), modules));
        } else if (!handleFACWhileInMobileCall(number) && shouldMakeCall(number, false)) {
            new VoIPCallStartTask(true, number, isFACNumber(number), conferenceData).execute();
        }
    }

    /**
     * Checks number is valid and shows appropriate dialogs or toasts.
     * 
     * @param number
     *            The phone number to call.
     * @return true if should, false if should not be making call.
     */
    private boolean shouldMakeCall(String number, boolean bypassEmergencyCheck) {
        // Starts as true, and only the first matching else-if branch can change it. The branches
        // are checked in this order: missing number, active cellular call, SIP call limit,
        // emergency number.
        boolean shouldMakeCall = true;

        ClientCommonApplication cca = ClientCommonApplication.getInstance();

        // Rejects null, empty, and the localized "unknown" label in any letter case, as shown for
        // hidden caller IDs.
        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(ctx.getString(R.string.unknown))) {

            BackgroundToast.show(ctx, ctx.getString(R.string.please_enter_number));

            shouldMakeCall = false;

        } else if (cca.getPhoneCallStateHandler().isPhoneCallInProgress()) {

            // The user is already on a cellular phone call
            if (cca.getXsiCallManager().hasCall()) {

                // The BelriTo UC application has calls, allow the call
                shouldMakeCall = true;
            } else {

                // The BelriTo UC application has no calls. Do not allow
                // making a call

                BackgroundToast.show(ctx, ctx.getString(R.string.maximum_number_of_calls_reached));

                shouldMakeCall = false;
            }

        } else if (cca.getSipCallManager().hasReachedMaxNumberOfCalls()) {

            BackgroundToast.show(ctx, ctx.getString(R.string.maximum_number_of_calls_reached));

            shouldMakeCall = false;

        } else if (!bypassEmergencyCheck && (PhoneNumberUtils.isEmergencyNumber(number) // check if the number is an emergency number
                || cca.getUCConfiguration().isEmergencyNumberFromConfig(number))) {
            // In this branch the call is handed to the native dialer, and the method still returns
            // false so that no app route dials it as well.
            if (ClientCommonApplication.getInstance().getPhoneCallStateHandler().canCallEmergencyNumbers()) {

                // The number is the emergency number and the device can call
                // it, hand it over to the native dialer
                ContextUtils.prepopulateNativeDialer(ctx, number);
            } else {
                // When emergency location updates are enabled, the call goes over VoIP if SIP is
                // connected. It returns at once so the dialing-behavior check below never runs and
                // the caller does not dispatch the call a second time.
                if (cca.getUCConfiguration().isUpdateEmergencyLocationEnabled()) {
                    if (cca.isSipConnected()) {
                        handleVoIP(number, null);
                    } else {
                        Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }

                // If the device cannot place emergency calls, the configured dialing behavior
                // decides: "native-dialer" prefills the system dialer; any other value, null
                // included, opens the emergency alert in DialogActivity.
                String dialingBehavior = cca.getUCConfiguration().getDialingBehavior();

                if ("native-dialer".equals(dialingBehavior)) {
                    ContextUtils.prepopulateNativeDialer(ctx, number);
                } else {
                    // The number is the emergency number and the device
                    // cannot call it, show alert to the user

                    Intent dialogIntent = new Intent(ctx, DialogActivity.class);
                    dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                    dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");

                    ctx.startActivity(dialogIntent);

                }
            }
            // Every emergency path lands here, since the call was either handed off or refused.
            shouldMakeCall = false;
        }

        return shouldMakeCall;
    }

    /**
     * Used by call through when no own number is stored, to collect one. Pressing Call with an
     * empty field only hides the keyboard. Otherwise the number is saved in CallSettings, so later
     * call-through attempts skip this dialog, and a CallThroughTask starts.
     */
    private void createOwnNumberDialog(final String calledParty) {
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.phonenumber);

        LinearLayout content = new LinearLayout(ctx);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int offsetTopBottom = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetMedium);
        content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
        content.addView(input, params);

        new ThemedAlertDialog.Builder(ctx).setTitle(R.string.text_please_input_number)
                                          .setContentView(content)
                                          .setCancelable(true)
                                          .setPositiveButton(R.string.text_call, new DialogInterface.OnClickListener() {

                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  String callingParty = input.getText().toString();
                                                  if (!TextUtils.isEmpty(callingParty)) {
                                                      // Same '+' rule as handleCallThrough: "1234" becomes
                                                      // "+1234", while "0123" stays unchanged.
                                                      if(callingParty.charAt(0)=='1'){
                                                          callingParty = "+" + callingParty;
                                                      }
                                                      CallSettings.getInstance().setOwnPhoneNumber(callingParty);
                                                      new CallThroughTask(callingParty, calledParty).execute();
                                                  }
                                                  ContextUtils.hideSoftInput(ctx, input);
                                              }
                                          })
                                          .build()
                                          .show();
    }

    /**
     * Builds the chooser from the routes available right now. Each item carries the matching
     * makeVoiceCall option code, and the items appear in the order VoIP, video, call back, call
     * through, mobile. The "ask" code 4 is never offered, so choosing cannot loop. With no items,
     * only a toast is shown.
     */
    private void handleAsk(final String number, final RoomBridgeData conferenceData, boolean enableVideo) {
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        final CallSettings callSettings = CallSettings.getInstance();
        // VoIP is offered only with VoIP permissions, SIP enabled, no cellular call, no Xsi call,
        // and VoIP shown in the configuration. SIP connection is not checked here;
        // VoIPCallStartTask handles a lost connection.
        if (ClientCommonApplication.getInstance().getPermissionManager().hasVoipCallPermissions()
                && ClientCommonApplication.getInstance().isSipEnabled()
                && !ClientCommonApplication.getInstance().getPhoneCallStateHandler().isPhoneCallInProgress()
                && !ClientCommonApplication.getInstance().getXsiCallManager().hasCall()
                && ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown()) {
            items.add(new DialogListItem(ctx.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call), 3));

            // Video is nested inside the VoIP conditions and also needs a video licence. It is
            // offered only when the caller allowed video or the number equals the voicemail centre
            // number.
            if (ClientCommonApplication.getInstance().getPermissionManager().hasVoipCallPermissions() && LicenseManager.getInstance().isVideoLicensed()) {

                        String voicemailNumber = ClientCommonApplication.getInstance().getUCConfiguration()
                                .getVoicemailCenterNumber();
                        if ((!TextUtils.isEmpty(voicemailNumber) && voicemailNumber.equals(number)) || enableVideo) {
                            items.add(new DialogListItem(ctx.getString(R.string.contextmenu_videocall), 5));
                        }

            }
        }
        if (callSettings.canCallBack() && ClientCommonApplication.getInstance().getUCConfiguration().isCallBackShown()) {
            items.add(new DialogListItem(ctx.getString(R.string.callsettings_broadworks_mobility_chooser_callback),
                    1));
        }
        if (ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions() && callSettings.canCallThrough()
                && ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown()) {
            items.add(new DialogListItem(ctx.getString(R.string.callsettings_broadworks_mobility_chooser_callthrough),
                    0));
        }
        // The native mobile route is hidden for '#' and '*' codes and while the Xsi call manager
        // has a call. It also needs telephony hardware and circuit-switched calling enabled.
        if (ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions() && 
        		ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())
                && !ClientCommonApplication.getInstance().getXsiCallManager().hasCall()
                && ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled()
                && !isFACNumber(number)
                && ClientCommonApplication.getInstance().getUCConfiguration().isMobileShown()) {
            items.add(new DialogListItem(ctx.getString(R.string.callsettings_broadworks_mobility_chooser_mobile),
                    2));
        }

        if (items.isEmpty()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.no_calling_options_available));
        } else {
            final DialogListAdapter adapter = new DialogListAdapter(ctx, items);
            ListView list = new ListView(ctx);
            list.setDivider(ContextCompat.getDrawable(ctx, R.color.listitem_divider_color));
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(ctx, R.color.listview_background));
            list.setAdapter(adapter);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);
            builder.setContentView(list)
                   .setCancelable(true)
                   .setCanceledOnTouchOutside(true);

            // Built before the listener is attached so the listener can capture it as final and
            // dismiss it after a choice.
            final ThemedAlertDialog dialog = builder.build();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int action = adapter.getItem(position).getCommand();
                    // Re-enters the full call path with the emergency check active, so
                    // shouldMakeCall validates the number for the chosen route.
                    makeVoiceCall(number, action, conferenceData);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Dials out through the server: the own number and the target go to CallThroughTask. When no
     * own number is stored, the dialog asks for one instead. An empty target shows a failure
     * toast.
     */
    private void handleCallThrough(final String number, final RoomBridgeData conferenceData) {
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions()) {
            BackgroundToast.show(ctx,
                    String.format(ctx.getString(R.string.permission_error), ctx.getString(R.string.permission_group_calls)));
        } else {
            String callingParty = CallSettings.getInstance().getOwnPhoneNumber(ctx);
            String calledParty = number;

            if (TextUtils.isEmpty(calledParty)) {
                BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
            } else {

                // For a conference whose SIP number was passed, the vCard number is dialled
                // instead and generated on demand if missing. It always ends up containing a '#',
                // for example "123" becomes "123#".
                if (conferenceData != null && number.equals(conferenceData.getUVSSIPNumber())) {
                    calledParty = conferenceData.getVCardNumber();
                    if (TextUtils.isEmpty(calledParty)) {
                        conferenceData.generateVCardNumber();
                        calledParty = conferenceData.getVCardNumber();
                    }

                    if (!calledParty.contains("#")) {
                        calledParty = calledParty + "#";
                    }
                }
                // in case it is a SIP URI
                calledParty = SipSimpleUtils.partialStripSipUri(calledParty);
                calledParty = PhoneNumberUtils.stripSeparators(calledParty);

                if (!TextUtils.isEmpty(callingParty)) {

                    callingParty = PhoneNumberUtils.stripSeparators(callingParty);
                    // A stripped own number starting with '1' gets a leading '+', for example
                    // "1234" becomes "+1234".
                    if(callingParty.charAt(0)=='1'){
                        callingParty = "+" + callingParty;
                    }
                    new CallThroughTask(callingParty, calledParty).execute();
                } else {

                    createOwnNumberDialog(calledParty);
                }
            }
        }
    }

    /**
     * The permission message names the camera and audio groups even though this starts a
     * voice-only call.
     */
    private void handleVoIP(final String number, RoomBridgeData conferenceData) {

        if (!ClientCommonApplication.getInstance().getPermissionManager().hasVoipCallPermissions()) {
            String modules = ctx.getString(R.string.permission_group_camera) + ", " + ctx.getString(R.string.permission_group_audio);
            BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error), modules));
        } else {
            // The FAC flag is computed from the raw number here, so the SIP layer knows the call
            // is a feature access code.
            new VoIPCallStartTask(false, number, isFACNumber(number), conferenceData).execute();
        }
    }

    /**
     * Dials directly through the system phone app, after the same conference vCard substitution as
     * call through.
     */
    private void handleMobile(final String number, RoomBridgeData conferenceData) {
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions()) {
            BackgroundToast.show(ctx,
                    String.format(ctx.getString(R.string.permission_error), ctx.getString(R.string.permission_group_calls)));
        } else {
            String calledParty = number;

            if (conferenceData != null && number.equals(conferenceData.getUVSSIPNumber())) {
                calledParty = conferenceData.getVCardNumber();
                if (TextUtils.isEmpty(calledParty)) {
                    conferenceData.generateVCardNumber();
                    calledParty = conferenceData.getVCardNumber();
                }

                if (!calledParty.contains("#")) {
                    calledParty = calledParty + "#";
                }
            }
            // in case it's a SIP URI
            calledParty = calledParty.replace(";", ",");
            calledParty = SipSimpleUtils.partialStripSipUri(calledParty);
            calledParty = PhoneNumberUtils.stripSeparators(calledParty);

            try {
                ctx.startActivity(IntentUtils.getActionCallIntent(calledParty));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, R.string.callsettings_broadworks_mobility_mobile_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * No permission check is needed here, because the server places the call back to the user.
     */
    private void handleCallBack(final String number, final RoomBridgeData conferenceData) {
        new CallBackTask(number, conferenceData).execute();
    }

    /**
     * Safe to call with no dialog or one already dismissed, which happens when tasks overlap.
     */
    private void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Asks the Xsi server to call the user back and connect the target, optionally into a
     * conference with an ID and PIN taken from the number.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void> {

        private String number;
        private RoomBridgeData conferenceData;
        
        public CallBackTask(String number, RoomBridgeData conferenceData) {
            this.number = number;
            this.conferenceData = conferenceData;
        }

        @Override
        protected void onPreExecute() {
            // The dialog field is shared by all tasks, so an earlier task's dialog is dismissed
            // before it is replaced.
            dismissProgressDialog();
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.callsettings_broadworks_mobility_callback_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Substitutes the conference vCard number like the other routes, but appends no '#'
            // here.
            if (this.conferenceData != null && number.equals(this.conferenceData.getUVSSIPNumber())) {
                number = conferenceData.getVCardNumber();
                if (TextUtils.isEmpty(number)) {
                    this.conferenceData.generateVCardNumber();
                    number = this.conferenceData.getVCardNumber();
                }
            }

            // Commas and semicolons are treated alike. Example: "5551000,4321;99" splits into
            // calledParty "5551000", conferenceId "4321" and pin "99"; any parts after the third
            // are ignored.
            number = number.replace(",", ";");

            String[] numberWaitingParts = number.split(";");
            // Split drops trailing empty strings, so a number made only of separators, such as
            // ";;", gives zero parts and ends up here.
            if (numberWaitingParts.length < 1) {
                BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
            } else {

                String calledParty = numberWaitingParts[0];
                String conferenceId = null;
                String pin = null;
                if (numberWaitingParts.length > 1) {
                    conferenceId = numberWaitingParts[1];
                }
                if (numberWaitingParts.length > 2) {
                    pin = numberWaitingParts[2];
                }

                // in case it's a SIP URI
                calledParty = SipSimpleUtils.partialStripSipUri(calledParty);
                calledParty = PhoneNumberUtils.stripSeparators(calledParty);

                ClientCommonApplication cca = ClientCommonApplication.getInstance();
                try {
                    String confType = "Other";
                    // With no conference data passed in, a conference ID found in the number is
                    // looked up through the room data manager.
                    if (conferenceData == null && !TextUtils.isEmpty(conferenceId)) {
                        conferenceData = ClientCommonApplication.getInstance().getMyRoomDataManager()
                                .getConferenceData(calledParty, conferenceId, pin, null);
                    }

                    if (conferenceData != null && !TextUtils.isEmpty(conferenceData.getConfType())) {
                        confType = conferenceData.getConfType();
                    }
                    // With no conference ID, a plain callback is made. With type "Other" or a
                    // server at version 20 or below, only the number is called back and a toast
                    // explains that the conference is not joined. Otherwise the ID and PIN are
                    // sent, flagged when the type is "UVS".
                    if (TextUtils.isEmpty(conferenceId)) {
                        cca.getXsiRequestManager().startNewCallbackServiceRequest(calledParty);
                        BackgroundToast.show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callback_success));
                    } else if ("Other".equals(confType) || !CallSettings.getInstance().isBroadWorksVersionAbove20()) {
                        cca.getXsiRequestManager().startNewCallbackServiceRequest(calledParty);
                        BackgroundToast.show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callback_conference_on_old_server_version));
                    } else {
                        cca.getXsiRequestManager().startNewCallbackServiceRequest(calledParty, conferenceId, pin, "UVS".equals(confType));
                        BackgroundToast.show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callback_success));
                    }
                } catch (XsiException e) {
                    BackgroundToast.show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callback_error));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * Asks the Xsi server which number to dial for the pair of own number and target, then dials
     * that number through the system phone app.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void> {

        private String callingParty;
        private String calledParty;

        public CallThroughTask(String callingParty, String calledParty) {
            this.callingParty = callingParty;
            this.calledParty = calledParty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissProgressDialog();
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ClientCommonApplication cca = ClientCommonApplication.getInstance();

                // Semicolons become commas, so only the part before the first comma is sent to the
                // server, and the rest is kept for dialling.
                calledParty = calledParty.replace(";", ",");

                String[] numberWaitingParts = calledParty.split(",");
                if (numberWaitingParts.length < 1) {
                    BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
                } else {
                    String numberToCall = numberWaitingParts[0];
                    String realNumber = cca.getXsiRequestManager().getCallingPartyNumberRequest(callingParty, numberToCall);
                    // Splices the server's number in place of the first part. Example:
                    // "5551000,4321" with reply R becomes "R,4321". Pattern.quote makes characters
                    // such as '+' or '*' in the original match literally.
                    realNumber = calledParty.replaceFirst(Pattern.quote(numberToCall), realNumber);
                    try {
                        ctx.startActivity(IntentUtils.getActionCallIntent(realNumber));
                    } catch (ActivityNotFoundException e) {
                        BackgroundToast.show(ctx, ctx.getString(R.string.feature_not_supported));
                    }
                }
            } catch (XsiException e) {
                BackgroundToast.show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * Starts a SIP voice or video call. The result reports whether SIP was connected, and
     * onPostExecute uses it to fall back to the chooser.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {

        private boolean isVideo;
        private String number;
        private boolean isFAC;
        private RoomBridgeData conferenceData;

        public VoIPCallStartTask(boolean isVideo, String number, boolean isFAC, RoomBridgeData conferenceData) {
            super();

            this.number = number;
            this.isVideo = isVideo;
            this.isFAC = isFAC;
            this.conferenceData = conferenceData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dismissProgressDialog();
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ClientCommonApplication mApp = ClientCommonApplication.getInstance();
            boolean isSipConnected = mApp.isSipConnected();
            // The connection state is read once, and that snapshot both decides whether the thread
            // starts and becomes the task result.
            if (isSipConnected) {
                // make the call on separate thread and return immediately
                new Thread("OnOutgoingCallThread") {
                    @Override
                    public void run() {

                        SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();

                        // Test status and the original string are captured before the number is
                        // rewritten below, so the SIP layer gets the number as it was dialled.
                        boolean isTestCall = sipCallManager.isTestCall(number);
                        String originalNumber = number;

                        // The conference SIP number is passed through unchanged as the target,
                        // with an empty DTMF list.
                        if (conferenceData != null && number.equals(conferenceData.getUVSSIPNumber())) {
                            sipCallManager.onOutgoingCall(isVideo, number, isFAC, new ArrayList<String>(), isTestCall, originalNumber);
                        } else {
                            number = number.replace(",", ";");

                            String[] numberWaitingParts = number.split(";");
                            if (numberWaitingParts.length < 1) {
                                BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
                            } else {

                                String numberToCall = numberWaitingParts[0];
                                ArrayList<String> waitingDtmfList = new ArrayList<String>();

                                // If the second part carries "roomid=", the whole original string
                                // is dialled with no DTMF. Otherwise the later parts become DTMF
                                // to send after connecting, for example "5551000,12,34" dials
                                // 5551000 and then sends "12" and "34".
                                if (numberWaitingParts.length > 1 && numberWaitingParts[1].contains("roomid=")) {
                                    numberToCall = originalNumber;
                                } else {
                                    for (int i = 1; i < numberWaitingParts.length; i++) {
                                        waitingDtmfList.add(numberWaitingParts[i]);
                                    }
                                }

                                // Bare numbers get the default SIP domain added here before the
                                // call is handed to the call manager.
                                String sipUri = ContactUtils.createSipUriWithDefaultDomain(ctx, numberToCall);

                                sipCallManager.onOutgoingCall(isVideo, sipUri, isFAC, waitingDtmfList, isTestCall, originalNumber);
                            }
                        }
                    }
                }.start();
            }
            return isSipConnected;
        }

        @Override
        protected void onPostExecute(Boolean isSipConnected) {
            dismissProgressDialog();
            // When SIP was not connected, a toast appears and the chooser reopens without video,
            // offering the routes that do not need SIP.
            if (!isSipConnected) {
                Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();

                // Offer the other call options
                handleAsk(number, conferenceData, false);
            }
        }
    }

}
