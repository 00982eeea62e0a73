/*
 * Tablet list of recording intervals for one camera and day, whose chosen row plays in a
 * right-hand pane through RecordFragment2. onCreate reads the camera, day record and row position
 * from the arguments, and onCreateView sets up the list and starts loadRecordings. Its response
 * hands intervals to TimelineBuilder, whose listener calls showRecordings. That method binds the
 * adapter, installs the click handler and clicks the argument's row in code, so playback opens
 * without a tap. onStop stops the detail pane and cancels an unfinished load, which onStart then
 * restarts.
 */
package com.dalvarix.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.IntervalFragment.IntervalItem;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.CalendarDateAdapter;
import com.dalvarix.android.adapter2.TimelineBuilder;
import com.dalvarix.android.adapter2.TimelineBuilder.OnItemsReadyListener;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.ui.PinnedSectionListView;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IntervalFragmentTablet extends CameraFragment {


    /**
     * Static fields are shared by all instances of this class; newInstance sets selectedDate to ""
     * and loadRecordings calls equals on it, so it must not be null.
     */
    protected static String selectedDate;
    private static DateRecord selectedRecord;
    protected static int selectedIndex;
    protected static String selectedTime;
    private ListView listView;
    private ArrayList<IntervalItem> items;
    private CalendarDateAdapter adapter;
    private TextView emptyText;
	private RelativeLayout listContainer;
    private Camera camera;
	private FragmentActivity activity;
	private AsyncTask<Void, Void, Response> loadTask;

	public ArrayList<RecordingInterval> recordings;
	/**
	 * Bundle key for the row to open once the list is built.
	 */
	public static String positionArgKey = "position_list_view";
	/**
	 * Stores the rows and selected index from TimelineBuilder, then binds and opens the chosen row
	 * through showRecordings.
	 */
	private OnItemsReadyListener loadListener = new OnItemsReadyListener() {

		@Override
		public void onItemsReady(ArrayList<IntervalItem> items,
				int selectedItem) {
			IntervalFragmentTablet.this.items = items;
			IntervalFragmentTablet.selectedIndex = selectedItem;
			showRecordings();

		}
	};
	/**
	 * Playback fragment in the right pane; its camera is released before a new row replaces it.
	 */
	private CameraFragment detailFragment;
	/**
	 * Row read from the arguments; Bundle.getInt returns 0 when the key is absent.
	 */
	private int selectedPosition;
	private View rootView;


	/**
	 * Clears the shared date and time before the fragment loads.
	 */
	public static IntervalFragmentTablet newInstance(Camera camera,
			DateRecord record, int selectedPosition) {
		IntervalFragmentTablet fragment = new IntervalFragmentTablet();
		 Bundle args = IntervalFragmentTablet.createArguments(
		 camera, record, selectedPosition);
		fragment.setArguments(args);
		selectedDate = "";
		selectedTime = "";
		return fragment;
	}

	public static Bundle createArguments(Camera camera,
			DateRecord record, int selectedPosition) {
		Bundle args = new Bundle();
		args.putParcelable("Camera", camera);
		if (record != null) {
			args.putParcelable("Record", record);
		}
		args.putInt(IntervalFragmentTablet.positionArgKey, selectedPosition);
		return args;
	}

	/**
	 * Needs selectedRecord from the "Record" argument for the request date; ServerCallTask gets a
	 * loading message string to display.
	 */
	private void loadRecordings() {

		Map<String, String> rParams = new HashMap<String, String>(
				getCameraManager().getUserParams());
		rParams.put("camera_id", camera.getId());

		if (!selectedDate.equals(""))
			rParams.put("date", selectedDate);

		rParams.put("mobile", "yes");

		// call server in a separate thread
		loadTask = new ServerCallTask( activity, "api/motrec/",
				"getRecordingsNew", buildRequestParams(camera.getId(),
						selectedRecord.getDate(), 0, false),  getString(R.string.pd_loading_records),120000)
				.setResponseListener(new ServerCallTask.ResponseListener() {
			
					
					@Override
					public void onResponse(Response response, ResponseStatus result) {
						try 
						{
							recordings = RecordingInterval.buildIntervals(result.asElement().findChild("Recordings"), getCameraManager().getAccountInfo().getTimeZone(),false, getCameraManager());
							// An empty result hides the list and shows the empty text but leaves
							// the old rows in place.
							if(recordings.size() == 0){
								listView.setVisibility(View.GONE);
								emptyText.setVisibility(View.VISIBLE);
								
							}
							else{
								// Rows arrive asynchronously through loadListener.
								new TimelineBuilder(items, recordings, getCameraManager(), selectedIndex, selectedDate, selectedTime, getResources().getString(R.string.ON_GOING_INTERVAL), selectedRecord, loadListener);
							}
						}
						catch(Exception ex)
						{
							// A parse failure is only logged; the list stays as it was.
							LogUtils.error("Failed to update server data");
						}
					}
				}).setErrorHandler(new ServerCallTask.ErrorHandler() {

					@Override
					public boolean handle(ResponseStatus result) {

						// Errors get no UI change here and are reported as handled.
						return true;
					}
				}).execute();


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.interval_fragment_tablet, container, false);

		listView = (PinnedSectionListView) rootView.findViewById(R.id.list_view);
		// The list does not save or restore its own state; the row to open comes from the
		// arguments instead.
		listView.setSaveEnabled(false);
		// Phones hide the search button; tablets put the camera name in the left title on one
		// ellipsized line and hide the top bar.
		if (!CameraManager.isTablet()) {			
			rootView.findViewById(R.id.search_button).setVisibility(View.GONE);
		} else {
			TextView camTextName = (TextView) rootView.findViewById(R.id.bar_title_left);
			camTextName.setTextAppearance(rootView.getContext(), R.style.bar_title_style);
			camTextName.setTypeface(getCameraManager().getRobotoBold());
			camTextName.setText(camera.getName());
			camTextName.setLines(1); 
			camTextName.setEllipsize(TextUtils.TruncateAt.END);
			camTextName.setSingleLine(true);
			rootView.findViewById(R.id.top_bar).setVisibility(View.GONE);
			
			

		}
		selectedIndex = 0;
		adapter = new CalendarDateAdapter(activity,
				R.layout.calendar_item, R.id.date_textview, items);
		emptyText = (TextView) rootView.findViewById(R.id.not_recordings_text);
		// Handed to RecordFragment2 together with the list view and the tapped position.
		listContainer = (RelativeLayout) rootView.findViewById(R.id.list_view_relative_layout);
		loadRecordings();
		return rootView;
	}

	/**
	 * Called after each load, so the click handler is rebuilt and the argument row is opened again
	 * every time.
	 */
	public void showRecordings() {
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		listView.setSaveEnabled(false);
		listView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, final int position, long id) {

				IntervalItem i = items.get(position);

				// type 0 marks a recording interval row
				if (i.type == 0) {
					i.recording.getServer();
					// The cast holds because detailFragment is only ever assigned a
					// RecordFragment2.
					if(detailFragment != null)
						((RecordFragment2)detailFragment).releaseCamera();
					detailFragment = RecordFragment2.newInstance(camera, recordings, i.recording, null, listContainer, listView, position);
				
					// Replaces whatever is in the right pane; commit runs the replacement
					// asynchronously.
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragments_container_right_camera_recordings, detailFragment).commit();
								


				}
			}
		});
		
		// select the row passed in the arguments and open it
		listView.setSelection(selectedPosition-1);
		// For selectedPosition 3 the list scrolls to row 2 so one row stays above, row 3 is
		// checked, and performItemClick runs the handler above, which opens it if it is an
		// interval row.
		listView.setItemChecked( this.selectedPosition, true);
		listView.performItemClick( listView, selectedPosition, listView.getItemIdAtPosition( selectedPosition ) );
	}

	/**
	 * The "Camera" argument is required; "Record" is optional here but loadRecordings needs it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		camera = new Camera(
				(TreeNode) getArguments().getParcelable("Camera"));
		TreeNode t = (TreeNode) getArguments().getParcelable("Record");
		if (t != null) {
			selectedRecord = new DateRecord(t);
		} else {
			selectedRecord = null;
		}		
		selectedPosition = getArguments().getInt(positionArgKey);
		items = new ArrayList<IntervalItem>();
	
	}

	/**
	 * Sends a screen view to analytics and reloads when onStop cancelled the previous load.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
		tracker.set("&cd", "IntervalFragmentTablet");
		tracker.send(MapBuilder.createAppView().build());
		if (loadTask != null && loadTask.isCancelled()) {
			loadRecordings();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Forwards the stop to the detail pane so playback stops together with this fragment.
		if(detailFragment != null)
			detailFragment.onStop();
		
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			((ServerCallTask) loadTask).cancelRequest();
			loadTask.cancel(true);
		}
	}
	
	/**
	 * Removes any back-press handler on the activity, such as the one openRecordingCameras
	 * installs, so back presses are no longer intercepted by it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		((FragmentTabsActivity)activity).setBackPressListener((FragmentTabsActivity.BackPressListener) null);
		
	}

	
}
