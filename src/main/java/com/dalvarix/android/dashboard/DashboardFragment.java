/*
 * Runs a dashboard screen with a zones panel, a camera list and, when the account may view footage
 * or the app is in demo mode, a panel of recent alarm events. onResume builds the panels,
 * registers a receiver for CamerasService broadcasts and schedules a 20-second refresh that
 * restarts that service; camera broadcasts reach setCameras, which copies the lists onto the host
 * FragmentTabsActivity and starts RefreshCamerasTask. That task sorts and counts cameras in the
 * background, then fills the zone and camera panels and either re-sorts alarms already held by the
 * activity or starts a RecordingEventLoader whose onEventsLoaded callback runs EventSortTask.
 * EventSortTask buckets alarms by type into the events panel and stores the shown alarms on the
 * activity for the next resume. onPause unregisters the receiver and clears the handler, and
 * onDestroy cancels both tasks.
 */
package com.dalvarix.android.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.RecordingListFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.camera.controls.CameraTabsFragment;
import com.dalvarix.android.dialog.AutoCloseDialog;
import com.dalvarix.android.dialog.ResizableDialog;
import com.dalvarix.android.model.AccountDetails;
import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.FirmwareBrandSet;
import com.dalvarix.android.model.FirmwareLookup;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.PreferredFirmwareSet;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.AlarmEventType;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.ui.cam.dialog.CameraStreamDialog;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.EventTimeComparator;
import com.dalvarix.android.utilities.RecordingEventLoader;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Fields such as filteredCameras, allItems, groupIdsWithCameras and expandedIds come from
 * CameraListFragment. onCreate casts the host activity to FragmentTabsActivity, so attaching this
 * fragment to any other activity fails there.
 */
