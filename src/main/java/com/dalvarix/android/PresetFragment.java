/*
 * Shows the PTZ presets of one camera in a list and lets the user add presets, delete them, and
 * move the camera to one. The camera travels as a parcelable argument built by newInstance and
 * createArguments, and onCreate rebuilds it before onCreateView picks one of three layouts by
 * tablet and 360 support. Each action shows the progress bar and calls an api/ptz endpoint. A
 * successful add or remove reloads the camera and zone lists and then rebuilds the adapter over
 * the static presets list, while a successful move reloads the video mode. For 360 cameras a tap
 * first goes through ThreeSixtyConfigurer, whose onResult callback, set in onResume and cleared in
 * onPause, triggers the move.
 */
package com.dalvarix.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.EditTextDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.guardtour.ThreeSixtyConfigurer;
import com.dalvarix.android.guardtour.VideoModeFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.NamePair;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the configurer's result callback so that a 360 camera moves to the tapped preset only
 * after its video mode has been handled.
 */
public class PresetFragment extends CameraFragment implements ThreeSixtyConfigurer.ResultCallback {
    /**
     * Static, so it is shared by every instance. Its entries hold the preset id in first and the
     * name in second. The add dialog reads its size to build a temporary id, and the add button
     * compares that size against the camera's limit.
     */
    public static ArrayList<NamePair> presets;
    /**
     * Static hand-off between the add dialog, addPreset (which overwrites its id) and
     * refreshCameras (which puts it at the head of the list).
     */
    public static NamePair newPreset;
    private TextView emptyText;
    private ImageButton addButton;
    private ListView presetList;
    private PresetAdapter adapter;
    private ImageButton deleteButton;
    private Camera camera;
    private FragmentActivity activity;
    private View rootView;
    private Context context;
    private ProgressBar progressBar;
    /**
     * Static so that onConfigurationChanged can reach and dismiss the dialog that is showing.
     */
    private static EditTextDialog presetDialog;
    /**
     * Read by PresetAdapter.getView each time a row is built, so the adapter must be recreated
     * after this flag changes for the rows to pick it up.
     */
    private boolean deleteMode;
    /**
     * Id text of the last tapped row, kept until onResult can move the camera to it.
     */
    private String selectedPreset;
    /**
     * Created in onCreateView only for cameras that support 360, so it stays null for the others.
     */
    private ThreeSixtyConfigurer modesController;

    /**
     * Created only on tablets with a 360 camera. Every use checks it for null.
     */
    private VideoModeFragment modesFragment;

