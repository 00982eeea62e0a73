/*
 * Lists the cameras that have locked recordings in an expandable list. onResume registers an
 * update receiver and calls loadCameras. CamerasLoadTask then posts to the UI thread to fill the
 * lists from the activity's cameraItems and asks a RecordingLockController for the locked
 * recordings of filteredCameras. camerasListener receives that result and either builds a new
 * adapter or shows an empty message that distinguishes no locks from no search results.
 * Pull-to-refresh and the UPDATE_CAMERAS_LIST broadcast also call loadCameras. onStop unregisters
 * the receiver, saves the expanded groups and cancels the task.
 */
package com.dalvarix.android.camerafragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.RecordingListFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.ExpandableCameraAdapter;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.recording.LockedRecordings;
import com.dalvarix.android.ui.AnimatedExpandableListView;
import com.dalvarix.android.utilities.RecordingLockController;
import com.welrozo.android.framework.cache.LogUtils;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LockRecordingsFragment extends CameraListFragment{
	
	/**
	 * The adapter is replaced on every non-empty load result rather than updated.
	 */
	private ExpandableCameraAdapter cameraAdapter;
	private AnimatedExpandableListView cameraList;
	
	private View rootView;
	
	private Context context;
	
	private SwipeRefreshLayout refreshLayout;
	
	private ImageView recordingImage;
	
	
	/**
	 * This holds only the most recently started task, which onStop cancels.
	 */
	private CamerasLoadTask loadTask; 
	
	/*Broadcast to update the list */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter is cleared first, so the reload is not limited to the previous set of
			// locked recordings.
			if (intent.getAction().equals("com.dalvarix.android.utilities.CamerasService.UPDATE_CAMERAS_LIST")) {
				getCameraManager().setFilter((LockedRecordings)null);
				loadCameras();
			}
		}
	};

	public LockRecordingsFragment(){
		
	}
	
	/**
	 * A null activity means the fragment is detached, so the result is dropped; every view change
	 * in the empty branches goes through runOnUiThread.
	 */
	RecordingLockController.RecordingsListener camerasListener = new RecordingLockController.RecordingsListener() {

		@Override
		public void onLockedRecordingsLoaded(LockedRecordings recordings) {
			if (getActivity() == null) {
				return;
			}
			// There are three outcomes. A non-empty result becomes the filter and builds the
			// adapter. A null or empty result with empty search text shows the no-locks message
			// and image. An empty result during a search shows the no-results message and hides
			// the image.
			if (recordings!= null && recordings.size2()>0) {
				
				// The filter must be set before setupAdapter, because the adapter constructor
				// reads getFilter().
				getCameraManager().setFilter(recordings);
				loadSelectedCameras(recordings);
				setupAdapter();
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						cameraList.setVisibility(View.VISIBLE);
						noCamerasLayout.setVisibility(View.GONE);
					}
				});
				
				
			}else if (getCameraManager().getSearchText().isEmpty()){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						emptyMessage.setText(R.string.None_Lock_Recordings_Message);
						noCamerasLayout.setVisibility(View.VISIBLE);
						cameraList.setVisibility(View.GONE);
						refreshLayout.setRefreshing(false);
						
						recordingImage.setVisibility(View.VISIBLE);
					}
				});
			}else if (!getCameraManager().getSearchText().isEmpty()){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						noCamerasLayout.setVisibility(View.VISIBLE);
						emptyMessage.setText(R.string.None_Result_Search_Message);
						cameraList.setVisibility(View.GONE);
						refreshLayout.setRefreshing(false);
						recordingImage.setVisibility(View.GONE);
					}
				});
			}
		}
	};
	
	/**
	 * The expanded groups are saved under "lock_recordings" before the adapter is swapped and
	 * restored after, so a reload keeps the same groups open. The adapter starts with an empty
	 * group list and map, takes its contents from the manager's filter and selectedCameras, and
	 * stops the refresh spinner.
	 */
	private void setupAdapter() {
		saveExpandedState(cameraList, CameraListType.RECORDING_CAMERAS, "lock_recordings");
		cameraAdapter = new ExpandableCameraAdapter(getActivity(), new ArrayList<ListItem>(), new HashMap<String, java.util.List<Camera>>(), CameraListType.RECORDING_CAMERAS, "lock_recordings", getCameraManager().getLoginState(), ((FragmentTabsActivity)getActivity()).showTiles, getCameraManager().getFilter(),  getCameraManager(), selectedCameras, ((FragmentTabsActivity)getActivity()).cameraPtzStates);
		cameraAdapter.setChildListener(adapterListener);
		cameraAdapter.setModeListener(null);
		cameraAdapter.notifyDataSetChanged();
		cameraList.setAdapter(cameraAdapter);
		restoreExpandedState(cameraList, CameraListType.RECORDING_CAMERAS, "lock_recordings");
		hideEmptyViews();
		refreshLayout.setRefreshing(false);
	}
	
	/**
	 * A selected recording opens a standalone RecordingListFragment. Its selected event uses the
	 * camera id parsed as an Integer, so a non-numeric id throws, together with the interval's
	 * start time and no offset. Child selection does nothing on this page.
	 */
	ExpandableCameraAdapter.OnChildSelectListener adapterListener = new ExpandableCameraAdapter.OnChildSelectListener() {
		
		@Override
		public void onRecordingSelected(Camera parent, RecordingInterval interval) {
			if (cameraAdapter != null) {
				cameraAdapter.setModeListener(null);
			}
			final RecordingListFragment recordingFragment = RecordingListFragment.newInstance(parent);
			recordingFragment.initStandalone(getCameraManager(), null);
			recordingFragment.selectedEvent = new AlarmEventData(null, Integer.valueOf(parent.getId()), interval.getStartMillis());
			recordingFragment.setApplyOffset(false);
			recordingFragment.loadEvents((FragmentTabsActivity) getActivity());
		}
		
		@Override
		public void onChildSelected(Camera parent, ListItem child) {
			
		}
	};
	
	/**
	 * Returns a new instance with no arguments.
	 */
	public static LockRecordingsFragment onDismissed(){
		final LockRecordingsFragment fragment = new LockRecordingsFragment();

		return fragment;

	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		
		
		rootView = inflater.inflate(R.layout.live_fragment, container, false);

		context = getActivity();

		cameraList = (AnimatedExpandableListView) rootView.findViewById(R.id.liveLinearLayout);

		// An empty header view takes list position 0, so group rows start one position lower.
		cameraList.addHeaderView(new View(context));

		cameraList.setGroupIndicator(null);

		// Returning true consumes group clicks, so tapping a group header never toggles its
		// expansion.
		cameraList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(final ExpandableListView parent,
					final View v, final int groupPosition, final long id) {
				return true;
			}
		});
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.actionbarpulltorefresh);
		refreshLayout.setColorSchemeResources(R.color.button_blue);
        // A pull runs a full reload, and the spinner stops in setupAdapter or in one of the
        // listener's empty branches.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadCameras();
			}
		});
		
		noCamerasLayout = (RelativeLayout) rootView
				.findViewById(R.id.no_cameras__groups_layout);
		emptyMessage = (TextView) rootView
				.findViewById(R.id.no_cameras_groups_message);
		// This page never offers the add-camera button.
		rootView.findViewById(R.id.add_camera_group_button).setVisibility(View.GONE);
		
		recordingImage = (ImageView) rootView.findViewById(R.id.lock_recoding_imageview);
		recordingImage.setVisibility(View.VISIBLE);
		
		return rootView;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Each call starts a new task and overwrites the field without cancelling the earlier one.
	 */
	public void loadCameras() {
		loadTask = new CamerasLoadTask();
        loadTask.execute();
	}
	
	@Override
	public void onStop(){
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example after onStop without a matching onResume, so the error is only logged.
		try {
			if (updateReceiver != null) {
				context.unregisterReceiver(updateReceiver);
			}
		}catch (Exception e) {
			LogUtils.error(e.getMessage());
		}
		
		saveExpandedState(cameraList, CameraListType.RECORDING_CAMERAS, "lock_recordings");
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onStop();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The receiver is registered on each resume and unregistered in onStop, not in onPause.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvarix.android.utilities.CamerasService.UPDATE_CAMERAS_LIST");
		context.registerReceiver(updateReceiver, filter);
		// Every resume reloads the list from scratch.
		loadCameras();
	}
	
	/**
     * Cameras Load Task
     */
    private class CamerasLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(final Void... values) {
            return fetchCameras(values);
        }

        
        protected Boolean fetchCameras(final Void... values) {
            // A task cancelled before it starts returns false without posting any work.
            if (isCancelled()) {
                return false;
            }

            boolean loadedCameras = false;
            // A detached fragment has no activity, so the task returns false without loading
            // anything.
            final FragmentTabsActivity activity = (FragmentTabsActivity) getActivity();
            if (activity != null) {
                final ArrayList<ListItem> cameraItems = activity.cameraItems;
                
                // setItems refills the fragment's lists in place, so it runs on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setItems(cameraItems, true, getCameraManager().getSearchText(), true);
                        // Each load creates its own controller. The listener is cleared before
                        // camerasListener is attached, and the lookup covers only the cameras
                        // setItems left in filteredCameras.
                        final RecordingLockController lockController = new RecordingLockController(context, getCameraManager(), CameraManager.isTablet());
                        
                        lockController.setRecordingsListener(null);
                        lockController.setRecordingsListener(camerasListener);
                        lockController.fetchLockedRecordingsForCameras(filteredCameras);
                    }
                });
                
                // true only means the work was posted to the UI thread, not that the recordings
                // have arrived; the listener reports that later.
                loadedCameras = true;
            }

            return loadedCameras;
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            onLoadProgress(values);
        }

        protected void onLoadProgress(final Void... values) {
        }

        @Override
        protected void onPostExecute(final Boolean callback) {
            // The result reaches onCamerasLoaded, which does nothing.
            onCamerasLoaded(callback);
        }

        protected void onCamerasLoaded(final Boolean callback) {

        }
    }
	
}
