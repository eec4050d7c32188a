/*
 * Shows the mobility settings as rows of a title and a summary, and sends the user's changes back
 * to the server. onCreate fetches the settings on a worker thread and, only when the fetch
 * succeeds, builds the list on the UI thread. Each tap changes the shared MobilityBusinessLogic
 * object on the UI thread, puts the whole settings on a new worker thread, and then rebuilds the
 * list from that object. The rows list ties each list position to the setting it shows, so it is
 * refilled every time the adapter is replaced.
 */
package com.welmelin.android.common.ui.setting;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belrito.android.common.module.MobilityBusinessLogic;
import com.xo.worktime.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the BroadWorks Mobility settings fetched over XSI (the alerts and controls only from
 * release 21 on). A tap flips a switch, or edits the phones to ring or the mobile number in a
 * dialog; each change is put on a worker thread and the list shows the result, which after a
 * refused put is the rolled-back settings (MobilityBusinessLogic shows the error).
 */
public class MobilityManageActivity extends ListActivity {

	/**
	 * One object serves the fetch, every edit and every put, so a rebuilt list always shows its
	 * current values.
	 */
	private final MobilityBusinessLogic mobility = new MobilityBusinessLogic();

	/** The title of each row shown, in order; it names the setting. */
	private final List<Integer> rows = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_manage_activity_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.call_settings_toolbar);
		toolbar.setTitle(R.string.callsettings_mobility_managment);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The fetch is a network request, so it runs off the UI thread; when it returns false, no
		// adapter is set and the list stays empty.
		new Thread() {
			@Override
			public void run() {
				if (mobility.fetchMobilityData(MobilityManageActivity.this)) {
					// The adapter may only be replaced on the UI thread, so the rebuild is handed
					// over there.
					showListOnUiThread();
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the application recheck whether it is in the foreground, in addition to its own
		// start and stop tracking.
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
	}

	private void showListOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showList();
			}
		});
	}

	private void showList() {
		// Cleared first so that position i in the adapter's data and in rows names the same
		// setting; without this, each rebuild would append another set of titles.
		rows.clear();
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		addRow(data, R.string.active, mobility.isActive());
		addRow(data, R.string.mobility_phones_to_ring, mobility.getPhonesToRing());
		addRow(data, R.string.mobility_mobile_number, mobility.getMobilePhoneNumber());
		// The five extra rows appear only once the server release is known and is 21 or later;
		// before setBroadWorksVersion is called, only three rows show.
		if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
			addRow(data, R.string.mobility_alert_click_to_dial, mobility.toAlertClickToDialCalls());
			addRow(data, R.string.mobility_alert_group_paging, mobility.toAlertGroupPagingCalls());
			addRow(data, R.string.mobility_call_control, mobility.hasCallControl());
			addRow(data, R.string.mobility_diversion_inhibitor, mobility.toUseDiversionInhibitor());
			addRow(data, R.string.mobility_answer_confirmation, mobility.hasAnswerConfirmation());
		}
		// SimpleAdapter fills the title and summary views of the preference layout from each row's
		// "title" and "summary" entries.
		setListAdapter(new SimpleAdapter(this, data, R.layout.preference, new String[] { "title", "summary" },
				new int[] { android.R.id.title, android.R.id.summary }));
	}

	/**
	 * A switch shows the localized Enabled or Disabled text as its summary.
	 */
	private void addRow(List<Map<String, String>> data, int title, boolean enabled) {
		addRow(data, title, getString(enabled ? R.string.enabled : R.string.disabled));
	}

	private void addRow(List<Map<String, String>> data, int title, String summary) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("title", getString(title));
		row.put("summary", summary);
		data.add(row);
		// Records the title id at the same index the row has in data, which is how onListItemClick
		// finds the setting that was tapped.
		rows.add(title);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row's title resource id identifies the setting; ids are ints, so == compares them.
		int row = rows.get(position);
		if (row == R.string.mobility_phones_to_ring) {
			final String[] choices = getResources().getStringArray(R.array.mobility_phones_to_ring_values);
			// Preselects the current value; indexOf gives -1 when that value is not one of the
			// choices, and then no item is checked.
			new AlertDialog.Builder(this).setTitle(row)
					.setSingleChoiceItems(choices, Arrays.asList(choices).indexOf(mobility.getPhonesToRing()),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Picking the value that is already set only closes the dialog
									// and sends no request.
									if (!choices[which].equals(mobility.getPhonesToRing())) {
										mobility.setPhonesToRing(choices[which]);
										putMobilityData();
									}
								}
							}).show();
		} else if (row == R.string.mobility_mobile_number) {
			final EditText number = new EditText(this);
			number.setInputType(InputType.TYPE_CLASS_PHONE);
			number.setText(mobility.getMobilePhoneNumber());
			new AlertDialog.Builder(this).setTitle(row).setView(number)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String phone = number.getText().toString();
							// Empty or unchanged input sends nothing.
							if (!TextUtils.isEmpty(phone) && !phone.equals(mobility.getMobilePhoneNumber())) {
								mobility.setMobilePhoneNumber(phone);
								putMobilityData();
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} else {
			// Every other row is a switch: flip inverts it in the shared object first, so the put
			// sends the new value.
			flip(row);
			putMobilityData();
		}
	}

	/**
	 * Covers the six switch rows; each branch writes the inverse of the current value back into
	 * the shared object.
	 */
	private void flip(int row) {
		if (row == R.string.active) {
			mobility.setActive(!mobility.isActive());
		} else if (row == R.string.mobility_alert_click_to_dial) {
			mobility.setToAlertClickToDialCalls(!mobility.toAlertClickToDialCalls());
		} else if (row == R.string.mobility_alert_group_paging) {
			mobility.setToAlertGroupPagingCalls(!mobility.toAlertGroupPagingCalls());
		} else if (row == R.string.mobility_call_control) {
			mobility.setHasCallControl(!mobility.hasCallControl());
		} else if (row == R.string.mobility_diversion_inhibitor) {
			mobility.setToUseDiversionInhibitor(!mobility.toUseDiversionInhibitor());
		} else if (row == R.string.mobility_answer_confirmation) {
			mobility.setHasAnswerConfirmation(!mobility.hasAnswerConfirmation());
		}
	}

	private void putMobilityData() {
		new Thread() {
			@Override
			public void run() {
				// The list is rebuilt whether or not the put succeeded, unlike after the first
				// fetch, because the object then holds either the new or the restored settings.
				mobility.putMobilityData(MobilityManageActivity.this);
				showListOnUiThread();
			}
		}.start();
	}
}
