/*
 * A dialog that lets the user pick one recording interval from a calendar and a list of the
 * intervals on a chosen day. Intervals arrive in the arguments built by newInstance. onCreate
 * copies them and sets the date and time formats to the account's time zone. onResume fills the
 * list for the first interval's date and registers for calendar clicks. onDateClicked refills the
 * list for the clicked day, and tapping a row reports its label, its interval position and the
 * start-or-end tag to the recording listener, then dismisses the dialog. The items list is shared
 * between the filter and the adapter, which reads it by position.
 */
package com.dalvarix.android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.MonthAdapter;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.ui.CustomCalendar;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class DeleteRecordingsFragment extends DialogFragment implements MonthAdapter.DateClickListener{
	
	private CustomCalendar calendar;
	private DateFormat dateFormat, timeFormat;
	private FragmentActivity hostActivity;
	private View rootView;
	private ArrayAdapter adapter;
	private ListView listView;
	private ArrayList<RecordingInterval> intervals;
	/**
	 * Taken from the arguments and passed back unchanged with every selection, so the caller can
	 * tell which end of a range was picked.
	 */
	private String startOrEnd;
	/**
	 * Rebuilt in place by filterItemsByDate; the adapter holds this same list object.
	 */
	private ArrayList<RecordingItem> items;
    private OnRecordingSelectedListener recordingListener;
    private OnResultListener resultListener;
	
	public static DeleteRecordingsFragment newInstance(ArrayList<RecordingInterval> intervals,String isStartOrEnd) {
		DeleteRecordingsFragment myFragment = new DeleteRecordingsFragment();

		Bundle args = createArguments(intervals, isStartOrEnd);
		myFragment.setArguments(args);

		return myFragment;
	}
	
	/**
	 * Null intervals are left out of the bundle, so onCreate then reads null and the list stays
	 * empty.
	 */
	public static Bundle createArguments(ArrayList<RecordingInterval> intervals, String isStartOrEnd) {
        Bundle args = new Bundle();
        args.putString("isStartOrEnd", isStartOrEnd);
        if(intervals != null)args.putParcelableArrayList("Interval", intervals);
        return args;
    }
	
	public DeleteRecordingsFragment() {
		// Empty constructor
	}
	
	/**
	 * Needs a non-empty intervals list and the dateFormat set in onCreate; returns only the date
	 * part, in the account's time zone.
	 */
	public String getFirstIntervalDate(){
		long startMillis = intervals.get(0).getStartMillis();
		Date tempStartDate = new Date(startMillis);
		return dateFormat.format(tempStartDate);
	}
	
	/**
	 * The index is the position in intervals, not in items, because intervals without an end time
	 * are skipped when rows are built.
	 */
	private class RecordingItem {
		public final String label;
		public final int index;

		public RecordingItem(String label, int index) {
			this.index = index;
			this.label = label;
		}
	}
	 
	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.delete_recordings_dialog, container, false);
		// Must be requested before the dialog's content is shown to take effect.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		calendar = (CustomCalendar) rootView.findViewById(R.id.custom_calendar);
		calendar.setIntervals(intervals, ((CameraManager)getActivity().getApplication()).getAccountInfo().getTimeZone());
		

		listView = (ListView) rootView
				.findViewById(R.id.list_view_delete_recordings);
		listView.setSaveEnabled(false);
		
		// Phones hide the top bar and its separator.
		if(!CameraManager.isTablet()){
		View topBar=rootView.findViewById(R.id.top_bar_layout);
		topBar.setVisibility(View.GONE);
		rootView.findViewById(R.id.separator_interval_fragment).setVisibility(View.GONE);
	}
		
			// Bound to the items list itself, so clearing and refilling it followed by
			// notifyDataSetChanged is enough to refresh the rows.
			adapter = new ArrayAdapter<RecordingItem>(rootView.getContext(),
					R.layout.delete_recording_item, items) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					if (convertView == null) {
						LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
						convertView = inflater.inflate(R.layout.delete_recording_item, null);
					}
					String nodeText =  items.get(position).label;
					TextView titleTextView = (TextView) convertView.findViewById(R.id.date_textview);
					titleTextView.setTextAppearance(rootView.getContext(),
							R.style.row_title_style_remove_recordings);
					
					titleTextView.setTypeface(Typeface.createFromAsset(rootView.getResources().getAssets(),
							"fonts/asap-regular-webfont.ttf"));
					titleTextView.setLines(1);
					titleTextView.setSingleLine(true);
					if (nodeText != null) {
						titleTextView.setText(nodeText);
					}
					return convertView;
				}
			};
			
	
		listView.setAdapter(adapter);
		listView.setSaveEnabled(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String displayTime = items.get(position).label;
				// Positions in intervals let the listener find the chosen interval directly.
				int intervalArrayPosition = items.get(position).index;
				
				if(recordingListener != null){
					recordingListener.onRecordingSelected(displayTime, intervalArrayPosition, startOrEnd);
				}
				
				DeleteRecordingsFragment.this.dismiss();
			}

		});
		
		return rootView;
	}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			hostActivity = getActivity();
			startOrEnd = getArguments().getString("isStartOrEnd");
			ArrayList<RecordingInterval> tempIntervals = getArguments().getParcelableArrayList("Interval");
			// The copy also keeps working when the arguments hold no list.
			if(tempIntervals != null){
				// A copy, so a reload in DeleteRecordingFragment, which clears the list it passed,
				// does not empty this one.
				intervals = new ArrayList<RecordingInterval>(tempIntervals);
			}
			else{
				intervals = null;
			}

			items = new ArrayList<RecordingItem>();
			timeFormat = android.text.format.DateFormat.getTimeFormat(((CameraManager)getActivity().getApplication()).getApplicationContext());
			dateFormat = android.text.format.DateFormat.getDateFormat(((CameraManager)getActivity().getApplication()).getApplicationContext());	
			// Both formats use the account's zone, so a day boundary falls where the account sees
			// it and not where the device is.
			dateFormat.setTimeZone(TimeZone.getTimeZone(((CameraManager)getActivity().getApplication()).getAccountInfo().getTimeZone()));
			timeFormat.setTimeZone(TimeZone.getTimeZone(((CameraManager)getActivity().getApplication()).getAccountInfo().getTimeZone()));
		}
		
		public void setResultListener(OnResultListener listener) {
			this.resultListener = listener;
		}

	    public interface OnResultListener {
	        /**
	         * Callback invoked once the recordings list has been filled
	         **/
	    	void onResult(boolean success);
	    }
	
		
		public void setRecordingListener(OnRecordingSelectedListener listener) {
			this.recordingListener = listener;
		}
		

	    public interface OnRecordingSelectedListener {
	        /**
	         * Interface definition for callback to be invoked when a recording is selected
	         **/
	    	public void onRecordingSelected(String displayTime, int intervalArrayPosition, String startOrEnd);
	    }
	    
	    /**
	     * Lists intervals starting on the given date, with the date string shaped by dateFormat.
	     * The loop stops at the first interval on another day after a match, so it lists only the
	     * first run of consecutive matches. For start days A, A, B, A and date A, it adds
	     * positions 0 and 1, then stops at 2, so position 3 is left out. Any exception, including
	     * null intervals, is printed and leaves items as far as it got.
	     */
	    public void filterItemsByDate(String firstAvailableDate){
	    	
	    	//Clear recording list items
	    	items.clear();
	    	
			try {
				int intervalArrayPosition = 0;
				boolean dateFound = false;
				for (RecordingInterval interval : intervals){

					long startMillis = interval.getStartMillis();
					Date tempStartDate = new Date(startMillis);
					String startDate_timeFormat = timeFormat.format(tempStartDate);
					String startDate = dateFormat.format(tempStartDate);
					String endDate_timeFormat = "";
					// An empty end time marks an interval with no end. It is counted in the
					// position but gets no row.
					if(!interval.getEndTime().equals("")){
						long endMillis = interval.getEndMillis();
						Date tempEndDate = new Date(endMillis);
						endDate_timeFormat = timeFormat.format(tempEndDate);
					}
					if(startDate.equals(firstAvailableDate)){
						dateFound = true;
						if(!endDate_timeFormat.equals("")){
							items.add(new RecordingItem(startDate + " -- " + startDate_timeFormat + " - " + endDate_timeFormat, intervalArrayPosition));
						}
					}
					// If the second date is reached, we already got all the relevant recordings
					else if(dateFound && !startDate.equals(firstAvailableDate)){
						break;
					}
					
					++intervalArrayPosition;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }

		@Override
		public void onDateClicked(String date) {
			
			// The calendar passes dates as dd-MM-yyyy in the account time zone. They are read in
			// that zone and reformatted with dateFormat so they compare equal to the strings built
			// in filterItemsByDate.
			SimpleDateFormat tempSimpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
			// The calendar's dd-MM-yyyy string is read in the account's zone and formatted again
			// with dateFormat, so it compares equal to the strings built in filterItemsByDate.
			tempSimpleDateFormat.setTimeZone(dateFormat.getTimeZone());
			Date tempDate = null;
			try {
				tempDate = tempSimpleDateFormat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			date = dateFormat.format(tempDate);
			
			filterItemsByDate(date);
			adapter.notifyDataSetChanged();

			listView.setAdapter(adapter);
		}
	
		// Reports the screen view to analytics
		@Override
		public void onStart() {
			super.onStart();
			EasyTracker tracker = EasyTracker.getInstance(getActivity());
			tracker.set("&cd", "DeleteRecordingDialog");
			tracker.send(MapBuilder.createAppView().build());
		}
		
		// Registers for calendar clicks and fills the list for the first recording date
		@Override
		public void onResume() {
			super.onResume();
			// The listener is set here and cleared in onPause, so calendar clicks arrive only
			// while the dialog is resumed.
			calendar.adapter.setDateClickListener(this);

			((FragmentTabsActivity) hostActivity).setBackPressListener(null);
			// Opens on the day of the first interval. With no intervals the list stays empty, but
			// the result listener below is still told true.
			if(intervals != null && !intervals.isEmpty())filterItemsByDate(getFirstIntervalDate());
			adapter.notifyDataSetChanged();
			// Always reports true, after the list for the first interval's date, if any, has been filled.
			if(resultListener != null)resultListener.onResult(true);
		}

		// Stops listening for calendar clicks
		@Override
		public void onPause() {
			super.onPause();
			calendar.adapter.setDateClickListener(null);
		}
}
