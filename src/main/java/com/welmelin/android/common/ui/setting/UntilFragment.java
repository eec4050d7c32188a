/*
 * Lets the user pick until when something stays active: forever, a preset offset from now, or a
 * custom date and time from a picker dialog. The choice goes back to the host activity as a result
 * Intent. The starting value is a date string from the activity's intent when expiration is
 * enabled; otherwise, or when that string fails to parse, the screen starts in the forever state.
 * A list click or the dialog's Set button updates the shared timePicked and isForeverSet fields,
 * then setActivityResult and updateDateFields publish them. Rows are looked up by the FEATURE_
 * constants used as indexes, so row order must match those values.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrito.android.common.activity.ActivityBase;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.xo.worktime.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class UntilFragment extends ListFragment
{
	/**
	 * Result extra key; its value is either FOREVER or the chosen time formatted by
	 * PersonalAssistantBusinessLogic.formatTimeDate.
	 */
	public static final String TIME = "TIME";
	public static String FOREVER = "Forever";
	private TextView activeUntilTextView;
	private UntilListAdapter adapter;
	/**
	 * The chosen expiry; it stays null when expiration is enabled but the intent carries no date,
	 * and formatDate then renders it as an empty string.
	 */
	private Calendar timePicked;
	private ArrayList<UntilListEntry> untilList = new ArrayList<UntilListEntry>();
	
	 
	/**
	 * Feature ids double as positions in untilList: onViewCreated adds rows in this order, and
	 * updateDateFields and updateActiveTextView fetch rows by these values.
	 */
	final int FEATURE_FOREVER = 0;
	final int FEATURE_1_HOUR = 1;
	final int FEATURE_2_HOURS = 2;
	final int FEATURE_4_HOURS = 3;
	final int FEATURE_1_DAY = 4;
	final int FEATURE_CUSTOM_TIME_DATE = 5;
	/**
	 * When true, both the text view and the activity result report forever, whatever timePicked
	 * holds.
	 */
	private boolean isForeverSet = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		if (activity instanceof ActivityBase) {
			((ActivityBase) activity).getSupportActionBar().setTitle(R.string.until);
		}
		// A stored date is read only with expiration enabled; a missing extras bundle or
		// DATE_EXTRA leaves timePicked null and isForeverSet false.
		if (PersonalAssistantBusinessLogic.getInstance().isExpirationTimeEnabled()){
			Bundle extra = getActivity().getIntent().getExtras();
			if (extra != null) {
				String timeTemp = extra.getString("DATE_EXTRA");
				if (timeTemp != null) {
					try {
						timePicked = PersonalAssistantBusinessLogic.getCalendarFromDateString (timeTemp);
					} catch (ParseException e) {
						// An unparseable date falls back to forever, with timePicked still set to
						// now so later formatting has a value.
						timePicked = Calendar.getInstance();
						isForeverSet = true;
					}
				}
			}
		} else {
			timePicked = Calendar.getInstance();
			isForeverSet = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.until_fragment_layout, container, false);
		return view;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		untilList.add(new UntilListEntry(getString(R.string.forever), FEATURE_FOREVER));
		untilList.add(new UntilListEntry(getString(R.string.hour_1), FEATURE_1_HOUR));
		untilList.add(new UntilListEntry(getString(R.string.hours_2), FEATURE_2_HOURS));
		untilList.add(new UntilListEntry(getString(R.string.hours_4), FEATURE_4_HOURS));
		untilList.add(new UntilListEntry(getString(R.string.day_1), FEATURE_1_DAY));
		// The custom row's default title is the date one month ahead; Calendar is lenient, so Jan
		// 31 becomes Feb 31, which normalizes into early March.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
		untilList.add(new UntilListEntry(formatDate(cal, getActivity()), FEATURE_CUSTOM_TIME_DATE));
		// The adapter holds this same list, so changes to entries appear after
		// notifyDataSetChanged.
		adapter = new UntilListAdapter(getActivity(), untilList);
		setListAdapter(adapter);
		activeUntilTextView = (TextView) view.findViewById(R.id.active_until);
		updateActiveTextView(getFormattedTimePicked());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the text view and the custom row title from timePicked each time the fragment
		// resumes.
		updateDateFields();
	}
	
	
	private String getFormattedTimePicked() {
		return formatDate(timePicked, getActivity());
	}


	/**
	 * One list row: display title, checked state and the FEATURE_ id it stands for; setName lets
	 * the custom row's title follow the chosen time.
	 */
	class UntilListEntry
	{
		private String entryTitle;
		private boolean isChecked = false;
		private int entryId;
		
		public UntilListEntry(String entryName, int featureId)
		{
			entryTitle = entryName;
			entryId = featureId;
		}

		public String getTitle()
		{
			return entryTitle;
		}

		public void setName(String entryName)
		{
			entryTitle = entryName;
		}
		
		public boolean isChecked()
		{
			return isChecked;
		}
		
		public void setChecked(boolean isEnabled)
		{
			isChecked = isEnabled;
		}
		
		public int getFeatureId()
		{
			return entryId;
		}
	}
	
	/**
	 * Shows each entry as a CheckedTextView, reusing recycled row views through a ViewHolder kept
	 * in the view's tag; item ids are the positions.
	 */
	public static class UntilListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<UntilListEntry> entryList;

		public UntilListAdapter(Context context, ArrayList<UntilListEntry> list)
		{
			entryList = list;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return entryList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return entryList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.checked_list_item_general, null);

				holder = new ViewHolder();
				holder.checkedTextView = (CheckedTextView) convertView
						.findViewById(R.id.checkedTextView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UntilListEntry entry = entryList.get(position);
			holder.checkedTextView.setText(entry.getTitle());
			holder.checkedTextView.setChecked(entry.isChecked());
			return convertView;
		}

		static class ViewHolder
		{
			CheckedTextView checkedTextView;
		}
	}
	/**
	 * The pickers edit the given calendar in place, and only Set commits it; Cancel just
	 * dismisses, so no result is sent from this dialog.
	 */
	private void showTimeDatePickerDialog(final Calendar cal) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.time_and_date_picker_layout);
		dialog.setTitle(getString(R.string.choose_date));
		// The time listener fires only on a change, so an untouched time picker leaves the
		// calendar's hour and minute as they were.
		TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
			
		    @Override
		    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		    	cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    	cal.set(Calendar.MINUTE,minute);
		    }
		};
		
		TimePicker tp = (TimePicker) dialog.findViewById(R.id.timePicker);
		tp.setOnTimeChangedListener(onTimeChangedListener);
		
		DatePicker.OnDateChangedListener onDateChangeListener = new DatePicker.OnDateChangedListener() {
			
		    @Override
		    public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		    	cal.set(year,monthOfYear,dayOfMonth);
		    }
		};
		
		DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
		// Past dates cannot be picked
		datePicker.setMinDate(System.currentTimeMillis() - 1000);
		
		// The date picker starts at the calendar's date and writes each change back into it, with
		// a zero-based month.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), onDateChangeListener);
		
	    Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button setButton = (Button) dialog.findViewById(R.id.setButton);
		setButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The edited calendar becomes timePicked by reference; isForeverSet was already
				// cleared by onListItemClick.
				timePicked = cal;
				updateDateFields();
				setActivityResult();
				dialog.dismiss();
			}
		});
        
		dialog.show();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		// Every click starts from now with forever cleared; the switch then shifts timePicked or
		// sets forever again.
		timePicked = Calendar.getInstance();
		int featureId = untilList.get(position).getFeatureId(); 
		selectEntry(featureId);
		isForeverSet = false;
		switch (featureId)
		{
			case FEATURE_FOREVER:
				// This draws the until text with an empty date while isForeverSet is still false;
				// updateDateFields below redraws it as forever.
				updateActiveTextView("");
				isForeverSet = true;
				break;
			// Calendar is lenient, so hours roll over: at 10:15 PM the 4-hour case sets HOUR to
			// 14, which normalizes to 2:15 AM the next day.
			case FEATURE_1_HOUR:
				timePicked.set(Calendar.HOUR,timePicked.get(Calendar.HOUR) + 1);
				break;
			case FEATURE_2_HOURS:
				timePicked.set(Calendar.HOUR,timePicked.get(Calendar.HOUR) + 2);
				break;
			case FEATURE_4_HOURS:
				timePicked.set(Calendar.HOUR,timePicked.get(Calendar.HOUR) + 4);
				break;
			case FEATURE_1_DAY:
				// Days roll over the same way: the 31st plus one becomes the 1st of the next
				// month.
				timePicked.set(Calendar.DAY_OF_MONTH,timePicked.get(Calendar.DAY_OF_MONTH) + 1);
				break;
			case FEATURE_CUSTOM_TIME_DATE:
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
				// Returns without setting a result; for the custom case only the dialog's Set
				// button does that.
				showTimeDatePickerDialog(calendar);
				return;
			default:
				break;
		}
		setActivityResult();
		updateDateFields();
	}
	
	/**
	 * Checks only the row whose feature id matches, unchecks all others, and redraws the list.
	 */
	private void selectEntry(int featureId) {
		for (UntilListEntry entry: untilList) {
			entry.setChecked(entry.getFeatureId() == featureId);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void updateDateFields() {
		if (untilList != null && adapter != null) {
			updateActiveTextView(getFormattedTimePicked());
			// The custom row's title is replaced with the current choice, even when that choice
			// came from a preset; with no choice yet it keeps its one-month default.
			if (timePicked != null) {
				untilList.get(FEATURE_CUSTOM_TIME_DATE).setName(getFormattedTimePicked());
			}
			adapter.notifyDataSetChanged();	
		}
	}
	
	/**
	 * Needs activeUntilTextView, so it may only run after onViewCreated; forever shows the forever
	 * row's title in place of the date.
	 */
	private void updateActiveTextView(final String date) {
		if (isForeverSet) {
			activeUntilTextView.setText(getString(R.string.active) + " " + untilList.get(FEATURE_FOREVER).getTitle());
		} else {
			activeUntilTextView.setText(getString(R.string.active_until) + " " + date);
		}
	}
	
	/**
	 * Sets RESULT_OK on every choice, so the last choice before the activity finishes is the one
	 * returned.
	 */
	private void setActivityResult() {
		Intent intent = new Intent();
		if (isForeverSet){
			intent.putExtra(TIME, FOREVER);
		} else {
			intent.putExtra(TIME, PersonalAssistantBusinessLogic.formatTimeDate(timePicked));
		}
		getActivity().setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Returns an empty string for null; otherwise the calendar's instant in the system date format
	 * plus a 12- or 24-hour time.
	 */
	public static String formatDate(Calendar cal, Context ctx) {

		if (cal == null)
			return "";
		return getSystemDateFormatter(ctx).format(cal.getTime());
	}

	/**
	 * Reads the current date-format setting from the system, and returns a
	 * simple date formatter that corresponds to it.
	 */
	public static java.text.DateFormat getSystemDateFormatter(Context ctx) {

		// An empty system setting gives "MM/dd/yyyy " plus the time; otherwise dashes become
		// slashes, so "yyyy-MM-dd" on a 24-hour device gives "yyyy/MM/dd HH:mm".
		String strFormat = android.provider.Settings.System.getString(ctx.getContentResolver(),
            android.provider.Settings.System.DATE_FORMAT);

		java.text.DateFormat jdf;

		if (TextUtils.isEmpty(strFormat)) {
        	strFormat = "MM/dd/yyyy ";
        	jdf = new SimpleDateFormat(strFormat + getTimeFormatString(ctx));
        } else {
        	strFormat = strFormat.replace("-", "/");
        	jdf = new SimpleDateFormat(strFormat + " " + getTimeFormatString(ctx));
        }

        return jdf;
	}
	
	private static String getTimeFormatString(Context ctx) {

		String strTimeFormat;

        // Follows the device's 24-hour setting; the 12-hour pattern adds the AM/PM marker.
        if (android.text.format.DateFormat.is24HourFormat(ctx)) {
        	strTimeFormat = "HH:mm";
        } else {
        	strTimeFormat = "hh:mm a";
        }

        return strTimeFormat;
	}
}
