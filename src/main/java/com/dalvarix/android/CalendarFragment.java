/*
 * Lists the days on which a camera has recordings and opens the day the user taps. onCreate reads
 * the camera and origin flag from the arguments, and onCreateView builds the views and calls
 * loadRecordings. loadRecordings asks the server for the days. A non-empty answer goes through
 * CalendarRecordingsLoader, which reverses the list on a worker thread and then calls
 * setupListView on the main thread. A tapped row opens a CalendarTabletFragment in the parent pane
 * on tablets, or pushes an IntervalFragment onto the tab activity on phones. onPause cancels both
 * the loader and the pending server request.
 */
package com.dalvarix.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.DateListAdapter;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.cameras.tablet.CamerasTabletFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public class CalendarFragment extends CameraFragment {
	
	private CalendarRecordingsLoader loaderTask;
	private ProgressBar progressBar;
	private ListView listView;
	private TextView noRecordingsText;
	private DateListAdapter adapter;
	private Camera camera;
	private FragmentActivity activity;
	private View rootView;
	/**
	 * Days in the order the server returned them; reset to empty at the start of every load and
	 * handed unreversed to the tablet fragment.
	 */
	private ArrayList<DateRecord> recordings;
	private Boolean clicked;
	private int selectedDay;
	/**
	 * Day of month in the account's time zone when the last response arrived; 0 until then.
	 */
	private int today;
	/**
	 * Reversed copy that the adapter shows; each load replaces it with a new list.
	 */
	private ArrayList<DateRecord> displayedRecordings;
	private boolean fromOrigin;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Kept so onPause can cancel the request that is still pending.
	 */
	private AsyncTask<Void, Void, Response> requestTask;

	/**
	 * A new instance is made for every load, since an AsyncTask can only be executed once.
	 */
	private class CalendarRecordingsLoader extends AsyncTask <String, Void, String> {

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

		protected String collectRecordings(String... params) {
			// Runs on the worker thread, but the response callback assigns recordings before
			// starting the task, so the list is complete here.
			Iterator<DateRecord> it = CalendarFragment.this.recordings.iterator();
			DateRecord currentRecording;
			while (it.hasNext()) {
				currentRecording = (DateRecord) it.next();
				try {
					collected.add(currentRecording);
				} catch (Exception e) {
					
			        final CameraManager application = (CameraManager) getActivity().getApplication();
			        // An exception is reported to the analytics tracker with the current thread
			        // name, and the loop goes on with the next day.
			        CameraManager.getTracker().send(MapBuilder.createException(new StandardExceptionParser(rootView.getContext(), null).getDescription(Thread.currentThread().getName(), e), false).build());
					
				} 
			}
			// Server order [A, B, C] is shown as C, B, A; the tablet fragment reverses the same
			// way, so a row position means the same day in both.
			Collections.reverse(collected);
			return "Executed";
		}

		protected void showRecordings(String result) {
			// onPostExecute runs on the main thread, so the list view can be rebound here; after
			// cancel(true) in onPause it is not called.
			displayedRecordings = collected;
			setupListView();
		}

		protected void reportProgress(Void... values) {
		}

	}

	/**
	 * Both the response path and the error handler stop the refresh spinner and hide the progress
	 * bar when one exists.
	 */
	private void loadRecordings(){
		
		// The progress bar exists only in the phone layout; on tablets it stays null from
		// onCreate.
		if (progressBar != null){
			progressBar.setVisibility(View.VISIBLE);
		}
		// Cleared before the request, so getRecordings returns an empty list while the request is
		// pending.
		recordings = new ArrayList<DateRecord>();
		// Copies the shared user params so that adding camera_id leaves CameraManager's map
		// unchanged.
		HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
		params.put("camera_id", camera.getId());
		requestTask = new ServerCallTask(activity, "api/motrec/",
				"getDaysWithRecordings", params, "").setResponseListener(new ServerCallTask.ResponseListener() {
					@Override
					public void onResponse(Response response, ResponseStatus status) {
						try{
							//Obtaining the recordings from the server response
							recordings = DateRecord.wrapAll(status.asElement().findChild("Recordings"));
							Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(getCameraManager().getAccountInfo().getTimeZone()));
							// Stored for onItemClick, which compares it with the day at tap time.
							today=cal.get(Calendar.DATE);
							//Checking if the camera has recordings or not
							if (recordings.size()==0){
								listView.setBackgroundResource(R.color.transparent);
								noRecordingsText.setVisibility(View.VISIBLE);
								displayedRecordings = new ArrayList<DateRecord>();
								// Binding an empty list clears rows left over from an earlier
								// load.
								setupListView();
							} else {								
								noRecordingsText.setVisibility(View.GONE);
								listView.setBackgroundResource(R.drawable.selector_items_list_live);
								// The loader only runs when at least one day was returned.
								loaderTask = new CalendarRecordingsLoader();
								loaderTask.execute("");
							}
							refreshLayout.setRefreshing(false);
							if(progressBar != null){
								progressBar.setVisibility(View.GONE);
							}
														
						}catch (Exception e){
							// A failure while parsing or updating views only resets the spinners,
							// and the list keeps its previous rows.
							LogUtils.error("Failed to update server data");
							refreshLayout.setRefreshing(false);
							if(progressBar != null){
								progressBar.setVisibility(View.GONE);
							}
						}
					}
				}).setErrorHandler(new ServerCallTask.ErrorHandler() {
					@Override
					public boolean handle(ResponseStatus status) {
						refreshLayout.setRefreshing(false);
						if(progressBar != null){
							progressBar.setVisibility(View.GONE);
						}
						return true;
					}
				}).execute();
	
	}
	/**
	 * Rebuilds the adapter over displayedRecordings on each call and registers the click listener
	 * again.
	 */
	private void setupListView(){
		
		adapter= new DateListAdapter(getCameraManager(), activity,R.layout.calendar_item,R.id.date_textview, displayedRecordings);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					clicked = false;
					CameraFragment intervalFragment=null;
					
					if (CameraManager.isTablet()){
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(getCameraManager().getAccountInfo().getTimeZone()));
						selectedDay=cal.get(Calendar.DATE);
						//Pass the loaded recordings along only if the day has not changed since they were loaded
						if(selectedDay==today){
							// Loaded on day 14 and tapped on day 14: the list is passed along, so
							// the tablet fragment needs no second request. Tapped after midnight
							// on day 15: the list is left out and that fragment fetches again.
							// Only the day of month is compared.
							intervalFragment = CalendarTabletFragment.newInstance(camera, position,(DateRecord) listView.getItemAtPosition(position), recordings);
						}else{
							intervalFragment = CalendarTabletFragment.newInstance(camera, position,(DateRecord) listView.getItemAtPosition(position));
						}
					}else{
						intervalFragment = IntervalFragment.newInstance(camera,(DateRecord) listView.getItemAtPosition(position));
					}
					
					if (CameraManager.isTablet()) {
						if ((CamerasTabletFragment) getParentFragment() != null) {
							((CamerasTabletFragment) getParentFragment()).openPage(intervalFragment);
						}
					} else {
						// On phones, if the activity is not a FragmentTabsActivity the tap has no
						// visible effect.
						if(getActivity() instanceof FragmentTabsActivity){
							((FragmentTabsActivity)getActivity()).addFragment(intervalFragment, true);
						}
					}
				}
		});
	
	}
	
	public static CalendarFragment newInstance(Camera camera,boolean flag) {
		CalendarFragment f = new CalendarFragment();
	    // onCreate reads these arguments back under the keys "Camera" and "flagOrigin".
	    f.setArguments(createArguments(camera,flag));
	    return f;
	}
	
	public static Bundle createArguments(Camera camera,boolean flag) {
		Bundle args= new Bundle();
		args.putParcelable("Camera", camera);
		args.putBoolean("flagOrigin", flag);
		return args;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// Relies on onCreate having already set camera and fromOrigin, which are used here and in
		// loadRecordings.
		rootView = inflater.inflate(R.layout.calendar, container, false);
		
		listView = (ListView) rootView.findViewById(R.id.list_view_calendar);
		displayedRecordings = new ArrayList<DateRecord>();

		if (CameraManager.isTablet()){
			listView.setBackgroundResource(R.color.transparent);
			rootView.findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.separator_calendar_fragment).setVisibility(View.GONE);
		}else {
			// fromOrigin hides the top bar and separator and switches the canvas to the gradient
			// background.
			if(fromOrigin){
				rootView.findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
				rootView.findViewById(R.id.separator_calendar_fragment).setVisibility(View.GONE);
				RelativeLayout relative=(RelativeLayout)rootView.findViewById(R.id.calendar_canvas);
				relative.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.gradient_top_bar));
				rootView.findViewById(R.id.separator_footate_camera).setVisibility(View.VISIBLE);
			}
			// hamburgerButton is an inherited field; a click opens the drawer of the
			// FragmentTabsActivity.
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {
									
				@Override
				public void onClick(View view) {
					FragmentTabsActivity ftactivity=(FragmentTabsActivity)getActivity();
					ftactivity.openDrawer();	
				}
			});
			
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarCalendar);
		}
	
		noRecordingsText = (TextView) rootView.findViewById(R.id.not_recordings_text);
		
		
	    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.actionbarpulltorefresh);
	    refreshLayout.setColorSchemeResources(R.color.button_blue);
	    
	    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refresh();
			}
		}); 
		int sizeTotal = 0; 
		int xLeftColumn = 0;
		int xLateralMenu = 0;
		int heightBar = 0;
		int sizeRefresh = 0;
		int yTransform = 0;
		if (CameraManager.isTablet()){
			
			// Offset of the refresh bar relative to the screen centre (not used further)
			sizeTotal = getCameraManager().getPreferences().getInt(getCameraManager().sizeRefreshBarTotalKey, 0);
			xLeftColumn = getCameraManager().getPreferences().getInt(getCameraManager().sizeRefreshBarLeftColumnKey, 0);
			xLateralMenu = getCameraManager().getPreferences().getInt(getCameraManager().sizeRefreshBarLateralMenuKey, 0);
			heightBar = getCameraManager().getPreferences().getInt(getCameraManager().sizeRefreshBarHeightBarKey, 0);
			sizeRefresh = sizeTotal - (xLeftColumn + xLateralMenu);
			// With a total of 1000, a left column of 200 and a lateral menu of 100: sizeRefresh is
			// 700, the centre is 200+100+350=650, and yTransform is 650-500=150. Missing
			// preferences give 0 everywhere.
			xLeftColumn = xLeftColumn + xLateralMenu + sizeRefresh/2;
			if (xLeftColumn > sizeTotal/2){
				yTransform = xLeftColumn - sizeTotal/2;
			}else{
				yTransform = xLeftColumn - sizeTotal/2;
			}
		}
		
		// Runs on every view creation, so coming back from the back stack reloads the days.
		loadRecordings();
		
		return rootView;
	}

    public void refresh() {
		// Pull-to-refresh makes the list visible again and starts a new request.
		listView.setVisibility(View.VISIBLE);
		loadRecordings();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		activity = getActivity();
		this.camera = new Camera((TreeNode)getArguments().getParcelable("Camera"));
		fromOrigin=getArguments().getBoolean("flagOrigin");
		clicked= false;
		today=0;
		selectedDay=-1;
		recordings = new ArrayList<DateRecord>();
		// Only the phone branch of onCreateView assigns the progress bar.
		progressBar=null;
		
	}
	
	public Camera getCamera(){
		return this.camera;
	}
	
	public ArrayList<DateRecord> getRecordings(){
		// Returns the server-order list, not the reversed one on screen.
		return this.recordings;
	}
	
	//Google Analytics
	@Override
	public void onResume(){
		super.onResume();
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", "CalendarFragment");
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		FragmentTabsActivity ftactivity=(FragmentTabsActivity)activity;
		// The back-press listener is cleared on pause and again on detach.
		ftactivity.setBackPressListener(null);
		if (loaderTask != null) {
			loaderTask.cancel(true);
			loaderTask = null;
		}
		if (requestTask != null){
			((ServerCallTask)requestTask).cancelRequest();
			requestTask.cancel(true);
		}
	}

	@Override
	public void onDetach(){
		super.onDetach();
		FragmentTabsActivity ftactivity=(FragmentTabsActivity)activity;
		ftactivity.setBackPressListener(null);
	}


}
