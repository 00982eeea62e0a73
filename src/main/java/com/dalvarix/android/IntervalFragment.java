/*
 * Shows the recording intervals of one camera for one chosen day as list rows, fetched from the
 * server and grouped by TimelineBuilder. onCreate reads the camera and day record from the
 * arguments. onCreateView wires the list, buttons and pull-to-refresh, then starts loadRecordings,
 * whose response either shows the empty text or hands the intervals to TimelineBuilder. Its
 * listener stores the rows and calls refreshList, and tapping an interval opens playback in the
 * tablet parent or a RecordFragment on phones. The selected index, date, time and record are
 * static, so all instances share them.
 */
package com.dalvarix.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.CalendarDateAdapter;
import com.dalvarix.android.adapter2.TimelineBuilder;
import com.dalvarix.android.adapter2.TimelineBuilder.OnItemsReadyListener;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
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

public class IntervalFragment extends CameraFragment {
	

	
	private Boolean initialized;
	 
	/**
	 * One list row; recording is the interval a tap opens, and dateRecord is the day the row
	 * belongs to.
	 */
	public static class IntervalItem {
		public final int type;
		public final String label;
		public final RecordingInterval recording;
		public final DateRecord dateRecord;
		public IntervalItem(int type, String label, RecordingInterval recording, DateRecord date) {
			this.type = type;
			this.label = label;
			this.recording = recording;
			this.dateRecord = date;
		}
	};

	/**
	 * Shared by every instance of this class: TimelineBuilder's callback sets it, refreshList
	 * scrolls to it, and onCreateView resets it to 0.
	 */
	protected static int selectedIndex;
	protected static String selectedDate;
	protected static String selectedTime;
	/**
	 * Set in onCreate from the "Record" argument and used as the request date, the TimelineBuilder
	 * selection, and the day passed to playback and delete screens.
	 */
	private static DateRecord selectedRecord;         
	private FragmentActivity activity; 
	private Camera camera;
	private AsyncTask<Void, Void, Response> loadTask;
	private CalendarDateAdapter adapter;
	/**
	 * Receives the rows built by TimelineBuilder and the row to scroll to, stores both, then
	 * redraws through refreshList.
	 */
	private OnItemsReadyListener loadListener = new OnItemsReadyListener() {

		@Override
		public void onItemsReady(ArrayList<IntervalItem> items,
				int selectedItem) {
			IntervalFragment.this.items = items;
			IntervalFragment.selectedIndex = selectedItem;
			refreshList();

		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			IntervalItem i = items.get(position);

			// type 0 marks a recording interval row
			if (i.type == 0) {
				// Clearing the listener stops a second tap from opening playback twice;
				// refreshList or onResume sets it again.
				listView.setOnItemClickListener(null);
				// On tablets the parent must be a CalendarTabletFragment, otherwise the tap does
				// nothing; it gets the day record and row position rather than the interval
				// itself.
				if (CameraManager.isTablet()) {
					if (getParentFragment() instanceof CalendarTabletFragment)
						((CalendarTabletFragment) getParentFragment()).openPlayback(camera, selectedRecord, position);
				} else {
					i.recording.getServer();
					// Phones get the full interval list plus the tapped one, added through the
					// activity only when it is a FragmentTabsActivity.
					RecordFragment recordFragment = RecordFragment.newInstance(camera, recordings, i.recording, null);

					if (getActivity() instanceof FragmentTabsActivity) {
						((FragmentTabsActivity) getActivity()).addFragment(recordFragment, true);
					}
				}
			}
		}
	};
	/**
	 * Rows shown by the list; onCreate creates the list that the adapter is built on, and the load
	 * listener replaces the field.
	 */
	private ArrayList<IntervalItem> items;
	private ListView listView;
	private ImageButton deleteButton;
    private ProgressBar progressBar;

    /**
     * Emptied when a load starts and replaced by the parsed result; the delete button acts only
     * while it holds at least one interval.
     */
    public ArrayList<RecordingInterval> recordings;
	private SwipeRefreshLayout refreshLayout;
	private TextView emptyText;

