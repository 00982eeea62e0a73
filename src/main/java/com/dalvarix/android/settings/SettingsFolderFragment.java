/*
 * Shows the user's alarm zones as a checkable, name-sorted list on a settings screen and lets the
 * user add, rename and delete zones. Each action is gated by an account right and blocked in demo
 * data mode. Add and rename send ServerCallTask requests. Every successful change is followed by a
 * chained getCameras then getZones request, whose replies go to the activity's loadCameraLists
 * before the list is rebuilt from the activity's cameraItems. Deletion sorts the checked rows into
 * zones with and without cameras, asks for confirmation, then sends one removeCamera call per zone
 * through a SnifferClient and counts its callbacks. Row positions in selectedPositions, the
 * adapter's checkStates and zoneItems share one index space, so each rebuild of zoneItems also
 * resets the selection.
 */
package com.dalvarix.android.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.SnifferClient;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.EditTextDialog;
import com.dalvarix.android.dialog.TwoTextDialog;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.utilities.OrientationHelper;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Works through state inherited from CameraListBaseFragment. listView, deleteButton, titleView,
 * emptyView, messageView and adapter are assigned here, while disableDelete,
 * enableDeleteIfAllowed, showContent and onDismissed come from the base class.
 */
public class SettingsFolderFragment extends CameraListBaseFragment {
    /**
     * Root of the inflated layout. Its context backs every dialog and request, so each method that
     * uses it assumes onCreateView has already run.
     */
    private View rootView;
    /**
     * Backing list for zoneAdapter, sorted by name. The positions in selectedPositions index into it.
     */
    private ArrayList<Choice> zoneItems;