    /**
     * Builds the add-preset dialog with its title, hint, font, button text and empty-name error. A
     * confirm with an empty name keeps the dialog open and shows the error. Any other name
     * dismisses it and starts addPreset.
     */
    private void showAddPresetDialog() {
        presetDialog = new EditTextDialog(
                this.context,
                this.context.getResources().getString(R.string.add_ptz_preset_title),
                this.context.getResources().getString(R.string.ptz_preset_name),
                this.context.getResources().getString(R.string.ptz_preset_name),
                InputType.TYPE_CLASS_TEXT,
                getCameraManager().getRobotoRegular(),
                this.context.getResources().getString(R.string.OK),
                this.context.getResources().getString(R.string.add_preset_error_empty),
                CameraManager.isTablet());
        EditTextDialog.EditTextListener listener = new EditTextDialog.EditTextListener() {

            @Override
            public void onConfirm(String text) {
                // An empty name is rejected here, so addPreset never sends an empty name from this
                // path.
                if (text.length() == 0) {
                    presetDialog.showError();
                } else {
                    // The id is a local label, one more than the current count, until addPreset
                    // replaces it with the PresetId from the server's reply.
                    newPreset = new NamePair(String.valueOf(PresetFragment.presets.size()+1), text);
                    // A failure while hiding the keyboard, dismissing the dialog or starting the
                    // call is only logged. In that case the progress bar may stay visible.
                    try {
                        CameraManager.hideKeyboard(getActivity());
                        presetDialog.dismiss();
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                        addPreset(newPreset);
                    } catch (Exception e) {
                        LogUtils.errorWithCause("Failed to add-preset", e);
                    }
                }
            }

            @Override
            public void onCancel() {
                CameraManager.hideKeyboard(getActivity());
                presetDialog.dismiss();
            }
        };
        presetDialog.setListener(listener);

        // show dialog
        presetDialog.setCanceledOnTouchOutside(true);
        // On phones, closing the dialog in any way returns orientation control to the activity's
        // sensor setting.
        presetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (!CameraManager.isTablet())
                    ((FragmentTabsActivity) PresetFragment.this.getActivity()).setSensorOrientation();
            }
        });
        presetDialog.show();
        makeFullScreen(presetDialog);

    }

    /**
     * Stores the camera's own preset list in the static field. When the list is null or empty, the
     * list view and the delete button are hidden and the empty text is shown instead.
     */
    private void loadPresets() {
        presets = camera.getPresets();

        if (presets != null && presets.size() > 0) {
            // The adapter wraps the same list object, so later changes to presets show up once the
            // adapter is set again.
            adapter = new PresetAdapter(activity, R.layout.preset_item, presets);
            presetList.setAdapter(adapter);
        } else {
            presetList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turns each NamePair into a row that shows its name and id. In delete mode the row also shows
     * a delete button for that preset.
     */
    public class PresetAdapter extends ArrayAdapter<NamePair> {
        private ArrayList<NamePair> presets;
        Context context;

        public PresetAdapter(Context context, int textViewResourceId, ArrayList<NamePair> items) {
            super(context, textViewResourceId, items);
            this.presets = items;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NamePair item = getItem(position);
            ViewHolder holder;
            final NamePair preset;

            // The inflater comes from the adapter's own context, which is the fragment's activity.
            LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.preset_item, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.name_preset);
                holder.idText = (TextView) convertView.findViewById(R.id.id_preset);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_preset_imgbtn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            preset = getItem(position);

            // Any exception while styling or filling the row is dropped, which can leave the row
            // with recycled or empty text.
            try {
                holder.nameText.setTextAppearance(convertView.getContext(), R.style.row_small_title_style);
                holder.nameText.setTypeface(Typeface.createFromAsset(convertView.getResources().getAssets(), "fonts/asap-regular-webfont.ttf"));
                holder.nameText.setLines(1);
                holder.nameText.setSingleLine(true);
                holder.nameText.setText(preset.second);
                // The id is placed in a TextView as well, and the item click handler reads the
                // preset id back from that view.
                holder.idText.setText(preset.first);
            } catch (Exception e) {
            }

            // Visibility is set on both branches because a recycled row may still show a button
            // from an earlier delete mode.
            if (deleteMode) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the name and then the id, in the order removePreset expects.
                        removePreset(preset.second, preset.first);
                    }
                });
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView nameText;
            TextView idText;
            ImageButton deleteButton;
        }
    }

    /**
     * Stores the camera in the arguments so that onCreate can rebuild it, including after the
     * system recreates the fragment.
     */
    public static PresetFragment newInstance(Camera camera) {
        PresetFragment fragment = new PresetFragment();
        Bundle args = createArguments(camera);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sends addPreset with the user params plus camera_id, name and channel "0". A reply that
     * holds a Preset node counts as success. Its PresetId is written into the given NamePair,
     * which is newPreset when called from the dialog, and then refreshCameras reloads the lists.
     */
    private void addPreset(final NamePair name) {
        // Copies the user params into a new map so the keys added here stay in this request only.
        final HashMap<String, String> map = new HashMap<>(getCameraManager().getUserParams());
        map.put("camera_id", this.camera.getId());
        map.put("name", name.second);
        map.put("channel", "0");
        // Uses rootView, so this must run only after onCreateView.
        ServerCallTask task = new ServerCallTask(rootView.getContext(), "api/ptz/", "addPreset", map, null);
        task.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus adopted) {
                // A reply without a Preset child is handled like a failed call: the error is
                // logged and shown, and the progress bar is hidden.
                if (adopted.asElement().findChild("Preset") != null) {
                    name.first = adopted.asElement().findChild("Preset").getChildValue("PresetId");
                    refreshCameras();
                } else {
                    Log.e("PresetFragment", "failure on adding preset");
                    showAddError();
                }
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus ex) {
                Log.e("PresetFragment", "failure on adding preset");
                showAddError();
                return true;
            }
        }).execute();
    }

    /**
     * camId receives the preset id from the row, not a camera id. The progress bar stays visible
     * on success until removePresetFromList finishes its reloads.
     */
    private void removePreset(final String presetName, final String camId) {
        try {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            final HashMap<String, String> map = new HashMap<>(getCameraManager().getUserParams());
            map.put("camera_id", this.camera.getId());
            map.put("name", presetName);
            map.put("preset_id", camId);

            // Dialogs are suppressed on this task, and each failure path below shows its own
            // LoadingDialog instead.
            ServerCallTask removeTask = new ServerCallTask(this.activity, "api/ptz/", "removePreset", map, null)
                    .setSuppressDialogs(true);
            removeTask.setResponseListener(new ServerCallTask.ResponseListener() {
                @Override
                public void onResponse(Response response, ResponseStatus ex) {
                    // Only an HTTP 200 counts as success. Any other code shows the delete error
                    // and hides the progress bar.
                    if (response.getCode() == 200) {
                        removePresetFromList(camId);
                    } else {
                        new LoadingDialog(PresetFragment.this.getString(R.string.delete_ptz_preset),
                                PresetFragment.this.getString(R.string.delete_ptz_preset_error)).show(
                                activity);
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                }
            }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                @Override
                public boolean handle(ResponseStatus ex) {
                    new LoadingDialog(PresetFragment.this.getString(R.string.delete_ptz_preset),
                            PresetFragment.this.getString(R.string.delete_ptz_preset_error))
                            .show(activity);
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    return true;
                }
            }).execute();
        } catch (Exception e) {
            LogUtils.errorWithCause("Failed to add-preset", e);
        }

    }

    /**
     * The camera is stored under the "Camera" key, and onCreate reads it back from the same key as
     * a TreeNode.
     */
    public static Bundle createArguments(Camera camera) {
        Bundle args = new Bundle();
        args.putParcelable("Camera", camera);

        return args;
    }

    /**
     * Sends moveToPreset with camera_id and preset_id. A 200 reply reloads the tablet video-mode
     * list when one exists, and any other code shows the move error. The progress bar is hidden
     * after every reply.
     */
    private void moveToPreset(String presetId) {
        try {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            final HashMap<String, String> map = new HashMap<>(getCameraManager().getUserParams());
            map.put("camera_id", this.camera.getId());
            map.put("preset_id", presetId);
            ServerCallTask movePresetTask = new ServerCallTask(this.activity, "api/ptz/", "moveToPreset", map, null)
                    .setSuppressDialogs(true);
            movePresetTask.setResponseListener(new ServerCallTask.ResponseListener() {
                @Override
                public void onResponse(Response response, ResponseStatus adopted) {
                    if (response.getCode() == 200) {
                        ArrayList<NamePair> dataSources = PresetFragment.presets;
                        if (modesFragment != null)
                            modesFragment.loadVideoMode();
                    } else {
                        new LoadingDialog(PresetFragment.this.getString(R.string.move_ptz_preset),
                                PresetFragment.this.getString(R.string.move_ptz_preset_error)).show(
                                activity);
                    }
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                @Override
                public boolean handle(ResponseStatus ex) {
                    new LoadingDialog(PresetFragment.this.getString(R.string.move_ptz_preset),
                            PresetFragment.this.getString(R.string.move_ptz_preset_error))
                            .show(activity);
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    return true;
                }
            }).execute();
        } catch (Exception e) {
            LogUtils.errorWithCause("Failed to add-preset", e);
        }

    }

    /**
     * Does nothing until onCreateView has assigned presetList. On tablets with a 360 camera it
     * also turns the embedded modes list back on.
     */
    public void enablePresetControls() {
        if (presetList != null) {
            presetList.setClickable(true);
            addButton.setEnabled(true);
            deleteButton.setEnabled(true);
            if (camera.getSupports360().equals("yes")) {
                if (CameraManager.isTablet()) {
                    if (modesFragment != null)
                        modesFragment.enableList();
                }
            }
        }
    }

    /**
     * Mirror of enablePresetControls: it turns the list, both buttons and, on 360 tablets, the
     * modes list off. It is also a no-op before the view exists.
     */
    public void disablePresetControls() {
        if (presetList != null) {
            presetList.setClickable(false);
            addButton.setEnabled(false);
            deleteButton.setEnabled(false);
            if (camera.getSupports360().equals("yes")) {
                if (CameraManager.isTablet()) {
                    if (modesFragment != null)
                        modesFragment.disableList();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Phones always use the plain layout. Tablets choose between a 360 layout, which holds the
        // container for the modes fragment, and the standard tablet layout.
        if (!CameraManager.isTablet())
            rootView = inflater.inflate(R.layout.presets, container, false);
        else {
            if (camera.getSupports360().equals("yes")) {
                rootView = inflater.inflate(R.layout.presets_tablet_three_sixty_cam, container, false);
            } else {
                rootView = inflater.inflate(R.layout.presets_table, container, false);
            }
        }
        // The dialog and its string lookups later use this context, taken from the inflated view.
        context = rootView.getContext();
        presetList = (ListView) rootView.findViewById(R.id.list_view_calendar);
        emptyText = (TextView) rootView.findViewById(R.id.not_presets_text);
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (PresetFragment.this.getCameraManager().dataMode == CameraListType.DEMO_CAMERAS) {
                    new LoadingDialog(PresetFragment.this.getString(R.string.demo_message_title), PresetFragment.this.getString(R.string.Alert_FeatureNotAvailable_Message)).show(activity);
                } else {
                    // The preset id is read from the row's hidden id text rather than from the
                    // position, so it matches whatever the recycled row currently shows.
                    selectedPreset = ((TextView) view.findViewById(R.id.id_preset)).getText().toString();
                    // For 360 cameras the move is deferred: load360VideoMode runs first, and
                    // onResult moves to selectedPreset only when it reports success.
                    if (camera.getSupports360().equals("yes")) {
                        modesController.load360VideoMode();
                    } else {
                        moveToPreset(selectedPreset);
                    }
                }
            }
        });
        addButton = (ImageButton) rootView.findViewById(R.id.add_preset);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (PresetFragment.this.getCameraManager().dataMode == CameraListType.DEMO_CAMERAS) {
                    new LoadingDialog(PresetFragment.this.getString(R.string.demo_message_title), PresetFragment.this.getString(R.string.Alert_FeatureNotAvailable_Message)).show(activity);
                } else if (camera.getPresetCount() > presets.size()) {
                    showAddPresetDialog();
                } else {
                    new LoadingDialog(PresetFragment.this.getString(R.string.add_ptz_preset_button), PresetFragment.this.getString(R.string.max_number_ptz_preset)).show(activity);
                }
            }
        });
        deleteButton = (ImageButton) rootView.findViewById(R.id.delete_preset);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (PresetFragment.this.getCameraManager().dataMode == CameraListType.DEMO_CAMERAS) {
                    new LoadingDialog(PresetFragment.this.getString(R.string.demo_message_title), PresetFragment.this.getString(R.string.Alert_FeatureNotAvailable_Message)).show(activity);
                } else {
                    // The first press enters delete mode, but only when there is at least one
                    // preset, and swaps the icon to a check. The next press leaves delete mode and
                    // restores the delete icon. Each press sets a new adapter so the rows rebuild
                    // with the new flag.
                    if (!deleteMode) {
                        if (presets.size() > 0) {
                            adapter = new PresetAdapter(activity, R.layout.preset_item, presets);
                            presetList.setAdapter(adapter);
                            deleteMode = true;
                            deleteButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.check_preset));
                        } else {
                            new LoadingDialog(PresetFragment.this.getString(R.string.delete_ptz_preset),
                                    PresetFragment.this.getString(R.string.delete_no_ptz_preset)).show(
                                    activity);
                        }
                    } else {
                        deleteMode = false;
                        adapter = new PresetAdapter(activity, R.layout.calendar_item, presets);
                        presetList.setAdapter(adapter);
                        deleteButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.preset_delete));
                    }
                }
            }
        });

        // The configurer exists only for 360 cameras. On tablets the modes fragment is also
        // embedded as a child fragment in container_view_modes.
        if (camera.getSupports360().equals("yes")) {
            modesController = new ThreeSixtyConfigurer(activity, getCameraManager(), camera, CameraManager.isTablet());
            if (CameraManager.isTablet()) {
                modesFragment = VideoModeFragment.newInstance(camera);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.container_view_modes, modesFragment).commit();
            }
        }

        // Every later use of the progress bar checks it for null.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_presets);

        // Runs last because it may hide the delete button and show the empty text, and both must
        // already be looked up.
        loadPresets();

        return rootView;
    }

    /**
     * Runs after a successful add. It first fetches the cameras with include_lsu, then the zones
     * with the same map, and passes both trees to the activity's loadCameraLists. Only after that
     * does it rebuild the preset list with newPreset first, so a failure at either step leaves the
     * list unchanged and shows the add error.
     */
    public void refreshCameras() {
        final HashMap<String, String> map = new HashMap<>(getCameraManager().getUserParams());
        map.put("include_lsu", "1");

        ServerCallTask task = new ServerCallTask(rootView.getContext(), "api/camera/", "getCameras", map, null);
        task.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus adopted) {
                final TreeNode cameras = adopted.asElement();

                // after retrieving cameras we retrieve folders
                ServerCallTask task1 = new ServerCallTask(rootView.getContext(), "api/zones/", "getZones", map, null);
                task1.setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus adopted) {
                        final TreeNode folders = adopted.asElement();

                        ((FragmentTabsActivity) activity).loadCameraLists(cameras, folders);


                        // The old list is copied behind the new preset, so [A, B] plus C becomes
                        // [C, A, B].
                        ArrayList<NamePair> dataSources = PresetFragment.presets;
                        // Construct the data source

                        ArrayList<NamePair> arrayOfPresets = new ArrayList<NamePair>();
                        // The newly added preset goes first, ahead of the existing ones, with the
                        // id from the server reply.
                        arrayOfPresets.add(PresetFragment.newPreset);
                        for (int i = 0; i < dataSources.size(); i++) {
                            arrayOfPresets.add(dataSources.get(i));
                        }
                        // The copy must come before clear, because dataSources is the same object
                        // as the list being cleared.
                        PresetFragment.presets.clear();
                        PresetFragment.presets = arrayOfPresets;

                        adapter = new PresetAdapter(activity, R.layout.calendar_item, PresetFragment.presets);
                        presetList.setAdapter(adapter);

                        // The list now has at least one entry, so the delete button and the list
                        // are shown and the empty text is hidden.
                        deleteButton.setVisibility(View.VISIBLE);

                        presetList.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus ex) {
                        showAddError();
                        return true;
                    }
                }).execute();
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus ex) {
                showAddError();
                return true;
            }
        }).execute();

    }

    /**
     * Caches the activity and rebuilds the camera from the argument TreeNode before any view code
     * runs. onCreateView needs the camera already, to pick its layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        this.camera = new Camera((TreeNode) getArguments().getParcelable("Camera"));
        deleteMode = false;
    }

    /**
     * Called by ThreeSixtyConfigurer after a tap on a 360 camera. A false result leaves the camera
     * where it is.
     */
    @Override
    public void onResult(boolean isOk) {
        if (isOk)
            moveToPreset(this.selectedPreset);
    }

    /**
     * Shared failure path for every step of the add flow. It also hides the progress bar that was
     * shown when the request started.
     */
    public void showAddError() {
        new LoadingDialog(getString(R.string.add_ptz_preset_button),
                getString(R.string.add_preset_error)).show(
                activity);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs after the server confirms a delete. It reloads the camera and zone lists as
     * refreshCameras does, then leaves delete mode and drops from the static list each entry whose
     * id equals presetId. When the list ends up empty, the list view and delete button are hidden
     * and the empty text is shown.
     */
    public void removePresetFromList(final String presetId) {
        final HashMap<String, String> map = new HashMap<>(getCameraManager().getUserParams());
        map.put("include_lsu", "1");

        ServerCallTask task = new ServerCallTask(rootView.getContext(), "api/camera/", "getCameras", map, null);
        task.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus adopted) {
                final TreeNode cameras = adopted.asElement();

                // after retrieving cameras we retrieve folders
                ServerCallTask task1 = new ServerCallTask(rootView.getContext(), "api/zones/", "getZones", map, null);
                task1.setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus adopted) {
                        final TreeNode folders = adopted.asElement();

                        ((FragmentTabsActivity) PresetFragment.this.getActivity()).loadCameraLists(cameras, folders);
                        deleteMode = false;

                        for (int i = 0; i < PresetFragment.presets.size(); i++) {
                            if (presets.get(i).first.equals(presetId))
                                PresetFragment.presets.remove(i);
                        }

                        // A new adapter is needed so the rows are rebuilt without their delete
                        // buttons now that deleteMode is false.
                        adapter = new PresetAdapter(activity, R.layout.calendar_item, presets);
                        presetList.setAdapter(adapter);

                        addButton.setVisibility(View.VISIBLE);

                        // Restores the normal delete icon that the delete-mode toggle had swapped
                        // for the check.
                        deleteButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.preset_delete));

                        if (presets.size() == 0) {
                            deleteButton.setVisibility(View.GONE);
                            presetList.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus ex) {
                        showDeleteError();
                        return true;
                    }
                }).execute();
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus ex) {
                showDeleteError();
                return true;
            }
        }).execute();
    }

    /**
     * Shared failure path for both reload steps after a delete. It hides the progress bar as well.
     */
    public void showDeleteError() {
        new LoadingDialog(getString(R.string.delete_ptz_preset),
                getString(R.string.delete_ptz_preset_error)).show(
                activity);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * The reload happens only while the fragment is resumed and becoming visible, and only on a
     * 360 tablet that has its modes fragment.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            LogUtils.debug("MyFragment");
            if (isVisibleToUser) {
                if (camera.getSupports360().equals(
                        "yes")) {
                    if (CameraManager.isTablet()) {
                        if(modesFragment != null)
                            modesFragment
                                .loadVideoMode();
                    }
                }
            }
        }

    }

    /**
     * Reports a screen view to the analytics tracker each time the fragment starts, with the
     * screen name set first.
     */
    @Override
    public void onStart() {
        super.onStart();

        com.google.analytics.tracking.android.EasyTracker tracker_GA;
        tracker_GA = com.google.analytics.tracking.android.EasyTracker.getInstance(getActivity());
        tracker_GA.set("&cd", "PresetFragment");
        tracker_GA.send(MapBuilder.createAppView().build());
    }

    /**
     * Clears the activity's back-press listener when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((FragmentTabsActivity) activity).setBackPressListener(null);
    }

    /**
     * When the device turns to landscape, an open add dialog is dismissed. Its onDismiss listener
     * then resets the sensor orientation on phones.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (presetDialog != null) {
                if (presetDialog.isShowing())
                    presetDialog.dismiss();
            }
        }
    }

    /**
     * Registers this fragment as the configurer's callback only while resumed, so onResult can
     * fire only then.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((FragmentTabsActivity) activity).setBackPressListener(null);
        if (camera.getSupports360().equals("yes")) {
            if (modesController != null)
                modesController.setCallback(this);
        }
    }

    /**
     * Unregisters the callback so that a result arriving while paused does not trigger a move.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (camera.getSupports360().equals("yes")) {
            if (modesController != null)
                modesController.setCallback(null);
        }
    }
}
