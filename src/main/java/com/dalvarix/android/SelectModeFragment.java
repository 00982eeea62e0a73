/*
 * Shows a list of zone modes, marks the zone's current one and sends the picked mode to the server
 * as the zone's new status. onCreate reads the arguments and fills three index-aligned lists
 * (labels, explanations, server values), which onCreateView binds to the list. A tap calls
 * setZoneStatus. On success, a tablet with a listener is notified at once; otherwise cameras and
 * zones are reloaded, handed to the hosting FragmentTabsActivity, and the fragment is popped. The
 * static loading flag stays set through the request chain, and the back-press listener registered
 * in onResume uses it to swallow back presses meanwhile.
 */
package com.dalvarix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectModeFragment extends CameraFragment {

    /**
     * Callback used instead of the reload-and-pop path, but only when the device is a tablet and a
     * listener was set through setModeListener.
     */
    public interface ModeSavedListener {
        void onSaved();
    }

    ListView modeListView;

    View rootView;

    ModeAdapter adapter;

    private String zoneId;

    private String zoneName;

    private String currentMode;

    /**
     * Row index of the mode that matched the starting mode in onCreateView. It stays 0 when
     * nothing matched and is not updated after a successful change, so showUpdateError always
     * restores the starting selection.
     */
    private int selectedIndex = 0;

    /**
     * Parallel to modeValues and modeDescriptions: the same index names the same mode in all three
     * lists, which populateModes fills once.
     */
    private List<String> modeNames;

    /**
     * Server-side status strings, sent as the status parameter and compared with the starting mode
     * name.
     */
    private List<String> modeValues;

    private List<String> modeDescriptions;

    private ProgressBar progressBar;

    private TextView titleView;

    private TextView subtitleView;

    private ModeSavedListener modeListener;

    // True while a mode change is being sent; the activity then swallows back presses.
    public static boolean loading = false;

    /**
     * Creates the fragment through arguments only, so the values are restored by the framework
     * when it recreates the fragment.
     */
    public static SelectModeFragment newInstance(String zoneName, String zoneId, String modeName) {
        SelectModeFragment practices = new SelectModeFragment();

        practices.setArguments(createArguments(zoneName, zoneId, modeName));

        return practices;
    }

    /**
     * The key strings here must match the ones onCreate reads back.
     */
    public static Bundle createArguments(String zoneName, String zoneId, String modeName) {
        Bundle arguments = new Bundle();
        arguments.putString("zoneName", zoneName);
        arguments.putString("zoneId", zoneId);
        arguments.putString("modeName", modeName);

        return arguments;
    }

    private void setupItemClicks() {
        modeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // Demo data never reaches the server: the tap only opens a feature-not-available
                // dialog.
                if (getCameraManager().dataMode == CameraListType.DEMO_CAMERAS) {
                    LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message));
                    loadingDialog.show(rootView.getContext());
                }
                else {
                    // The position indexes modeValues directly, which is valid because the
                    // adapter's rows come from the index-aligned modeNames list.
                    String mode = modeValues.get(position);
                    sendZoneStatus(mode);
                }
            }
        });
    }


    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.select_mode_fragment, container, false);
        modeListView = (ListView) rootView.findViewById(R.id.mode_listview);
        subtitleView = (TextView) rootView.findViewById(R.id.bar_subtitle);
        titleView = (TextView) rootView.findViewById(R.id.title_zone);
        subtitleView.setText(zoneName);
        titleView.setText(zoneName);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSelectMode);

        // The adapter gets names and descriptions, but its getView also reads this fragment's
        // modeValues.
        adapter = new ModeAdapter(rootView.getContext(), modeNames, modeDescriptions);

        modeListView.setAdapter(adapter);

        // Finds the row whose server value equals the mode passed in and clicks it. This runs
        // before setupItemClicks installs the listener, so the simulated click sends nothing.
        // Example: modeName "SILENT" matches index 1, so row 1 is clicked and selectedIndex
        // becomes 1; an unknown mode matches nothing and leaves selectedIndex at 0.
        for(int i = 0; i < modeNames.size(); i++) {
            if(modeValues.get(i).equals(currentMode)) {
                modeListView.performItemClick(modeListView.getAdapter().getView(i, null, null), i,
                        modeListView.getItemIdAtPosition(i));
                selectedIndex = i;
                break;
            }
        }

        setupItemClicks();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be built with
        // newInstance or with createArguments' bundle.
        zoneId = getArguments().getString("zoneId");
        zoneName = getArguments().getString("zoneName");
        currentMode = getArguments().getString("modeName");

        modeNames = new ArrayList<>();

        modeValues = new ArrayList<>();

        modeDescriptions = new ArrayList<>();

        // Runs here, once the fragment is attached, because populateModes reads string resources.
        populateModes();
    }

    /**
     * Appends the five modes in one fixed order to all three lists; every later lookup is by
     * index, so the orders must stay identical. The scheduled label pairs with the CUSTOM value.
     */
    private void populateModes() {

        modeNames.add(getResources().getString(R.string.ArmedMode));

        modeNames.add(getResources().getString(R.string.SilentMode));

        modeNames.add(getResources().getString(R.string.DisarmedMode));

        modeNames.add(getResources().getString(R.string.PrivateMode));

        modeNames.add(getResources().getString(R.string.ScheduledMode));

        modeDescriptions.add(getResources().getString(R.string.ArmedModeExplanation));

        modeDescriptions.add(getResources().getString(R.string.SilentModeExplanation));

        modeDescriptions.add(getResources().getString(R.string.DisarmedModeExplanation));

        modeDescriptions.add(getResources().getString(R.string.PrivacyModeExplanation));

        modeDescriptions.add(getResources().getString(R.string.ScheduleModeExplanation));

        modeValues.add("ARMED");

        modeValues.add("SILENT");

        modeValues.add("DISARMED");

        modeValues.add("PRIVATE");

        modeValues.add("CUSTOM");
    }

    /**
     * Copies the user's parameters into a new map before adding zone_id and status, so the
     * manager's own map is left untouched.
     */
    private void sendZoneStatus(final String mode) {
        // Set before the request so back presses are swallowed until one of the result branches
        // below clears the flag.
        loading = true;
        if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>(getCameraManager().getUserParams());
        params.put("zone_id", zoneId);
        params.put("status", mode);

        new ServerCallTask(rootView.getContext(), "api/zones/", "setZoneStatus", params, "").
                setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {

                        if (status.isOk()) {

                            // On the tablet path, loading is cleared here and the listener takes
                            // over. On the other path, loading stays true and the progress bar
                            // stays shown until loadCamerasAndZones ends.
                            if (CameraManager.isTablet() && modeListener != null) {
                                loading = false;
                                modeListener.onSaved();
                            } else {
                                reloadAfterDelay();
                            }
                        } else {
                            // A reply that arrives but is not OK is handled like a transport
                            // error: dialog, previous selection restored, spinner hidden.
                            loading = false;
                            showUpdateError();
                            hideProgress();
                        }
                    }
                }).
                setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        showUpdateError();
                        hideProgress();
                        loading = false;
                        return true;
                    }
                }).
                execute();
    }

    /**
     * Waits 200 ms before reloading, posting to a Handler bound to the calling thread's looper.
     */
    private void reloadAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCamerasAndZones();
            }
        }, 200);
    }

    /**
     * Reloads in two chained steps: getZones starts only inside getCameras' response, so both
     * trees are at hand before the activity gets them. The same params map, with include_lsu set,
     * goes to both calls.
     */
    private void loadCamerasAndZones() {

        final HashMap<String, String> params = new HashMap<>(getCameraManager().getUserParams());
        params.put("include_lsu", "1");

        new ServerCallTask(rootView.getContext(), "api/camera/", "getCameras", params, null).
        setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                final TreeNode cameras = status.asElement();

                new ServerCallTask(rootView.getContext(), "api/zones/", "getZones", params, null).
                        setResponseListener(new ServerCallTask.ResponseListener() {
                            @Override
                            public void onResponse(Response response, ResponseStatus status) {
                                loading = false;
                                TreeNode zones = status.asElement();
                                ((FragmentTabsActivity) getActivity()).loadCameraLists(cameras, zones);
                                // Pops this fragment only after the activity holds the new lists,
                                // returning to the previous screen.
                                getFragmentManager().popBackStack();
                                hideProgress();
                            }
                        }).
                        setErrorHandler(new ServerCallTask.ErrorHandler() {
                            @Override
                            public boolean handle(ResponseStatus status) {
                                loading = false;
                                showUpdateError();
                                hideProgress();
                                return true;
                            }
                        }).execute();
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                loading = false;
                showUpdateError();
                hideProgress();
                return true;
            }
        }).execute();
    }


    private void showUpdateError() {

        LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.Error), getString(R.string.ErrorUpdatingMode));

        loadingDialog.show(rootView.getContext());

        // Removing the listener first is what keeps the simulated click below from calling
        // sendZoneStatus again for the old mode.
        modeListView.setOnItemClickListener(null);

        // Re-select the previous mode without triggering another update.
        modeListView.performItemClick(modeListView.getAdapter().getView(selectedIndex, null, null), selectedIndex,
                modeListView.getItemIdAtPosition(selectedIndex));

        // Reinstalls the normal listener so that later taps send again.
        setupItemClicks();
    }

    private void hideProgress() {
        if(progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /**
     * Binds each row's text from the lists it was given, but picks the icon from the outer
     * modeValues, so all three lists must share indexes.
     */
    public class ModeAdapter extends BaseAdapter {

        Context context;
        List<String> names;
        List<String> descriptions;

        LayoutInflater inflater;

        ModeAdapter(Context context, List<String> names, List<String> descriptions) {
            this.context = context;
            this.names = names;
            this.descriptions = descriptions;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the row position, matching what onCreateView passes to
            // performItemClick.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            if(convertView == null) {
                convertView = inflater.inflate(R.layout.mode_list_view_item, parent, false);
            }

            ((TextView)convertView.findViewById(R.id.title_textview)).setText(names.get(position));

            ((TextView)convertView.findViewById(R.id.subtitle_textview)).setText(descriptions.get(position));

            // Only the SILENT row shows an icon. Every other row hides it, which also clears an
            // icon left on a recycled view. Example: position 1 is "SILENT" in populateModes, so
            // that row gets silent_blue.
            if(modeValues.get(position).equals("SILENT")) {
                ((ImageView)convertView.findViewById(R.id.icon_mode_selected)).setBackgroundResource(R.drawable.silent_blue);
                ((ImageView)convertView.findViewById(R.id.icon_mode_selected)).setVisibility(View.VISIBLE);
            }
            else
                ((ImageView)convertView.findViewById(R.id.icon_mode_selected)).setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Must be set before a mode is sent for the tablet path to be taken; without it, even a tablet
     * reloads and pops.
     */
    public void setModeListener(ModeSavedListener modeListener) {
        this.modeListener = modeListener;
    }

    /**
     * Registers a listener that consumes back presses while the static loading flag is true.
     * onPause removes it, so it is active only while this fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((FragmentTabsActivity) getActivity()).setBackPressListener(new FragmentTabsActivity.BackPressListener() {
            @Override
            public boolean consumeBackPress() {
                return loading;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // getActivity() can return null once the fragment is detached, hence the check before
        // clearing the listener.
        if ((FragmentTabsActivity) getActivity() != null)
            ((FragmentTabsActivity) getActivity()).setBackPressListener(null);
    }
}