public class DashboardFragment extends CameraListFragment
        implements ZoneModesView.ZoneModeListener, ResizableDialog.DismissCallback, AutoCloseDialog.CloseListener, RecordingListFragment.LiveStreamListener, RecordingEventLoader.EventsListener {

    /**
     * Cached in onCreate and used by the receiver, dialogs and server calls; the error branch of
     * the receiver checks it for null first.
     */
    private FragmentActivity activity;

    private ZoneModesView zonesPanel;

    /**
     * Stays null unless the account has footage rights or the data mode is demo (see onResume), so
     * every use checks it for null.
     */
    private DashboardEventsPanel allCamerasPanel;

    private CameraGroupsView cameraListPanel;
    private LayoutInflater layoutInflater;
    private View rootView;
    private ProgressBar progressBar;
    private CameraListType cameraType;

    private RefreshCamerasTask refreshTask;

    private Handler handler;

    /**
     * Length of the tap debounce in openAlarm; because the flag below is static, one debounce
     * window is shared by every instance of this fragment.
     */
    static private int actionDelayMs = 1500;
    private static boolean actionInProgress = false;
    private View.OnClickListener cameraClickListener;
    private View.OnClickListener cameraSettingsListener;
    private View.OnClickListener alarmClickListener;

    /**
     * Unsorted alarm input for EventSortTask, filled either by cloning the activity's list or from
     * onEventsLoaded.
     */
    private ArrayList<AlarmEventData> allAlarms;
    private ArrayList<AlarmEventData> tripwireAlarms;
    private ArrayList<AlarmEventData> motionAlarms;
    private ArrayList<AlarmEventData> audioAlarms;
    private ArrayList<AlarmEventData> pirAlarms;
    /**
     * Union of the four per-type lists, in sorted order, written back to the activity so a later
     * resume can reuse it without reloading.
     */
    private ArrayList<AlarmEventData> displayedAlarms;
    /**
     * Both maps are rebuilt by EventSortTask and keyed by camera id; firmwareByCamera maps each id
     * to the AlarmZone found from that camera's folder id, which may be null.
     */
    private HashMap<String, Camera> camerasById;
    private HashMap<String, AlarmZone> firmwareByCamera;
    private EventSortTask sortTask;
    private RecordingEventLoader cameraLoader;

    private final int refreshIntervalMs = 20000; //20 seconds

    int pendingTasks = 0;
    /**
     * Set in onResume when the activity already holds alarms, and consumed once by
     * RefreshCamerasTask.onPostExecute to choose refreshAlarms over a fresh load.
     */
    private boolean reloadAlarms = false;

    /**
     * The receiver and the refresh runnable are created once here, so onResume and onPause
     * register and remove the same instances each time.
     */
    public DashboardFragment() {
        cameraReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A connection failure reported by the service shows an error dialog and hides the
                // spinner that a pending load may have left visible.
                if (action.equals("com.dalvarix.android.utilities.CamerasService.ERROR")) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new LoadingDialog(activity.getString(R.string.Error), activity.getString(R.string.Alert_CouldNotConnectToServer_Message))
                                        .show(activity);

                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                } else if (action.equals("com.dalvarix.android.utilities.CamerasService.LIVE_CAMERAS")
                        || action.equals("com.dalvarix.android.utilities.CamerasService.DEMO_CAMERAS")) {
                    // Camera list results restart the pipeline: setCameras receives the manager's
                    // full and selected lists, which become the activity's cameraItems and
                    // filteredCameraItems.
                    final FragmentTabsActivity act = (FragmentTabsActivity) getActivity();
                    FragmentTabsActivity.setActive(false);

                    setCameras(getCameraManager().getCameras(),
                            getCameraManager().getSelectedCameras(), "");

                } else if (action.equals("com.dalvarix.android.utilities.CamerasService.MY_CAMERAS_STATE")) {
                    // A state-only update repaints the camera list from the current
                    // filteredCameras without re-sorting cameras or reloading alarms.
                    if (cameraListPanel != null) {
                        cameraListPanel.setCameras((List) filteredCameras);
                    }
                }
            }
        };

        // Each run asks CamerasService to update cameras and then reposts itself, so the single
        // post in onResume keeps a 20-second cycle going until onPause clears the handler.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                getActivity().startService(new Intent(getActivity(), CamerasService.class)
                        .putExtra("mode", "update_cameras"));
                handler.postDelayed(this, refreshIntervalMs);
            }
        };
    }

    /**
     * Runs on the RefreshCamerasTask worker thread. It counts the cameras with CLVR enabled, PIR
     * and audio, and does nothing when the list is null or empty.
     */
    private void updateCameraStatus() {
        int pirCount, soundCount, activeCount;
        pirCount = soundCount = activeCount = 0;
        if (filteredCameras != null && filteredCameras.size() > 0) {
            for (ListItem item : filteredCameras) {
                Camera camera = (Camera) item;

                if (camera.isClvrEnabled()) {
                    activeCount++;
                }

                pirCount = (camera.hasPirOnCamera() ? pirCount + 1 : pirCount);
                soundCount = (camera.hasAudioOnCamera() ? soundCount + 1 : soundCount);
            }

            // The events panel only exists when alarms can be shown
            if (allCamerasPanel != null) {
                allCamerasPanel.setPirVisible(pirCount > 0);
                allCamerasPanel.setSoundVisible(soundCount > 0);

                // Example with 5 cameras: 5 enabled gives ALL_CAMERAS, 2 gives SOME_CAMERAS, and 0
                // gives NO_ONE_CAMERAS.
                if (activeCount == filteredCameras.size()) {
                    allCamerasPanel.setCameraScope(DashboardEventsPanel.CameraScope.ALL_CAMERAS);
                } else if (activeCount < filteredCameras.size() && activeCount > 0) {
                    allCamerasPanel.setCameraScope(DashboardEventsPanel.CameraScope.SOME_CAMERAS);
                } else {
                    allCamerasPanel.setCameraScope(DashboardEventsPanel.CameraScope.NO_ONE_CAMERAS);
                }
            }
        }
    }

    /**
     * This method picks one of three paths. With no cameras it shows empty panels. If the activity
     * already holds alarms, they are re-sorted. Otherwise alarms are loaded from the server
     * through the loader.
     */
    private void refreshAlarms() {
        if (filteredCameras.size() > 0) {
            ArrayList<AlarmEventData> hc = ((FragmentTabsActivity) getActivity()).getCameraList();
            if (hc != null && hc.size() > 0) {
                // The sort task sorts allAlarms in place. Working on a shallow clone keeps the
                // activity's list in its stored order until setCameraList replaces it.
                allAlarms = (ArrayList<AlarmEventData>) hc.clone();
                startSortAlarms();
            } else {
                startCameraLoader();
            }
        } else {
            showAlarmsPanels();
        }
    }

    private void startSortAlarms() {
        sortTask = new EventSortTask();
        sortTask.execute();
    }

    /**
     * The loader gets the current filteredCameras; its results come back through onEventsLoaded,
     * which starts EventSortTask.
     */
    private void startCameraLoader() {

        if (filteredCameras.size() > 0) {
            cameraLoader = new RecordingEventLoader(activity, getCameraManager(), (ArrayList) filteredCameras, null);
            cameraLoader.setListener(null);
            cameraLoader.setListener(this);
            cameraLoader.start();
        } else {
            showAlarmsPanels();
        }
    }

    /**
     * A camera with id "0" is ignored, and so is a camera whose folder id matches no group.
     * Tablets open the live stream in a dialog, while phones push a CameraTabsFragment onto the
     * activity.
     */
    private void openCamera(final Camera camera) {
        if (camera != null && !camera.getId().equals("0")) {
            final AlarmZone camerasList = (AlarmZone) findGroupById(camera.getFolderId());

            if (camerasList != null) {
                if (CameraManager.isTablet()) {
                    new CameraStreamDialog(camera, camerasList)
                            .show(activity.getSupportFragmentManager(), "dialog_container_open_live_dashboard");
                } else {
                    CameraTabsFragment fragment = CameraTabsFragment
                            .newInstance(camera, camerasList);

                    if ((getActivity()) instanceof FragmentTabsActivity) {
                        ((FragmentTabsActivity) (getActivity()))
                                .addFragment(fragment, true);
                    }
                }
            }
        }
    }

    /**
     * Debounce: the first tap sets the flag and a delayed post clears it 1500 ms later; taps in
     * between are ignored. That post uses its own Handler, so onPause clearing the fragment's
     * handler does not leave the flag stuck.
     */
    private void openAlarm(AlarmEventData alarm) {
        if (!actionInProgress) {
            actionInProgress = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionInProgress = false;
                }
            }, actionDelayMs);

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The alarm's sequence value is used as the camera id for the lookup, converted to a
            // string to match the ids in the list.
            int cameraId = alarm.getSequence();
            Camera camera = findCameraById(String.valueOf(cameraId));

            // The recording fragment is not added to a fragment manager here. It runs standalone
            // with this fragment's progress bar, and onLiveStreamRequested below hides that bar
            // and opens the camera.
            RecordingListFragment fragment = RecordingListFragment.newInstance(camera);
            fragment.setSelectionListener(null);
            fragment.setLiveStreamListener(this);
            fragment.initStandalone(getCameraManager(), progressBar);
            fragment.selectedEvent = alarm;
            fragment.loadEvents((FragmentTabsActivity) getActivity());
        }
    }

    /**
     * Only cameras whose brand is exactly "CloudCamera" are compared. A camera is skipped when
     * either its firmware or the preferred version is null. The first mismatch shows one alert and
     * ends the loop, so a call shows at most one alert.
     */
    private void checkFirmwareUpgrade(FirmwareLookup fwLookup) {
        List<ListItem> cams = getCameraManager().getCameras();
        for (ListItem item : cams) {
            if (item instanceof Camera) {
                Camera camera = (Camera) item;
                // only cloud cameras are checked
                if (!"CloudCamera".equals(camera.getBrand())) {
                    continue;
                }
                String cameraFwVersion = camera.getFirmware();
                String preferredVersion = fwLookup.getFirmware(camera.getBrand(), camera.getModel());
                if (cameraFwVersion != null && preferredVersion != null && !cameraFwVersion.equals(preferredVersion)) {
                    showFirmwareUpgradeAlert();
                    break;
                }
            }
        }
    }

    /**
     * Used when there are no cameras. The panel gets four new empty lists, while camerasById and
     * firmwareByCamera keep whatever an earlier sort left, possibly null.
     */
    private void showAlarmsPanels() {
        tripwireAlarms = new ArrayList<AlarmEventData>();
        motionAlarms = new ArrayList<AlarmEventData>();
        audioAlarms = new ArrayList<AlarmEventData>();
        pirAlarms = new ArrayList<AlarmEventData>();

        if (allCamerasPanel != null) {
            allCamerasPanel.setData(
                    this.getCameraManager().getAccountInfo().hasAccess(filteredCameras),
                    tripwireAlarms,
                    motionAlarms,
                    audioAlarms,
                    pirAlarms,
                    camerasById,
                    firmwareByCamera
            );
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The preferred firmware versions are fetched asynchronously. An error status is only logged,
     * and success builds a FirmwareLookup from the response and runs checkFirmwareUpgrade against
     * the manager's cameras.
     */
    private void fetchFirmwareInfo() {
        ServerCallTask fwGetTask = new ServerCallTask
                (activity, "api/camera/", "getPreferredFirmwareVersion", getCameraManager().getUserParams(), "");

        fwGetTask.setResponseListener(
                new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (status.hasError()) {
                            Log.e("DashboardFragment", "onComplete: " + status.getError());
                        } else {
                            HashMap<String, Object> buffer = new HashMap<String, Object>();
                            PreferredFirmwareSet fwSets = new PreferredFirmwareSet(status.asElement());
                            List<FirmwareBrandSet> briefSets = fwSets.getFirmwareSets();
                            FirmwareLookup fwSetLookup = new FirmwareLookup(briefSets);
                            checkFirmwareUpgrade(fwSetLookup);
                        }
                    }
                });
        fwGetTask.execute();
    }

    private void showFirmwareUpgradeAlert() {
        new LoadingDialog(getString(R.string.Alert_FirmwareUpgradeAvailable_Title), getString(R.string.Alert_FirmwareUpgradeAvailable_Message)).show(getActivity());
    }

    /**
     * Reached from onZoneModeSelected, which only gets a listener on tablets; a null zone opens
     * nothing.
     */
    private void showModeSelectionDialog(AlarmZone newImage) {
        if (newImage != null) {
            AutoCloseDialog dialog = new AutoCloseDialog(newImage);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "dialog_container_select_mode");
        }
    }

    private BroadcastReceiver cameraReceiver;

    /**
     * Handles a pending session key. Without footage rights the key is parsed as a numeric camera
     * id and the session id is cleared; a non-numeric key makes parseInt throw, and the try block
     * in RefreshCamerasTask.onPostExecute catches it. With footage rights the key goes to
     * handleCameraAlert.
     */
    private void openCameraByKey(String key) {
            if (!getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS)) {
                openCameraById(Integer.parseInt(key));
                getCameraManager().setSessionId("");
            } else {
                handleCameraAlert(key, progressBar, activity, this);
            }
    }
    private Runnable refreshRunnable;

    /**
     * Inflates the tablet or phone layout. In both, events views are hidden under the same rights
     * and demo condition that onResume uses to decide whether to create the events panel, so the
     * two stay in step.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (CameraManager.isTablet()) {
            rootView = inflater.inflate(R.layout.dashboard_fragment_tablet, container , false);

            FragmentTabsActivity act = (FragmentTabsActivity) getActivity();
            act.selectMenuItem(R.id.item_menu_dashboard);

            // The scroll views are looked up and null-checked because not every layout variant
            // need contain them.
            if ((ScrollView) rootView.findViewById(R.id.dashboard_scrollbar_zones) != null)
                ((ScrollView) rootView.findViewById(R.id.dashboard_scrollbar_zones)).setFillViewport(true);

            if (!getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) &&
                getCameraManager().dataMode != CameraListType.DEMO_CAMERAS) {
                rootView.findViewById(R.id.events_column_separator).setVisibility(View.GONE);
                rootView.findViewById(R.id.events_column).setVisibility(View.GONE);

            }else {
                if ( (ScrollView) rootView.findViewById(R.id.dashboard_scrollbar_zones_all) != null)
                ((ScrollView) rootView.findViewById(R.id.dashboard_scrollbar_zones_all)).setFillViewport(true);
            }

            if ((ScrollView) rootView.findViewById(R.id.dashboard_scrollbar_status_all) != null)
                ((ScrollView) rootView.findViewById(R.id.dashboard_scrollbar_status_all)).setFillViewport(true);

            // Account name
            if (getCameraManager().getAccountDetails() != null) {
                TextView textView = (TextView) rootView.findViewById(R.id.name_customer_dashboard);
                textView.setText(this.getResources().getString(R.string.WelcomeMessage, getCameraManager().getAccountDetails().getFirstName()));
            }

            // The add-camera block stays visible if either the plug-and-play or the manual add
            // right is present.
            if (!getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_PNP_CAMERA_RIGHTS) &&
                    !getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_MANUALLY_CAMERA_RIGHTS)) {
                rootView.findViewById(R.id.add_new_camera_block).setVisibility(View.GONE);
            }
        }
        else {
            rootView = inflater.inflate(R.layout.dashboard_fragment, container , false);

            setupHamburgerButton(rootView);

            if (!getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) &&
                !(getCameraManager().dataMode==CameraListType.DEMO_CAMERAS)) {
                rootView.findViewById(R.id.events_block).setVisibility(View.GONE);
            }
        }
        // Both layouts supply this progress bar, which the panels, tasks and dialogs share.
        progressBar = (ProgressBar) rootView.findViewById(R.id.top_bar_progress_bar);

        // Kept for the panels that onResume builds, since they inflate their own rows.
        this.layoutInflater = inflater;
        return rootView;
    }

    /**
     * After a dialog closes, the zones panel starts the cameras service again so the dashboard can
     * pick up any changes through the receiver.
     */
    @Override
    public void onDismissed() {
        zonesPanel.startCamerasService();
    }

    /**
     * Caches the activity and its current tab type before any view exists; onResume passes
     * cameraType on to both panels.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        FragmentTabsActivity act = (FragmentTabsActivity)activity;
        cameraType = act.currentTab;
    }

    @Override
    public void onZoneModeSelected(AlarmZone zone) {
        showModeSelectionDialog(zone);
    }

    /**
     * A null camera list does nothing. The lists are copied into new ArrayLists on the activity,
     * and a null filtered list is stored as null. The refresh task then reads cameraItems from the
     * activity, not these arguments.
     */
    public void setCameras(ArrayList<ListItem> cameras,
                           ArrayList<ListItem> filteredCameras, String groupIps) {

        if (cameras != null) {
            ((FragmentTabsActivity) getActivity()).cameraItems = new ArrayList<ListItem>(cameras);

            if (filteredCameras != null) {
                ((FragmentTabsActivity) getActivity()).filteredCameraItems = new ArrayList<ListItem>(filteredCameras);
            } else {
                ((FragmentTabsActivity) getActivity()).filteredCameraItems = null;
            }

            refreshTask = new RefreshCamerasTask();
            refreshTask.execute();
        }
    }

    /**
     * The existing list object is reused when present. A null or empty result still starts the
     * sort task, which hides the progress bar when it finishes.
     */
    @Override
    public void onEventsLoaded(boolean success, ArrayList<AlarmEventData> newCameraList) {
        if (allAlarms == null) {
            allAlarms = new ArrayList<AlarmEventData>();
        }else {
            allAlarms.clear();
        }
        if (newCameraList != null && newCameraList.size() > 0) {
            allAlarms.addAll(newCameraList);
        }
        startSortAlarms();
    }

    /**
     * The spinner shown in openAlarm is hidden before the camera is opened by its numeric id.
     */
    @Override
    public void onLiveStreamRequested(String cameraId) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        openCameraById(Integer.parseInt(cameraId));
    }

    /**
     * When account details are missing, they are fetched, saved on the manager and then used for
     * the greeting. Otherwise the cached first name is used directly. Any exception is printed and
     * sent to the analytics tracker as a non-fatal exception.
     */
    public void updateWelcomeMessage() {
        try {
            if (getCameraManager() != null) {
                if (getCameraManager().getAccountDetails() == null) {

                    ServerCallTask task = new ServerCallTask(activity, "api/account/", "getAccountDetails", getCameraManager().getUserParams(), "");
                    task.setResponseListener(
                            new ServerCallTask.ResponseListener() {
                                public void onResponse(Response response, ResponseStatus status) {

                                    // The greeting is only updated when the response contains an
                                    // AccountDetails element.
                                    if (status.asElement().findChild("AccountDetails") != null) {
                                        getCameraManager().saveAccountDetails(new AccountDetails(status.asElement()));

                                        TextView textView = (TextView) rootView.findViewById(R.id.name_customer_dashboard);
                                        textView.setText(DashboardFragment.this.getResources().getString(R.string.WelcomeMessage, getCameraManager().getAccountDetails().getFirstName()));
                                    }

                                }
                            });

                    task.execute();
                } else {
                    TextView textView = (TextView) rootView.findViewById(R.id.name_customer_dashboard);
                    textView.setText(this.getResources().getString(R.string.WelcomeMessage, getCameraManager().getAccountDetails().getFirstName()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            CameraManager.getTracker().send(MapBuilder.createException(new StandardExceptionParser(activity, null)
                    .getDescription(Thread.currentThread().getName(), e), false).build());
        }
    }

    /**
     * The numeric id is turned back into a string because findCameraById looks cameras up by
     * string id.
     */
    public void openCameraById(int position) {
        openCamera(findCameraById(String.valueOf(position)));
    }

    /**
     * Only the two AsyncTasks are cancelled here; the event loader is cancelled earlier in
     * onPause.
     */
    @Override
    public void onDestroy() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (sortTask != null) {
            sortTask.cancel(true);
            sortTask = null;
        }

        super.onDestroy();
    }

    /**
     * The background step builds the id maps and buckets the alarms, then the UI step hands the
     * results to the events panel. It reads fields shared with the UI thread and does not lock
     * them.
     */
    class EventSortTask extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... params) {
            try {
                if (isCancelled()) return false;

                if (allAlarms != null && allAlarms.size() > 0) {
                    camerasById = new HashMap<String, Camera>();
                    firmwareByCamera = new HashMap<String, AlarmZone>();
                    // Each filtered camera is mapped by id to itself and to the group found from
                    // its folder id. Cameras with the same id overwrite each other.
                    for (int i = 0; i < filteredCameras.size(); i++) {
                        if (i < filteredCameras.size()) {
                            camerasById.put(filteredCameras.get(i).getId(), (Camera) filteredCameras.get(i));
                            firmwareByCamera.put(filteredCameras.get(i).getId(), (AlarmZone) findGroupById(((Camera) filteredCameras.get(i)).getFolderId()));
                        }
                    }

                    if (allAlarms.size() > 0) {
                        // Sorting before bucketing means each capped list keeps the first alarms
                        // in EventTimeComparator order.
                        Collections.sort(allAlarms, new EventTimeComparator());
                        tripwireAlarms = new ArrayList<AlarmEventData>();
                        motionAlarms = new ArrayList<AlarmEventData>();
                        audioAlarms = new ArrayList<AlarmEventData>();
                        pirAlarms = new ArrayList<AlarmEventData>();
                        displayedAlarms = new ArrayList<AlarmEventData>();

                        for ( AlarmEventData alarm : allAlarms ) {
                            if ( alarm == null ) continue;
                            // Both motion sources go to motion; PIR and audio go to their own
                            // lists; CLVR tripwire and object-in-area events go to tripwire. Any
                            // other source is dropped and not shown.
                            if ( alarm.getSource() == AlarmEventType.EXTRA_ALARM_MOTION || alarm.getSource() == AlarmEventType.EXTRA_ALARM_MOTION2 ) {
                                // A list accepts an alarm while its size is 20 or less, and each
                                // accepted alarm also goes into displayedAlarms.
                                if ( motionAlarms.size() <= 20 ) {
                                    motionAlarms.add(alarm);
                                    displayedAlarms.add(alarm);
                                }
                            } else if ( alarm.getSource() == AlarmEventType.EXTRA_ALARM_PIR_MOTION ) {
                                if ( pirAlarms.size() <= 20 ) {
                                    pirAlarms.add(alarm);
                                    displayedAlarms.add(alarm);
                                }
                            } else if ( alarm.getSource() == AlarmEventType.EXTRA_ALARM_AUDIO_MOTION) {
                                if ( audioAlarms.size() <= 20 ) {
                                    audioAlarms.add(alarm);
                                    displayedAlarms.add(alarm);
                                }
                            } else if ( alarm.getSource() == AlarmEventType.EXTRA_CLVR_TRIPWIRE_EVENT
                                    || alarm.getSource() == AlarmEventType.EXTRA_CLVR_OBJECT_IN_AREA_EVENT) {
                                if ( tripwireAlarms.size() <= 20 ) {
                                    tripwireAlarms.add(alarm);
                                    displayedAlarms.add(alarm);
                                }
                            }
                            // The scan stops early only when all four lists hold exactly 20 at the
                            // same point; otherwise it reads every alarm.
                            if ( motionAlarms.size() == 20 && pirAlarms.size() == 20 && audioAlarms.size() == 20 && tripwireAlarms.size() == 20 )
                                break;
                        }
                        ((FragmentTabsActivity)DashboardFragment.this.getActivity()).setCameraList((ArrayList<AlarmEventData>)displayedAlarms);
                    }
                }
                // Returns true even when there were no alarms, so the UI step still hides the
                // spinner and refreshes the greeting.
                return true;
            } catch ( Exception e ) {
                Log.e("DashboardFragment", "onPostExecute: ", e);
            }

            return false;
        }

        /**
         * On success the panel receives the lists and maps. The progress bar is hidden whether or
         * not the background step succeeded.
         */
        protected void onPostExecute(final Boolean success) {
            try {
                if (isCancelled() && success) return;

                if ( !isCancelled() && success ) {
                    if ( allCamerasPanel != null ) {
                        allCamerasPanel.setData(
                                DashboardFragment.this.getCameraManager().getAccountInfo().hasAccess(filteredCameras),
                                tripwireAlarms,
                                motionAlarms,
                                audioAlarms,
                                pirAlarms,
                                camerasById,
                                firmwareByCamera
                        );
                    }
                }

                if ( progressBar != null ) {
                    progressBar.setVisibility(View.GONE);
                }

                if ( CameraManager.isTablet() ) {
                    updateWelcomeMessage();
                }
            } catch ( Exception e ) {
                Log.e("DashboardFragment", "onPostExecute: ", e);
            }
        }

    }

    /**
     * The background step rebuilds the item lists from the activity's cameraItems, updates the
     * camera counts and sorts allItems by group name. The UI step then fills the panels and starts
     * loading alarms.
     */
    class RefreshCamerasTask extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... params) {
            try {
                //Sort cameras //
                setItems(((FragmentTabsActivity) getActivity()).cameraItems, true, "", true);

                updateCameraStatus();

                Collections.sort(allItems, new GroupNameComparator());
                return true;
            } catch ( Exception e ) {
                Log.e("DashboardFragment", "onPostExecute: ", e);
            }

            return false;
        }

        protected void onPostExecute(final Boolean success) {
            try {
                // On cancel or failure the panels are not updated and no alarm loading starts.
                if (isCancelled() || !success) return;

                // A non-empty session id means a camera should open as soon as the list is ready.
                String skey = getCameraManager().getSessionId();
                if (!skey.isEmpty()) {
                    openCameraByKey(skey);
                }

                // Both panels are filled from the sorted lists produced in the background step.
                zonesPanel.setZones(allItems, filteredCameras, groupIdsWithCameras, expandedIds);

                cameraListPanel.setCameras((List) filteredCameras);

                if (allCamerasPanel != null) {
                    allCamerasPanel.applyVisibility();
                }

                // The flag is read here, after onResume has returned. onPostExecute runs on the
                // main thread after the resume work, so the flag set in onResume is already in
                // place.
                if ( reloadAlarms ) {
                    reloadAlarms = false;
                    refreshAlarms();
                }else {
                    startCameraLoader();
                }
            } catch ( Exception e ) {
                Log.e("DashboardFragment", "onPostExecute: ", e);
            }
        }
    }

    /**
     * The order of steps matters. The receiver is registered and the refresh is scheduled first,
     * then the click listeners and panels are built and the service is started. Only after that
     * does the pipeline run on cameras the manager already holds.
     */
    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalvarix.android.utilities.CamerasService.LIVE_CAMERAS");
        intentFilter.addAction("update_cameras");
        intentFilter.addAction("com.dalvarix.android.utilities.CamerasService.MY_CAMERAS_STATE");
        intentFilter.addAction("com.dalvarix.android.utilities.CamerasService.ERROR");
        activity.registerReceiver(cameraReceiver, intentFilter);
        handler = new Handler();
        handler.postDelayed(refreshRunnable, refreshIntervalMs);

        // Listeners //
        cameraClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (view.getTag() != null) {
                    openCamera((Camera) view.getTag());
                }
            }
        };
        cameraSettingsListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (view.getTag() != null) {
                    cameraListPanel.updateCamera((Camera) view.getTag());
                }
            }
        };
        // Alarm rows carry their AlarmEventData in the view tag.
        alarmClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                AlarmEventData alarm = (AlarmEventData) view.getTag();
                if (view.getTag() != null) {
                    openAlarm(alarm);
                }
            }
        };

        // Panels //
        zonesPanel = new ZoneModesView(rootView, activity, cameraType, (FragmentTabsActivity) getActivity(), progressBar, layoutInflater);
        cameraListPanel = new CameraGroupsView(rootView, activity, cameraType, (FragmentTabsActivity) getActivity(), progressBar, layoutInflater,
                getCameraManager(), cameraClickListener, cameraSettingsListener);

        // This is the same condition under which onCreateView keeps the events views visible.
        // Without it, allCamerasPanel stays null.
        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) ||
            getCameraManager().dataMode == CameraListType.DEMO_CAMERAS) {
            allCamerasPanel = new DashboardEventsPanel(rootView, (FragmentTabsActivity) getActivity(), layoutInflater, alarmClickListener);
        }

        if (CameraManager.isTablet()) {
            zonesPanel.setListener(this);
        }

        zonesPanel.startCamerasService();

        if (allCamerasPanel != null) {
            allCamerasPanel.setUpSections();
        }
        cameraListPanel.inflateGroups();

        // If cameras are already loaded, the pipeline starts at once instead of waiting for a
        // broadcast, and alarms held by the activity are reused.
        if (getCameraManager().getCameras() != null && getCameraManager().getCameras().size() > 0) {
            setCameras(getCameraManager().getCameras(), getCameraManager().getSelectedCameras(), "");
            if (((FragmentTabsActivity) getActivity()).getCameraList() != null && ((FragmentTabsActivity) getActivity()).getCameraList().size() > 0) {
                reloadAlarms = true;
            }
        }
        super.onResume();

        // The firmware check only runs for accounts that have the firmware upgrade overview
        // enabled.
        if (getCameraManager().getAccountInfo().hasFirmwareUpgradeOverview()) {
            fetchFirmwareInfo();
        }
    }

    /**
     * Undoes the work of onResume. Any exception, such as unregistering a receiver that is not
     * registered, is caught and printed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (cameraReceiver != null) {
                activity.unregisterReceiver(cameraReceiver);
            }

            if (handler != null) {
                handler.removeCallbacksAndMessages(refreshRunnable);
                // Passing null removes every pending callback and message on this handler, which
                // stops the refresh cycle.
                handler.removeCallbacksAndMessages(null);
            }

            if (CameraManager.isTablet()) {
                zonesPanel.setListener(null);
            }

            // Stops an alarm load that is still running.
            if (cameraLoader != null) {
                cameraLoader.cancelLoad();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
