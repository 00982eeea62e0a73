/*
 * Shows a camera's recent recording intervals as a list and opens the one the user taps. onCreate
 * reads the camera from the arguments and onCreateView inflates the layout. Each onResume calls
 * fetchRecordings, whose server response becomes RecordingInterval objects; LabelBuilder turns
 * these into labelled IntervalItem rows and hands them to intervalsReadyListener, which stores
 * them and calls showIntervals to bind a new IntervalAdapter. A tap on a type 0 row opens a dialog
 * on tablets or pushes a RecordFragment on phones, and the item click listener is removed while a
 * tap is handled. onStop cancels a fetch that is still running.
 */
package com.dalvarix.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter2.LabelBuilder;
import com.dalvarix.android.dialog.ItemListDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class IntervalsFragment extends CameraFragment
{

    /**
     * Binds IntervalItem labels into preset_item rows and reuses recycled rows through a
     * ViewHolder kept in the view tag. The layout id given to the constructor only goes to
     * ArrayAdapter; getView inflates preset_item itself.
     */
    public class IntervalAdapter extends ArrayAdapter<IntervalsFragment.IntervalItem>
    {
        private class ViewHolder
        {
            TextView text;
            ImageView icon;

            ViewHolder()
            {
            }
        }

        private Context context;
        /**
         * Screen density, for example 1.0 on mdpi or 2.0 on xhdpi; the constructor replaces the
         * first value of 1.5 with the display's value.
         */
        private float density;
        /**
         * Label of the row bound last. Every getView call shares it, so it only matches the
         * current row while getView runs.
         */
        private String label;

        public IntervalAdapter(Context ctx, int i, ArrayList<IntervalsFragment.IntervalItem> arraylist)
        {
            super(ctx, i, arraylist);
            density = 1.5F;
            label = "";
            context = ctx;
            density = getResources().getDisplayMetrics().density;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup)
        {
            LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService("layout_inflater");
            ViewHolder viewholder;
            // Only a fresh row is inflated and given a holder; a recycled row already carries its
            // holder as its tag.
            if(view == null)
            {
                view = layoutinflater.inflate(R.layout.preset_item, null);
                viewholder = new ViewHolder();
                viewholder.text = (TextView)view.findViewById(R.id.name_preset);
                viewholder.icon = (ImageView)view.findViewById(R.id.arrow_item);
                view.setTag(viewholder);
            } else
            {
                viewholder = (ViewHolder)view.getTag();
            }
            // Any failure while styling or reading the item is swallowed, so a recycled row can
            // keep the text and arrow of the item it showed before.
            try {
                viewholder.text.setTextAppearance(view.getContext(), R.style.row_small_title_style);
                // The typeface is loaded from assets again on every call.
                viewholder.text.setTypeface(Typeface.createFromAsset(view.getResources().getAssets(), "fonts/asap-regular-webfont.ttf"));
                viewholder.text.setLines(1);
                viewholder.text.setSingleLine(true);
                // For example, at density 2.0 the label "10:30 AM" hides the arrow and "Today"
                // shows it; at density 1.0 every row hides it.
                label = ((IntervalsFragment.IntervalItem)getItem(i)).label;
                // Time labels and low-density screens show no arrow
                if(label.contains("PM") || label.contains("AM") || label.contains("am") || label.contains("pm") || density <= 1.0F)
                    viewholder.icon.setVisibility(View.GONE);
                else
                    viewholder.icon.setVisibility(View.VISIBLE);
                viewholder.text.setText(((IntervalsFragment.IntervalItem)getItem(i)).label);
            } catch (Exception e) {}
            return view;
        }
    }

    /**
     * Immutable row model. itemClickListener opens the recording only for type 0; for any other
     * type a tap just hides the spinner.
     */
    public static class IntervalItem
    {
        public final RecordingInterval recording;
        public final DateRecord session;
        public final String label;
        public final int type;

        public IntervalItem(int i, String s, RecordingInterval r, DateRecord d)
        {
            type = i;
            label = s;
            this.recording = r;
            this.session = d;
        }
    }

    /**
     * Told when the tablet dialog for a tapped interval is shown, and the same listener is then
     * handed to that dialog.
     */
    public static interface IntervalListener
    {

        public abstract void onSelectionStart();

        public abstract void onSelectionEnd();
    }

    /**
     * Static, so all instances share one value and it outlives any single fragment; showIntervals
     * scrolls the list to it.
     */
    protected static int lastSelection;
    /**
     * The fetch started by the latest fetchRecordings call; onStop cancels it.
     */
    private AsyncTask<Void, Void, Response> recordingsRequest;
    private View rootView;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private FragmentActivity activity;
    private Camera camera;
    private RecordingListFragment eventsFragment;
    /**
     * Rows shown in the list. onCreate starts it empty, intervalsReadyListener replaces it, and an
     * empty server result clears it.
     */
    private ArrayList<IntervalItem> intervals;
    public ArrayList<RecordingInterval> recordings;
    private IntervalAdapter adapter;
    private IntervalListener intervalListener;
    private android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterview, View itemView, final int itemPosition, long id)
        {
            // Removing the listener first means taps made while this one is handled do nothing.
            // The tablet path and rows of other types attach it again at once; the phone path
            // leaves it off until the next onResume attaches it.
            if(listView != null)
                listView.setOnItemClickListener(null);
            if(progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            final IntervalItem item;            
            item = (IntervalItem)intervals.get(itemPosition);
            if(item.type == 0)
            {
                if(CameraManager.isTablet())
                {
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    ItemListDialog itemListDialog = new ItemListDialog();
                    itemListDialog.setData(camera, recordings, item.recording, null);
                    // Requires the host to be a FragmentTabsActivity. The selection start is
                    // reported only when an interval listener has been set.
                    itemListDialog.show(((FragmentTabsActivity)getActivity()).getSupportFragmentManager(), "dialog_container_last_recording");
                    if(intervalListener != null)
                    {
                        intervalListener.onSelectionStart();
                        itemListDialog.setListener(intervalListener);
                    }
                    attachItemClickListener();
                } else
                {
                    // The interval is passed as it is, so RecordFragment still sees an ongoing one.
                    // The fragment is added only when the host is a FragmentTabsActivity.
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    RecordFragment recordfragment = RecordFragment.newInstance(camera, recordings, item.recording, null);
                    if(getActivity() instanceof FragmentTabsActivity)
                        ((FragmentTabsActivity)getActivity()).addFragment(recordfragment, true);
                }
            } else
            {
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);
                attachItemClickListener();
            }
        }

    };
    
    private LabelBuilder.OnLabelsReadyListener intervalsReadyListener = new LabelBuilder.OnLabelsReadyListener() {
        @Override
        public void onLabelsReady(ArrayList<IntervalsFragment.IntervalItem> items)
        {
            // The list is replaced before binding so that showIntervals reads the new rows.
            intervals = items;
            showIntervals();
        }

    };

    public IntervalsFragment()
    {
    }

    private void fetchRecordings()
    {
        // Hides the list and shows the empty text while loading, so old rows never appear next to
        // the spinner.
        listView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        HashMap hashmap = new HashMap(getCameraManager().getUserParams());
        hashmap.put("camera_id", camera.getId());
        hashmap.put("mobile", "yes");
        String endTime = String.valueOf(System.currentTimeMillis());
        recordingsRequest = new ServerCallTask(activity, "api/motrec/", "getRecordingsNew", buildRequestParams(camera.getId(), endTime, 1, true), null, 120000)
        .setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus responsestatus)
            {
                try
                {
                    // Intervals are built from the Recordings child of the response, in the
                    // account's time zone.
                    recordings = RecordingInterval.buildIntervals(responsestatus.asElement().findChild("Recordings"), getCameraManager().getAccountInfo().getTimeZone(), false, getCameraManager());
                    if(recordings.size() == 0)
                    {
                        listView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        // An empty result clears the rows and keeps the empty state instead of
                        // building labels.
                        intervals.clear();
                        if(progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    } else
                    {
                        // The builder reports the labelled items through intervalsReadyListener
                        new LabelBuilder(intervals, recordings, getCameraManager(), getResources().getString(R.string.ON_GOING_INTERVAL), intervalsReadyListener);
                    }
                }
                catch(Exception exception)
                {
                    // A failure while parsing or starting the labelling only logs and hides the
                    // spinner, so the empty text stays visible.
                    LogUtils.error("Failed to update server data");
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            }

        }).setErrorHandler(new ServerCallTask.ErrorHandler() {

            @Override
            public boolean handle(ResponseStatus responsestatus)
            {
                // On a server error only the spinner is hidden; the empty state set at the start
                // of the fetch stays.
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);
                return true;
            }

        });
        ((ServerCallTask)recordingsRequest).execute(new Void[0]);
    }

    private void showIntervals()
    {
        try
        {
            progressBar.setVisibility(View.GONE);
            // A new adapter is built over the current rows on each call. setSaveEnabled(false)
            // stops the list restoring its own saved state, so lastSelection alone sets the scroll
            // position.
            adapter = new IntervalAdapter(activity, getItemLayout(), intervals);
            listView.setAdapter(adapter);
            listView.setSaveEnabled(false);
            listView.setSelection(lastSelection);
            attachItemClickListener();
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            // The list is made visible first and hidden again when there are no rows.
            if(intervals.size() == 0)
            {
                listView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception exception)
        {
            // A failure here is printed, and the views keep whatever state they had reached.
            exception.printStackTrace();
        }
    }

    /**
     * onCreate reads the camera back from the arguments set here, so the fragment needs them.
     */
    public static IntervalsFragment newInstance(Camera camera)
    {
        IntervalsFragment intervalsfragment = new IntervalsFragment();
        Bundle bundle = createArguments(camera);
        intervalsfragment.setArguments(bundle);
        return intervalsfragment;
    }

    public static Bundle createArguments(Camera camera)
    {
        Bundle bundle = new Bundle();
        // Stored under the key "Camera", which onCreate reads back as a TreeNode.
        bundle.putParcelable("Camera", camera);
        return bundle;
    }

    // Small and normal screens use the low resolution row layout
    private int getItemLayout()
    {
        int i = R.layout.last_intervals_item;
        if(getResources() != null || getResources().getConfiguration() != null)
        {
            // The low four bits of screenLayout give the screen size class: 1 small, 2 normal, 3
            // large, 4 xlarge. A normal phone gives 2 and gets last_intervals_low_res, while a
            // large tablet gives 3 and keeps last_intervals_item.
            int j = 0xf & getResources().getConfiguration().screenLayout;
            if(j != 3 && (j == 2 || j == 1))
                i = R.layout.last_intervals_low_res;
        }
        return i;
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Only tablets whose camera supports events get the layout that holds the events list
        // container.
        if(camera.supportsEvents() && CameraManager.isTablet())
            rootView = layoutinflater.inflate(R.layout.last_interval_fragment_tablet, viewgroup, false);
        else
            rootView = layoutinflater.inflate(R.layout.last_interval_fragment, viewgroup, false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar_last_intervals);
        listView = (ListView)rootView.findViewById(R.id.list_view_last_interval);
        emptyText = (TextView)rootView.findViewById(R.id.not_recordings_text);
        // This adapter is not set on the list; showIntervals builds and sets its own.
        adapter = new IntervalAdapter(activity, getItemLayout(), intervals);
        if(CameraManager.isTablet() && camera.supportsEvents())
        {
            eventsFragment = RecordingListFragment.newInstance(camera);
            // The child fragment is replaced each time the view is created, so a recreated view
            // gets a fresh events list.
            getChildFragmentManager().beginTransaction().replace(R.id.container_events_list_fragment, eventsFragment).commit();
        }
        return rootView;
    }

    public void attachItemClickListener()
    {
        if(listView != null)
            listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        activity = getActivity();
        // The parcel is read back as a TreeNode and wrapped in a new Camera.
        camera = new Camera((TreeNode)getArguments().getParcelable("Camera"));
        intervals = new ArrayList();
    }

    public void setIntervalListener(IntervalListener intervallistener)
    {
        intervalListener = intervallistener;
    }

    public void detachItemClickListener()
    {
        if(listView != null)
            listView.setOnItemClickListener(null);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sends an app view hit with the screen name LatestIntervalsFragment each time the
        // fragment starts.
        com.google.analytics.tracking.android.EasyTracker tracker = com.google.analytics.tracking.android.EasyTracker.getInstance((Context)getActivity());
        tracker.set("&cd", "LatestIntervalsFragment");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops a fetch that is still running; the next onResume starts a new one.
        if(recordingsRequest != null)
        {
            ((ServerCallTask)recordingsRequest).cancelRequest();
            recordingsRequest.cancel(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume fetches the recordings again and restores the tap listener that the phone
        // path of itemClickListener left off.
        fetchRecordings();
        attachItemClickListener();
    }

}
