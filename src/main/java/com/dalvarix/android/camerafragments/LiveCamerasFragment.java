/*
 * Shows the user's cameras as an expandable list, grouped by location or by camera group, and
 * opens a camera, its calendar or its setup screen when a row is tapped. onResume registers a
 * receiver for camera-service broadcasts, then either starts the service or reuses the cameras the
 * manager already holds. Each list that arrives goes through updateCameras, which copies it onto
 * the hosting activity and starts a background task. The task builds the header list and a map
 * from header id to name-sorted cameras. Its completion step swaps in a new adapter, saving and
 * restoring which groups are expanded. onStop cancels and drops both tasks, so no rebuild runs
 * until onResume creates them again.
 */
package com.dalvarix.android.camerafragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.CalendarFragment;
import com.dalvarix.android.RecordingListFragment;
import com.dalvarix.android.SelectModeFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.ExpandableCameraAdapter;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.camera.controls.CameraTabsFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraGroup;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.model.recording.LockedRecordings;
import com.dalvarix.android.settings.AddCameraFragment;
import com.dalvarix.android.ui.AnimatedExpandableListView;
import com.dalvarix.android.utilities.CamerasService;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Receives row taps and mode taps from the adapter it builds, and live-stream requests through the
 * recording-list listener; each of these ends in a fragment being shown on the activity or the
 * parent pager.
 */
