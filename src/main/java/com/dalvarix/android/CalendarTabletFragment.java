/*
 * Shows a camera's days with recordings in a left list and the intervals of one day in a right
 * pane. The arguments carry the camera, the preselected day, its row position and, optionally, the
 * day list already fetched by CalendarFragment; a non-empty list skips the server call. Either way
 * TabletRecordingsLoader reverses the days into recordings, setupListView binds them and checks
 * the preselected row, and showIntervalFragment fills the right pane for the preselected day. Row
 * taps replace the right pane, and onPause cancels the loader and the request.
 */
package com.dalvarix.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.DateListAdapter;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class CalendarTabletFragment extends CameraFragment {
	
	private TabletRecordingsLoader loaderTask;
	private ListView listView;
	private TextView noRecordingsText;
	private DateListAdapter adapter;
	private Camera camera;
	private FragmentActivity activity;
	private View rootView;
	private ArrayList<DateRecord> recordings;
	private Boolean clicked;
	/**
	 * Source list for the loader in server order: either cachedRecordings or the latest response.
	 */
	private ArrayList<DateRecord> fetchedRecordings;
	/**
	 * Null when the fragment was built with the three-argument newInstance, because
	 * createArguments then stores null.
	 */
	private ArrayList<DateRecord> cachedRecordings;
	/**
	 * Row checked after every bind; taps do not change it.
	 */
	private int position;
	private DateRecord recording;
	/**
	 * Set only by showIntervalFragment; openPlayback removes it from the right pane.
	 */
	private CameraFragment intervalFragment;
	private SwipeRefreshLayout refreshLayout;
	private AsyncTask<Void, Void, Response> requestTask;

	private class TabletRecordingsLoader extends AsyncTask <String, Void, String> {

		// Filled on the worker thread; showRecordings hands it to the list on the main thread.
		private final ArrayList<DateRecord> collected = new ArrayList<DateRecord>();

		@Override
		protected String doInBackground(String... params) {
			return this.collectRecordings(params);
		}

		@Override
		protected void onPostExecute(String result) {
			this.showRecordings(result);
		}

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			this.reportProgress(values);
		}

		/**
		 * Reads fetchedRecordings, which is assigned before every execute call.
		 */
		protected String collectRecordings(String... params) {
			// Built from fetchedRecordings in reversed order, which matches the phone list, so the
			// position from the arguments points to the same day.
			Iterator<DateRecord> it = CalendarTabletFragment.this.fetchedRecordings.iterator();
			DateRecord currentRecording;
			while (it.hasNext()) {
				currentRecording = (DateRecord) it.next();
				try {
					collected.add(currentRecording);
				} catch (Exception e) {

				} 
			}			
			Collections.reverse(collected);
			return "Executed";
		}

		protected void showRecordings(String result) {
			// Runs on the main thread and replaces the empty list created in onCreateView.
			recordings = collected;
			setupListView();
		}

		protected void reportProgress(Void... values) {
		}

	}

	private void setupListView(){
		
		adapter= new DateListAdapter(getCameraManager(), activity, R.layout.calendar_item, R.id.date_textview, recordings);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					clicked = false;
					//create the fragment to be loaded
					IntervalFragment intervalFragment = IntervalFragment.newInstance(camera,(DateRecord) listView.getItemAtPosition(position));
					
					// If the layout has no right container, the tap does nothing.
					if(rootView.findViewById(R.id.fragments_container_right_calendar) != null) {
						getChildFragmentManager().beginTransaction().replace(R.id.fragments_container_right_calendar, intervalFragment).commit();
					}
				}
		});
		// Index into the reversed list: a phone list showing C, B, A with row 1 (B) tapped checks
		// B here too.
		listView.setItemChecked(position, true);
	
	}
	
	public static CalendarTabletFragment newInstance(Camera camera, int position, DateRecord recording) {
		CalendarTabletFragment f = new CalendarTabletFragment();
	    // A null list makes onCreateView fetch the days from the server.
	    f.setArguments(createArguments(camera,position, recording, null));
	    return f;
	}
	
	public static CalendarTabletFragment newInstance(Camera camera, int position, DateRecord recording, ArrayList<DateRecord> recordings) {
		CalendarTabletFragment f = new CalendarTabletFragment();
	    f.setArguments(createArguments(camera,position, recording, recordings));
	    return f;
	}
	
	public static Bundle createArguments(Camera camera, int position, DateRecord recording, ArrayList<DateRecord> recordings) {
		Bundle args= new Bundle();
		args.putParcelable("Camera", camera);
		args.putParcelable("recorditem", recording);
		args.putInt("position", position);
		args.putParcelableArrayList("recordings", recordings);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.calendar_tablet, container, false);
		listView = (ListView) rootView.findViewById(R.id.list_view_calendar);
		// Stays empty until the loader finishes.
		recordings = new ArrayList<DateRecord>();
	    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.actionbarpulltorefresh);
	    refreshLayout.setColorSchemeResources(R.color.button_blue);
	    
	    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refresh();
			}
		}); 
		
		// The title bar shows the camera name on one line, cut with an ellipsis at the end.
		TextView text = (TextView) rootView.findViewById(R.id.bar_title_left);
		text.setTextAppearance(rootView.getContext(), R.style.bar_title_style);
		
		text.setTypeface( getCameraManager().getRobotoBold() );
		text.setText(camera.getName());
		text.setLines(1);
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setSingleLine(true);
		
		noRecordingsText = (TextView) rootView.findViewById(R.id.not_recordings_text);
				
		//reuse the recordings passed in the arguments when there are any
		if(cachedRecordings != null){
			if(cachedRecordings.size() != 0){
				this.fetchedRecordings = cachedRecordings;
				loaderTask = new TabletRecordingsLoader();
				loaderTask.execute();
				// Opened at once without waiting for the loader, because it needs only the camera
				// and day from the arguments.
				showIntervalFragment();
			}else{
				loadRecordings();
			}
		}
		else{
			loadRecordings();
		}
		return rootView;
	}
	
    public void refresh() {
		// Pull-to-refresh always goes to the server, even when the list came from the arguments.
		listView.setVisibility(View.VISIBLE);
		loadRecordings();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		activity = getActivity();
		this.camera = new Camera((TreeNode)getArguments().getParcelable("Camera"));
		// The day shown first in the right pane.
		this.recording = new DateRecord((TreeNode)getArguments().getParcelable("recorditem"));
		this.position = getArguments().getInt("position");
		this.cachedRecordings = getArguments().getParcelableArrayList("recordings");
		clicked= false;
	}
	
	public void showFragmentInRightPane(CameraFragment fragment, String tag) {
		// A missing container or a null fragment leaves the right pane unchanged.
		if(rootView.findViewById(R.id.fragments_container_right_calendar) != null) {
			if(fragment != null) {
				getChildFragmentManager().beginTransaction()
				.replace(R.id.fragments_container_right_calendar, fragment, tag)
				.commit();
			}
		}
	}
	
	public void openPlayback(Camera camera, DateRecord response,  int position) {
		// Pushes a full-screen interval fragment onto the activity, then removes the right-pane
		// fragment made by showIntervalFragment.
		CameraFragment intervalFragment = IntervalFragmentTablet.newInstance(camera, response, position);
		if(getActivity() instanceof FragmentTabsActivity){
			((FragmentTabsActivity)getActivity()).addFragment(intervalFragment, true);
		}
		if(this.intervalFragment != null && this.intervalFragment instanceof IntervalFragment) {
				getChildFragmentManager().beginTransaction().remove(this.intervalFragment).commit();
			
		}
	}
	
	public void showIntervalFragment(){
		this.intervalFragment = IntervalFragment.newInstance(camera, recording);
		if(rootView.findViewById(R.id.fragments_container_right_calendar) != null) {
			// The tag lets the fragment manager find this pane's fragment by the name
			// "IntervalFragment".
			getChildFragmentManager().beginTransaction().replace(R.id.fragments_container_right_calendar, this.intervalFragment,"IntervalFragment").commit();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (loaderTask != null) {
			// cancel(true) keeps onPostExecute from running, so a paused fragment's views are not
			// rebound.
			loaderTask.cancel(true);
			loaderTask = null;
		}
		if (requestTask != null){
			((ServerCallTask)requestTask).cancelRequest();
			requestTask.cancel(true);
		}
	}

	private void loadRecordings(){
		// Unlike the phone version, it shows no progress bar and passes a loading string to
		// ServerCallTask.
		HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
		params.put("camera_id", camera.getId());
		requestTask = new ServerCallTask(activity, "api/motrec/",
				"getDaysWithRecordings", params, getString(R.string.pd_loading_records)).setResponseListener(new ServerCallTask.ResponseListener() {
					@Override
					public void onResponse(Response response, ResponseStatus status) {
						try{
							fetchedRecordings = DateRecord.wrapAll(status.asElement().findChild("Recordings"));
							//Checking if the camera has recordings or not
							if (fetchedRecordings.size()==0){
								listView.setBackgroundResource(R.color.transparent);
								noRecordingsText.setVisibility(View.VISIBLE);
							} else {								
								noRecordingsText.setVisibility(View.GONE);
								listView.setBackgroundResource(R.drawable.selector_items_list_live);
								loaderTask = new TabletRecordingsLoader();
								loaderTask.execute();
								// Every successful non-empty load, refreshes included, reopens the
								// right pane for the day from the arguments.
								showIntervalFragment();
							}
							refreshLayout.setRefreshing(false);
							
						}catch (Exception e){
							LogUtils.error("Failed to update server data");
							// A failure is logged and the spinner stopped; the list and right pane
							// keep what they showed.
							refreshLayout.setRefreshing(false);
						}
					}
				}).setErrorHandler(new ServerCallTask.ErrorHandler() {
					@Override
					public boolean handle(ResponseStatus status) {
						// A failed request only stops the refresh spinner.
						refreshLayout.setRefreshing(false);
						return true;
					}
				}).execute();
	}

}
