/*
 * Shows the user's voice messaging settings as a list, fetched from the server over XSI on a
 * background thread, and lets each row be changed through a checkbox or an email dialog. Each
 * change mutates the shared voicemailData object and PUTs the whole object back on a background
 * thread. It then fetches again, so showList redraws from what the server returns. A row's childId
 * is both its index into featureNames and the FEATURE_ value that createConfigDialog and
 * updateVoicemailData switch on. UI work after a fetch is posted back with runOnUiThread.
 */
package com.welmelin.android.common.ui.setting;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.xo.worktime.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class VoiceManageActivity extends ListActivity {

	/**
	 * One list row: childId picks the row's label and its dialog; data is the summary text, either
	 * an enabled or disabled label or an email address.
	 */
	class VoiceManageListDataEntry {
			public String data = null;
			public int childId = 0;
			
			void setEntry(int childId, String data) {
				this.childId = childId;
				this.data = data;
			}
	}
	
	/**
	 * Labels indexed by childId; index 4 has no FEATURE_ constant and no case in showList, so that
	 * label never appears as a row.
	 */
	private static final int[] featureNames = new int[] {
			/*FEATURE_VOICE_MESSAGING*/
			R.string.voicemail_voice_messaging,

			/*FEATURE_VOICE_SEND_ALL_CALLS*/
			R.string.voicemail_send_all_calls,

			/*FEATURE_VOICE_SEND_BUSY_CALLS*/
			R.string.voicemail_send_busy_calls,
			
			/*FEATURE_VOICE_SEND_UNANSWERED_CALLS*/
			R.string.voicemail_send_unanswed_calls,
			
			/*FEATURE_VOICE_NUMBER_OF_RINGS*/
			R.string.voicemail_number_of_messages,			
			
			/*FEATURE_VOICE_CARBON_COPY*/
			R.string.voicemail_carbon_copy,
			
			/*FEATURE_VOICE_NOTIFY_ME*/
			R.string.voicemail_notify_me_mail,
	};
	
	final int FEATURE_VOICE_MESSAGING = 0;
	final int FEATURE_VOICE_SEND_ALL_CALLS = 1;
	final int FEATURE_VOICE_SEND_BUSY_CALLS = 2;
	final int FEATURE_VOICE_SEND_UNANSWERED_CALLS = 3;
	final int FEATURE_VOICE_CARBON_COPY = 5;
	final int FEATURE_VOICE_NOTIFY_ME = 6;
	
	/**
	 * Starts empty and is replaced whole by each fetch; dialogs read and mutate this object, and
	 * each PUT sends all of it.
	 */
	private BroadWorksVoiceMailData voicemailData = new BroadWorksVoiceMailData();
	private VoiceListAdapter voiceListAdapter = null;
	private ListView listView;
	private Toolbar mToolBar;
	
	public static class VoiceListAdapter extends BaseAdapter {
		
		private Context mContext;
		private ArrayList<VoiceManageListDataEntry> voicemailArrayList;
		private LayoutInflater mInflater;
		public VoiceListAdapter(Context context,ArrayList<VoiceManageListDataEntry> results) {
			mContext = context; 
			voicemailArrayList = results;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return voicemailArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return voicemailArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row's childId, not its position, serves as the item id.
			return voicemailArrayList.get(position).childId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.preference, null);
				holder = new ViewHolder();
				holder.title = (TextView) 
						convertView.findViewById(android.R.id.title);
				holder.summary = (TextView) 
						convertView.findViewById(android.R.id.summary);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int childId = voicemailArrayList.get(position).childId;
			// childId must be a valid index into featureNames, which holds for every row built by
			// showList.
			holder.title.setText(mContext.getString(featureNames[childId]));
			
			String data = voicemailArrayList.get(position).data;
			
			// Null or empty data, such as an unset email, hides the summary line so no blank line
			// is shown.
			if (TextUtils.isEmpty(data))
			{
				holder.summary.setVisibility(View.GONE);
			}
			else
			{
				holder.summary.setVisibility(View.VISIBLE);
				holder.summary.setText(data);
			}
			
			return convertView;
		}

		static class ViewHolder {
			TextView title;
			TextView summary;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; this one backs the spinner
		// toggled by setProgressBarIndeterminateVisibility.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.voice_manage_activity_layout);
		mToolBar = (Toolbar) findViewById(R.id.call_settings_toolbar);
		mToolBar.setVisibility(View.VISIBLE);
		mToolBar.setTitle(R.string.callsettings_voice_managment);
		mToolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });
		setProgressBarIndeterminateVisibility(true);
		listView = getListView();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the childId from the adapter's current list, which showList swaps on each
				// refresh; rows exist to click only after the adapter is set.
				int childId = voiceListAdapter.voicemailArrayList.get(position).childId;
				createConfigDialog(childId);
				
			}
		});
		
		retrieveFeatureRequest();
	}

	/**
	 * Runs the fetch off the UI thread. On success it records the voicemail flag in CallSettings,
	 * rebuilds the list and hides the spinner. On XsiException it passes the error to
	 * XsiErrorToastUtil, hides the spinner and keeps the old data.
	 */
	private void retrieveFeatureRequest() {
		new Thread() {

			@Override
			public void run() {
				ClientCommonApplication app = ClientCommonApplication.getInstance();
				try {
					// The field is reassigned on the background thread before the posted runnable
					// reads it on the UI thread.
					voicemailData  = app.getXsiRequestManager().
							getVoiceMessagingServiceRequest();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							CallSettings.getInstance().setHasVoiceMail(voicemailData.isActive());
							showList();
							setProgressBarIndeterminateVisibility(false);
						}
					});
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(VoiceManageActivity.this, e);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
						}
					});
				}
			}
			
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Notifies the application object every time this screen comes to the foreground.
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
	}

	private void createConfigDialog(int childId) {
		// The four boolean features open a checkbox dialog seeded with the current value, and the
		// two email features open a text dialog; any other id opens nothing.
		switch(childId) {
		case FEATURE_VOICE_MESSAGING:
			createCheckboxDialog(voicemailData.isActive(), FEATURE_VOICE_MESSAGING);
			break;
		case FEATURE_VOICE_SEND_ALL_CALLS:
			createCheckboxDialog(voicemailData.toSendAllCalls(),FEATURE_VOICE_SEND_ALL_CALLS);
			break;
		case FEATURE_VOICE_SEND_BUSY_CALLS:
			createCheckboxDialog(voicemailData.toSendBusyCalls(), FEATURE_VOICE_SEND_BUSY_CALLS);
			break;
		case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
			createCheckboxDialog(voicemailData.isToSendUnansweredCalls(), FEATURE_VOICE_SEND_UNANSWERED_CALLS);
			break;		
		case FEATURE_VOICE_CARBON_COPY:
			createEditTextDialog(voicemailData.getCarbonCopyEmail(), FEATURE_VOICE_CARBON_COPY);
			break;		
		case FEATURE_VOICE_NOTIFY_ME:
			createEditTextDialog(voicemailData.getNotifyMeEmail(), FEATURE_VOICE_NOTIFY_ME);
			break;	
		}
	}
	
	private void showList() {
		
		ArrayList<VoiceManageListDataEntry> voicemailList = new ArrayList<VoiceManageListDataEntry>();
	
		// Walks every label index; index 4 matches no case and is skipped, so the list has six
		// rows with childIds 0 to 3, 5 and 6.
		for (int i = 0; i < featureNames.length; i++) {
			VoiceManageListDataEntry entry = new VoiceManageListDataEntry();
			switch (i) { 
			case FEATURE_VOICE_MESSAGING:
				if (voicemailData.isActive()) {
					entry.setEntry(i, getString(R.string.enabled));
				} else {
					entry.setEntry(i, getString(R.string.disabled));
				}
				voicemailList.add(entry);
				break;
			case FEATURE_VOICE_SEND_ALL_CALLS:
				if (voicemailData.toSendAllCalls()) {
					entry.setEntry(i, getString(R.string.enabled));
				} else {
					entry.setEntry(i, getString(R.string.disabled));
				}
				voicemailList.add(entry);
				break;	
			case FEATURE_VOICE_SEND_BUSY_CALLS:
				if (voicemailData.toSendBusyCalls()) {
					entry.setEntry(i, getString(R.string.enabled));
				} else {
					entry.setEntry(i, getString(R.string.disabled));
				}
				voicemailList.add(entry);
				break;					
			case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
				if (voicemailData.isToSendUnansweredCalls()) {
					entry.setEntry(i, getString(R.string.enabled));
				} else {
					entry.setEntry(i, getString(R.string.disabled));
				}
				voicemailList.add(entry);
				break;					
			case FEATURE_VOICE_CARBON_COPY:
				entry.setEntry(i, voicemailData.getCarbonCopyEmail());
				voicemailList.add(entry);
				break;
			case FEATURE_VOICE_NOTIFY_ME:
				entry.setEntry(i, voicemailData.getNotifyMeEmail());
				voicemailList.add(entry);
				break;
			}
		}
		// The first fetch creates and sets the adapter; later fetches swap its list in place and
		// notify, so the same adapter is kept.
		if (voiceListAdapter == null) {
			voiceListAdapter = new VoiceListAdapter(this, voicemailList);
			setListAdapter(voiceListAdapter);
		} else {
			voiceListAdapter.voicemailArrayList = voicemailList;
			voiceListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Offers one checkbox seeded with featureEnabled; OK sends nothing when the box was left as it
	 * was.
	 */
	private void createCheckboxDialog(final boolean featureEnabled, final int feature) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CheckBox enabled = new CheckBox(this);
		enabled.setChecked(featureEnabled);
		enabled.setText(R.string.enable_question);
		builder.setView(enabled);
		builder.setTitle(R.string.mobility_enabled);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						final boolean isEnabled = enabled.isChecked();
						if (isEnabled != featureEnabled) {
							// Network work runs on a new thread. The re-fetch after the PUT runs
							// whether or not the PUT failed, so the list shows what the server
							// returns.
							new Thread() {
								@Override
								public void run() {
									// The mutation happens before the PUT, so after a failed PUT
									// the local object keeps the new value until a successful
									// re-fetch replaces it.
									updateVoicemailData(isEnabled,feature);
									try {
										ClientCommonApplication app = ClientCommonApplication.getInstance();
										app.getXsiRequestManager().putVoiceMessagingServiceRequest(voicemailData);
										// Records the has-voicemail flag when this checkbox was
										// voice messaging itself.
										if (feature == FEATURE_VOICE_MESSAGING) {
											CallSettings.getInstance().setHasVoiceMail(isEnabled);
										}
									} catch (XsiException e) {
										XsiErrorToastUtil.showToast(VoiceManageActivity.this, e);
									}
									retrieveFeatureRequest();
								}
							}.start();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		builder.create().show();
	}
	
	/**
	 * Writes only the four boolean features; email features are set directly in
	 * createEditTextDialog, and other ids are ignored.
	 */
	private void updateVoicemailData(boolean isEnabled, int feature) {
		switch (feature) {
		case FEATURE_VOICE_MESSAGING:
			voicemailData.setActive(isEnabled);
			break;
		case FEATURE_VOICE_SEND_ALL_CALLS:
			voicemailData.setToSendAllCalls(isEnabled);
			break;
		case FEATURE_VOICE_SEND_BUSY_CALLS:
			voicemailData.setToSendBusyCalls(isEnabled);
			break;
		case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
			voicemailData.setSendUnansweredCalls(isEnabled);
			break;
		}
	}
	
	private void createEditTextDialog(final String currentEmail, final int feature) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText emailInput = new EditText(this);
		emailInput.setText(currentEmail);
		// Seeds the field with the current email and asks for the email-address keyboard type.
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		builder.setView(emailInput);
		builder.setTitle(R.string.moblity_mobile_phone);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						String email = emailInput.getText().toString();
						// Empty input or an unchanged value (ignoring case) sends nothing. The
						// typed text goes into the field the dialog edits before the PUT.
						if (TextUtils.isEmpty(email) || email.equalsIgnoreCase(currentEmail)){
						} else {
							// Any feature other than carbon copy writes the notify-me email;
							// createConfigDialog opens this dialog only for the two email
							// features.
							if (feature == FEATURE_VOICE_CARBON_COPY) {
								voicemailData.setCarbonCopyEmail(email);
							} else {
								voicemailData.setNotifyMeEmail(email);
							}
							// Same PUT-then-refetch sequence as the checkbox dialog, with
							// XsiErrorToastUtil called on XsiException.
							new Thread() {
								@Override
								public void run() {
									try {
										ClientCommonApplication app = ClientCommonApplication.getInstance();
										app.getXsiRequestManager().putVoiceMessagingServiceRequest(voicemailData);
									} catch (XsiException e) {
										XsiErrorToastUtil.showToast(VoiceManageActivity.this, e);
									}
									retrieveFeatureRequest();
								}
							}.start();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
		
		builder.create().show();
	}
	
}
