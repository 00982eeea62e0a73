/*
 * Drives one form screen that adds a camera, edits an existing one (including its image settings),
 * adds one prefilled from discovered plug-and-play data, or deletes a camera. onCreate reads the
 * mode and any prefilled values from the arguments, and onCreateView binds the views, applies
 * account-right and demo gating, then calls onDismissed. onDismissed fetches the supported models,
 * fills the shared CameraCache, and chains into populateBrands and then populateFolders to fill
 * the spinners and text fields. Saving runs submitForm, then a server call, then fetchCameraData,
 * then onSaveSuccess. Deleting runs confirmDelete, askPassword, checkPassword, deleteCamera,
 * removeCameraFromList and finishDelete in that order. The edited camera and the source tag live
 * in static fields, so a factory method must run before the fragment is created.
 */
package com.dalvarix.android.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalin.camera_sniffer_android_lib.CachedCamera;
import com.zenvalin.camera_sniffer_android_lib.CameraCache;
import com.zenvalin.camera_sniffer_android_lib.CameraType;
import com.zenvalin.camera_sniffer_android_lib.ModelKey;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.camera.controls.CameraTabsFragment;
import com.dalvarix.android.dialog.EditTextDialog;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.dialog.TwoTextDialog;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.settings.camera.CameraOperation;
import com.dalvarix.android.settings.camera.CameraSettingsController;
import com.dalvarix.android.ui.CustomLoadingSpinner;
import com.dalvarix.android.utilities.AppConstants;
import com.dalvarix.android.utilities.CameraLoader;
import com.dalvarix.android.utilities.CameraZoneAdapter;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.OrientationHelper;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AddCameraFragment extends CameraListFragment {
    /**
     * Camera being edited, shared by every instance because it is static. newUpdateInstance stores
     * it, the update paths read it, and the updatePnpDetails response replaces it. In the add
     * modes it keeps whatever value was stored last.
     */
    private static Camera camera = null;
    /**
     * Built in onCreateView over this fragment's folder lists and spinner. populateFolders and the
     * open-live click both call its onDismissed, and populateFolders also calls its
     * updateSpinnerState.
     */
    public CameraZoneAdapter folderManager;
    /**
     * Prefilled plug-and-play values. onCreate fills them from the arguments only in
     * "addCameraFromPnP" mode; in the other modes they stay empty strings.
     */
    String pnpBrand = "";
    String pnpModel = "";
    String pnpIp = "";
    String pnpMac = "";
    String pnpName = "";
    String pnpFolder = "";
    String pnpUsername = "";
    String pnpPassword = "";
    /**
     * Backing list of the folder spinner. It is handed to folderManager in onCreateView and
     * cleared in populateFolders, and FolderSpinnerAdapter reads each row's name from it by
     * position, so it must stay the same list the adapter holds.
     */
    ArrayList<CameraZoneAdapter.CameraItem> folderItems;
    private Spinner brandSpinner;
    private Spinner modelSpinner;
    private ArrayAdapter<String> brandAdapter;
    private ModelSpinnerAdapter modelAdapter;
    private EditText cameraNameEdit;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private EditText globalUrlEdit;
    private EditText localUrlEdit;
    private TextView submitButton;
    private TextView deleteButton;
    private String folderIdPlaceholder = "0";
    /**
     * Computed in onCreate from the application's data mode. When false, editing, deleting and
     * zone creation are blocked or replaced by a notice.
     */
    private boolean notDemoMode = true;
    private View rootView;

    private Spinner folderSpinner;

    private ProgressBar progressBar;

    private TextView addZoneText;

    private EditTextDialog passwordDialog;
    private ImageButton openLiveButton;
    private ArrayAdapter<CameraZoneAdapter.CameraItem> folderAdapter;
    private ArrayList<CameraZoneAdapter.CameraItem> folderList;
    /**
     * Set true in onCreate. The brand listener applies the stored camera's model only while this
     * is true, then clears it, so later brand changes by the user are not overwritten.
     */
    private boolean initialSelectionPending;
    /**
     * Folder id reported by the folder spinner listener. The listener sets "0" for an item without
     * a camera, and submitForm rejects "0". The field stays empty until the spinner reports a
     * selection.
     */
    private String selectedFolderId = "";
    private FragmentActivity activity;
    private String extraText1 = "";
    private String extraText2 = "";
    private String extraText3 = "";
    /**
     * Folder and name recorded by populateFolders in update mode. The updatePnpDetails response
     * compares against them to decide whether moveCamera is needed, and moveCamera updates the
     * folder after a successful move.
     */
    private String originalFolderId;
    private String originalName;
    /**
     * Process-wide cache of supported models. onDismissed fills it from the server, and
     * populateBrands reads brands, models and the lookup for the edited camera from it.
     */
    private CameraCache cameraSniffer = CameraCache.getInstance();
    /**
     * One of "addCamera", "updateCamera" or "addCameraFromPnP", as compared throughout. onCreate
     * replaces the default with the "ModeCamera" argument.
     */
    private String mode = "addCamera";
    /**
     * Created only by setupSpinners, which runs only in update mode. It fetches and sets the image
     * options and reports results back through its listener.
     */
    private CameraSettingsController cameraOperations;

    //rotation
    private CustomLoadingSpinner rotationSpinner;
    private RelativeLayout rotationSpinnerLayout;
    private RelativeLayout rotationLayout;
    //daynight
    private CustomLoadingSpinner daynightSpinner;
    private RelativeLayout daynightSpinnerLayout;
    private RelativeLayout daynightLayout;
    //backlight
    private CustomLoadingSpinner backlightSpinner;
    private RelativeLayout backlightSpinnerLayout;
    private RelativeLayout backlightLayout;
    //antiFlickering
    private CustomLoadingSpinner antiFlickeringSpinner;
    private RelativeLayout antiFlickeringSpinnerLayout;
    private RelativeLayout antiFlickeringLayout;
    //nightview
    private CustomLoadingSpinner nightViewSpinner;
    private RelativeLayout nightViewSpinnerLayout;
    private RelativeLayout nightViewLayout;

    /**
     * Static tag from the factory that created the fragment; newPnPInstance sets it empty.
     * onSaveSuccess and onResume call isEmpty on it, so a factory must have set it to a non-null
     * value.
     */
    private static String sourceTag;

    /**
     * Sets up the open-live button and the five image-setting rows (rotation, day/night,
     * backlight, anti-flicker, night view) for an existing camera. Each row gets a listener that
     * sends the chosen value. If the controller supports the setting, the row starts a fetch and
     * shows loading; otherwise both of its layouts are hidden. Fetch results come back through the
     * OperationListener below, which fills or disables the matching spinner.
     */
    private void setupSpinners() {
        openLiveButton = (ImageButton) rootView.findViewById(R.id.open_live_button);
        openLiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the live tabs for the zone whose id equals the camera's folder id. Every
                // entry in allItems is cast to AlarmZone, so that list must hold only zones. The
                // loop stops at the first match.
                if (allItems != null && allItems.size() > 0) {
                    for (ListItem item : allItems) {
                        AlarmZone zone = (AlarmZone) item;

                        if (zone.getId().equals(camera.getFolderId())) {
                            // Restores the plain preview icon that onOperationUpdated switched to
                            // the highlighted one.
                            openLiveButton.setBackground(getResources().getDrawable(R.drawable.preview_icon));

                            CameraTabsFragment newF = CameraTabsFragment.newInstance(camera, zone);

                            if (getActivity() instanceof FragmentTabsActivity) {
                                ((FragmentTabsActivity) getActivity()).addFragment(newF, true);
                            }

                            break;
                        }
                    }
                }
                // Runs whether or not a zone matched, so the folder data is reloaded on every
                // click.
                folderManager.onDismissed();
            }
        });

        // True without edit rights or in demo mode. Each setItems call receives its negation as
        // the last argument, so the spinners are filled but not editable in that case.
        boolean isOperationDisabled = !getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.EDIT_CAMERA_RIGHTS) || !notDemoMode;
        cameraOperations =
                new CameraSettingsController(camera, rootView.getContext(), getCameraManager(), new CameraSettingsController.OperationListener() {
                    @Override
                    public void onOperationSelected(CameraOperation cameraOperation) {
                        // Called once the controller knows a setting's options. Each case fills
                        // its spinner with labels and preselects the index the controller reports.
                        switch (cameraOperation) {
                            case ROTATION_OPERATION:
                                rotationSpinner.setItems(cameraOperations.rotationOptions.getOptions(), true, cameraOperations.rotationIndex, !isOperationDisabled);
                                break;
                            case DAYNIGHT_OPERATION:
                                // Labels are shown in the order Auto, Day, Night. The add-button
                                // handler sends dayNightOptions.getOptions().get(position), so
                                // this label order must match the order of the controller's option
                                // list.
                                List<String> spinnerListDaynight = new ArrayList<String>();
                                spinnerListDaynight.add(getResources().getString(R.string.CameraDayNight_Auto));
                                spinnerListDaynight.add(getResources().getString(R.string.CameraDayNight_Day));
                                spinnerListDaynight.add(getResources().getString(R.string.CameraDayNight_Night));

                                daynightSpinner.setItems(spinnerListDaynight, true, cameraOperations.dayNightIndex, !isOperationDisabled);

                                break;
                            case BACKLIGHT_OPERATION:
                                // Four labels in the order OFF, BLC, HLC, WDR. The backlight
                                // handler indexes backlightOptions by the same position, so both
                                // lists must line up.
                                List<String> spinnerList = new ArrayList<String>();
                                spinnerList.add(getResources().getString(R.string.CameraBacklight_OFF));
                                spinnerList.add(getResources().getString(R.string.CameraBacklight_BLC));
                                spinnerList.add(getResources().getString(R.string.CameraBacklight_HLC));
                                spinnerList.add(getResources().getString(R.string.CameraBacklight_WDR));

                                backlightSpinner.setItems(spinnerList, true, cameraOperations.backlightIndex, !isOperationDisabled);

                                break;
                            case ANTIFLICKERING_OPERATION:
                                List<String> spinnerListAntiFlickering = new ArrayList<String>();
                                // The number of exposure options selects the labels. Three options
                                // give [Auto, 50 Hz, 60 Hz]; any other count gives [50 Hz, 60 Hz].
                                // Position 1 then means 50 Hz in the first case and 60 Hz in the
                                // second, matching exposureOptions by index.
                                if (cameraOperations.exposureOptions.getOptions().size() == 3) {
                                    spinnerListAntiFlickering.add(getResources().getString(R.string.CameraDayNight_Auto));
                                    spinnerListAntiFlickering.add("50 Hz");
                                    spinnerListAntiFlickering.add("60 Hz");
                                } else {
                                    spinnerListAntiFlickering.add("50 Hz");
                                    spinnerListAntiFlickering.add("60 Hz");
                                }

                                antiFlickeringSpinner.setItems(spinnerListAntiFlickering, true, cameraOperations.exposureIndex, !isOperationDisabled);

                                break;
                            case NIGHTVIEW_OPERATION:
                                // Night view and rotation show the controller's option strings
                                // directly instead of translated labels.
                                nightViewSpinner.setItems(cameraOperations.nightViewOptions.getOptions(), true, cameraOperations.nightViewIndex, !isOperationDisabled);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onOperationFailed(CameraOperation cameraOperation) {
                        // On a failed fetch or set, the matching spinner stops loading, shows the
                        // failure text and becomes disabled, so the user cannot retry from this
                        // row.
                        switch (cameraOperation) {
                            case ROTATION_OPERATION:
                                rotationSpinner.stopLoading();
                                rotationSpinner.setTextOnSpinner(getResources().getString(R.string.LoadingFailed));
                                rotationSpinner.disable();
                                break;
                            case DAYNIGHT_OPERATION:
                                daynightSpinner.stopLoading();
                                daynightSpinner.setTextOnSpinner(getResources().getString(R.string.LoadingFailed));
                                daynightSpinner.disable();
                                break;
                            case BACKLIGHT_OPERATION:
                                backlightSpinner.stopLoading();
                                backlightSpinner.setTextOnSpinner(getResources().getString(R.string.LoadingFailed));
                                backlightSpinner.disable();
                                break;
                            case ANTIFLICKERING_OPERATION:
                                antiFlickeringSpinner.stopLoading();
                                antiFlickeringSpinner.setTextOnSpinner(getResources().getString(R.string.LoadingFailed));
                                antiFlickeringSpinner.disable();
                                break;
                            case NIGHTVIEW_OPERATION:
                                nightViewSpinner.stopLoading();
                                nightViewSpinner.setTextOnSpinner(getResources().getString(R.string.LoadingFailed));
                                nightViewSpinner.disable();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onOperationUpdated(CameraOperation cameraOperation) {
                        if (openLiveButton != null) {
                            openLiveButton.setBackground(getResources().getDrawable(R.drawable.preview_icon_highlighted));
                        }
                    }
                });

        rotationSpinner = (CustomLoadingSpinner) rootView.findViewById(R.id.custom_spinner_rotation);
        rotationSpinnerLayout = (RelativeLayout) rootView.findViewById(R.id.custom_spinner_rotation_layout);
        rotationLayout = (RelativeLayout) rootView.findViewById(R.id.rotation_layout);

        rotationSpinner.setOnAddButtonPressedListener(new CustomLoadingSpinner.OnAddButtonPressedListener() {

            @Override
            public void onAddButtonPressed(int index) {
                // Rotation sends the selected label text. The other rows look up the option by
                // position in the controller's list.
                cameraOperations.setRotateImage(rotationSpinner.getTextSelected());
            }
        });

        // The fetch must start before startLoading so the spinner has results to end its loading
        // state; unsupported rows are removed from the layout.
        if (cameraOperations.isRotationSupported()) {
            cameraOperations.fetchRotationOptions();
            rotationSpinner.startLoading();
        } else {
            rotationSpinnerLayout.setVisibility(View.GONE);
            rotationLayout.setVisibility(View.GONE);
        }

        daynightSpinner = (CustomLoadingSpinner) rootView.findViewById(R.id.custom_spinner_daynight);
        daynightSpinnerLayout = (RelativeLayout) rootView.findViewById(R.id.custom_spinner_daynight_layout);
        daynightLayout = (RelativeLayout) rootView.findViewById(R.id.daynight_layout);

        daynightSpinner.setOnAddButtonPressedListener(new CustomLoadingSpinner.OnAddButtonPressedListener() {

            @Override
            public void onAddButtonPressed(int index) {
                cameraOperations.setDayNightOption((String) cameraOperations.dayNightOptions.getOptions().get(daynightSpinner.getCurrentSelectedPosition()));
            }
        });

        if (cameraOperations.isDayNightSupported()) {
            cameraOperations.fetchDayNightOptions();
            daynightSpinner.startLoading();
        } else {
            daynightSpinnerLayout.setVisibility(View.GONE);
            daynightLayout.setVisibility(View.GONE);
        }

        backlightSpinner = (CustomLoadingSpinner) rootView.findViewById(R.id.custom_spinner_backlight);
        backlightSpinnerLayout = (RelativeLayout) rootView.findViewById(R.id.custom_spinner_backlight_layout);
        backlightLayout = (RelativeLayout) rootView.findViewById(R.id.backlight_layout);

        backlightSpinner.setOnAddButtonPressedListener(new CustomLoadingSpinner.OnAddButtonPressedListener() {

            @Override
            public void onAddButtonPressed(int index) {

                cameraOperations.setBacklightOption((String) cameraOperations.backlightOptions.getOptions().get(backlightSpinner.getCurrentSelectedPosition()));
            }
        });

        // The backlight row is shown when the controller reports exposure support, and it fetches
        // backlight options.
        if (cameraOperations.isExposureSupported()) {
            cameraOperations.fetchBacklightOptions();
            backlightSpinner.startLoading();
        } else {
            backlightSpinnerLayout.setVisibility(View.GONE);
            backlightLayout.setVisibility(View.GONE);
        }

        antiFlickeringSpinner = (CustomLoadingSpinner) rootView.findViewById(R.id.custom_spinner_antiFlickering);
        antiFlickeringSpinnerLayout = (RelativeLayout) rootView.findViewById(R.id.custom_spinner_antiFlickering_layout);
        antiFlickeringLayout = (RelativeLayout) rootView.findViewById(R.id.antiFlickering_layout);

        antiFlickeringSpinner.setOnAddButtonPressedListener(new CustomLoadingSpinner.OnAddButtonPressedListener() {

            @Override
            public void onAddButtonPressed(int index) {
                cameraOperations.setExposureControl((String) cameraOperations.exposureOptions.getOptions().get(antiFlickeringSpinner.getCurrentSelectedPosition()));
            }
        });

        if (cameraOperations.isAntiflickeringSupported()) {
            cameraOperations.fetchExposureOptions();
            antiFlickeringSpinner.startLoading();
        } else {
            antiFlickeringSpinnerLayout.setVisibility(View.GONE);
            antiFlickeringLayout.setVisibility(View.GONE);
        }

        nightViewSpinner = (CustomLoadingSpinner) rootView.findViewById(R.id.custom_spinner_nightView);
        nightViewSpinnerLayout = (RelativeLayout) rootView.findViewById(R.id.custom_spinner_nightView_layout);
        nightViewLayout = (RelativeLayout) rootView.findViewById(R.id.nightView_layout);

        nightViewSpinner.setOnAddButtonPressedListener(new CustomLoadingSpinner.OnAddButtonPressedListener() {

            @Override
            public void onAddButtonPressed(int index) {
                cameraOperations.setNightViewEnabled((String) cameraOperations.nightViewOptions.getOptions().get(nightViewSpinner.getCurrentSelectedPosition()));
            }
        });

        // The night-view row starts the controller with initialize() instead of a per-setting
        // fetch.
        if (cameraOperations.isNightViewSupported()) {
            cameraOperations.initialize();
            nightViewSpinner.startLoading();
        } else {
            nightViewSpinnerLayout.setVisibility(View.GONE);
            nightViewLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the folder spinner and chooses its initial item. It clears both lists, asks
     * folderManager to reload, and attaches a new FolderSpinnerAdapter over folderItems. In update
     * mode it records the original folder and name, then selects the camera's folder. In
     * plug-and-play mode with a folder given, it selects that folder. In the other cases it lets
     * folderManager set the state. When no item matches, the method returns without changing the
     * selection.
     */
    private void populateFolders() {
        folderList.clear();
        folderItems.clear();

        folderManager.onDismissed();

        folderAdapter = new FolderSpinnerAdapter(activity, android.R.layout.simple_spinner_dropdown_item, folderItems);
        folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        folderSpinner.setAdapter(folderAdapter);

        folderSpinner.setVisibility(View.VISIBLE);

        // View.setAlpha exists only from Honeycomb (API 11), hence the version check.
        if (getCameraManager().isHoneycombOrNewer()) {
            folderSpinner.setAlpha(1f);
        }

        if (mode.equals("updateCamera")) {
            // Recorded before the match loop, so the originals are set even when the camera's
            // folder is not in the list.
            originalFolderId = camera.getFolderId();
            originalName = camera.getName();

            for (int i = 0; i < folderItems.size(); i++) {
                if (folderItems.get(i).id.equals(camera.getFolderId())) {
                    folderSpinner.setSelection(i);

                    return;
                }
            }
        } else if (mode.equals("addCameraFromPnP")) {
            if (!pnpFolder.isEmpty()) {
                for (int i = 0; i < folderItems.size(); i++) {
                    if (folderItems.get(i).id.equals(pnpFolder)) {
                        folderSpinner.setSelection(i);

                        return;
                    }
                }
            } else {
                folderManager.updateSpinnerState();
            }
        } else {
            folderManager.updateSpinnerState();
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stores only the mode under "ModeCamera". The camera is passed through the static field
     * instead.
     */
    public static Bundle createArgs(String mode, Camera camera) {
        Bundle bundle = new Bundle();
        bundle.putString("ModeCamera", mode);

        return bundle;
    }

    /**
     * Factory for update mode. It stores the camera and tag in static fields that every instance
     * then shares.
     */
    public static AddCameraFragment newUpdateInstance(String mode, Camera camera, String tag) {
        AddCameraFragment instance = new AddCameraFragment();
        instance.setArguments(createArgs(mode, AddCameraFragment.camera));
        AddCameraFragment.camera = camera;
        sourceTag = tag;

        return instance;
    }

    /**
     * Factory for the plug-and-play mode. All prefilled values travel in the bundle that onCreate
     * reads. The empty sourceTag sends onSaveSuccess and onResume down their untagged paths.
     */
    public static AddCameraFragment newPnPInstance(String mode, String brand, String model, String ip, String mac,
                                                   String name, String folder, String username, String password) {
        AddCameraFragment instance = new AddCameraFragment();
        instance.setArguments(buildAddBundle(mode, brand, model, ip, mac, name, folder, username, password));
        sourceTag = "";

        return instance;
    }

    /**
     * Sends addCamera or updateCamera after showing a "takes time" toast; this is the only call
     * here that passes 120 * 1000 (120000) as an extra last argument. A response containing a
     * Camera element continues to fetchCameraData. Any other response leaves the progress bar
     * showing. Its error handler hides progress and returns false, unlike the other handlers here,
     * which return true.
     */
    private void sendCameraRequest(String requestToSend, HashMap<String, String> parameters) {
        Toast.makeText(rootView.getContext(), rootView.getResources().getString(R.string.task_take_time), Toast.LENGTH_SHORT).show();
        new ServerCallTask(activity, "api/camera/", requestToSend, parameters, "", 120 * 1000).setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                if (status.asElement().findChild("Camera") != null) {
                    fetchCameraData();
                }
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                hideProgress();
                return false;
            }
        }).execute();
    }

    /**
     * Validates the form in a fixed order: folder, name length, name characters, username,
     * password, credential characters, global URL, local URL, then brand and model. The first
     * failure shows an error dialog, hides progress and returns. Only when every check passes does
     * it build the parameters and send the add, update or plug-and-play update request.
     */
    private void submitForm() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        //Get form fields
        String cameraName = ResourceUtils.getTrimmedText(cameraNameEdit);
        String userName = ResourceUtils.getTrimmedText(userNameEdit);
        String userPass = ResourceUtils.getTrimmedText(passwordEdit);
        String globalUrl = ResourceUtils.getTrimmedText(globalUrlEdit);
        String localUrl = ResourceUtils.getTrimmedText(localUrlEdit);

        // "0" is what the folder listener stores for the item without a folder.
        if (selectedFolderId.equals("0")) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.delete_group_unchecked)))
                    .show(rootView.getContext());

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return;
        }

        //Check the Camera Name
        if (cameraName.length() < 2) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_a_name_of_at_least_two_characters_for_the_camera)))
                    .show(activity);
            hideProgress();
            return;
        }

        // Allows one or more spaces, ASCII letters, underscore, digits, any Unicode letter,
        // apostrophe, hyphen or ampersand. For example "Front Door-2" passes and "cam#1" fails.
        if (!Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", cameraName)) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.camera_name_contains_illegal_characters))).show(activity);
            hideProgress();
            return;
        }

        //Check the Username
        if (userName.length() < 1) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_a_username_camera))).show(activity);
            hideProgress();
            return;
        }

        //Check the password
        if (userPass.length() < 1) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_a_password_camera))).show(activity);
            hideProgress();
            return;
        }

        // && binds tighter than ||, so the form is rejected when either the username or the
        // password holds a disallowed character. Both are already known to be non-empty here.
        if (!userName.isEmpty() && !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", userName) || !userPass.isEmpty() && !Pattern
                .matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", userPass)) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.the_username_or_password_contains_illegal_characters)))
                    .show(activity);
            hideProgress();
            return;
        }

        //Check the Global URL
        if (!globalUrl.isEmpty() && !Patterns.WEB_URL.matcher(globalUrl).matches()) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.the_global_url_is_incorrect))).show(activity);
            hideProgress();
            return;
        }

        //Check the Local URL
        if (!Patterns.WEB_URL.matcher(localUrl).matches()) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.local_url_is_not_valid))).show(activity);
            hideProgress();
            return;
        }

        if (!Patterns.WEB_URL.matcher(localUrl).matches()) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.local_url_is_not_valid))).show(activity);
            hideProgress();
            return;
        }

        // Copies the user parameters into a new map so the request keys are not written into the
        // map returned by getUserParams.
        HashMap<String, String> parameters = new HashMap(getCameraManager().getUserParams());

        //Create the needed HashMap for the request
        parameters.put("name", cameraName);
        parameters.put("username", userName);
        parameters.put("password", userPass);

        if (!globalUrl.isEmpty()) {
            parameters.put("global_url", globalUrl);
        }

        if (!localUrl.isEmpty()) {
            parameters.put("local_url", localUrl);
        }

        // In add mode a model must be selected before the brand is sent. One brand with a model
        // name containing AppConstants.vendorPrefix is sent with the display brand "CloudCamera".
        if (mode.equals("addCamera")) {
            if (modelSpinner.getSelectedItemPosition() >= 0 && modelSpinner.getSelectedItem() != null) {
                if (brandSpinner.getSelectedItem().toString().equals("Panasonic") && modelSpinner.getSelectedItem().toString().contains
                        (AppConstants.vendorPrefix)) {
                    parameters.put("display_brand", "CloudCamera");
                } else {
                    parameters.put("display_brand", brandSpinner.getSelectedItem().toString());
                }
            } else {
                (new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_a_brand_camera))).show(activity);
                hideProgress();
                return;
            }
        }

        // The selected folder item's camera carries the folder id. The earlier "0" check rejects
        // the item that has no camera.
        parameters.put("folder_id", ((CameraZoneAdapter.CameraItem) folderSpinner.getSelectedItem()).camera.getId());

        // Rejects an unselected model and the entry whose text equals the "unknown" label.
        if (modelSpinner.getSelectedItemPosition() < 0 || modelSpinner.getSelectedItem().toString()
                .equals(getCameraManager().getString(R.string.unknown))) {
            (new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_a_model_camera))).show(activity);
            hideProgress();
            return;
        }

        parameters.put("display_model", modelSpinner.getSelectedItem().toString());

        if (mode.equals("updateCamera")) {
            parameters.put("camera_id", camera.getId());
        }

        String requestToSend = "";

        LogUtils.error("Looking for loading dialog - UPDATE_CAMERA / ADD_CAMERA");

        if (mode.equals("updateCamera")) {
            requestToSend = "updateCamera";
            parameters.put("camera_id", camera.getId());
        } else {
            requestToSend = "addCamera";
        }

        // An edited camera flagged "yes" for plug-and-play goes through updatePnpDetails. Its
        // response may still need a move; every other case goes through sendCameraRequest.
        if (mode.equals("updateCamera")) {
            if (camera != null) {
                if ("yes".equals(camera.getPnpFlag())) {
                    new ServerCallTask(activity, "api/camera/", "updatePnpDetails", parameters, "").setResponseListener(new ServerCallTask.ResponseListener() {
                        @Override
                        public void onResponse(Response response, ResponseStatus status) {
                            if (status.asElement().findChild("Camera") != null) {
                                // Replaces the static camera with the server's copy, so later
                                // steps such as moveCamera use the returned data.
                                camera = new Camera(status.asElement().findChild("Camera"));
                                String newFolderId = "";
                                // The "no folder" entry is recognised by its displayed name and
                                // mapped to folder id "0".
                                if (((CameraZoneAdapter.CameraItem) folderSpinner.getSelectedItem()).name.equals(getResources().getString(R.string
                                        .setting_add_camera_no_folder))) {
                                    newFolderId = "0";
                                } else {
                                    newFolderId = ((CameraZoneAdapter.CameraItem) folderSpinner.getSelectedItem()).camera.getId();
                                }
                                // A move runs when either the folder or the name changed. For
                                // example, original folder "12" and new folder "15" calls
                                // moveCamera("15"), which then reloads the data. When nothing
                                // changed, onSaveSuccess runs directly without a reload.
                                if (!newFolderId.equals(originalFolderId) || !cameraName.equals(originalName)) {
                                    moveCamera(newFolderId);
                                } else {
                                    onSaveSuccess();
                                }
                            }
                        }
                    }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                        @Override
                        public boolean handle(ResponseStatus status) {
                            hideProgress();
                            return true;
                        }
                    }).execute();
                } else {
                    sendCameraRequest(requestToSend, parameters);
                }
            }
        } else {
            sendCameraRequest(requestToSend, parameters);
        }
    }

    /**
     * Reloads all cameras and then all zones in two chained calls. It passes both trees to the
     * activity's loadCameraLists and then runs onSaveSuccess. The same parameter map, including
     * include_lsu "1", is sent to both calls. A failure of either call only hides the progress
     * bar.
     */
    private void fetchCameraData() {
        final HashMap<String, String> parameters = new HashMap(getCameraManager().getUserParams());

        parameters.put("include_lsu", "1");

        new ServerCallTask(rootView.getContext(), "api/camera/", "getCameras", parameters, null).setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, final ResponseStatus status) {
                final TreeNode cameras = status.asElement();

                new ServerCallTask(rootView.getContext(), "api/zones/", "getZones", parameters, null).setResponseListener(new
                        ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        final TreeNode groups = status.asElement();
                        ((FragmentTabsActivity) getActivity()).loadCameraLists(cameras, groups);
                        onSaveSuccess();
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        onFetchFailed();
                        return true;
                    }
                }).execute();
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                onFetchFailed();
                return true;
            }
        }).execute();
    }

    private void onFetchFailed() {
        hideProgress();
    }

    /**
     * Finishes a save. It marks the activity active, clears the CamerasService cache, shows a
     * success dialog chosen by mode and hides progress. It then navigates by device type. On a
     * phone it pops this fragment; when a source tag exists it first hands the camera and the
     * selected folder's name to the activity. On a tablet the parent fragment decides whether to
     * reset to the live list, refresh, or close the dialog.
     */
    private void onSaveSuccess() {

        final FragmentTabsActivity tabsActivity = (FragmentTabsActivity) getActivity();

        FragmentTabsActivity.setActive(true);
        CamerasService.resetCache();

        String message;

        if (mode.equals("updateCamera")) {
            message = getString(R.string.camera_updated_camera_succesful);
        } else {
            message = getString(R.string.camera_add_camera_succesful);
        }

        LoadingDialog successDialog = new LoadingDialog(getString(R.string.CameraSettings_AddCamera), message);
        successDialog.show(activity);

        hideProgress();

        if (!CameraManager.isTablet()) {
            // A non-empty tag means the screen was opened from a tagged source that expects
            // selectedGroup and pendingType to be set.
            if (!sourceTag.isEmpty()) {
                if (getActivity() instanceof FragmentTabsActivity) {
                    ((FragmentTabsActivity) getActivity()).selectedGroup = camera;
                    ((FragmentTabsActivity) getActivity()).pendingType = ((CameraZoneAdapter.CameraItem) folderSpinner.getSelectedItem()).name;

                    getFragmentManager().popBackStack();
                }
            } else {
                getFragmentManager().popBackStack();
            }
        } else {
            ((FragmentTabsActivity) activity).setBackPressListener(null);

            // Under the settings screen the whole back stack is cleared and the live camera list
            // becomes the current tab.
            if (getParentFragment() instanceof SettingsMainFragment) {
                ((FragmentTabsActivity) activity).setBackPressListener(null);

                ((FragmentTabsActivity) getActivity()).clearBackStack();

                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                final FragmentTabsActivity mainActivity = (FragmentTabsActivity) getActivity();

                FragmentTabsActivity.currentTab = CameraListType.LIVE_CAMERAS;
                ((FragmentTabsActivity) getActivity()).addFragment(((FragmentTabsActivity) getActivity()).createListFragment(CameraListType.LIVE_CAMERAS), false);
            } else if (getParentFragment() instanceof CameraSettingsFragmentTablet) {
                ((CameraSettingsFragmentTablet) getParentFragment()).refreshActivity();
            } else if (getParentFragment() instanceof TaggedFragmentDialog) {
                ((TaggedFragmentDialog) getParentFragment()).dismiss();
            }
        }
    }

    /**
     * Starts deletion with a confirmation dialog. The delete button is made unclickable at once to
     * block a second dialog. Every way out of the dialog (cancel, back, or OK) either makes the
     * button clickable again or continues to askPassword.
     */
    private void confirmDelete() {
        deleteButton.setClickable(false);

        final TwoTextDialog deleteDialog = new TwoTextDialog(rootView.getContext(), rootView.getContext().getResources().getString(R.string
                .Alert_SureToDeleteCamera_Title), getString(R.string.are_you_sure_you_want_to_delete, camera.getName()), "", rootView
                .getContext().getResources().getString(R.string.OK));
        deleteDialog.setListener(new TwoTextDialog.TwoButtonListener() {

            @Override
            public void onOk() {
                deleteDialog.dismiss();
                askPassword();
            }

            @Override
            public void onCancel() {
                deleteButton.setClickable(true);

                deleteDialog.dismiss();
            }
        });
        deleteDialog.setCanceledOnTouchOutside(true);

        deleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returning true for every key consumes all key events; only back dismisses the
                // dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    deleteButton.setClickable(true);

                    deleteDialog.dismiss();
                }

                return true;
            }
        });
        deleteDialog.show();

        makeFullScreen(deleteDialog);
    }

    /**
     * Asks for the account password before deleting. Confirming passes the typed value to
     * checkPassword. Cancelling or pressing back makes the delete button clickable again and
     * closes the dialog.
     */
    private void askPassword() {
        final Context context = rootView.getContext();
        final String title = rootView.getContext().getResources().getString(R.string.Enter_Password);
        String message = rootView.getContext().getResources().getString(R.string.Alert_EnterPassword_Message);
        final String hint = rootView.getContext().getResources().getString(R.string.LoginViewController_PasswordPlaceholer);
        final int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        final Typeface typeface = getCameraManager().getRobotoRegular();
        final String okText = rootView.getContext().getResources().getString(R.string.OK);
        final String errorMessage = rootView.getContext().getResources().getString(R.string.deleting_retype_password_incorrent);
        final boolean isTablet = CameraManager.isTablet();

        passwordDialog =
                new EditTextDialog(context, title, message, hint, type, typeface, okText, errorMessage, isTablet);

        final EditTextDialog.EditTextListener editTextListener = new EditTextDialog.EditTextListener() {

            @Override
            public void onConfirm(String value) {
                checkPassword(value);
            }

            @Override
            public void onCancel() {
                deleteButton.setClickable(true);

                passwordDialog.dismiss();
            }
        };

        passwordDialog.setListener(editTextListener);
        passwordDialog.setCanceledOnTouchOutside(true);
        passwordDialog.show();

        passwordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    deleteButton.setClickable(true);

                    passwordDialog.dismiss();
                }
                // Returns false, so keys other than back keep their default handling in the
                // dialog.
                return false;
            }
        });

        makeFullScreen(passwordDialog);
    }

    /**
     * Sends the delete request with the camera id and the password from getCredentials(); the
     * value typed in the dialog is only compared locally. On an OK status it updates the local
     * lists, clears the cache, restarts CamerasService for live cameras and schedules
     * finishDelete. A non-OK status without an error does nothing. On an error it shows a failure
     * dialog and makes the button clickable again.
     */
    private void deleteCamera() {
        final HashMap<String, String> parameters = new HashMap(getCameraManager().getUserParams());

        parameters.put("camera_id", camera.getId());
        parameters.put("password", getCameraManager().getCredentials().get("password"));

        LogUtils.error("Deleting camera with id: " + camera.getId());

        new ServerCallTask(rootView.getContext(), "api/camera/", "deleteCamera",
                parameters, getString(R.string.pd_deleting)).setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                if (status.isOk()) {
                    removeCameraFromList();
                    CamerasService.resetCache();

                    final FragmentTabsActivity tabsActivity = (FragmentTabsActivity) getActivity();

                    FragmentTabsActivity.setActive(true);
                    ((FragmentTabsActivity) getActivity()).startService(new Intent(getActivity(), CamerasService.class).putExtra("mode",
                            CameraListType.LIVE_CAMERAS.getLabel()));


                    finishDelete();
                }
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                deleteButton.setClickable(true);
                passwordDialog.dismiss();
                (new LoadingDialog(getString(R.string.delete_camera), getString(R.string.Error_DeleteFailed))).show(rootView.getContext());

                return true;
            }
        }).execute();
    }

    private void finishDelete() {
        // Waits 500 ms before closing the dialog, showing the toast and popping the screen.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (passwordDialog != null) {
                    passwordDialog.dismiss();
                }

                Toast.makeText(rootView.getContext(), rootView.getContext().getResources().getString(R.string.Success_CameraDeleted),
                        Toast.LENGTH_LONG).show();
                (getParentFragment() instanceof CameraSettingsFragmentTablet ? getParentFragment().getFragmentManager()
                        : getFragmentManager()).popBackStack();
            }
        }, 500);
    }

    // Drops the deleted camera from the activity's list and from its zone's camera ids
    private void removeCameraFromList() {

        // listItemListIterator is advanced in step with the for-each, so its remove() drops the
        // current element. This works because the loop breaks right after the removal, so the
        // for-each iterator is never advanced again after the list changed; any change must keep
        // that break.
        ArrayList<ListItem> cameraListItems = ((FragmentTabsActivity) getActivity()).cameraItems;
        ListIterator<ListItem> listItemListIterator = (((FragmentTabsActivity) getActivity()).cameraItems).listIterator();

        for (ListItem cameraListItem : cameraListItems) {
            listItemListIterator.next();

            if (cameraListItem instanceof Camera) {
                Camera cameraItem = (Camera) cameraListItem;
                if (cameraItem != null && cameraItem.getId().equals(camera.getId())) {
                    listItemListIterator.remove();

                    // Also removes the camera's id from the zone that matches the camera's folder
                    // id. That inner loop also breaks right after its removal, for the same
                    // reason.
                    for (ListItem tempLstItem : cameraListItems) {
                        if (tempLstItem instanceof AlarmZone) {
                            AlarmZone alarmZone = (AlarmZone) tempLstItem;

                            if (alarmZone.getId().equals(camera.getFolderId())) {
                                ArrayList<String> cameraIds = alarmZone.getCameraIds();
                                ListIterator<String> cameraIdsIterator = cameraIds.listIterator();

                                if (cameraIds != null && cameraIds.size() > 0) {
                                    for (String cameraId : cameraIds) {
                                        cameraIdsIterator.next();
                                        if (cameraId.equals(camera.getId())) {
                                            cameraIdsIterator.remove();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Keys written here are the ones onCreate reads back in plug-and-play mode.
     */
    public static Bundle buildAddBundle(String mode, String brand, String model, String ip, String mac, String name, String folder,
                                        String username, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("ModeCamera", mode);
        bundle.putString("brand", brand);
        bundle.putString("model", model);
        bundle.putString("ip", ip);
        bundle.putString("mac", mac);
        bundle.putString("name", name);
        bundle.putString("folder", folder);
        bundle.putString("username", username);
        bundle.putString("password", password);

        return bundle;
    }

    /**
     * Moves the edited camera to folderId ("0" for no folder). Any response with a non-null
     * element is treated as success: it records the new folder as the original and reloads through
     * fetchCameraData, which ends in onSaveSuccess. An error only hides progress.
     */
    private void moveCamera(final String folderId) {
        final Map<String, String> params = new HashMap(getCameraManager().getUserParams());

        params.put("folder_id", folderId);
        params.put("camera_id", camera.getId());

        new ServerCallTask(activity, "api/camera/", "moveCamera", (HashMap<String, String>) params, "").setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                if (status.asElement() != null) {
                    originalFolderId = folderId;
                    fetchCameraData();
                }
            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                hideProgress();
                return true;
            }
        }).execute();
    }

    /**
     * Compares the typed value with the "currentPassword" preference. A match deletes and closes
     * the dialog; a mismatch shows the dialog's error and keeps it open for another try.
     */
    private void checkPassword(String passwordAsked) {
        if (getCameraManager().getPreferences().getString("currentPassword", "").equals(passwordAsked)) {
            deleteCamera();

            if (passwordDialog != null) {
                passwordDialog.dismiss();
            }
        } else if (passwordDialog != null) {
            passwordDialog.showError();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_add_cameras_fragment, container, false);

        folderSpinner = (Spinner) rootView.findViewById(R.id.folder_spinner);

        addZoneText = (TextView) rootView.findViewById(R.id.add_new_zone_text);

        // Also receives the inherited groupIdsWithCameras, allItems and filteredCameras lists, so
        // zone data is shared with the list fragment this class extends.
        folderManager = new CameraZoneAdapter(rootView.getContext(), getActivity(), groupIdsWithCameras, (ArrayList) allItems,
                (ArrayList) filteredCameras, folderList, folderSpinner, folderItems, addZoneText);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarAddCameras);

        // Phones show their own top bar with a drawer button; tablets hide the bar and its
        // separator.
        if (!CameraManager.isTablet()) {
            hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
            hamburgerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FragmentTabsActivity) getActivity()).openDrawer();
                }
            });
        } else {
            rootView.findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.separator_add_camera).setVisibility(View.GONE);
        }

        brandSpinner = (Spinner) rootView.findViewById(R.id.brand_spinner);
        modelSpinner = (Spinner) rootView.findViewById(R.id.model_spinner);
        cameraNameEdit = (EditText) rootView.findViewById(R.id.camera_name_edit_text);
        userNameEdit = (EditText) rootView.findViewById(R.id.user_name_edit_text);
        passwordEdit = (EditText) rootView.findViewById(R.id.password_edit_text);
        globalUrlEdit = (EditText) rootView.findViewById(R.id.global_url_edit_text);
        localUrlEdit = (EditText) rootView.findViewById(R.id.local_url_edit_text);

        this.cameraNameEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
        this.userNameEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
        this.passwordEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
        this.globalUrlEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
        this.localUrlEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
        this.cameraNameEdit.setTypeface(getCameraManager().getRobotoRegular());
        this.userNameEdit.setTypeface(getCameraManager().getRobotoRegular());
        this.passwordEdit.setTypeface(getCameraManager().getRobotoRegular());
        this.globalUrlEdit.setTypeface(getCameraManager().getRobotoRegular());
        this.localUrlEdit.setTypeface(getCameraManager().getRobotoRegular());

        submitButton = (TextView) rootView.findViewById(R.id.buttonSubmit);
        deleteButton = (TextView) rootView.findViewById(R.id.buttonDelete);

        if (mode.equals("updateCamera")) {
            submitButton.setText(rootView.getContext().getString(R.string.SettingsViewController_Update));

            ((TextView) rootView.findViewById(R.id.bar_title)).setText(rootView.getContext().getString(R.string.setting_updated_camera));

            // With edit rights outside demo mode, a plug-and-play camera keeps brand, model,
            // username and both URLs fixed, while name, password and folder stay editable. Without
            // edit rights, or in demo mode, every field is read-only and the submit button is
            // hidden.
            if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.EDIT_CAMERA_RIGHTS) && notDemoMode) {
                if (notDemoMode && camera != null && camera.getPnpFlag() != null) {
                    if (camera.getPnpFlag().equals("yes")) {
                        brandSpinner.setClickable(false);
                        brandSpinner.setEnabled(false);

                        modelSpinner.setClickable(false);
                        modelSpinner.setEnabled(false);

                        userNameEdit.setKeyListener(null);
                        globalUrlEdit.setKeyListener(null);
                        localUrlEdit.setKeyListener(null);
                        userNameEdit.setEnabled(false);
                        globalUrlEdit.setEnabled(false);
                        localUrlEdit.setEnabled(false);
                    }
                }
            } else {
                brandSpinner.setEnabled(false);
                brandSpinner.setClickable(false);

                modelSpinner.setEnabled(false);
                modelSpinner.setClickable(false);

                folderSpinner.setEnabled(false);
                folderSpinner.setClickable(false);

                cameraNameEdit.setKeyListener(null);
                userNameEdit.setKeyListener(null);
                passwordEdit.setKeyListener(null);
                globalUrlEdit.setKeyListener(null);
                localUrlEdit.setKeyListener(null);

                addZoneText.setEnabled(false);

                submitButton.setVisibility(View.GONE);
            }

            // Delete needs its own right and is not offered in demo mode.
            if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_CAMERA_RIGHTS) && notDemoMode) {
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDelete();
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            // In the add modes there is nothing to delete.
            deleteButton.setEnabled(false);
        }

        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.EDIT_CAMERA_RIGHTS) && notDemoMode) {
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitForm();
                }
            });
        } else {
            submitButton.setVisibility(View.GONE);
        }

        // Starts the model fetch. The brand, model and folder spinners and the text fields stay
        // empty until its response runs populateBrands.
        onDismissed();

        // Cameras that hide their password also hide both password rows. The field still holds the
        // camera's password, and that value is submitted.
        if (mode.equals("updateCamera") && camera != null && camera.isPasswordHidden()) {
            rootView.findViewById(R.id.settings_password_block_1).setVisibility(View.GONE);
            rootView.findViewById(R.id.settings_password_block_2).setVisibility(View.GONE);
        }

        // Hidden only when the account lacks the add-zone right outside demo mode. In demo mode
        // the link stays visible but shows a "not available" notice.
        if (!(getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_ZONE)) && notDemoMode) {
            addZoneText.setVisibility(View.GONE);
        } else {
            if (notDemoMode) {
                addZoneText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Context context = rootView.getContext();
                        final String title = rootView.getResources().getString(R.string.ZoneSettings_AddZone);
                        final String message = rootView.getResources().getString(R.string.ZoneSettings_ZoneName);
                        final String hint = rootView.getResources().getString(R.string.ZoneSettings_ZoneName);
                        final int type = InputType.TYPE_CLASS_TEXT;
                        final Typeface typeface = getCameraManager().getRobotoRegular();
                        final String okText = rootView.getResources().getString(R.string.ZoneSettings_AddZone);
                        final String errorMessage = rootView.getResources().getString(R.string.please_enter_folder_name);
                        final boolean isTablet = CameraManager.isTablet();

                        final EditTextDialog dialog = new EditTextDialog(context, title, message, hint, type, typeface, okText,
                                errorMessage, isTablet);

                        final EditTextDialog.EditTextListener editTextListener = new EditTextDialog.EditTextListener() {

                            @Override
                            public void onConfirm(String value) {
                                // An empty zone name keeps the dialog open with its error. A
                                // non-empty name closes it, refreshes the camera manager and asks
                                // folderManager to create the zone.
                                if (value.length() == 0) {
                                    dialog.showError();
                                } else {
                                    dialog.dismiss();

                                    refreshCameraManager();

                                    folderManager.addZone(value);
                                }
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();

                                refreshCameraManager();
                            }
                        };

                        dialog.setListener(editTextListener);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        makeFullScreen(dialog);
                    }
                });
            } else {
                addZoneText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.demo_message_title),
                                getString(R.string.Alert_FeatureNotAvailable_Message));

                        loadingDialog.show(activity);
                    }
                });
            }
        }

        // The image-setting section exists only for an existing camera.
        if (mode.equals("updateCamera")) {
            setupSpinners();
        } else {
            LinearLayout settingsLayout = (LinearLayout) rootView.findViewById(R.id.full_settings_layout);
            settingsLayout.setVisibility(View.GONE);
        }

        // Requests the status of the static camera as a one-item list, whatever the mode.
        List<Camera> cameras = new ArrayList<>(1);
        cameras.add(camera);

        CameraLoader.loadCameraStatus(getCameraManager(), getActivity(), cameras);

        return rootView;
    }

    /**
     * Fetches the supported models and stores each one in the shared cache. The key is a ModelKey
     * of device brand and model; the value is a CachedCamera of display brand, display model and
     * API type, where a missing type becomes "". It then marks the cache initialized and fills the
     * brand spinner. Any exception while parsing, such as a missing Models node, is only logged,
     * and the spinners stay empty.
     */
    public void onDismissed() {
        new ServerCallTask(activity, "api/camera/", "getSupportedCameraModels", getCameraManager().getUserParams(),
                "").setResponseListener(new ServerCallTask.ResponseListener() {

            @Override
            public void onResponse(Response response, ResponseStatus status) {

                try {
                    TreeNode root = status.findChild("Models");

                    Iterator<TreeNode> brandsI = root.findChildren("DeviceBrand").iterator();

                    while (brandsI.hasNext()) {
                        TreeNode n = brandsI.next();

                        // Inside this loop, camera is the TreeNode and hides the static field of
                        // the same name.
                        for (TreeNode camera : n.findChildren("Camera")) {
                            String ourDeviceBrand = camera.getChildValue("DeviceBrand");
                            String ourDeviceModel = camera.getChildValue("DeviceModel");
                            String ourDisplayBrand = camera.getChildValue("DisplayBrand");
                            String ourDisplayModel = camera.getChildValue("DisplayModel");
                            String ourApiType = camera.getChildValueOrDefault("ApiType", "");

                            ModelKey ourModelKey = new ModelKey(ourDeviceBrand, ourDeviceModel);
                            CachedCamera ourCachedCamera = new CachedCamera(ourDisplayBrand, ourDisplayModel, CameraType.fromName(ourApiType));
                            cameraSniffer.getInstance().putCamera(ourModelKey, ourCachedCamera);
                        }
                    }

                    cameraSniffer.markInitialized();

                    populateBrands();
                } catch (Exception e) {
                    LogUtils.error("Failed to handle server response");
                }
            }
        }).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        Bundle args = getArguments();

        mode = args.getString("ModeCamera");

        if (mode.equals("addCameraFromPnP")) {
            pnpBrand = args.getString("brand");
            pnpModel = args.getString("model");
            pnpIp = args.getString("ip");
            pnpMac = args.getString("mac");
            pnpName = args.getString("name");
            pnpFolder = args.getString("folder");
            pnpUsername = args.getString("username");
            pnpPassword = args.getString("password");
        }

        folderList = new ArrayList<>();
        folderItems = new ArrayList<>();

        initialSelectionPending = true;

        originalFolderId = "";
        originalName = "";

        // Demo mode is read from the application's data mode.
        notDemoMode = ((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS;
    }

    /**
     * Fills the brand spinner from the cache's brand keys, in the order that map returns them. In
     * update mode one hard-coded brand is left out. It then attaches the brand and folder
     * listeners and fills the text fields from the camera or the prefilled values. It ends with
     * populateFolders.
     */
    public void populateBrands() {
        Map<String, List<String>> modelsByBrand = cameraSniffer.getModelsByBrand();
        Set<String> brandSet = modelsByBrand.keySet();
        List<String> brands = new ArrayList<String>();

        for (String brand : brandSet) {
            if (!mode.equals("updateCamera")) {
                brands.add(brand);
            } else if (!brand.equals("HikVision")) {
                brands.add(brand);
            }
        }

        brandAdapter = new BrandSpinnerAdapter(activity, android.R.layout.simple_spinner_dropdown_item, brands);
        brandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        brandSpinner.setAdapter(brandAdapter);

        if (mode.equals("updateCamera")) {
            CameraType apiType = CameraType.fromName(camera.getApiType());
            CachedCamera cachedCamera = cameraSniffer.findByTypeAndModel(apiType, camera.getModel());
            // Finds the edited camera's display brand through its API type and model. Position 0
            // is used when no cached entry matches.
            int brandPosition = cachedCamera != null ? brandAdapter.getPosition(cachedCamera.brand) : 0;

            brandSpinner.setSelection(brandPosition);
        }

        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // brands is the same list the adapter shows, so the position indexes it directly
                // and picks that brand's models.
                List<String> models = modelsByBrand.get(brands.get(position));

                modelAdapter = new ModelSpinnerAdapter(activity, android.R.layout.simple_spinner_dropdown_item, models);

                modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                modelSpinner.setAdapter(modelAdapter);

                // Selects the edited camera's model only the first time this listener runs, then
                // clears the flag. In plug-and-play mode the prefilled model is selected after
                // every brand change.
                if (mode.equals("updateCamera") && initialSelectionPending) {
                    CameraType apiType = CameraType.fromName(camera.getApiType());
                    CachedCamera cachedCamera = cameraSniffer.findByTypeAndModel(apiType, camera.getModel());
                    int modelPosition = cachedCamera != null ? modelAdapter.getPosition(cachedCamera.model) : 0;

                    modelSpinner.setSelection(modelPosition, false);

                    initialSelectionPending = false;
                } else if (mode.equals("addCameraFromPnP")) {
                    int modelPosition = modelAdapter.getPosition(pnpModel);

                    modelSpinner.setSelection(modelPosition, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (mode.equals("updateCamera")) {
            cameraNameEdit.setText(camera.getName());
            userNameEdit.setText(camera.getUsername());
            passwordEdit.setText(camera.getPassword());
            globalUrlEdit.setText(camera.getGlobalUrl());
            localUrlEdit.setText(camera.getLocalUrl());
        } else if (mode.equals("addCameraFromPnP")) {
            cameraNameEdit.setText(pnpName);
            userNameEdit.setText(pnpUsername);
            passwordEdit.setText(pnpPassword);
            globalUrlEdit.setText("");
            localUrlEdit.setText(pnpIp);
        }

        // Items without a camera stand for "no folder" and record "0", which submitForm rejects.
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (((CameraZoneAdapter.CameraItem) folderSpinner.getItemAtPosition(position)).camera != null) {
                    selectedFolderId = ((CameraZoneAdapter.CameraItem) folderSpinner.getItemAtPosition(position)).camera.getId();
                } else {
                    selectedFolderId = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Runs after the folder listener is attached, so the spinner's first reported selection
        // sets selectedFolderId.
        populateFolders();
    }


    @Override
    public void onStart() {
        super.onStart();

        final EasyTracker tracker = EasyTracker.getInstance(getActivity());

        // Reports this screen to analytics under the name "SettingsAddCamerasFragment".
        tracker.set("&cd", "SettingsAddCamerasFragment");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FragmentTabsActivity) activity).setBackPressListener(null);

        if (sourceTag.isEmpty() && !(getParentFragment() instanceof TaggedFragmentDialog) || !CameraManager.isTablet()) {
            if (CameraManager.isTablet() && getParentFragment() instanceof SettingsMainFragment) {

                ((FragmentTabsActivity) activity).setBackPressListener(new FragmentTabsActivity.BackPressListener() {
                    @Override
                    public boolean consumeBackPress() {
                        ((FragmentTabsActivity) activity).setBackPressListener(null);
                        ((FragmentTabsActivity) activity).setBackPressListener(null);

                        ((FragmentTabsActivity) getActivity()).clearBackStack();

                        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        final FragmentTabsActivity mainActivity = (FragmentTabsActivity) getActivity();

                        FragmentTabsActivity.currentTab = CameraListType.LIVE_CAMERAS;
                        ((FragmentTabsActivity) getActivity()).addFragment(((FragmentTabsActivity) getActivity()).createListFragment(CameraListType.LIVE_CAMERAS),
                                false);

                        return true;
                    }
                });
            }
        } else {
            ((FragmentTabsActivity) activity).setBackPressListener(new FragmentTabsActivity.BackPressListener() {
                @Override
                public boolean consumeBackPress() {
                    ((FragmentTabsActivity) activity).setBackPressListener(null);

                    return false;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reapplies the activity's orientation setting when the screen is paused.
        OrientationHelper.applyOrientation(getActivity());
    }

    /**
     * Styles both the closed and the drop-down brand rows by the same method: white text, no check
     * mark, the regular typeface from getCameraManager(), and the text taken from the brands list.
     */
    private class BrandSpinnerAdapter extends ArrayAdapter {

        List<String> brands;

        public BrandSpinnerAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);

            this.brands = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getBrandDropDownView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getBrandView(position, convertView, parent);
        }

        public CheckedTextView getBrandView(int position, View convertView, ViewGroup parent) {
            // Both brand methods build rows through super.getView. The cast holds because
            // simple_spinner_dropdown_item's root view is a CheckedTextView.
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

            view.setCheckMarkDrawable(null);
            view.setTypeface(getCameraManager().getRobotoRegular());
            view.setTextColor(getResources().getColor(R.color.white));
            view.setText(brands.get(position));

            return view;
        }

        public CheckedTextView getBrandDropDownView(int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

            view.setCheckMarkDrawable(null);
            view.setTypeface(getCameraManager().getRobotoRegular());
            view.setTextColor(getResources().getColor(R.color.white));
            view.setText(brands.get(position));

            return view;
        }
    }

    /**
     * Same styling as the brand adapter, but the model text comes from the adapter's default
     * rendering of each string.
     */
    private class ModelSpinnerAdapter extends ArrayAdapter {

        public ModelSpinnerAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getModelDropDownView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getModelView(position, convertView, parent);
        }

        public CheckedTextView getModelView(int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

            view.setCheckMarkDrawable(null);
            view.setTypeface(getCameraManager().getRobotoRegular());
            view.setTextColor(getResources().getColor(R.color.white));

            return view;
        }

        public CheckedTextView getModelDropDownView(int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

            view.setCheckMarkDrawable(null);
            view.setTypeface(getCameraManager().getRobotoRegular());
            view.setTextColor(getResources().getColor(R.color.white));

            return view;
        }
    }

    /**
     * Row text is read from the outer folderItems by position, so this adapter must be built over
     * folderItems, as populateFolders does.
     */
    private class FolderSpinnerAdapter extends ArrayAdapter {

        public FolderSpinnerAdapter(Context context, int resource, ArrayList<CameraZoneAdapter.CameraItem> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getFolderDropDownView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getFolderView(position, convertView, parent);
        }

        public CheckedTextView getFolderView(int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

            view.setCheckMarkDrawable(null);
            view.setTypeface(getCameraManager().getRobotoRegular());
            view.setTextColor(getResources().getColor(R.color.white));
            view.setText(folderItems.get(position).name);

            return view;
        }

        public CheckedTextView getFolderDropDownView(int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

            view.setCheckMarkDrawable(null);
            view.setTypeface(getCameraManager().getRobotoRegular());
            view.setTextColor(getResources().getColor(R.color.white));
            view.setText(folderItems.get(position).name);

            return view;
        }
    }
}
