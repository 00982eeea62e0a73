/*
 * Lists a camera's alarm events and, when one is tapped, finds and opens the recording that covers
 * that event's time. RecordingEventLoader fills the list through onEventsLoaded. A tap calls
 * loadEvents, which fetches the camera's recording intervals from the server. RecordingLoadTask
 * then picks the interval around the event, and playSelected may fetch server info before handing
 * the result to a listener, an ItemListDialog on tablets, or a RecordFragment on phones. The steps
 * pass state through shared fields: selectedEvent, recordings, selectedRecording and
 * useTimeOffset. List clicks are switched off while a lookup runs and switched back on by
 * hideProgressBar or the error paths. In standalone mode, set up by initStandalone, failures open
 * a dialog that can offer the live stream instead.
 */
package com.dalvarix.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.ItemListDialog;
import com.dalvarix.android.dialog.OneTextDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseElement;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.AlarmEventType;
import com.dalvarix.android.utilities.AppConstants;
import com.dalvarix.android.utilities.EventTimeComparator;
import com.dalvarix.android.utilities.RecordingEventLoader;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

public class RecordingListFragment extends CameraFragment implements RecordingEventLoader.EventsListener {

    private Camera camera;
    private CameraManager cameraManager2;
    private FragmentTabsActivity activity;
    /**
     * Set by the item click before loadEvents runs; RecordingLoadTask and playSelected read its
     * start time, so a lookup needs it to be non-null.
     */
    public AlarmEventData selectedEvent;
    private ArrayList<AlarmEventData> events;
    private ListView eventList;
    private ProgressBar progressBar;
    /**
     * Cleared at the start of each lookup and then replaced by the intervals parsed from the
     * server response; the same list is passed on to the player or dialog.
     */
    public ArrayList<RecordingInterval> recordings;
    public RecordingInterval selectedRecording;
    private TextView emptyText;
    /**
     * False after onCreateView and true after initStandalone; it decides whether failures open the
     * live-stream dialog or a plain LoadingDialog.
     */
    private boolean standalone;

    public interface LiveStreamListener {
        void onLiveStreamRequested(String cameraId);
    }
    /**
     * Called with the camera id when OK is pressed in the no-recordings dialog; if it is null, OK
     * only dismisses the dialog.
     */
    public LiveStreamListener liveStreamListener;

    public interface RecordingSelectionListener {
        void onRecordingSelected(Camera camera, ArrayList<RecordingInterval> recordings, RecordingInterval selectedRecording, ResponseElement serverInfo, Long seekStartTime);
    }
    /**
     * When set, showLiveDialog passes the chosen recording to it instead of opening an
     * ItemListDialog.
     */
    public RecordingSelectionListener selectionListener;

    /**
     * Holds the getRecordingsNew call so that onStop can cancel it.
     */
    private AsyncTask<Void, Void, Response> requestTask;
    private boolean hasPermission;
    /**
     * Defaults to true; when false, RecordingLoadTask never sets useTimeOffset, so playback always
     * seeks to the exact event start.
     */
    private boolean applyOffset = true;
    private RecordingEventLoader eventLoader;
    /**
     * Written by RecordingLoadTask in the background and read by playSelected after the task
     * finishes.
     */
    private boolean useTimeOffset;
    private RecordingLoadTask loadTask;