    /**
     * Adapter positions of the rows whose checkbox is ticked, in the order they were ticked.
     * populateList replaces it with a new empty list, and the delete flow reads it to decide what
     * to confirm.
     */
    private List<Integer> selectedPositions;
    private ZoneAdapter zoneAdapter;
    /**
     * Assigned only on phones and left null on tablets, which is why showProgress and hideProgress
     * test it before use.
     */
    private ProgressBar progressBar;
    /**
     * Context of rootView, captured in onCreateView and used to build the delete confirmation
     * dialog and read its strings.
     */
    private Context context;
    /**
     * Rebuilt by each confirmZoneDelete call: the selected positions whose zone has no camera ids.
     */
    private ArrayList<Integer> emptyZonePositions;
    /**
     * Rebuilt by each confirmZoneDelete call: the selected positions whose zone has at least one
     * camera id.
     */
    private ArrayList<Integer> populatedZonePositions;
    /**
     * Records the case chosen by the last confirmZoneDelete; showDeleteConfirm receives the case
     * as a parameter rather than reading this field.
     */
    private ZoneDeleteType deleteType;
    private CameraCallback deleteListener;
    /**
     * Static and public, so the count of successful removals is shared by every instance of this
     * class. deleteZones resets it to 0 at the start of each batch.
     */
    public static int deletedCount;
    /**
     * Client for the current delete batch, assigned only when the camera manager has session info.
     */
    private SnifferClient deleteTask;
    /**
     * Static flag set at the start of a delete batch and cleared by the first failed removal. Once
     * cleared, it stops further requests in the deleteZones loop and the reload that would follow
     * the last success.
     */
    public static boolean deleteInProgress;
    /**
     * Parent id passed to every Choice built by loadItems; both list rebuild paths reset it to "0"
     * first.
     */
    private String parentId = "0";

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Validates the new name, then sends an updateZone request with the user's parameters plus
     * name and zone_id. On success it hands over to reloadAfterRename, which refreshes the data
     * and shows the success dialog. A non-ok reply or a request error shows the rename failure
     * dialog and hides the progress bar that the edit dialog showed before calling.
     */
    private void renameZone(final AlarmZone zone, final String editedName, final String direction) {
        // Pattern.matches needs the whole string to fit this class: ASCII letters, digits,
        // underscore, hyphen, space, ampersand and any Unicode letter. For example "Back Yard &
        // Gate" passes, while "Gate#2" fails on the '#'. The star also accepts an empty string,
        // but the edit dialog rejects empty input before this point.
        final String alphabet = "[a-zA-Z0-9_\\- \\&\\p{L}]*";
        if (Pattern.matches(alphabet, editedName)) {
            // The user parameters are copied into a new map, so the name and zone_id keys are
            // added only to this request's map.
            final HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());

            params.put("name", editedName);
            params.put("zone_id", zone.getId());
            ServerCallTask serverCallTask = new ServerCallTask(rootView.getContext(), "api/zones/", "updateZone", params, null);
            serverCallTask.setResponseListener(new ServerCallTask.ResponseListener() {
                @Override
                public void onResponse(Response response, ResponseStatus status) {
                    // A reply that arrives but is not ok gets the same failure dialog as the error
                    // handler.
                    if (status.isOk()) {
                        reloadAfterRename();
                    } else {
                        new LoadingDialog(getString(R.string.update_group),
                                getString(R.string.camera_update_group_unsuccesful)).show(rootView.getContext());
                        hideProgress();
                    }
                }
            }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                @Override
                public boolean handle(ResponseStatus status) {
                    showRenameError();
                    hideProgress();
                    return true;
                }
            }).execute();
        } else {
            // Illegal characters are reported without contacting the server. hideProgress undoes
            // the showProgress call made by the edit dialog.
            new LoadingDialog(getString(R.string.Error),
                    getString(R.string.folder_name_contains_illegal_characters)).show(rootView.getContext());
            hideProgress();
        }
    }

    /**
     * Validates a new zone name and sends an addZone request. Unlike rename, it shows the progress
     * bar itself, and only after validation passes, so invalid names never show it. A name shorter
     * than two characters, such as "A", gets the length message; longer names are then checked
     * against the same character class as renameZone.
     */
    private void addZone(String zoneName) {
        if (zoneName.length() < 2) {
            new LoadingDialog(getString(R.string.Error),
                    getString(R.string.Alert_ZoneNameLength_Message)).show(rootView.getContext());
        } else if (!Pattern.matches("[a-zA-Z0-9_\\- \\&\\p{L}]*", zoneName)) {
            new LoadingDialog(getString(R.string.Error),
                    getString(R.string.folder_name_contains_illegal_characters)).show(rootView.getContext());
        } else {
            showProgress();
            final HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());

            params.put("name", zoneName);
            ServerCallTask serverCallTask = new ServerCallTask(rootView.getContext(), "api/zones/", "addZone", params, null);
            serverCallTask.setResponseListener(new ServerCallTask.ResponseListener() {
                @Override
                public void onResponse(Response response, ResponseStatus status) {
                    // Success is judged by a ZoneId child in the reply, not by the status flag; a
                    // reply without it shows the add failure dialog. The progress bar is hidden
                    // here straight away, before the reload started by reloadAfterAdd finishes.
                    if (status.asElement().findChild("ZoneId") != null) {
                        reloadAfterAdd();
                    } else {
                        new LoadingDialog(getString(R.string.ZoneSettings_AddZone),
                                getString(R.string.camera_add_group_unsuccesful)).show(rootView.getContext());
                    }
                    hideProgress();
                }
            }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                @Override
                public boolean handle(ResponseStatus status) {
                    new LoadingDialog(getString(R.string.ZoneSettings_AddZone),
                            getString(R.string.camera_add_group_unsuccesful)).show(rootView.getContext());
                    hideProgress();
                    return true;
                }
            }).execute();
        }
    }

    private void showAddZoneError() {
        new LoadingDialog(getString(R.string.ZoneSettings_AddZone),
                getString(R.string.camera_add_group_unsuccesful)).show(rootView.getContext());
    }

    /**
     * Refreshes cameras and zones after a successful add. getZones is sent from inside the
     * getCameras listener so both replies are in hand together; then loadCameraLists runs on the
     * activity, followed by a full populateList that builds new adapters and clears the selection.
     * The same params map, with include_lsu set to "1", is sent with both requests.
     */
    private void reloadAfterAdd() {
        final HashMap<String,String> params =  new HashMap<String, String>(getCameraManager().getUserParams());

        params.put("include_lsu", "1");
        ServerCallTask serverCallTask = new ServerCallTask(rootView.getContext(), "api/camera/", "getCameras", params, null);
        serverCallTask.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                // Kept in a final local so the nested zones listener can pass it to
                // loadCameraLists along with the zones reply.
                final TreeNode camerasReplay = status.asElement();

                ServerCallTask serverCallTask = new ServerCallTask(rootView.getContext(), "api/zones/", "getZones", params, null);
                serverCallTask.setResponseListener(new ServerCallTask.ResponseListener() {

                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        TreeNode zonesReplay = status.asElement();

                        ((FragmentTabsActivity) getActivity()).loadCameraLists(camerasReplay, zonesReplay);
                        // populateList reads the activity's cameraItems, so it has to run after
                        // loadCameraLists has stored the new replies.
                        populateList();
                        new LoadingDialog(getString(R.string.ZoneSettings_AddZone),
                                getString(R.string.camera_add_group_succesful)).show(rootView.getContext());
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        // Reaching either error handler here means only the refresh failed; the
                        // addZone reply had already carried a ZoneId.
                        showAddZoneError();
                        return true;
                    }
                }).execute();


            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                showAddZoneError();
                return true;
            }
        }).execute();
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Failure dialog shared by both requests of reloadAfterDelete.
     */
    private void showDeleteError() {
        new LoadingDialog(getString(R.string.Error),
                getString(R.string.camera_delete_camera_unsuccesful)).show(rootView.getContext());
    }

    /**
     * Refreshes data after a rename with the same getCameras then getZones chain used after an
     * add. It then rebuilds zoneItems in place and notifies the existing adapter instead of
     * calling populateList.
     */
    private void reloadAfterRename() {
        final HashMap<String,String> params =  new HashMap<String, String>(getCameraManager().getUserParams());

        params.put("include_lsu", "1");
        ServerCallTask serverCallTask = new ServerCallTask(rootView.getContext(), "api/camera/", "getCameras", params, null);
        serverCallTask.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                final TreeNode camerasReplay = status.asElement();

                ServerCallTask serverCallTask = new ServerCallTask(rootView.getContext(), "api/zones/", "getZones", params, null);
                serverCallTask.setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        TreeNode zonesReplay = status.asElement();
                        ((FragmentTabsActivity) getActivity()).loadCameraLists(camerasReplay, zonesReplay);

                        // zoneItems is rebuilt in place; the existing zoneAdapter holds the same list,
                        // where populateList would create new adapters.
                        zoneItems.clear();
                        parentId = "0";
                        loadItems(((FragmentTabsActivity) getActivity()).cameraItems, parentId);
                        // Sorting again matters because the new name can move the row. Renaming
                        // "Zeta" to "Alpha" moves it from last place to first, so old positions
                        // would point at other zones.
                        Collections.sort(zoneItems, new ItemNameComparator());
                        // Clearing the selection and resizing checkStates to the new item count
                        // keeps the selection and getView's check lookups aligned with the
                        // re-sorted rows.
                        selectedPositions.clear();
                        zoneAdapter.resetCheckStates(zoneItems);
                        // With nothing selected after the rebuild, the delete control is disabled
                        // to match.
                        disableDelete();
                        zoneAdapter.notifyDataSetChanged();
                        hideProgress();
                        new LoadingDialog(getString(R.string.update_group),
                                getString(R.string.camera_update_group_succesful)).show(rootView.getContext());
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        showRenameError();
                        hideProgress();
                        return true;
                    }
                }).execute();


            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                showRenameError();
                hideProgress();
                return true;
            }
        }).execute();
    }

    private void showRenameError() {
        new LoadingDialog(getString(R.string.update_group),
                getString(R.string.camera_update_group_unsuccesful)).show(rootView.getContext());
    }

    /**
     * How the selected zones split: none holds cameras, all hold cameras, or a mix of both.
     */
    private enum ZoneDeleteType { NO_CAMERAS_ZONES, CAMERAS_ALL_ZONES, CAMERAS_SOME_ZONES };

    /**
     * Builds the delete confirmation dialog and attaches a listener that depends on the case. For
     * NO_CAMERAS_ZONES, OK shows progress and deletes the given positions; for CAMERAS_ALL_ZONES,
     * OK only closes the dialog; for CAMERAS_SOME_ZONES, OK deletes the given positions, which the
     * caller passes as the empty zones only. In all three cases Cancel just dismisses.
     */
    private void showDeleteConfirm(final ZoneDeleteType type, String header, String body, final ArrayList<Integer> positions) {
        final TwoTextDialog dialog = new TwoTextDialog(context, context.getResources().
                getString(R.string.Alert_SureToDeleteZone_Title), header, body, context.getResources().getString(R.string.delete));
        TwoTextDialog.TwoButtonListener listener = null;
        switch (type) {
            case NO_CAMERAS_ZONES:
                listener = new TwoTextDialog.TwoButtonListener() {
                    @Override
                    public void onOk() {
                        showProgress();
                        dialog.dismiss();
                        deleteZones(positions);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                };
                break;
            case CAMERAS_ALL_ZONES:
                listener = new TwoTextDialog.TwoButtonListener() {
                    @Override
                    public void onOk() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                };
                break;
            case CAMERAS_SOME_ZONES:
                listener = new TwoTextDialog.TwoButtonListener() {
                    @Override
                    public void onOk() {
                        dialog.dismiss();
                        deleteZones(positions);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                };
                break;
        }
        dialog.setListener(listener);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Recording the dialog lets onPause close it if it is still showing when the screen is
        // left.
        registerDialog(dialog);
    }

    /**
     * Starts one delete batch. It resets the shared counter and flag and builds a callback that
     * acts only on onCameraRemoved. It then creates a SnifferClient with the session's user id,
     * session id, server address and HTTPS port, and calls removeCamera with each zone's id parsed
     * as an integer. The callback compares its success count with positions.size(), so the list
     * passed in defines how many removals complete the batch.
     */
    private void deleteZones(final ArrayList<Integer> positions) {
        deleteInProgress = true;
        deletedCount = 0;
        deleteListener = new CameraCallback() {
            @Override
            public void onCameraFound(DeviceInfo device, ErrorCode errorCode) {
            }

            @Override
            public void onCameraUpdated(DeviceInfo device, Integer code, ErrorCode errorCode) {

            }

            @Override
            public void onCameraAdded(DeviceInfo device, boolean isNewCamera, ErrorCode errorCode) {
            }

            // Each successful removal increments deletedCount. When the count equals the number of
            // positions and no failure has cleared the flag, the data is reloaded once; for
            // example, the third success in a three-zone batch triggers it.
            @Override
            public void onCameraRemoved(Integer cameraId, ErrorCode errorCode) {
                if (errorCode == ErrorCode.SUCCESSFUL_TASK) {
                    deletedCount++;
                    if (deletedCount == positions.size() && deleteInProgress) {
                        reloadAfterDelete();
                    }
                } else {
                    // The first failure clears the flag, so later successes can no longer reach
                    // the reload.
                    deleteInProgress = false;
                    // If earlier removals had succeeded, the first deletedCount positions are
                    // dismissed from the list with animation. For example, with positions [1, 4,
                    // 6] and a failure after two successes, rows 1 and 4 are dismissed. The
                    // selection and check states are then reset and the delete control disabled.
                    if (deletedCount != 0) {
                        // remove the rows of the zones that were deleted before the failure
                        List<Integer> remainingPositions = new ArrayList<>();
                        for (int i = 0; i < deletedCount; i++) {
                            remainingPositions.add(positions.get(i));
                        }
                        adapter.animateDismiss(remainingPositions);
                        selectedPositions.clear();
                        zoneAdapter.resetCheckStates(zoneItems);
                        disableDelete();
                        // Emptying the batch list makes the count comparison above stop matching,
                        // and the loop condition in deleteZones, which reads the same list,
                        // becomes false.
                        positions.clear();
                    }
                    new LoadingDialog(getString(R.string.Error),
                            getString(R.string.camera_delete_camera_unsuccesful)).show(rootView.getContext());
                }
            }

            @Override
            public void onCameraFailed(DeviceInfo device, ErrorCode errorCode) {
            }

            @Override
            public void onCameraChecked(DeviceInfo device, boolean status, ErrorCode errorCode) {
            }
        };

        // The client is built again for each batch, and only when a user is present, so its
        // callbacks count this batch's positions.
        if (getCameraManager().getSessionInfo() != null) {
            deleteTask = new SnifferClient((FragmentTabsActivity) getActivity(), deleteListener, getCameraManager().getSessionInfo().getUserId(),
                    getCameraManager().getSessionInfo().getSessionId(), getCameraManager().getSessionInfo().getServerIp(getCameraManager()),
                    getCameraManager().getSessionInfo().getHttpsPort(getCameraManager()));
        }

        for (int i = 0; i < positions.size(); i++) {
            // Each position is mapped to its row through zoneAdapter, whose items are the Choice
            // rows of zoneItems; the row's right field holds the AlarmZone.
            final AlarmZone zone = (AlarmZone) zoneAdapter.getItem(positions.get(i)).right;
            if (deleteInProgress) {
                // The flag is checked before each zone, so a failure reported before the loop ends
                // stops the remaining requests.
                deleteTask.removeCamera(Integer.parseInt(zone.getId()));
            }
        }
    }

    /**
     * Called only from the delete click handler with a non-empty selection. It splits the selected
     * positions into empty and populated zones and picks one of three mutually exclusive cases, so
     * exactly one confirmation is shown. Example: with rows 0, 2 and 3 selected and only zone 2
     * holding a camera, populated is [2] and empty is [0, 3], which selects CAMERAS_SOME_ZONES and
     * deletes only rows 0 and 3 on OK.
     */
    private void confirmZoneDelete() {
        emptyZonePositions = new ArrayList<>();
        populatedZonePositions = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            AlarmZone zone = (AlarmZone) zoneAdapter.getItem(selectedPositions.get(i)).right;
            // A zone counts as populated when its camera id list has at least one entry.
            int cameraNumber = zone.getCameraIds().size();
            if (cameraNumber > 0) {
                populatedZonePositions.add(selectedPositions.get(i));
            } else {
                emptyZonePositions.add(selectedPositions.get(i));
            }
        }
        if (populatedZonePositions.size() == 0) {
            // Names are joined with " - " in the order the rows were ticked; two zones give, for
            // example, "Hall - Garage".
            String zoneNames = "";
            for (int i = 0; i < selectedPositions.size(); i++) {
                AlarmZone zone = (AlarmZone) zoneAdapter.getItem(
                        selectedPositions.get(i)).right;

                if (i == 0) {
                    zoneNames = zoneNames + zone.getName();
                } else {
                    zoneNames = zoneNames + " - " + zone.getName();
                }
            }
            // In this case emptyZonePositions holds every selected position, so all of them are
            // deleted on OK.
            String header = getString(R.string.are_you_sure_you_want_to_delete, zoneNames);
            deleteType = ZoneDeleteType.NO_CAMERAS_ZONES;
            showDeleteConfirm(deleteType, header, "", emptyZonePositions);
        } else if (emptyZonePositions.size() == 0) {
            String zoneNames = "";
            for (int i = 0; i < selectedPositions.size(); i++) {
                AlarmZone zone = (AlarmZone) zoneAdapter.getItem(
                        selectedPositions.get(i)).right;

                if (i == 0) {
                    zoneNames = zoneNames + zone.getName();
                } else {
                    zoneNames = zoneNames + " - " + zone.getName();
                }
            }
            // When every selected zone holds cameras, the dialog only lists them by name; its OK
            // button just closes the dialog.
            String header = getString(R.string.Alert_ZoneContainsCameras_Message);
            String body = getString(R.string.Alert_ZoneContainsCameras_Message_Move_Camera) + " " + zoneNames;
            deleteType = ZoneDeleteType.CAMERAS_ALL_ZONES;
            showDeleteConfirm(deleteType, header, body, emptyZonePositions);
        } else if (emptyZonePositions.size() > 0 && populatedZonePositions.size() > 0) {
            String zoneNames1WithCameras = "";
            String zoneNamesEmpty = "";
            for (int i = 0; i < populatedZonePositions.size(); i++) {
                AlarmZone zone = (AlarmZone) zoneAdapter.getItem(
                        populatedZonePositions.get(i)).right;
                if (i == 0) {
                    zoneNames1WithCameras = zoneNames1WithCameras + zone.getName();
                } else {
                    zoneNames1WithCameras = zoneNames1WithCameras + " - " + zone.getName();
                }
            }
            for (int i = 0; i < emptyZonePositions.size(); i++) {
                AlarmZone zone = (AlarmZone) zoneAdapter.getItem(
                        emptyZonePositions.get(i)).right;
                if (i == 0) {
                    zoneNamesEmpty = zoneNamesEmpty + zone.getName();
                } else {
                    zoneNamesEmpty = zoneNamesEmpty + " - " + zone.getName();
                }
            }
            String header = getString(R.string.Alert_ZoneContainsCameras_Message);
            // The body names the zones with cameras after the move-camera text, then, on a new
            // line, the empty zones after the confirmation text. Only the empty zones are passed
            // on for deletion.
            String body = getString(R.string.Alert_ZoneContainsCameras_Message_Move_Camera) + " " + zoneNames1WithCameras + "\n"
                    + getString(R.string.Alert_ZoneContainsCameras_Message_Confirmation) + " " + zoneNamesEmpty;
            deleteType = ZoneDeleteType.CAMERAS_SOME_ZONES;
            showDeleteConfirm(deleteType, header, body, emptyZonePositions);
        }
    }

    /**
     * Runs after every removal in a batch has succeeded. It uses the same getCameras then getZones
     * chain, rebuilds the list with populateList, shows the success dialog, disables delete and
     * hides the progress bar. Either request failing shows the delete failure dialog and hides the
     * progress bar.
     */
    private void reloadAfterDelete() {
        final HashMap<String,String> params =  new HashMap<String, String>(getCameraManager().getUserParams());

        params.put("include_lsu", "1");
        ServerCallTask serverCallTask = new ServerCallTask(rootView.getContext(), "api/camera/", "getCameras", params, null);
        serverCallTask.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                final TreeNode camerasReplay = status.asElement();
                ServerCallTask serverCallTask = new ServerCallTask(rootView.getContext(), "api/zones/", "getZones", params, null);
                serverCallTask.setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        TreeNode zonesReplay = status.asElement();
                        ((FragmentTabsActivity) getActivity()).loadCameraLists(camerasReplay, zonesReplay);
                        populateList();
                        new LoadingDialog(getString(R.string.Alert_SureToDeleteZone_Title),
                                getString(R.string.camera_delete_camera_succesful)).show(rootView.getContext());
                        disableDelete();
                        hideProgress();
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        showDeleteError();
                        hideProgress();
                        return true;
                    }
                }).execute();


            }
        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                showDeleteError();
                hideProgress();
                return true;
            }
        }).execute();
    }

    /**
     * Wires or hides the two action controls according to account rights. The delete control needs
     * DELETE_ZONE, and the add control, titleView, needs ADD_ZONE. If both rights are missing, the
     * whole button area and its white separator are hidden too. onResume calls this each time, so
     * the click listeners are set again on every resume.
     */
    public void setupButtons() {

        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_ZONE)) {
            deleteButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Demo data mode blocks deletion with a feature-not-available dialog
                            // before the selection is even looked at.
                            if (((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
                                // An empty selection gets a prompt to tick a group instead of a
                                // confirmation dialog.
                                if (selectedPositions.size() > 0) {
                                    confirmZoneDelete();
                                } else {
                                    new LoadingDialog(getString(R.string.Alert_SureToDeleteZone_Title),
                                            getString(R.string.delete_group_unchecked)).show(rootView.getContext());
                                }
                            } else {
                                new LoadingDialog(getString(R.string.demo_message_title),
                                        getString(R.string.Alert_FeatureNotAvailable_Message)).show(rootView.getContext());
                            }
                        }
                    });
        } else {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setClickable(false);
        }

        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_ZONE)) {
            titleView.setOnClickListener(new View.OnClickListener() {

                                             @Override
                                             public void onClick(View v) {
                                                 if (((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
                                                     // The add dialog is built from the add-zone and
                                                     // zone-name strings and the please-enter-folder-name
                                                     // string, with the regular font and tablet flag
                                                     // taken from the camera manager.
                                                     final EditTextDialog dialog = new EditTextDialog(
                                                             rootView.getContext(), rootView
                                                             .getResources()
                                                             .getString(
                                                                     R.string.ZoneSettings_AddZone),
                                                             rootView.getResources()
                                                                     .getString(
                                                                             R.string.ZoneSettings_ZoneName),
                                                             rootView.getResources()
                                                                     .getString(
                                                                             R.string.ZoneSettings_ZoneName),
                                                             1,
                                                             getCameraManager().getRobotoRegular(),
                                                             rootView.getResources()
                                                                     .getString(
                                                                             R.string.ZoneSettings_AddZone),
                                                             rootView.getResources()
                                                                     .getString(
                                                                             R.string.please_enter_folder_name),
                                                             CameraManager.isTablet());

                                                     dialog.setListener(new EditTextDialog.EditTextListener() {
                                                         @Override
                                                         public void onCancel() {
                                                             dialog.dismiss();
                                                             CameraManager.hideKeyboard(getActivity());
                                                         }

                                                         @Override
                                                         public void onConfirm(String text) {
                                                             // Empty input keeps the dialog open with its error.
                                                             // Any other text closes it, hides the keyboard and
                                                             // goes to addZone, which applies the length and
                                                             // character checks.
                                                             if (text.length() == 0) {
                                                                 dialog.showError();
                                                             } else {
                                                                 dialog.dismiss();
                                                                 CameraManager.hideKeyboard(getActivity());
                                                                 addZone(text);
                                                             }
                                                         }
                                                     });
                                                     dialog.setCanceledOnTouchOutside(true);
                                                     dialog.show();
                                                     registerDialog(dialog);
                                                 } else {
                                                     // In demo mode the add control shows the
                                                     // not-enough-permission message, not the
                                                     // feature-not-available one used by delete and edit.
                                                     new LoadingDialog(
                                                             getString(R.string.Info),
                                                             getString(R.string.message_enough_permission))
                                                             .show(rootView.getContext());
                                                 }
                                             }

                                         }

            );
        } else {
            titleView.setVisibility(View.GONE);
            titleView.setClickable(false);

        }

        if (!getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_ZONE)
                && !getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_ZONE)) {
            rootView.findViewById(R.id.buttons_area).setVisibility(View.GONE);
            rootView.findViewById(R.id.separator_white).setVisibility(View.GONE);
        }
    }

    /**
     * Row adapter over the Choice list, built on the list animation library's ArrayAdapter. It
     * keeps a check state for each position alongside the items, so recycled row views show the
     * right checkbox state.
     */
    public class ZoneAdapter extends com.nhaarman.listviewanimations.ArrayAdapter<Choice> {
        /**
         * One entry per item, aligned by index with adapter positions. getView reads it for every
         * row, so it has to be reset whenever the item list is rebuilt or reordered.
         */
        public ArrayList<Boolean> checkStates;

        /**
         * Replaces the states with a new list of false values sized to items; four items give
         * [false, false, false, false].
         */
        public void resetCheckStates(ArrayList<Choice> items) {
            checkStates = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                checkStates.add(false);
            }
        }

        public ZoneAdapter(ArrayList<Choice> items) {
            super(items);
            resetCheckStates(items);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // A row view is inflated only when none is recycled; its child views are looked up
            // once and kept as a ViewHolder in the view's tag.
            if (convertView == null) {

                final LayoutInflater layoutInflater = LayoutInflater.from(rootView.getContext());
                convertView = layoutInflater
                        .inflate(R.layout.cameras_animate_removal_row, parent, false);

                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_camera);
                viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.relativelayout_camera);
                viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_item);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.date_textview);

                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Rows get a working checkbox only with DELETE_ZONE. Otherwise the checkbox is hidden
            // and the title gets padding from the rows_padding and top_settings_text_padding
            // dimensions.
            if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_ZONE)) {
                // Storing the position as the checkbox tag lets the click handler record which row
                // was toggled.
                holder.checkBox.setTag(position);
                // Looks up the platform's light holo checkbox drawable by name in the android
                // package at run time.
                int checkRes = getResources().getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

                holder.checkBox.setButtonDrawable(checkRes);

                // A recycled view still shows the previous row's check, so the state is restored
                // from checkStates on every bind.
                holder.checkBox.setChecked(checkStates.get(position));

                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        CheckBox cb = (CheckBox) v;

                        if (cb.isChecked()) {
                            // A tick appends the position and an untick removes entries equal to
                            // it. Comparing an Integer with an int unboxes it, so positions are
                            // matched by value.
                            selectedPositions.add(((Integer) cb.getTag()).intValue());
                            checkStates.set(position, true);
                        } else {
                            for (int i = 0; i < selectedPositions.size(); i++) {
                                if (selectedPositions.get(i) == ((Integer) cb.getTag())
                                        .intValue()) {
                                    selectedPositions.remove(i);
                                }
                            }
                            checkStates.set(position, false);
                        }

                        // The delete control changes only on transitions. The first tick enables
                        // it if allowed, and removing the last tick disables it while it is
                        // visible; counts above one leave it as it was.
                        if (selectedPositions.size() == 1) {
                            deleteButton.clearAnimation();
                            enableDeleteIfAllowed();
                        } else if (selectedPositions.size() == 0 && deleteButton.getVisibility() == View.VISIBLE) {
                            deleteButton.clearAnimation();
                            disableDelete();
                        }
                    }
                });
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.dateView.setPadding((int) getResources().getDimension(R.dimen.rows_padding), 0, (int) getResources().getDimension(R.dimen.top_settings_text_padding), 0);
            }

            // With EDIT_ZONE, tapping a row opens a rename dialog prefilled with the zone's
            // current name. Without it, the arrow is hidden and the title's left margin is set to
            // rows_padding.
            if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.EDIT_ZONE)) {
                holder.layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {

                            final EditTextDialog dialog = new EditTextDialog(
                                    rootView.getContext(), rootView
                                    .getResources()
                                    .getString(
                                            R.string.edit_folder),
                                    rootView.getResources()
                                            .getString(
                                                    R.string.ZoneSettings_ZoneName),
                                    rootView.getResources()
                                            .getString(
                                                    R.string.ZoneSettings_ZoneName),
                                    1, getCameraManager().getRobotoRegular(),
                                    rootView.getResources()
                                            .getString(
                                                    R.string.edit_folder),
                                    rootView.getResources()
                                            .getString(
                                                    R.string.please_enter_folder_name),
                                    CameraManager.isTablet());

                            // The zone comes from zoneItems at the position bound when this
                            // listener was made. populateList builds zoneAdapter over this same
                            // list, so both index the same rows.
                            final AlarmZone zone = (AlarmZone) zoneItems
                                    .get(position).right;

                            dialog.setListener(new EditTextDialog.EditTextListener() {
                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                    CameraManager.hideKeyboard(getActivity());
                                }

                                @Override
                                public void onConfirm(String newName) {
                                    if (newName.length() == 0) {
                                        dialog.showError();
                                    } else {
                                        dialog.dismiss();
                                        CameraManager.hideKeyboard(getActivity());
                                        // Progress is shown here. renameZone hides it on each of
                                        // its failure paths, and reloadAfterRename hides it after
                                        // a successful refresh.
                                        showProgress();
                                        renameZone(zone, newName,
                                                zoneItems.get(position).description);
                                    }
                                }
                            });

                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            dialog.setInputText(zone.getName());
                            registerDialog(dialog);
                        } else {
                            new LoadingDialog(
                                    SettingsFolderFragment.this.getString(R.string.demo_message_title),
                                    SettingsFolderFragment.this.getString(R.string.Alert_FeatureNotAvailable_Message))
                                    .show(rootView.getContext());
                        }
                    }
                });
            } else {
                holder.arrowView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dateView.getLayoutParams();
                params.setMargins((int) getResources().getDimension(R.dimen.rows_padding), 0, 0, 0);
                holder.dateView.setLayoutParams(params);
            }

            //noinspection deprecation
            holder.dateView.setTextAppearance(convertView.getContext(),
                    R.style.row_title_style);

            // A Typeface is created from the asset file on every bind rather than kept between
            // rows.
            holder.dateView.setTypeface(Typeface.createFromAsset(
                    convertView.getResources().getAssets(),
                    "fonts/asap-regular-webfont.ttf"));

            holder.dateView.setText(getItem(position).name);
            holder.dateView.setLines(1);
            holder.dateView.setEllipsize(TextUtils.TruncateAt.END);
            // Titles stay on one line and are cut with an ellipsis at the end, within the maximum
            // width set below.
            holder.dateView.setSingleLine(true);

            // Rows with code 1 get the folder background and folder title widths; other rows get
            // the live-camera background and widths. Widths come from dimension resources passed
            // to dpToPx, with separate resources for tablets.
            if (this.getItem(position).code == 1) {
                holder.layout.setBackgroundResource(R.drawable.selector_items_list_folders);
                if (!CameraManager.isTablet()) {
                    holder.dateView.setMaxWidth(CameraManager.dpToPx(rootView.getContext(),
                            R.dimen.max_width_text_box_live_cameras_main_title));
                } else {
                    holder.dateView.setMaxWidth(CameraManager.dpToPx(rootView.getContext(),
                            R.dimen.max_width_text_box_live_cameras_main_title_tablet));
                }
            } else {
                holder.layout.setBackgroundResource(R.drawable.selector_items_list_live);
                if (!CameraManager.isTablet()) {
                    holder.dateView.setMaxWidth(CameraManager.dpToPx(rootView.getContext(),
                            R.dimen.max_width_text_box_live_cameras));
                } else {
                    holder.dateView.setMaxWidth(CameraManager.dpToPx(rootView.getContext(),
                            R.dimen.max_width_text_box_live_cameras_tablet));
                }
            }
            return convertView;
        }
    }

    /**
     * Inflates the folder settings layout and binds the views the base fragment works with. On
     * phones it sets up the hamburger button and the progress bar; on tablets it hides the top bar
     * and its separator. No data is loaded here; onResume does that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_folders_general,
                container, false);
        context=rootView.getContext();

        if (!CameraManager.isTablet()) {
            setupHamburgerButton(rootView);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressbarZones);
        } else {
            rootView.findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.separator_setting_cameras).setVisibility(View.GONE);
        }
        listView = (ListView) rootView.findViewById(R.id.cameras_animateremoval_listview_folder);
        deleteButton = (TextView) rootView
                .findViewById(R.id.buttonDeleteGroup);
        titleView = (TextView) rootView
                .findViewById(R.id.buttonAddGroup);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.no_cameras__groups_layout);
        messageView = (TextView) rootView.findViewById(R.id.no_cameras_groups_message);
        // The empty-state view shows the no-zones message.
        messageView.setText(R.string.No_Zones_Message);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment and kept for its whole life. loadItems and both rebuild paths
        // clear and refill this same list, which the adapters hold.
        zoneItems = new ArrayList<Choice>();

        // The inherited adapter stays null until populateList builds the animated adapter.
        adapter = null;

    }

    /**
     * Finishes an animated dismissal by removing the dismissed rows from zoneAdapter.
     */
    private class AnimateRemovalListener implements com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback {

        @Override
        public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
            // Positions arrive sorted highest first, so each removal leaves the lower positions
            // still to remove in place; for [5, 2], row 5 goes before row 2.
            for (int position : reverseSortedPositions) {
                zoneAdapter.remove(position);
            }
        }
    }

    /**
     * Refills zoneItems from the given list, keeping only non-null AlarmZone entries in their
     * given order; sorting is left to the caller. Each entry becomes a Choice built from the value
     * 1, the zone, its name and the parent id. A list with no zones leaves zoneItems empty.
     */
    public void loadItems(ArrayList<ListItem> list, String parentId) {
        zoneItems.clear();

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && (list.get(i) instanceof AlarmZone)) {
                zoneItems.add(new CameraListBaseFragment.Choice(1, list
                        .get(i), list.get(i).getName(), parentId));

            }
        }
    }

    /**
     * Orders Choices with String.compareTo on their names, which compares UTF-16 values and is
     * case-sensitive. For example, "Zeta" sorts before "alpha" because uppercase letters come
     * first. As a raw Comparator it casts both arguments, so any element that is not a Choice
     * throws.
     */
    public class ItemNameComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            return compareByName((Choice) obj1, (Choice) obj2);
        }

        public int compareByName(Choice item1, Choice item2) {
            return item1.name.compareTo(item2.name);
        }
    }

    /**
     * Child views of one row, kept as the row view's tag so a recycled row needs no findViewById
     * calls.
     */
    public static class ViewHolder {
        public TextView dateView;
        public CheckBox checkBox;
        public RelativeLayout layout;
        public ImageView arrowView;
    }

    /**
     * Full rebuild of the list. It starts a new empty selection, refills and sorts zoneItems from
     * the activity's cameraItems, and wraps a new ZoneAdapter in an AnimateDismissAdapter with the
     * removal listener. An empty result goes to onDismissed; otherwise the content is shown. The
     * delete control is then disabled because nothing is selected.
     */
    public void populateList() {
        selectedPositions = new ArrayList<>();

        zoneItems.clear();
        parentId = "0";
        loadItems(((FragmentTabsActivity) getActivity()).cameraItems, parentId);


        Collections.sort(zoneItems, new ItemNameComparator());
        zoneAdapter = new ZoneAdapter(zoneItems);

        adapter = new com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter(zoneAdapter, new AnimateRemovalListener());

        // The dismiss adapter is given the list view before it is set as the list's adapter.
        adapter.setAbsListView(listView);
        listView.setAdapter(adapter);

        if (zoneItems.isEmpty()) {
            onDismissed();
        } else {
            showContent(true);
        }

        disableDelete();

    }


    /**
     * Each time the fragment starts, it sends an app-view hit to the analytics tracker with this
     * fragment's name as the screen name.
     */
    @Override
    public void onStart() {
        super.onStart();

        EasyTracker tracker = EasyTracker
                .getInstance(getActivity());
        tracker.set("&cd", "SettingsFolderFragment");
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Rebuilds the list only when the activity already holds camera items; a null or empty list
     * goes to onDismissed. Buttons are set up on every resume either way.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (((FragmentTabsActivity) getActivity()).cameraItems != null && ((FragmentTabsActivity) getActivity()).cameraItems.size() != 0) {
            showContent(true);
            populateList();
        } else {
            onDismissed();
        }
        setupButtons();
    }

    /**
     * Applies the orientation setting through OrientationHelper, then dismisses each recorded
     * dialog that is still showing and clears the list, so no dialog stays open after the fragment
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        OrientationHelper.applyOrientation(getActivity());
        for (android.app.Dialog dialog : openDialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        openDialogs.clear();
    }

    /**
     * Keeps a shown dialog so that it is closed when the screen is left.
     */
    private void registerDialog(android.app.Dialog dialog) {
        openDialogs.add(dialog);
    }

    /**
     * Dialogs recorded by registerDialog. Being a field initializer, it exists before any method
     * can add to it; onPause empties it.
     */
    private ArrayList<android.app.Dialog> openDialogs = new ArrayList<android.app.Dialog>();
}
