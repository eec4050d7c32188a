/*
 * Shows the user's server-side call history as a filterable list inside a tab view, and lets the
 * user call, inspect or delete entries. Selecting the tab or calling updateState starts onRefresh.
 * onRefresh fetches CallLogData on a worker thread and posts back through uiHandler, so showList
 * runs on the thread that created the handler. showList takes the missed, placed, received or full
 * list, chosen by the switcher bar's filter, and hands it to one CallLogExListAdapter, which is
 * created on first use and updated in place after that. A long press builds a dialog of numbered
 * commands that onSelectCallLogContextMenuItem carries out, and both single and bulk deletion
 * reload the list through onTabSelected.
 */
package com.welmelin.android.common.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.xo.worktime.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;

public class CallHistoryTab extends AbstractCallHistoryTab implements OnDeleteCallLogsListener {
    /**
     * Tag passed to Log.started and Log.finished so this tab's entries can be told apart in the
     * log.
     */
    private static final String TAG = CallHistoryTab.class.getName();

    /**
     * A name or number equal to any of these three words, compared ignoring case, is treated as a
     * hidden caller by getCallLogName and getCallLogNumber.
     */
    private static final String CALL_LOG_UNAVAILABLE = "Unavailable";
    private static final String CALL_LOG_PRIVATE = "Private";
    private static final String CALL_LOG_ANONYMOUS = "Anonymous";


    private ListView callLogListView = null;
    private TextView callLogsEmptyText;
    AdapterView.AdapterContextMenuInfo info;


    /**
     * Created on the thread that builds the view, so runnables posted to it from worker threads
     * run there; every widget change made after a fetch goes through it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Null until the first showList; kept afterwards so later loads swap its list instead of
     * setting a new adapter on the ListView.
     */
    private CallLogExListAdapter callLogExListAdapter = null;
    /**
     * Starts as an empty CallLogData and is replaced only by a successful fetch in onRefresh, so a
     * failed fetch leaves the previous data in place.
     */
    private CallLogData callLogData = new CallLogData();

    private LinearLayout mProgressBarWidget = null;
    private TextView tv_loadingcallhistory;
    private CallLogTypeSwitcherBar callLogTypeSwitcherBar;

    /**
     * Stores the context and the contact-card listener, which the row click and the details
     * command use later, then builds the view.
     */
    public CallHistoryTab(Context context, OnShowCallLogContactCardListener showContactCardListener) {
        super(context);
        this.ctx = context;
        this.showContactCardListener = showContactCardListener;
        initView();

    }

    public CallHistoryTab(Context context, OnShowCallLogContactCardListener showContactCardListener, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        this.showContactCardListener = showContactCardListener;
        initView();
    }

    /**
     * Layout inflated by initView; a subclass returning another layout must still provide every id
     * looked up in initView and onInitControls.
     */
    protected int onGetLayoutResId() {
        return R.layout.call_log_tab;
    }

    /**
     * Inflates the layout into this view and attaches it, then wires the switcher bar so filter
     * changes reach onFilterChanged and delete-all requests reach onDeleteAllCallLogs. The
     * received and placed filters are hidden on the bar.
     */
    private void initView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(onGetLayoutResId(), this, true);

        callLogsEmptyText = (TextView) findViewById(R.id.callLogsEmptyText);

        callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) findViewById(R.id.call_log_type_switcher_bar);
        callLogTypeSwitcherBar.setFilterChangedListener(this);
        callLogTypeSwitcherBar.setDeleteCallLogsListener(this);
        callLogTypeSwitcherBar.hideReceivedFilter();
        callLogTypeSwitcherBar.hidePlacedFilter();

        // Runs only after inflation, because it looks up views that exist only once the layout is
        // attached.
        onInitControls();
    }

    protected void onInitControls() {
        callLogListView = (ListView) findViewById(R.id.callloglist);
        callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // When hasContextMenu reports an open long-press dialog, the tap is ignored, so a
                // tap and a long press on the same row do not both act.
                if (!hasContextMenu()) {
                    CallLogInfo listDataEntry = (CallLogInfo) adapter.getItemAtPosition(position);
                    if (listDataEntry != null) {
                        showContactCardListener.onShowCallLogContactCard(CallHistoryTab.this, listDataEntry);
                    }
                }

            }
        });
        // Registers this tab, so a long press on a row calls onCreateContextMenu below.
        callLogListView.setOnCreateContextMenuListener(this);

        View emptyCallLogs = findViewById(R.id.emptyCallLogs);
        // The ListView shows this view whenever the adapter is missing or reports zero rows, which
        // covers the time before the first load as well as an empty history.
        callLogListView.setEmptyView(emptyCallLogs);
        tv_loadingcallhistory = (TextView) findViewById(R.id.loadingcallhistory);
        mProgressBarWidget = (LinearLayout) findViewById(R.id.loadingprogressbarwidget);
        // The spinner starts hidden; onTabSelected shows it and every finished fetch, whether it
        // succeeded or failed, hides it again.
        mProgressBarWidget.setVisibility(View.GONE);
    }

    /**
     * Mode 3 (chooser) hides the call button on every row and suppresses the long-press dialog;
     * any other call sets mode 1, which shows call buttons. The refresh is needed because the
     * adapter only picks up the new mode when showList runs again.
     */
    @Override
    public void updateState(boolean isModeChooser) {
        if (isModeChooser) {
            currentState = 3;
        } else {
            currentState = 1;
        }

        onRefresh();

    }

    @Override
    public void onTabSelected() {
        // Also called from the delete worker threads, which is why showProgressBar posts through
        // uiHandler instead of touching the view directly.
        Log.started(TAG, "onTabSelected()#started");
        //1. onTabSelect Show loading progress for call history.
        showProgressBar();

        // The missed-call notification is cleared only when the app counts at least one new missed
        // call.
        if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0) {
            ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
        }

        onRefresh();

        Log.finished(TAG, "onTabSelected()#finished");
    }

    @Override
    public void onTabUnselected() {
        // Clears the missed-call notification on leaving too, under the same nonzero-count check
        // as onTabSelected.
        Log.finished(TAG, "onTabUnselected");

        if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0) {
            ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
        }
    }


    private void showProgressBar() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressBarWidget.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClear() {

    }

    /**
     * Fetches the whole call log on a named worker thread, off the UI thread. On success the data
     * replaces callLogData, and the posted runnable hides the spinner and rebuilds the list for
     * the bar's current filter. On XsiException a toast reports the error and only the spinner is
     * hidden, so the old list stays visible. Each call starts its own thread, so overlapping
     * refreshes each post their own update.
     */
    @Override
    public void onRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                try {
                    callLogData = app.getXsiRequestManager().getCallLogServiceRequest();
                    //2. After call history log data Hide progress bar on the UI handler.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBarWidget.setVisibility(View.GONE);
                            // The filter is read when the runnable runs, not when the fetch
                            // started, so a filter change made during the fetch is honoured.
                            showList(callLogTypeSwitcherBar.getCurrentFilter());
                        }
                    });

                } catch (XsiException e) {
                    XsiErrorToastUtil.showToast(app, e);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBarWidget.setVisibility(View.GONE);
                        }
                    });
                }

            }
        }, "XsiCallHistorDownloadThread").start();

    }

    @Override
    public void onChangeViewOrientation(int currentOrientation) {

    }

    /**
     * Picks which list to show from the filter value: FILTER_MISSED shows missed calls,
     * FILTER_PLACED placed calls, FILTER_RECEIVED received calls, and any other value shows all
     * calls. A null callLogData, or a null list from it, falls back to an empty list, so the
     * adapter's getCount never sees null.
     */
    private void showList(int filter) {
        ArrayList<CallLogInfo> calllogArrayList = null;

        if (callLogData != null) {

            if (filter == CallLogTypeSwitcherBar.FILTER_MISSED) {
                calllogArrayList = callLogData.getMissedCallLogs();
            } else if (filter == CallLogTypeSwitcherBar.FILTER_PLACED) {
                calllogArrayList = callLogData.getPlacedCallLogs();
            } else if (filter == CallLogTypeSwitcherBar.FILTER_RECEIVED) {
                calllogArrayList = callLogData.getReceivedCallLogs();
            } else {
                calllogArrayList = callLogData.getAllCallLogs();
            }
        }

        if (calllogArrayList == null) {
            calllogArrayList = new ArrayList<CallLogInfo>();
        }

        // The first call creates the adapter; later calls reuse it and replace its private list
        // field directly, which Java allows because the adapter is nested in this class.
        // showCallOption is set on both paths, so with currentState 3 every row's call button is
        // hidden on the next render.
        if (callLogExListAdapter == null) {
            callLogExListAdapter = new CallLogExListAdapter(getContext(), calllogArrayList);
            callLogExListAdapter.showCallOption(currentState == 1);
            callLogListView.setAdapter(callLogExListAdapter);
        } else {
            callLogExListAdapter.showCallOption(currentState == 1);
            callLogExListAdapter.calllogArrayList = calllogArrayList;
            callLogExListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Instead of filling the platform ContextMenu, builds its own ThemedAlertDialog holding a
     * ListView of commands and leaves menu empty. Only rows of callLogListView get it, and never
     * in chooser mode (currentState 3).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view == callLogListView) {
            if ((menuInfo instanceof AdapterView.AdapterContextMenuInfo) && (currentState != 3)) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // Here's how we can get the correct item in the list
                AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The position from the menu info is mapped back to the CallLogInfo through the
                // ListView, so it uses the list shown for the current filter.
                final CallLogInfo entry = (CallLogInfo) callLogListView.getItemAtPosition(itemInfo.position);

                if (entry != null) {

                    ArrayList<DialogListItem> dialogItemList = new ArrayList<DialogListItem>();
                    String calllogNumber = entry.getNumber();
                    // Voice (1000) and video (1001, only when the license allows video) are
                    // offered only when the number passes isGlobalPhoneNumber; a number of
                    // "Anonymous" fails that check and leaves only details and remove.
                    if (calllogNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(calllogNumber)) {
                        DialogListItem dialogListItem = new DialogListItem(ctx.getString(R.string.contextmenu_voicecall), 1000);
                        dialogItemList.add(dialogListItem);

                        if (LicenseManager.getInstance().isVideoLicensed()) {
                            dialogListItem = new DialogListItem(ctx.getString(R.string.contextmenu_videocall), 1001);
                            dialogItemList.add(dialogListItem);
                        }

                    }
                    // Details (1002) and remove (1003) are added for every entry, so the dialog
                    // holds two to four items.
                    DialogListItem dialogListItem = new DialogListItem(ctx.getString(R.string.contextmenu_call_details), 1002);
                    dialogItemList.add(dialogListItem);

                    dialogListItem = new DialogListItem(ctx.getString(R.string.remove), 1003);
                    dialogItemList.add(dialogListItem);

                    final DialogListAdapter adapter = new DialogListAdapter(ctx, dialogItemList);

                    ListView listView = new ListView(ctx);
                    // Divider taken from a color resource and drawn one pixel high.
                    Drawable d = ContextCompat.getDrawable(ctx, R.color.listitem_divider_color);
                    listView.setDivider(d);
                    listView.setDividerHeight(1);
                    listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));
                    listView.setAdapter(adapter);

                    ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(ctx);
                    menuBuilder.setTitle(entry.getName()).setContentView(listView).setCancelable(true).setCanceledOnTouchOutside(true);
                    // Kept in the inherited contextMenu field; the item listener closes it with
                    // dismissContextMenu before running the chosen command.
                    contextMenu = menuBuilder.build();

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                            // The command number, not the position, picks the action, so positions
                            // that shift when the call items are left out do not matter.
                            final int cmd = ((DialogListItem) adapter.getItem(pos)).getCommand();

                            dismissContextMenu();
                            onSelectCallLogContextMenuItem(entry, cmd);
                        }
                    });

                    contextMenu.show();
                }
            }
        }
    }

    /**
     * Runs one command from the long-press dialog: 1000 places a voice call using the
     * outgoing-call option from CallSettings, 1001 a video call, 1002 opens the contact card
     * through the listener, and 1003 deletes the entry on the server. Any other number does
     * nothing.
     */
    public void onSelectCallLogContextMenuItem(final CallLogInfo entry, int cmd) {

        CallHelper callHelper = new CallHelper(getContext());

        switch (cmd) {
            case 1000: {
                int call_option = CallSettings.getInstance().getOutgoingCallOption();
                callHelper.makeVoiceCall(entry.getNumber(), call_option);
                break;

            }
            case 1001: {
                callHelper.makeVideoCall(entry.getNumber());
                break;

            }
            case 1002: {
                showContactCardListener.onShowCallLogContactCard(CallHistoryTab.this, entry);
                break;
            }
            case 1003: {

                // Modal, indeterminate progress shown while the deletion runs on a worker thread.
                final ProgressDialog progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.processing), true);
                Thread thread = new Thread() {
                    public void run() {
                        ClientCommonApplication app = ClientCommonApplication.getInstance();
                        try {
                            app.getXsiRequestManager().deleteUserCallLogRequest(entry);
                        } catch (XsiException e) {
                        }

                        // Whether the delete succeeded or threw XsiException, the progress dialog
                        // is closed and onTabSelected reloads the list, so the view shows what the
                        // server now holds.
                        progressDialog.dismiss();
                        onTabSelected();

                    }
                };
                thread.start();
                break;
            }
        }
    }

    /**
     * Re-reads text from resources after a locale change. Rows pick up new date and unavailable
     * strings when notifyDataSetChanged makes getView run again. The adapter check covers a change
     * made before the first load.
     */
    @Override
    public void onLanguageChanged() {
        if (callLogsEmptyText != null) {
            callLogsEmptyText.setText(R.string.calllognull);
        }
        if (tv_loadingcallhistory != null) {
            tv_loadingcallhistory.setText(R.string.loadingcallhistory);
        }
        if (callLogExListAdapter != null) {
            callLogExListAdapter.notifyDataSetChanged();
        }

        if (callLogTypeSwitcherBar != null) {
            callLogTypeSwitcherBar.onLanguageChanged();
        }
    }

    /**
     * Handles only the delete-all item; returning false lets other handlers process any other
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_all_logs) {
            deleteAllCallLogs();
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation first. Only the positive button deletes every log on the server; it
     * does so on a worker thread, reloads through onTabSelected, then closes both the confirmation
     * and the progress dialog. Cancel only closes the confirmation.
     */
    private void deleteAllCallLogs() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.delete_call_history)).setMessage(
                getContext().getString(R.string.confirm_call_history_deletion)).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {

                        final ProgressDialog progressDialog = ProgressDialog.show(ctx, "",
                                ctx.getString(R.string.processing), true);
                        Thread thread = new Thread("Delete Call logs thread") {
                            public void run() {
                                ClientCommonApplication app = ClientCommonApplication.getInstance();
                                try {
                                    app.getXsiRequestManager().deleteCallLogRequest();
                                } catch (XsiException xsiException) {
                                }

                                onTabSelected();

                                dialog.dismiss();
                                progressDialog.dismiss();
                            }
                        };
                        thread.start();
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Re-renders from the already loaded callLogData without a new fetch, so switching filters is
     * immediate.
     */
    @Override
    public void onFilterChanged(int oldFilter, int newFilter) {
        showList(newFilter);
    }

    /**
     * Reached from the switcher bar's delete action and runs the same confirmation flow as the
     * menu item.
     */
    @Override
    public void onDeleteAllCallLogs() {
        deleteAllCallLogs();
    }

    /**
     * Only moves the highlight. Both selection methods do nothing until the first load has created
     * the adapter.
     */
    @Override
    public void onSelection(CallLogInfo callLogInfo) {
        if (callLogExListAdapter != null) {
            callLogExListAdapter.setSelection(callLogInfo);
        }
    }

    @Override
    public void onRemoveSelection() {
        if (callLogExListAdapter != null) {
            callLogExListAdapter.removeSelection();
        }
    }

    /**
     * Replaces an empty name, or any of the three hidden-caller words, with the localized
     * unavailable string. For example "PRIVATE" matches ignoring case and is replaced, while "Ann"
     * is returned unchanged.
     */
    public static String getCallLogName(CallLogInfo callLogInfo, Context ctx) {
        String callLogName = callLogInfo.getName();
        if (TextUtils.isEmpty(callLogName) || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(callLogName)
                || CALL_LOG_PRIVATE.equalsIgnoreCase(callLogName)
                || CALL_LOG_ANONYMOUS.equalsIgnoreCase(callLogName)) {
            callLogName = ctx.getString(R.string.unavailable);
        }
        return callLogName;
    }

    /**
     * Applies the same hidden-caller test as getCallLogName to the number. A hidden number becomes
     * the no-number string when showTextIfEmpty is true and an empty string otherwise; the adapter
     * passes false, so such rows show a blank number line.
     */
    public static String getCallLogNumber(CallLogInfo callLogInfo, Context ctx, boolean showTextIfEmpty) {

        String callLogNumber = callLogInfo.getNumber();
        String retCallLogNumber;
        if (TextUtils.isEmpty(callLogNumber) || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(callLogNumber)
                || CALL_LOG_PRIVATE.equalsIgnoreCase(callLogNumber)
                || CALL_LOG_ANONYMOUS.equalsIgnoreCase(callLogNumber)) {
            retCallLogNumber = showTextIfEmpty ? ctx.getString(R.string.no_number) : "";
        } else {
            retCallLogNumber = callLogInfo.getNumber();
        }
        return retCallLogNumber;
    }

    /**
     * Adapter over a list owned by the tab: showList may replace calllogArrayList directly, and
     * getCount needs it to be non-null. The three call-type icons are loaded once and shared by
     * all rows.
     */
    public static class CallLogExListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<CallLogInfo> calllogArrayList;
        private CallLogInfo mSelectedCallLog;
        private boolean showCallOption = true;
        private Context ctx;
        private Drawable placedCallsDrawable;
        private Drawable receivedCallsDrawable;
        private Drawable missedCallsDrawable;

        public CallLogExListAdapter(Context context, ArrayList<CallLogInfo> results) {
            ctx = context;
            calllogArrayList = results;
            mInflater = LayoutInflater.from(context);

            missedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.missed);
            placedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.outgoing);
            receivedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.incoming);

        }

        public int getCount() {
            return calllogArrayList.size();
        }

        public Object getItem(int position) {
            return calllogArrayList.get(position);
        }

        /**
         * Ids are plain positions, so the same id can point to a different entry after the list is
         * replaced.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder when one is given, so every widget below is set on
         * every path; otherwise a recycled row would keep values from its previous entry. For the
         * icon, missed wins over placed, and an entry that is neither gets the received icon.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.call_log_entry, null);
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
                holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
                holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
                holder.callLogTypeImageView = (ImageView) convertView.findViewById(R.id.call_log_type_image_view);
                holder.voiceCallLayout = (LinearLayout) convertView.findViewById(R.id.voiceCallLayout);
                holder.buttonCallVoice = (ImageButton) convertView.findViewById(R.id.buttonCallVoice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CallLogInfo callLogInfo = calllogArrayList.get(position);
            holder.nameTextView.setText(getCallLogName(callLogInfo, ctx));
            holder.numberTextView.setText(getCallLogNumber(callLogInfo, ctx, false));

            holder.dateTextView.setText(formatTime(callLogInfo.getTime()));

            if (callLogInfo.isMissed()) {
                holder.callLogTypeImageView.setImageDrawable(missedCallsDrawable);
            } else {
                if (callLogInfo.isPlaced()) {
                    holder.callLogTypeImageView.setImageDrawable(placedCallsDrawable);
                } else {
                    holder.callLogTypeImageView.setImageDrawable(receivedCallsDrawable);

                }
            }

            // Listener voice call button
            holder.buttonCallVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallHelper callHelper = new CallHelper(ctx);
                    int call_option = CallSettings.getInstance().getOutgoingCallOption();
                    callHelper.makeVoiceCall(callLogInfo.getNumber(), call_option);
                }
            });

            // Voice call option
            if (showCallOption) {
                String calllogNumber = callLogInfo.getNumber();
                if (calllogNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(calllogNumber)) {
                    holder.voiceCallLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.voiceCallLayout.setVisibility(View.GONE);
                }
            } else {
                holder.voiceCallLayout.setVisibility(View.GONE);
            }

            populateItemSelection(convertView, callLogInfo);

            return convertView;
        }

        /**
         * equals is called on the row entry, so a null selection yields the normal background for
         * every row.
         */
        private void populateItemSelection(View convertView, CallLogInfo calllogInfo) {
            if (calllogInfo.equals(mSelectedCallLog)) {
                convertView.setBackgroundResource(R.drawable.listitem_background_selected);
            } else {
                convertView.setBackgroundResource(R.drawable.listitem_background);
            }
        }

        /**
         * notifyDataSetChanged redraws the visible rows, so the highlight moves at once.
         */
        public void setSelection(CallLogInfo callLogInfo) {
            mSelectedCallLog = callLogInfo;
            notifyDataSetChanged();
        }

        public void removeSelection() {
            mSelectedCallLog = null;
            notifyDataSetChanged();
        }

        public void showCallOption(boolean show) {
            showCallOption = show;
        }

        static class ViewHolder {
            TextView nameTextView;
            TextView numberTextView;
            TextView dateTextView;
            ImageView callLogTypeImageView;
            LinearLayout voiceCallLayout;
            ImageButton buttonCallVoice;
        }

        /**
         * An entry from today uses calllog_title_today with the time; an older one uses
         * calllog_title_not_today with the date and then the time, both in the default locale's
         * formats. If formatting with arguments throws, the resource string is used without
         * arguments. A null date gives an empty string.
         */
        private String formatTime(Date date) {
            StringBuilder timeString = new StringBuilder();

            if (date != null) {
                String datePart = "";
                long timestamp = date.getTime();
                if (DateUtils.isToday(timestamp)) {
                    try {
                        datePart = ctx.getString(R.string.calllog_title_today, DateFormat.getTimeInstance().format(date));
                    } catch (Exception e) {
                        datePart = ctx.getString(R.string.calllog_title_today);
                    }
                } else {
                    try {
                        datePart = ctx.getString(R.string.calllog_title_not_today, DateFormat.getDateInstance().format(date),
                                DateFormat.getTimeInstance().format(date));
                    } catch (Exception e) {
                        datePart = ctx.getString(R.string.calllog_title_not_today);
                    }
                }
                timeString.append(datePart);
            }
            return timeString.toString();
        }
    }
}