    /**
     * A null list, an empty list, or any exception thrown while showing the list all end in the
     * empty state, and only a non-empty list is shown.
     */
    private void setEvents(final ArrayList<AlarmEventData> events) {
        try {
            this.events = events;
            if (this.events != null) {
                if (this.events.size() == 0){
                    showEmptyState();
                } else {
                    showEvents();
                }
            } else  {
                showEmptyState();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showEmptyState();
        }
    }

    /**
     * Clicks are switched off first so a second tap cannot start a parallel lookup that would
     * overwrite selectedEvent; loadEvents(null) relies on activity having been set already.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            setItemClickEnabled(false);
            selectedEvent = events.get(position);
            loadEvents(null);
        }
    };

    public static RecordingListFragment newInstance(Camera camera) {
        RecordingListFragment fragment = new RecordingListFragment();
        fragment.setArguments(createArguments(camera));
        return fragment;
    }

    /**
     * The "Camera" key must match the one read back in onCreate and initStandalone.
     */
    public static Bundle createArguments(Camera camera) {
        Bundle args = new Bundle();
        args.putParcelable("Camera", camera);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.event_list_fragment, container, false);

        standalone = false;
        eventList = (ListView) view.findViewById(R.id.list_view_events);

        events = new ArrayList<AlarmEventData>();

        emptyText = (TextView) view.findViewById(R.id.not_events_text);

        // Tablets hide the separator and give the list side margins; activity was already set in
        // onCreate, which runs before onCreateView.
        if (CameraManager.isTablet()) {
            RelativeLayout separator = (RelativeLayout) view
                    .findViewById(R.id.separator_event_list);
            separator.setVisibility(View.GONE);
            RelativeLayout listLayout = (RelativeLayout) view.findViewById(R.id.calendar_canvas);
            LinearLayout.LayoutParams old_margins = (LinearLayout.LayoutParams) listLayout
                    .getLayoutParams();
            old_margins.setMargins(CameraManager.dpToPx(activity,
                    R.dimen.margin_last_lists), 0, CameraManager.dpToPx(activity,
                    R.dimen.margin_last_lists), 0);
            listLayout.setLayoutParams(old_margins);
        }

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar_event_list);
        return view;
    }

    /**
     * The title and message depend on standalone, and the button leads to the live stream; OK
     * dismisses first and only then calls liveStreamListener.
     */
    public void showNoRecordingsDialog() {
        final OneTextDialog noRecordingsDialog;
        if (standalone) {
            noRecordingsDialog = new OneTextDialog(activity,
                    activity.getResources().getString(
                            R.string.Error_Loading_Recording),
                    activity.getResources()
                            .getString(R.string.text_not_recordings_for_notification),
                    "",
                    activity.getResources().getString(R.string.CameraWizard_WatchLiveStream));
        } else {
            noRecordingsDialog = new OneTextDialog(activity,
                    activity.getResources().getString(
                            R.string.text_last_events),
                    activity.getResources()
                            .getString(R.string.text_not_recordings_for_events),
                    "",
                    activity.getResources().getString(R.string.CameraWizard_WatchLiveStream));
        }
        noRecordingsDialog.setOkListener(new OneTextDialog.OkListener() {
            public void onOk() {
                noRecordingsDialog.dismiss();
                if (liveStreamListener != null) {
                    liveStreamListener.onLiveStreamRequested(camera.getId());
                }
            }
        });
        noRecordingsDialog.show();
    }

    private EventAdapter eventAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (FragmentTabsActivity)getActivity();
        // The parcelled argument is read as a TreeNode and wrapped in a new Camera; the cast of
        // getActivity() means the host must be a FragmentTabsActivity.
        camera = new Camera((TreeNode) getArguments().getParcelable("Camera"));
        recordings = new ArrayList<RecordingInterval>();
        events = new ArrayList<AlarmEventData>();
        cameraManager2 = getCameraManager();
        hasPermission = false;
        eventLoader = new RecordingEventLoader(activity, cameraManager2, camera);
    }

    /**
     * Sets the fragment up for use without its normal list view and takes the progress bar from
     * the caller. No event loader is made here, so onResume creates one when it is still null.
     */
    public void initStandalone(CameraManager cameraManager, ProgressBar bar) {
        activity = (FragmentTabsActivity)getActivity();
        camera = new Camera((TreeNode) getArguments().getParcelable("Camera"));
        recordings = new ArrayList<RecordingInterval>();
        events = new ArrayList<AlarmEventData>();
        this.cameraManager2 = cameraManager;
        standalone = true;
        progressBar = bar;
    }

    /**
     * Despite its name, this requests the camera's recording intervals for the event in
     * selectedEvent. The argument is used only when activity is still null.
     */
    public void loadEvents(FragmentTabsActivity fragment) {
        if (activity == null) {
            activity = fragment;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        recordings.clear();

        // The user params are copied into a new map so that adding camera_id and mobile does not
        // change the map cameraManager2 returns.
        HashMap<String, String> params = new HashMap<String, String>(cameraManager2.getUserParams());
        params.put("camera_id", camera.getId());
        params.put("mobile", "yes");

        requestTask = new ServerCallTask(activity, "api/motrec/", "getRecordingsNew", params, "", 120000)
            .setResponseListener(new ServerCallTask.ResponseListener() {
                @Override
                public void onResponse(Response r, ResponseStatus status) {
                    try {
                        // Parsing uses the account's time zone. A missing "Recordings" child or
                        // any other parse error is thrown into the catch below and treated as
                        // having no recordings.
                        recordings = RecordingInterval.buildIntervals(status.asElement().findChild("Recordings"),
                                cameraManager2.getAccountInfo().getTimeZone(), false, cameraManager2);
                        // With no intervals there is nothing to match, so the user is told and the
                        // progress bar is hidden, which also turns clicks back on; otherwise the
                        // matching runs off the UI thread.
                        if (recordings.size() == 0) {
                            if (standalone) {
                                showNoRecordingsDialog();
                            } else {
                                new LoadingDialog(
                                            activity.getString(R.string.text_last_events),
                                            activity.getString(R.string.text_not_recordings_for_events))
                                        .show(activity);
                            }
                            hideProgressBar();
                        } else {
                            loadTask = new RecordingLoadTask();
                            loadTask.execute();
                        }
                    } catch (Exception e) {
                        if (standalone) {
                            showNoRecordingsDialog();
                        } else {
                            new LoadingDialog(activity.getString(R.string.text_last_events),
                                    activity.getString(R.string.text_not_recordings_for_events))
                                .show(activity);

                        }
                        hideProgressBar();
                    }
                }
            })
            .setErrorHandler(new ServerCallTask.ErrorHandler() {
                @Override
                public boolean handle(ResponseStatus status) {
                    // Clicks are turned back on here as well as inside hideProgressBar, so the
                    // list works again after a failed request.
                    setItemClickEnabled(true);
                    new LoadingDialog(activity.getString(R.string.text_last_events),
                            activity.getString(R.string.text_not_recordings_for_events))
                            .show(activity);
                    hideProgressBar();
                    return true;
                }
            })
            .execute();
    }

    /**
     * Matches selectedEvent to an interval in list order, and the first interval that qualifies
     * wins.
     */
    private class RecordingLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                useTimeOffset = false;
                long time = selectedEvent.getStartTime();

                selectedRecording = null;
                try {
                    // Take the recording that covers the event time, or an open-ended one started before it
                    for (RecordingInterval recording : recordings) {
                        if ((recording.getStartMillis() <= time)
                                && (recording.getEndMillis() >= time)) {
                            if (applyOffset) {
                                if (recording.getStartMillis() <= time - AppConstants.maxDelayMs) {
                                    useTimeOffset = true;
                                }
                            }
                            selectedRecording = recording;
                            break;
                        } else if (recording.getStartMillis() <= time) {
                            if (recording.getEndMillis() == 0) {
                                selectedRecording = recording;
                                break;
                            }
                        }
                    }
                    // No interval matched, so false is returned and onPostExecute shows the
                    // no-recordings message.
                    if (selectedRecording == null) {
                        setItemClickEnabled(true);
                        return false;
                    }
                } catch (Exception e) {
                    setItemClickEnabled(true);
                    e.printStackTrace();
                    return false;
                }
            } else {
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (!isCancelled()) {
                    if (success) {
                        playSelected();
                    } else {
                        if (standalone) {
                            showNoRecordingsDialog();
                        } else {
                            if (selectedRecording != null) {
                                new LoadingDialog(
                                        activity.getString(R.string.last_events_dahua_cameras),
                                        activity.getString(R.string.text_not_recordings))
                                    .show(activity);
                            } else {
                                new LoadingDialog(
                                        activity.getString(R.string.last_events_dahua_cameras),
                                        activity.getString(R.string.text_not_recordings_for_events))
                                    .show(activity);
                            }
                        }
                        hideProgressBar();
                    }
                } else {
                    setItemClickEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                setItemClickEnabled(true);
            }
        }
    }

    /**
     * The seek point starts maxDelayMs before the event only when the matched interval began at
     * least that long before it; otherwise playback starts at the event itself.
     */
    private void playSelected() {
        long seekTime;
        if (useTimeOffset) {
            seekTime = selectedEvent.getStartTime() - AppConstants.maxDelayMs;
        } else {
            seekTime = selectedEvent.getStartTime();
        }
        if (selectedRecording != null) {
            String serverID = selectedRecording.getServer();
            // Server info is fetched only when the interval names a server; otherwise null is
            // passed on and the device type decides where the recording opens.
            if (serverID != null) {
                fetchServerInfo(seekTime, serverID);
            } else if (CameraManager.isTablet()) {
                showLiveDialog(null, seekTime);
            } else {
                showRecordingDialog(null, seekTime);
            }
        }
    }

    /**
     * Looks up the "ServerInfo" element for the recording's server and then opens the recording.
     */
    private void fetchServerInfo(final Long seekStartTime, String serverID) {
        HashMap<String, String> params = new HashMap<String, String>(cameraManager2.getUserParams());
        params.put("server_id", serverID);

        new ServerCallTask(activity, "api/account/", "getServerInfo", params, "")
                .setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response r, ResponseStatus status) {
                        ResponseElement serverInfo = null;
                        try {
                            // If parsing fails, the user is told and the progress bar is hidden,
                            // but the code after the catch still runs and opens the recording with
                            // serverInfo left null.
                            serverInfo = new ResponseElement(status.asElement().findChild("ServerInfo"));
                        } catch (Exception e) {
                            new LoadingDialog(activity.getString(R.string.text_last_events),
                                    activity.getString(R.string.text_not_recordings))
                                    .show(activity);
                            hideProgressBar();
                        }
                        if (CameraManager.isTablet()) {
                            showLiveDialog(serverInfo, seekStartTime);
                        } else {
                            showRecordingDialog(serverInfo, seekStartTime);
                        }
                    }
                })
                .setErrorHandler(new ServerCallTask.ErrorHandler() {
                        // Only hides the progress bar, which also turns clicks back on; no message
                        // is shown here and nothing is opened.
                        @Override
                        public boolean handle(ResponseStatus status) {
                            hideProgressBar();
                            return true;
                        }
                    })
                .execute();
    }

    /**
     * Used on tablets. A registered selectionListener takes over the result; otherwise an
     * ItemListDialog is shown with the same data.
     */
    private void showLiveDialog(ResponseElement serverInfo, Long seekStartTime) {
        if (selectionListener != null) {
            selectionListener.onRecordingSelected(camera, recordings, selectedRecording, serverInfo, seekStartTime);
        } else {
            ItemListDialog dialog = new ItemListDialog();
            dialog.setData(camera, recordings, selectedRecording, serverInfo, seekStartTime);
            dialog.show(activity.getSupportFragmentManager(), "dialog_container_last_recording");
            setItemClickEnabled(true);
        }
        hideProgressBar();
    }

    /**
     * Used on phones. The RecordFragment is added only when activity is non-null, since instanceof
     * is false for null and the field's type already matches.
     */
    private void showRecordingDialog(ResponseElement serverInfo, Long seekStartTime) {
        RecordFragment detail = RecordFragment.newInstance(camera, recordings,
                selectedRecording, serverInfo, seekStartTime);
        if (activity instanceof FragmentTabsActivity) {
            activity.addFragment(detail, true);
        }
        setItemClickEnabled(true);
    }

    /**
     * The results come back later through onEventsLoaded.
     */
    private void startLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        eventLoader.start();
    }

    private void showEvents() {
        // Sorting changes the field's list in place, and the adapter is built on that same list,
        // so the rows follow the comparator's order.
        Collections.sort(events, new EventTimeComparator());

        eventAdapter = new EventAdapter(activity, R.layout.event_list_item, events, cameraManager2.getAccountInfo().getTimeZone());
        eventList.setAdapter(eventAdapter);
        eventList.setOnItemClickListener(itemClickListener);
        eventList.setVisibility(View.VISIBLE);
        hideProgressBar();
        emptyText.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        if (standalone) {
            showNoRecordingsDialog();
        }
        eventList.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        hideProgressBar();
    }

    /**
     * Every path that ends here also turns list clicks back on.
     */
    private void hideProgressBar() {
        setItemClickEnabled(true);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Draws each event as one row, with an icon chosen by the event's source type and a date and
     * time shown in the account's time zone.
     */
    public class EventAdapter extends ArrayAdapter<AlarmEventData> {

        float density = 1.5f;
        Context context;
        private DateFormat dateFormat;
        private DateFormat timeFormat;

        String timeText = "";

        FieldPosition fieldPosition = new FieldPosition(6);

        private Calendar calendar;

        private String pattern;

        public EventAdapter(Context context, int resourceId,
                            ArrayList<AlarmEventData> alarmList, String strTimezone) {
            super(context, resourceId, alarmList);
            this.context = context;
            // The screen density is read here; at 1 or below, getView hides each row's arrow.
            density = getResources().getDisplayMetrics().density;
            calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone(strTimezone));
            pattern = "dd-MM-yyyy  kk:mm:ss";
            // The date and time formats follow the device's locale and 12/24-hour setting, and
            // both are then moved to the account's time zone.
            this.dateFormat = android.text.format.DateFormat.getDateFormat(cameraManager2
                    .getApplicationContext());
            timeFormat = android.text.format.DateFormat.getTimeFormat(cameraManager2
                    .getApplicationContext());
            dateFormat.setTimeZone(TimeZone.getTimeZone(cameraManager2.getAccountInfo().getTimeZone()));
            timeFormat.setTimeZone(TimeZone.getTimeZone(cameraManager2.getAccountInfo().getTimeZone()));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each new row finds its child views once and keeps them in a ViewHolder tag; a
            // recycled row reuses them.
            if (view == null) {
                view = inflater.inflate(R.layout.event_list_item, null);

                holder = new ViewHolder();

                holder.nameView = (TextView) view.findViewById(R.id.name_preset);

                holder.kindIcon = (ImageView) view.findViewById(R.id.kind_event_imgbtn);

                holder.arrowIcon = (ImageView) view.findViewById(R.id.arrow_item);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                holder.kindIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The icon is made visible again before it is chosen because a recycled row may
                // have hidden it for an event of an unknown type.
                holder.kindIcon.setVisibility(View.VISIBLE);
                if (getItem(position).getSource() == AlarmEventType.EXTRA_ALARM_MOTION
                        || getItem(position).getSource() == AlarmEventType.EXTRA_ALARM_MOTION2) {//MOTION DETECTION
                    holder.kindIcon.setImageResource(R.drawable.detection_motion_large);
                } else if (getItem(position).getSource() == AlarmEventType.EXTRA_ALARM_PIR_MOTION) { //PIR MOTION DETECTION
                    holder.kindIcon.setImageResource(R.drawable.detection_ir_large);
                } else if (getItem(position).getSource() == AlarmEventType.EXTRA_ALARM_AUDIO_MOTION) {//AUDIO DETECTION
                    holder.kindIcon.setImageResource(R.drawable.detection_sound_large);
                } else if (getItem(position).getSource() == AlarmEventType.EXTRA_CLVR_TRIPWIRE_EVENT) { //CLVR TRIPWIRE DETECTION
                    holder.kindIcon.setImageResource(R.drawable.clvr_tripwire);
                } else if (getItem(position).getSource() == AlarmEventType.EXTRA_CLVR_OBJECT_IN_AREA_EVENT) { //CLVR OBJECT IN AREA DETECTION
                    holder.kindIcon.setImageResource(R.drawable.clvr_area);
                }  else  {
                    holder.kindIcon.setVisibility (View.GONE);
                }
                holder.nameView.setTextAppearance(view.getContext(), R.style.row_small_title_style);
                holder.nameView.setTypeface(Typeface.createFromAsset(view.getResources().getAssets(), "fonts/asap-regular-webfont.ttf"));
                holder.nameView.setLines(1);
                holder.nameView.setSingleLine(true);
                // One Calendar is shared by all rows and reset for each row, which works because
                // getView runs on the UI thread one row at a time.
                calendar.setTimeInMillis(getItem(position).getStartTime());


                String fullTime;

                if (dateFormat != null) {
                    StringBuffer sb = new StringBuffer();
                    sb = timeFormat.format(calendar.getTime(), sb, fieldPosition);
                    // The seconds go in three characters after the first colon. For example "9:05
                    // PM" has its colon at index 1, so ":07" goes in at index 4, giving "9:05:07
                    // PM".
                    StringBuffer insertSeconds = sb.insert(sb.indexOf(":") + 3, new SimpleDateFormat(":ss").format(calendar.getTime()));
                    timeText = insertSeconds.toString();
                    fullTime = dateFormat.format(calendar.getTime()).toString() + "   " + timeText;
                } else {
                    // The fallback uses the fixed pattern in pattern, with kk giving hours from 1
                    // to 24.
                    fullTime = android.text.format.DateFormat.format(pattern,
                            calendar).toString();

                }
                holder.nameView.setText(fullTime);
                if (density <= 1f) {
                    holder.arrowIcon.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
            return view;
        }

        private class ViewHolder {
            ImageView kindIcon;
            TextView nameView;
            ImageView arrowIcon;
        }
    }

    public void setSelectionListener(RecordingSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setLiveStreamListener(LiveStreamListener liveStreamListener) {
        this.liveStreamListener = liveStreamListener;
    }

    /**
     * Must be called before a lookup to have any effect, since RecordingLoadTask reads the flag
     * while matching.
     */
    public void setApplyOffset(boolean applyOffset) {
        this.applyOffset = applyOffset;
    }

    @Override
    public void onEventsLoaded(boolean success, ArrayList<AlarmEventData> events) {
        if (success) {
            setEvents(events);
        } else {
            showEmptyState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker easyTracker = EasyTracker.getInstance((Context) getActivity());
        // The screen is reported under the name "EventListFragment", not this class's name.
        easyTracker.set("&cd", "EventListFragment");
        easyTracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The field is cast to ServerCallTask to stop its HTTP request, and the AsyncTask itself
        // is cancelled too.
        if (requestTask != null) {
            ((ServerCallTask)requestTask).cancelRequest();
            requestTask.cancel(true);
        }
    }

    public void setItemClickEnabled(boolean enable) {
        if (eventList != null) {
            if (enable) {
                eventList.setOnItemClickListener(itemClickListener);
            } else {
                eventList.setOnItemClickListener(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-reads the rights, clears any back-press listener on the host, and
        // registers this fragment with the loader again, so the event list reloads every time the
        // fragment comes back.
        hasPermission = cameraManager2.getAccountInfo().getAccountRights().hasRight(com.dalvarix.android.model.list.UserRight.FOOTAGE_ACCESS_RIGHTS);
        activity.setBackPressListener(null);
        if (eventLoader == null) {
            eventLoader = new RecordingEventLoader(activity, cameraManager2, camera);
        }
        eventLoader.setListener(this);
        startLoading();
    }

    @Override
    public void onPause() {
        // Cancelling loadTask stops a pending match. The loader's listener is cleared before its
        // load is cancelled, and onResume sets it again.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (eventLoader != null) {
            eventLoader.setListener(null);
            eventLoader.cancelLoad();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a match task that may have been started after the last onPause.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

}