	/**
	 * loadRecordings dereferences selectedRecord, so the "Record" argument must be present before
	 * the view is created.
	 */
	private void loadRecordings()
    {
        recordings.clear();
        Map<String, String> rParams = new HashMap<String, String>(getCameraManager().getUserParams());
        rParams.put("camera_id", camera.getId());

        if (selectedDate != null && !selectedDate.equals(""))
            rParams.put("date", selectedDate);

        // The progress indicator goes up before the request and comes down on every response,
        // failure and error path below.
        showProgress();

        // call server in a separate thread
        loadTask = new ServerCallTask(activity, "api/motrec/", "getRecordingsNew", buildRequestParams(camera.getId(), selectedRecord.getDate(), 0, false), "", 120000)
                .setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus result) {
                try
                {
                    // Parses the "Recordings" child of the reply into intervals in the account's
                    // time zone.
                    recordings = RecordingInterval.buildIntervals(result.asElement().findChild("Recordings"), getCameraManager().getAccountInfo().getTimeZone(), false, getCameraManager());
                    // An empty result hides the list, shows the empty text and drops old rows;
                    // reload makes the list visible again.
                    if(recordings.size() == 0){
                        listView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        items.clear();
                        hideProgress();
                    }
                    else{
                        // Rows arrive asynchronously through loadListener, whose refreshList hides
                        // the progress bar.
                        new TimelineBuilder(items, recordings, getCameraManager(), selectedIndex, selectedDate, selectedTime, getResources().getString(R.string.ON_GOING_INTERVAL), selectedRecord, loadListener);
                    }

                }
                catch(Exception ex)
                {
                    // On a parse failure only the indicators stop; the list keeps what it showed
                    // before.
                    LogUtils.error("Failed to update server data");
                    hideProgress();
                    refreshLayout.setRefreshing(false);
                }

                // Runs after both branches, so the pull-to-refresh spinner stops on every
                // successful response.
                refreshLayout.setRefreshing(false);
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus result) {
            	// A failed request stops both indicators so neither keeps spinning.
            	refreshLayout.setRefreshing(false);
                hideProgress();
                return true;
            }
        }).execute();
    }

    /**
     * progressBar exists only on phones, since onCreate sets it to null and only the phone branch
     * of onCreateView finds it; deleteButton is null before onCreateView.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Resets the shared date and time to empty strings, which also affects any other live
	 * instance.
	 */
	public static IntervalFragment newInstance(Camera camera, DateRecord record) {
		IntervalFragment fragment = new IntervalFragment();  	
		Bundle args = IntervalFragment.createArguments(camera, record);
		fragment.setArguments(args);
		selectedDate = "";
		selectedTime = "";        
		return fragment;
	}

	/**
	 * The "Record" entry is left out when record is null, and onCreate then sets selectedRecord to
	 * null.
	 */
	public static Bundle createArguments(Camera camera, DateRecord record) {
		Bundle args = new Bundle();
		args.putParcelable("Camera", camera);
		if (record != null) {
			args.putParcelable("Record", record);
		}
		return args;
	}
	/**
	 * Binds the adapter on each call, scrolls to selectedIndex and re-enables the taps that a
	 * click disabled.
	 */
	public void refreshList() {
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setSelection(selectedIndex);				
        hideProgress();
		listView.setOnItemClickListener(itemClickListener);

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.interval_fragment,
				container, false);

		// The layout's list view must be a PinnedSectionListView for this cast.
		listView = (PinnedSectionListView) rootView.findViewById(R.id.list_view);
		// On tablets the top bar and menu button are hidden, a back-press handler is installed,
		// and no progress bar is looked up.
		if(CameraManager.isTablet()){
			rootView.findViewById(R.id.top_bar).setVisibility(View.GONE);
			TextView title = (TextView) rootView.findViewById(R.id.bar_title);
			title.setText(getString(R.string.intervals_tob_bar));
			rootView.findViewById(R.id.top_bar_hamburger_button).setVisibility(View.GONE);
			openRecordingCameras();
		} else {
			progressBar =(ProgressBar) rootView.findViewById(R.id.progressBarInterval);
		}
		deleteButton = (ImageButton) rootView.findViewById(R.id.delete_recordings_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (recordings != null && recordings.size() > 0){
					showDeleteRecordings();	
				}
			}
		});

		// Starts at the top until TimelineBuilder reports which row to select.
		selectedIndex = 0;
		adapter = new CalendarDateAdapter(activity, R.layout.calendar_item, R.id.date_textview , items);
		emptyText = (TextView) rootView.findViewById(R.id.not_recordings_text);
		
		// The click handler casts the activity to FragmentTabsActivity, so the fragment must be
		// hosted there.
		hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
		hamburgerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 ((FragmentTabsActivity) getActivity()).openDrawer();
			}
		});
		
		refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.actionbarpulltorefresh);
		refreshLayout.setColorSchemeResources(R.color.button_blue);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			 public void onRefresh() {
				
				reload();

			}
		});
		
		// A fresh load starts every time the view is created.
		loadRecordings();


		return rootView;
	}
	
	/**
	 * Restores the list that an empty result hid before loading again.
	 */
	public void reload(){
		listView.setVisibility(View.VISIBLE);
		loadRecordings();
	}

	/**
	 * Reads the arguments and creates the row and interval lists here, so they exist before
	 * onCreateView and loadRecordings use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();  	
		camera = new Camera((TreeNode)getArguments().getParcelable("Camera"));  
		TreeNode t = (TreeNode) getArguments().getParcelable("Record");
		if (t != null){
			selectedRecord = new DateRecord(t);
		}else{
			selectedRecord = null;
		}
		initialized = false;
		
		items = new ArrayList<>();
		recordings = new ArrayList<>();
		// Cleared so the tablet layout never uses a progress bar; only the phone branch of
		// onCreateView sets it.
		progressBar = null;
	}

	/**
	 * The handler removes itself first so it runs once, then empties the back stack, pops every
	 * entry and shows the recording-cameras list tab.
	 */
	public void openRecordingCameras(){
		((FragmentTabsActivity) activity).setBackPressListener(new FragmentTabsActivity.BackPressListener() {
			
			@Override
			public boolean consumeBackPress() {
				((FragmentTabsActivity) activity).setBackPressListener((FragmentTabsActivity.BackPressListener) null);
				((FragmentTabsActivity)getActivity()).clearBackStack();
				// pop the whole back stack
				getActivity().getSupportFragmentManager().popBackStack(null, 1);
				FragmentTabsActivity.currentTab = CameraListType.RECORDING_CAMERAS;
				((FragmentTabsActivity)getActivity()).addFragment(((FragmentTabsActivity)getActivity()).createListFragment(CameraListType.RECORDING_CAMERAS), false);
				return true;
			}
		});
	}

	/**
	 * On tablets the delete screen goes to the parent's right pane, cast to
	 * CalendarTabletFragment, when a parent exists; on phones it is added through
	 * FragmentTabsActivity.
	 */
	public void showDeleteRecordings(){
		DeleteRecordingFragment deleteRecordings = DeleteRecordingFragment.newInstance(camera,recordings, selectedRecord);
		if (CameraManager.isTablet()) {
			if (getParentFragment() != null)
				((CalendarTabletFragment)getParentFragment()).showFragmentInRightPane(deleteRecordings, "delete_recordings_fragment");
		} else {
			if (getActivity() instanceof FragmentTabsActivity)
				((FragmentTabsActivity) getActivity()).addFragment(deleteRecordings, true);
		}				
	}

	/**
	 * Sends a screen view to analytics; onStop cancels unfinished loads, so a cancelled task means
	 * this restart must load again.
	 */
	@Override
	public void onStart(){
		super.onStart();
		EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
		tracker.set("&cd", "IntervalFragment");
		tracker.send(MapBuilder.createAppView().build());
		if (loadTask != null && loadTask.isCancelled()) {
			loadRecordings();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// loadTask is null only if loadRecordings never ran. An unfinished request and task are
		// cancelled, and onStart loads again.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			((ServerCallTask) loadTask).cancelRequest();
			loadTask.cancel(true);
		}
	}

	/**
	 * Re-arms row taps when returning to this screen, for example after playback.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(listView != null)
			listView.setOnItemClickListener(itemClickListener);
	}
}