public class LiveCamerasFragment extends CameraListFragment
        implements ExpandableCameraAdapter.OnChildSelectListener,
        ExpandableCameraAdapter.OnModeSelectListener, RecordingListFragment.LiveStreamListener {

    public ExpandableCameraAdapter adapter;
    public AnimatedExpandableListView cameraList;

    /**
     * Cache lifetime in milliseconds, 15 * 60 * 1000 = 900000, so fifteen minutes; onDismissed
     * compares the age of the manager's timestamp against it.
     */
    public final int refreshInterval = 15 * 60 * 1000;
    protected boolean refreshing = false;
    boolean initialized = false;
    /**
     * Static, so it is shared by every instance of this fragment; GroupCamerasTask resets it to
     * false on each run.
     */
    private static boolean stale = false;
    private CameraListType mode = CameraListType.LIVE_CAMERAS;
    /**
     * Any value other than "locations" makes updateCameras group the list by camera group instead
     * of by location.
     */
    private String modeSelection = "locations";
    /**
     * Captured on the UI thread in updateCameras so the background tasks can read the activity's
     * camera lists without calling getActivity from another thread.
     */
    private FragmentTabsActivity tabsActivity;
    private LoadLocationsTask locationsTask;
    private GroupCamerasTask groupsTask;
    private FragmentActivity activity;
    /**
     * Output of LoadLocationsTask: the locations that have at least one shown camera, sorted by
     * name, used as adapter headers.
     */
    private java.util.ArrayList<ListItem> sortedItems;
    private java.util.ArrayList<ListItem> groupedItems;
    /**
     * Location id to that location's cameras, sorted by name; each list is its own copy, not the
     * loop's reused buffer.
     */
    private HashMap<String, List<Camera>> locationCameras;
    /**
     * Camera-group id to that group's matching cameras, filled by GroupCamerasTask.
     */
    private HashMap<String, List<Camera>> groupedCameras;

    private String filter;

    //layout views
    private View rootView;

    //swipe refresh
    private SwipeRefreshLayout swipeRefresh;

    /**
     * The progress bar is driven by a broadcast whose action is the enum constant's name, so any
     * receiver must register for that same string.
     */
    private void showProgressBar() {
        Intent showProgress = new Intent();
        showProgress.setAction(CameraPagerFragment.ProgressBarAction.ENABLE_PROGRESS_BAR.toString());
        activity.sendBroadcast(showProgress);
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are only handled while the
     * fragment is resumed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A service error shows a dialog and stops both spinners, without touching the list.
            if (action.equals("com.dalvarix.android.utilities.CamerasService.ERROR")) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new LoadingDialog(activity.getString(R.string.Error),
                                    activity.getString(R.string.Alert_CouldNotConnectToServer_Message)).show(activity);
                            hideProgressBar();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }
            } else {
                if (action.equals("com.dalvarix.android.utilities.CamerasService.LIVE_CAMERAS")
                        || action.equals("com.dalvarix.android.utilities.CamerasService.DEMO_CAMERAS")) {
                    // The active flag marks a requested fresh load; clearing it here means a later
                    // onResume reuses this list instead of starting the service again.
                    if (((FragmentTabsActivity) getActivity()).isActive()) {
                        ((FragmentTabsActivity) getActivity()).setActive(false);
                    }
                    // A fresh camera list drops any locked-recordings filter before the rebuild.
                    getCameraManager().setFilter((LockedRecordings) null);
                    updateCameras(getCameraManager().getCameras(), getCameraManager().getSelectedCameras(), getCameraManager().getSearchText());
                } else if (action.equals("com.dalvarix.android.utilities.CamerasService.MY_CAMERAS_STATE")) {
                    updateCameras(getCameraManager().getCameras(), getCameraManager().getSelectedCameras(), getCameraManager().getSearchText());

                } else if (action.equals("com.dalvarix.android.utilities.CamerasService.UPDATE_CAMERAS_LIST")) {
                    // Here the stored search text is refreshed first, so the task started below
                    // filters with the manager's latest text.
                    filter = getCameraManager().getSearchText();
                    updateCameras(getCameraManager().getCameras(), getCameraManager().getSelectedCameras(), filter);

                }

                // Whatever action arrived, the progress bar and swipe spinner are stopped once the
                // rebuild has been requested.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressBar();
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    });
                }
            }

        }
    };

    private void hideProgressBar() {
        Intent showProgress = new Intent();
        showProgress.setAction(CameraPagerFragment.ProgressBarAction.DISABLE_PROGRESS_BAR.toString());
        activity.sendBroadcast(showProgress);
    }

    /**
     * The fragment must be built here or given createArguments' bundle, since onCreate reads both
     * keys with no fallback.
     */
    public static LiveCamerasFragment newInstance(CameraListType mode, String openModeSelection) {
        LiveCamerasFragment fragment = new LiveCamerasFragment();
        fragment.setArguments(createArguments(mode, openModeSelection));
        return fragment;
    }

    /**
     * Runs after LoadLocationsTask finishes and builds the location adapter from sortedItems and
     * locationCameras. Expanded state is saved before the swap and restored after it, so open
     * groups stay open across a rebuild.
     */
    private void setupAdapter() {
        saveExpandedState(cameraList, mode, modeSelection);
        adapter = new ExpandableCameraAdapter(activity, sortedItems, locationCameras, mode, modeSelection, getCameraManager().getLoginState(), ((FragmentTabsActivity) getActivity()).showTiles, null, getCameraManager(), selectedCameras, ((FragmentTabsActivity) getActivity()).cameraLiveStates);
        adapter.setChildListener(this);
        adapter.setModeListener(this);
        adapter.notifyDataSetChanged();
        cameraList.setAdapter(adapter);
        restoreExpandedState(cameraList, mode, modeSelection);
        hideEmptyViews();
        updateEmptyState(filteredCameras, filter);
        // A non-empty session id means a camera was asked for before the list was ready; it is
        // opened once the list exists.
        String cameraId = getCameraManager().getSessionId();

        if (!cameraId.isEmpty()) {
            selectCamera(cameraId);
        }
    }

    /**
     * The key strings here must match the ones onCreate reads.
     */
    public static Bundle createArguments(CameraListType mode, String openModeSelection) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Mode", mode);
        bundle.putString("openModeSelection", openModeSelection);
        return bundle;
    }

    /**
     * A null location is ignored, and nothing is shown unless the host is a FragmentTabsActivity.
     */
    private void showLocation(AlarmZone location) {
        if (location != null) {
            SelectModeFragment fragment = SelectModeFragment.newInstance(location.getName(), location.getZoneId(), location.getProfile());

            if (getActivity() instanceof FragmentTabsActivity) {
                ((FragmentTabsActivity) getActivity()).showFragment(fragment, true);
            }
        }
    }

    /**
     * With footage rights and the alert not yet accepted, the alert is shown instead of the
     * camera. Otherwise the camera opens and the session id is cleared so the next adapter build
     * does not open it again. The id must be numeric, since darkenColor takes it through
     * Integer.parseInt.
     */
    private void selectCamera(String cameraId) {

        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) && !getCameraManager().isAlertAccepted()) {
            handleCameraAlert(cameraId, ((CameraPagerFragment) getParentFragment()).progressBar, activity, this);
        } else {

            darkenColor(Integer.parseInt(cameraId));
            getCameraManager().setSessionId("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The empty-state views looked up at the end are the ones the empty-state calls in the
        // tasks show or hide.
        rootView = inflater.inflate(R.layout.live_fragment, container, false);
        activity = getActivity();
        cameraList = ((AnimatedExpandableListView) rootView.findViewById(R.id.liveLinearLayout));
        cameraList.addHeaderView(new View(activity));
        cameraList.setDividerHeight(100);
        cameraList.setDivider(getResources().getDrawable((R.color.grey_semitransparent)));
        cameraList.setChildDivider(getResources().getDrawable((R.color.grey_semitransparent)));
        cameraList.setGroupIndicator(null);

        // Returning true consumes the click, so tapping a header never expands or collapses it;
        // expansion comes only from restoreExpandedState.
        cameraList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.actionbarpulltorefresh);
        swipeRefresh.setColorSchemeResources(R.color.button_blue);
        // A pull-down triggers a full reload from the service; the receiver stops the spinner when
        // the result or an error arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                reloadCameras();
            }
        });
        noCamerasLayout = (RelativeLayout) rootView.findViewById(R.id.no_cameras__groups_layout);
        emptyMessage = (TextView) rootView.findViewById(R.id.no_cameras_groups_message);
        addButton = (TextView) rootView.findViewById(R.id.add_camera_group_button);

        return rootView;
    }

    /**
     * Decides whether cached camera images are old enough to throw away. Example: a timestamp of 0
     * refreshes at once and stamps the current time; a timestamp set ten minutes ago gives a delta
     * of 600000, below 900000, so refreshing becomes false and the caches stay.
     */
    public void onDismissed() {
        if (getCameraManager().timestamp == 0) {
            refreshing = true;
            getCameraManager().timestamp = System.currentTimeMillis();
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        } else {
            long delta = System.currentTimeMillis() - getCameraManager().timestamp;
            if (delta > refreshInterval) {
                refreshing = true;
                getCameraManager().timestamp = System.currentTimeMillis();
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
            } else {
                refreshing = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, so the fragment must carry createArguments' bundle.
        mode = (CameraListType) getArguments().getSerializable("Mode");
        modeSelection = getArguments().getString("openModeSelection");
        onDismissed();
    }

    /**
     * Opens the camera's update screen in AddCameraFragment; onChildSelected calls it for cameras
     * that are not configured yet.
     */
    public void hasLockRecordingsRight(Camera camera) {
        if (getActivity() instanceof FragmentTabsActivity) {
            ((FragmentTabsActivity) getActivity()).addFragment(AddCameraFragment.newUpdateInstance("updateCamera", camera, ""), true);
        }
    }

    /**
     * Three cases, checked in order: an unconfigured camera outside recording mode opens setup;
     * any camera in recording mode opens its calendar; otherwise the camera itself opens.
     */
    @Override
    public void onChildSelected(Camera camera, ListItem listItem) {
        if (!camera.isConfigured() && mode != CameraListType.RECORDING_CAMERAS) {
            hasLockRecordingsRight(camera);
        } else if (mode == CameraListType.RECORDING_CAMERAS) {
            updateSelectorColors(camera);
        } else {
            openCameraAction(camera, listItem);
        }
    }

    @Override
    public void onRecordingSelected(Camera camera, RecordingInterval interval) {

    }

    @Override
    public void onModeSelected(AlarmZone listItem) {
        showLocation(listItem);
    }

    /**
     * Copies both lists onto the activity, so later changes to the caller's lists do not reach the
     * task. It clears the inherited item lists and starts a fresh task, since an AsyncTask object
     * can run only once. A null camera list does nothing, and any exception, such as a host that
     * is not a FragmentTabsActivity, is logged and swallowed.
     */
    public void updateCameras(java.util.ArrayList<ListItem> cameras, ArrayList<ListItem> filterCameras, String text) {
        try {

            // A new task starts only when at least one task object exists and none is RUNNING. A
            // freshly created task is PENDING, so it passes. After f() nulls both tasks, calls do
            // nothing until u() creates them again.
            if (cameras != null && (locationsTask != null || groupsTask != null)
                    && (locationsTask == null || locationsTask.getStatus() != AsyncTask.Status.RUNNING)
                    && (groupsTask == null || groupsTask.getStatus() != AsyncTask.Status.RUNNING)) {

                filter = text;
                ((FragmentTabsActivity) getActivity()).cameraItems = new java.util.ArrayList<ListItem>(cameras);
                if (filterCameras != null) {
                    ((FragmentTabsActivity) getActivity()).filteredCameraItems = new ArrayList<ListItem>(filterCameras);
                } else {
                    ((FragmentTabsActivity) getActivity()).filteredCameraItems = null;

                }

                allItems.clear();
                filteredCameras.clear();
                groupIdsWithCameras.clear();

                // The locations task ignores its argument and reads tabsActivity.cameraItems; the
                // groups task gets the filtered group list set just above.
                if ("locations".equals(modeSelection)) {
                    tabsActivity = (FragmentTabsActivity) getActivity();
                    locationsTask = new LoadLocationsTask();
                    locationsTask.execute(cameras);
                } else {
                    tabsActivity = (FragmentTabsActivity) getActivity();
                    groupsTask = new GroupCamerasTask();
                    groupsTask.execute(((FragmentTabsActivity) getActivity()).filteredCameraItems);
                }
            }
        } catch (Exception e) {
            Log.w("CameraPhoneFrag", "Failed to update adapter", e);
        }

    }

    @Override
    public void onLiveStreamRequested(String camId) {
        darkenColor(Integer.parseInt(camId));
    }

    /**
     * Marks the activity active so onResume and the receiver know a fresh load is pending, clears
     * the service cache and both image caches, then asks the service for this mode's list.
     */
    public void reloadCameras() {
        FragmentTabsActivity tabsActivity = (FragmentTabsActivity) getActivity();

        tabsActivity.setActive(true);
        CamerasService.resetCache();
        activity.startService(new Intent(activity, CamerasService.class).putExtra("mode", mode.getLabel()));
        showProgressBar();

        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks the camera up by id and opens it, preferring the parent pager when there is one. A
     * folder id of "0" means the camera has no location, so null is passed as the location.
     */
    public void darkenColor(int cameraId) {
        Camera camera = findCameraById(String.valueOf(cameraId));

        if (camera != null) {
            AlarmZone location;
            if (!camera.getFolderId().equals("0")) {
                location = (AlarmZone) findGroupById(camera.getFolderId());
                location.getName();
            } else {
                location = null;
            }

            if ((CameraPagerFragment) getParentFragment() != null) {
                ((CameraPagerFragment) getParentFragment()).openCameraFragment(camera, location);
            } else {
                CameraTabsFragment cameraFragment = CameraTabsFragment.newInstance(camera, location);

                if (getActivity() instanceof FragmentTabsActivity) {
                    ((FragmentTabsActivity) getActivity()).addFragment(cameraFragment, true);
                }
            }
        }
    }

    /**
     * Opens the calendar for a camera; used when the list is in recording mode.
     */
    public void updateSelectorColors(Camera camera) {
        CalendarFragment fragment = CalendarFragment.newInstance(camera, false);

        if (fragment != null) {
            if (getActivity() instanceof FragmentTabsActivity) {
                ((FragmentTabsActivity) getActivity()).addFragment(fragment, true);
            }
        }
    }

    /**
     * Does nothing unless both the camera and its row are given.
     */
    public void openCameraAction(Camera camera, ListItem listItem) {
        if (camera != null && listItem != null) {
            if ((CameraPagerFragment) getParentFragment() != null) {
                ((CameraPagerFragment) getParentFragment()).openCameraFragment(camera, listItem);
            } else {
                CameraTabsFragment cameraTabsFragment = CameraTabsFragment.newInstance(camera, listItem);

                if (getActivity() instanceof FragmentTabsActivity) {
                    ((FragmentTabsActivity) getActivity()).addFragment(cameraTabsFragment, true);
                }
            }


        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get tracker.
        EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
        // Set screen name.
        tracker.set("&cd", "CamerasPhoneFragment");

        // Send a screen view.
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Cancelling and nulling both tasks makes updateCameras skip every later call until onResume
     * creates new tasks.
     */
    @Override
    public void onStop() {

        if (locationsTask != null) {
            locationsTask.cancel(true);
            locationsTask = null;
        }
        if (groupsTask != null) {

            groupsTask.cancel(true);
            groupsTask = null;
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        filter = getCameraManager().getSearchText();
        // Both tasks are created before the receiver is registered and before updateCameras runs,
        // since updateCameras only starts work while at least one task object exists.
        locationsTask = new LoadLocationsTask();
        groupsTask = new GroupCamerasTask();

        ((FragmentTabsActivity) activity).setBackPressListener((FragmentTabsActivity.BackPressListener) null);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalvarix.android.utilities.CamerasService.LIVE_CAMERAS");
        intentFilter.addAction("com.dalvarix.android.utilities.CamerasService.ERROR");
        intentFilter.addAction("com.dalvarix.android.utilities.CamerasService.MY_CAMERAS_STATE");
        intentFilter.addAction("com.dalvarix.android.utilities.CamerasService.UPDATE_CAMERAS_LIST");

        activity.registerReceiver(receiver, intentFilter);

        // Recording mode always reuses the manager's cameras and never starts the service here.
        if (mode == CameraListType.RECORDING_CAMERAS) {
            updateCameras(getCameraManager().getCameras(), getCameraManager().getSelectedCameras(), filter);
        } else {

            // If a fresh load was requested and not yet answered, it is requested again; otherwise
            // cached cameras are reused, and the service is started only when none are held.
            if (((FragmentTabsActivity) getActivity()).isActive()) {
                CamerasService.resetCache();
                activity.startService(new Intent(activity, CamerasService.class).putExtra("mode", mode.getLabel()));
                showProgressBar();
            } else {
                if (getCameraManager().getCameras() != null) {
                    updateCameras(getCameraManager().getCameras(), getCameraManager().getSelectedCameras(), filter);
                } else {
                    ((FragmentTabsActivity) getActivity()).setActive(true);
                    CamerasService.resetCache();
                    activity.startService(new Intent(activity, CamerasService.class).putExtra("mode", mode.getLabel()));
                    showProgressBar();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here so the adapter built on the next resume can restore the open groups.
        saveExpandedState(cameraList, mode, modeSelection);
        ((FragmentTabsActivity) activity).setBackPressListener((FragmentTabsActivity.BackPressListener) null);
        // Unregistering a receiver that is not registered throws, so the error is logged instead
        // of ending the pause.
        try {
            if (receiver != null) {
                activity.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Log.e("CameraPhoneFrag", e.getMessage());
        }

        // The adapter's listeners are cleared so it can no longer call back into this fragment.
        if (adapter != null) {
            adapter.setChildListener(null);
            adapter.setModeListener(null);
            adapter = null;
        }
    }

    /**
     * Runs in the background and groups cameras by the location they sit in, then builds the
     * location adapter on the UI thread.
     */
    private class LoadLocationsTask extends AsyncTask<ArrayList<ListItem>, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(ArrayList<ListItem>... params) {

            if (isCancelled()) {
                return false;
            }

            if (tabsActivity != null) {

                // The loop below reads allItems, groupIdsWithCameras and filteredCameras, which
                // updateCameras cleared just before, so they hold only what this call puts there.
                setItems(tabsActivity.cameraItems, true, filter, true);

                locationCameras = new HashMap<String, List<Camera>>();
                ArrayList<Camera> locationCams = new ArrayList<Camera>();
                sortedItems = new ArrayList<>();

                // For each location, cameras are collected by matching their folder id to the
                // location id. Example: locations A and B, cameras c1 and c2 in A and c3 in folder
                // C: A gets [c1, c2], B is skipped, and c3 appears under no header.
                for (int i = 0; i < allItems.size(); i++) {
                    locationCams.clear();
                    String locationId = allItems.get(i).getId();

                    if (groupIdsWithCameras.contains(locationId)) {
                        for (int j = 0; j < filteredCameras.size(); j++) {
                            if (((Camera) filteredCameras.get(j)).getFolderId().equals(locationId)) {
                                locationCams.add((Camera) filteredCameras.get(j));
                            }
                        }
                    }

                    if (locationCams.size() > 0 == true) {
                        sortedItems.add((AlarmZone) allItems.get(i));
                        // locationCams is reused for every location, so a copy is stored; storing
                        // the buffer itself would leave every map entry pointing at one list that
                        // is cleared on the next pass.
                        Collections.sort(locationCams, new CameraNameComparator());
                        ArrayList<Camera> tempCams = new ArrayList<Camera>();
                        tempCams.addAll(locationCams);
                        locationCameras.put(locationId, tempCams);
                        locationCams.clear();
                    }
                }

                // Headers are sorted by name only after all are collected; cameras were already
                // sorted per location.
                Collections.sort(sortedItems, new GroupNameComparator());
            } else {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {

                // Results from a task cancelled in onStop are dropped rather than bound to the
                // list.
                if (isCancelled() == false) {
                    if (result) {
                        setupAdapter();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs in the background and builds one header per camera group, holding the group's cameras
     * that pass the current filter.
     */
    private class GroupCamerasTask extends AsyncTask<ArrayList<ListItem>, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(ArrayList<ListItem>... params) {
            if (isCancelled()) {
                return false;
            }

            if (tabsActivity == null && params == null && tabsActivity.filteredCameraItems == null) {
                return false;
            }

            stale = false;

            // The filtered camera list is only rebuilt when empty, so an existing filtered list is
            // reused.
            if (filteredCameras == null || filteredCameras.size() == 0) {
                filterCameras(tabsActivity.cameraItems, true, filter, true);
            }

            groupedItems = new ArrayList<ListItem>();
            groupedCameras = new HashMap<String, List<Camera>>();

            if (tabsActivity.filteredCameraItems != null) {
                for (int i = 0; i < tabsActivity.filteredCameraItems.size(); i++) {
                    CameraGroup camGroup = (CameraGroup) tabsActivity.filteredCameraItems.get(i);
                    // Groups with no ids are skipped, and so is every group when no camera passed
                    // the filter.
                    if (camGroup != null && camGroup.getCameraIds().size() > 0 && filteredCameras.size() > 0) {
                        ArrayList<Camera> groupCams = new ArrayList<Camera>();

                        // Each id takes the first camera with that id and stops searching. Ids
                        // with no match are skipped, and an id listed twice adds its camera twice.
                        // Example: ids ["5", "9"] with only camera 9 filtered in gives [camera 9].
                        for (String camId : camGroup.getCameraIds()) {

                            for (ListItem listItem : filteredCameras) {

                                if (camId.equals(listItem.getId())) {
                                    groupCams.add((Camera) listItem);
                                    break;
                                }
                            }
                        }

                        // Groups with no matching camera get no header; kept groups stay in the
                        // order of the activity's list, since only the cameras are sorted.
                        if (groupCams.size() > 0 == true) {
                            Collections.sort(groupCams, new CameraNameComparator());
                            ArrayList<Camera> tempCams = new ArrayList<Camera>();
                            tempCams.addAll(groupCams);
                            groupedCameras.put(camGroup.getCameraGroupId(), tempCams);
                            groupCams.clear();
                            groupedItems.add(camGroup);
                        }
                    }
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (!isCancelled() && result) {
                    saveExpandedState(cameraList, mode, modeSelection);
                    // Unlike setupAdapter, this adapter gets an empty selection list and the
                    // activity's record states, and no session camera is opened afterwards.
                    adapter = new ExpandableCameraAdapter(activity, groupedItems, groupedCameras, mode, modeSelection, getCameraManager().getLoginState(), ((FragmentTabsActivity) getActivity()).showTiles, null, getCameraManager(), new ArrayList<Camera>(), ((FragmentTabsActivity) getActivity()).cameraRecordStates);
                    adapter.setChildListener(LiveCamerasFragment.this);
                    adapter.setModeListener(LiveCamerasFragment.this);

                    cameraList.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                    restoreExpandedState(cameraList, mode, modeSelection);
                    hideEmptyViews();
                    hideProgressBar();
                    // The empty message here is chosen from the group list and the filter text,
                    // not from the camera list.
                    updateGroupsEmptyState(groupedItems, filter);

                    hideProgressBar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
