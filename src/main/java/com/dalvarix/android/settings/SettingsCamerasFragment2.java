/*
 * Shows the account's camera groups as one flat list, with each group row followed by rows for its
 * member cameras, and lets the user add, edit, reorder and delete groups through dialogs.
 * reloadGroups fetches the groups from the server, stores them in the camera manager and calls
 * rebuildList, which rebuilds groupRows and a fresh adapter from that cache. saveGroup creates or
 * renames a group, then applyGroupChanges adds or removes cameras one request each.
 * confirmDeleteGroups deletes checked groups or memberships; both it and applyGroupChanges count
 * outstanding requests in a one-element array and reload once the count reaches zero. Account
 * rights decide which buttons, checkboxes and row clicks are wired, and in demo mode the sort, add
 * and delete buttons answer with a message dialog instead of a server call.
 */
package com.dalvarix.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.AddGroupDialog;
import com.dalvarix.android.dialog.AddGroupDialog.CameraItem;
import com.dalvarix.android.dialog.SettingsCameraDialog;
import com.dalvarix.android.dialog.SortCamerasDialog;
import com.dalvarix.android.dialog.TwoTextDialog;
import com.dalvarix.android.dialog.TwoTextDialog.TwoButtonListener;
import com.dalvarix.android.model.CameraGroup;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.utilities.OrientationHelper;
import com.dalvarix.android.utilities.ServerCallTask;
import com.dalvarix.android.utilities.ServerCallTask.ErrorHandler;
import com.dalvarix.android.utilities.ServerCallTask.ResponseListener;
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

/**
 * Extends CameraListBaseFragment, whose listView, deleteButton, addButton, emptyView, messageView
 * and filteredCameras fields are assigned or read throughout this class.
 */
public class SettingsCamerasFragment2 extends CameraListBaseFragment implements SettingsCameraDialog.OnSettingsSelectedListener {

    private View rootView;
    /**
     * Wraps groupAdapter and becomes the list's adapter; each rebuildList that produces rows
     * replaces it, so it is null until the first non-empty rebuild.
     */
    protected com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter animateAdapter;
    /**
     * Index into groupRows of the group row last tapped for editing; it is set only by the row
     * click listener in GroupListAdapter.
     */
    public int editPosition = 0;
    /**
     * Flat list: a type-1 row for each group, followed by type-0 rows for those of its cameras
     * found in filteredCameras. The same list object is passed to GroupListAdapter and
     * SortCamerasDialog, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<GroupRow> groupRows;
    /**
     * Kept so confirmDeleteGroups does not open a second dialog while one is showing, and so
     * onDeleteRequestDone can dismiss it after the last reply.
     */
    private TwoTextDialog deleteDialog;
    private Context context;
    private GroupListAdapter groupAdapter;
    /**
     * Positions in groupRows whose checkbox is ticked. rebuildList replaces it with an empty list,
     * so positions from an older list never refer to rebuilt rows.
     */
    private List<Integer> checkedPositions;
    /**
     * Found only in the phone layout; on tablets it stays null, which is why showLoading and
     * hideLoading check it first.
     */
    private ProgressBar progressBar;
    /**
     * Holds the phone or the tablet variant of the sort button. It is hidden while loading and
     * whenever the list has no rows.
     */
    private ImageView changeOrderButton;
    private SwipeRefreshLayout refreshLayout;
    public static int deletePosition;
    /**
     * Set to true when a deletion is confirmed; the delete loop sends a request for a checked row
     * only while it is true.
     */
    public static boolean deleting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and only cleared afterwards, so every holder of this reference sees
        // the current rows.
        groupRows = new ArrayList<SettingsCamerasFragment2.GroupRow>();

        animateAdapter = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        rootView = inflater.inflate(R.layout.settings_cameras_general, container, false);
        // Kept for confirmDeleteGroups, which reads its strings and builds the TwoTextDialog from
        // this context.
        context = rootView.getContext();
        listView = (ListView) rootView.findViewById(R.id.cameras_animateremoval_listview);

        TextView barTitleView = (TextView) rootView.findViewById(R.id.bar_title);
        barTitleView.setText(getResources().getString(R.string.Title_SettingsCameraGroups));

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.actionbarpulltorefresh);
        refreshLayout.setColorSchemeResources(R.color.button_blue);
        // A pull shows the loading state and reloads from the server; the spinner is stopped by
        // rebuildList on success or by reloadGroups's error handler.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshGroups();
            }
        });

        // Phones keep the top bar with the hamburger button and the progress bar. Tablets hide the
        // bar and separator and use a separate sort button, leaving progressBar null.
        if (!CameraManager.isTablet()) {
            setupHamburgerButton(rootView);
            progressBar= (ProgressBar) rootView.findViewById(R.id.progressBarSettingsGroup);
            changeOrderButton = (ImageView) rootView.findViewById(R.id.change_order_button);
        } else {
            rootView.findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.separator_setting_cameras).setVisibility(View.GONE);
            changeOrderButton = (ImageView) rootView.findViewById(R.id.change_order_button_tablet);
            changeOrderButton.setVisibility(View.VISIBLE);
        }
        changeOrderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });

        deleteButton = (TextView) rootView.findViewById(R.id.buttonDeleteCamera);
        addButton = (TextView) rootView.findViewById(R.id.buttonAddCamera);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.no_cameras__groups_layout);
        messageView = (TextView) rootView.findViewById(R.id.no_cameras_groups_message);
        messageView.setText(R.string.FootageViewController_NoGroupsInAccount);

        // Must run after deleteButton, addButton, messageView and refreshLayout are assigned,
        // because it calls rebuildList and disableDelete, which use them.
        setupButtons();

        // Assumes the host is a FragmentTabsActivity; any other activity makes this cast throw
        // ClassCastException.
        updateEmptyState(((FragmentTabsActivity) getActivity()).cameraItems, "");

        return rootView;
    }


    /**
     * Outside demo mode opens SortCamerasDialog on the current rows. When it is done, the list is
     * reloaded and the cameras service is asked to refetch. The size is applied after show(): the
     * window's current attributes are copied and only width and height change, full width on
     * phones and a fixed dimension on tablets.
     */
    private void showSortDialog() {
        if (getCameraManager().dataMode != CameraListType.DEMO_CAMERAS) {
            Dialog sortCamerasDialog = new SortCamerasDialog(rootView.getContext(), groupRows, getCameraManager().getUserParams())
                    .setDoneListener(new SortCamerasDialog.DoneListener() {
                @Override
                public void onDone() {
                    reloadGroups();
                    onGroupsChanged();
                }
            });
            sortCamerasDialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = sortCamerasDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            if (!com.dalvarix.android.CameraManager.isTablet()) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = getResources().getDimensionPixelSize(R.dimen.width_add_folder_dialog);
            }
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        } else {
            LoadingDialog dialog = new LoadingDialog(getString(R.string.demo_message_title),
                    getString(R.string.Alert_FeatureNotAvailable_Message));
            dialog.show(rootView.getContext());
        }
    }

    public void setupButtons() {

        // show the list only when the activity has cameras
        if (((FragmentTabsActivity) getActivity()).cameraItems != null && ((FragmentTabsActivity) getActivity()).cameraItems.size() != 0) {
            // The else branch calls the inherited onDismissed when the activity's camera list is
            // null or has no entries.
            showContent(true);
        } else {
            onDismissed();
        }

        // Builds the first list from the groups already cached in the camera manager, before any
        // server call.
        rebuildList();

        deleteButton.setText(getResources().getString(R.string.Alert_SureToDeleteCameraGroup_Title));
        // Delete starts disabled because rebuildList has just emptied checkedPositions; the label
        // starts in the singular form.
        disableDelete();

        // Without DELETE_GROUP the button is hidden and gets no listener; GroupListAdapter also
        // leaves checkboxes unwired in that case.
        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_GROUP)) {
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getCameraManager().dataMode != CameraListType.DEMO_CAMERAS) {

                        // With at least one checked row the confirmation dialog opens; with none,
                        // a message dialog says nothing is checked.
                        if (checkedPositions.size() > 0) {
                            confirmDeleteGroups();
                        } else {
                            LoadingDialog dialog = new LoadingDialog(getString(R.string.Alert_SureToDeleteCameraGroup_Title),
                                    getString(R.string.delete_groups_unchecked));
                            dialog.show(rootView.getContext());
                        }

                    } else {
                        LoadingDialog dialog = new LoadingDialog(getString(R.string.demo_message_title),
                                getString(R.string.Alert_FeatureNotAvailable_Message));
                        dialog.show(rootView.getContext());

                    }

                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setClickable(false);
        }

        addButton.setText(getResources().getString(R.string.CameraGroupsSettings_AddGroup));

        // With ADD_GROUP, the button opens AddGroupDialog with no group, edit false and
        // filteredCameras as choices. In demo mode it shows an info message about permissions.
        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_GROUP)) {
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getCameraManager().dataMode != CameraListType.DEMO_CAMERAS) {
                        Dialog dialog = new AddGroupDialog(rootView.getContext(), null, false, filteredCameras)
                                .setSaveListener(new AddGroupDialog.SaveListener() {
                            @Override
                            public void onSave(ArrayList<CameraItem> cameraChoice, boolean edit, String id, String title, int cnt) {
                                // onGroupsChanged runs as soon as saveGroup has started its
                                // request, not after the server has answered.
                                saveGroup(cameraChoice, edit, id, title, cnt);
                                onGroupsChanged();
                            }
                        });
                        // Only the add dialog is set to cancel on an outside touch; the edit
                        // dialog opened from a row keeps the dialog's default.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        Window window = dialog.getWindow();
                        lp.copyFrom(window.getAttributes());

                        if (!com.dalvarix.android.CameraManager.isTablet()) {
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        } else {
                            lp.width = getResources().getDimensionPixelSize(R.dimen.width_add_folder_dialog);
                        }
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(lp);
                    } else {
                        LoadingDialog dialog = new LoadingDialog(getString(R.string.Info),
                                getString(R.string.message_enough_permission));
                        dialog.show(rootView.getContext());

                    }
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
            addButton.setClickable(false);
        }

        // When the account has neither right, the whole button area and its separator are hidden,
        // not just the two buttons.
        if (!getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_GROUP)
                && !getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_GROUP)) {
            View separator = rootView.findViewById(R.id.separator_white);
            View linearLayoutBelowList = rootView.findViewById(R.id.buttons_area);
            linearLayoutBelowList.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
    }

    /**
     * On HTTP 200 the CameraGroups children are turned into ListItems, stored through
     * setSelectedCameras and rendered by rebuildList. Other status codes change nothing. The error
     * handler only hides the loading state and stops the refresh spinner.
     */
    public void reloadGroups() {
        // Copies the user params into a new map so the added include_lsu entry does not go into
        // the map returned by the camera manager.
        HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
        params.put("include_lsu", "1");

        new ServerCallTask(rootView.getContext(), "api/camera/", "getCameraGroups", params, "").setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(Response r, ResponseStatus rs) {
                if (rs.getCode() == 200) {
                    TreeNode groupsNode = rs.asElement().findChild("CameraGroups");
                    ArrayList<ListItem> groups = new ArrayList<ListItem>();
                    groups.addAll(ListItem.createItems(groupsNode));

                    getCameraManager().setSelectedCameras(groups);
                    rebuildList();
                    // rebuildList has reset every check, so the delete button is stopped from
                    // animating and disabled to match.
                    deleteButton.clearAnimation();
                    disableDelete();
                }
            }
        }).setErrorHandler(new ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus s) {
                hideLoading();
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                return true;
            }
        }).execute();
    }

    /**
     * Editing sends updateCameraGroup with the id, name and cnt as sort_index. Adding sends
     * addCameraGroup with the name and sort_index 0. Membership changes are made only after the
     * group request succeeds and only when cameraChoice has entries.
     */
    public void saveGroup(ArrayList<CameraItem> cameraChoice, boolean edit, String groupId, final String title, int cnt) {
        showLoading();
        HashMap<String, String> params = null;
        if (edit) {
            params = new HashMap<String, String>(getCameraManager().getUserParams());
            params.put("camera_group_id", groupId);
            params.put("name", title);
            params.put("sort_index", String.valueOf(cnt));

            new ServerCallTask(rootView.getContext(), "api/camera/", "updateCameraGroup", params, "").setResponseListener(new ResponseListener() {
                @Override
                public void onResponse(Response r, ResponseStatus rs) {
                    if (rs.isOk()) {
                        // With camera choices, applyGroupChanges shows the result after its own
                        // requests finish. With none, the success message is shown here and the
                        // list is not reloaded.
                        if (cameraChoice.size() > 0) {
                            applyGroupChanges(cameraChoice, groupId, edit);
                        } else {
                            LoadingDialog dialog = new LoadingDialog(getString(R.string.update_group),
                                    getString(R.string.update_group_message_ok));
                            dialog.show(rootView.getContext());
                            hideLoading();
                        }
                    } else {
                        LoadingDialog dialog = new LoadingDialog(getString(R.string.update_group),
                                getString(R.string.update_group_message_not_ok));
                        dialog.show(rootView.getContext());
                        hideLoading();
                    }
                }
            }).setErrorHandler(new ErrorHandler() {
                @Override
                public boolean handle(ResponseStatus s) {
                    LoadingDialog dialog = new LoadingDialog(getString(R.string.update_group),
                            getString(R.string.update_group_message_not_ok));
                    dialog.show(rootView.getContext());
                    hideLoading();
                    return true;
                }
            }).execute();
        } else {
            params = new HashMap<String, String>(getCameraManager().getUserParams());
            params.put("name", title);
            params.put("sort_index", String.valueOf(0));
            new ServerCallTask(rootView.getContext(), "api/camera/", "addCameraGroup", params, "").setResponseListener(new ResponseListener() {
                @Override
                public void onResponse(Response r, ResponseStatus rs) {
                    if (rs.getCode() == 200) {
                        // The new group's id is read from the CameraGroupId child of the reply. If
                        // that child is missing, the add counts as failed even though the status
                        // was 200.
                        if (rs.asElement().findChild("CameraGroupId") != null) {
                            if (cameraChoice.size() > 0) {
                                applyGroupChanges(cameraChoice, rs.asElement().getChildValue("CameraGroupId"), edit);
                            } else {

                                // With no cameras to add, the reload and success message wait 1200
                                // ms. isAdded is checked because getString throws once the
                                // fragment is detached.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) {
                                            return;
                                        }

                                        reloadGroups();
                                        LoadingDialog dialog = new LoadingDialog(getString(R.string.CameraGroupsSettings_AddGroup),
                                                getString(R.string.added_group_message_ok));
                                        dialog.show(rootView.getContext());

                                    }
                                }, 1200);

                            }

                        } else {
                            LoadingDialog dialog = new LoadingDialog(getString(R.string.CameraGroupsSettings_AddGroup),
                                    getString(R.string.added_group_message_not_ok));
                            dialog.show(rootView.getContext());
                            hideLoading();
                        }
                    } else {
                        LoadingDialog dialog = new LoadingDialog(getString(R.string.CameraGroupsSettings_AddGroup),
                                getString(R.string.added_group_message_not_ok));
                        dialog.show(rootView.getContext());
                        hideLoading();
                    }
                }
            }).setErrorHandler(new ErrorHandler() {
                @Override
                public boolean handle(ResponseStatus s) {
                    LoadingDialog dialog = new LoadingDialog(getString(R.string.CameraGroupsSettings_AddGroup),
                            getString(R.string.added_group_message_not_ok));
                    dialog.show(rootView.getContext());
                    hideLoading();

                    return true;
                }
            }).execute();
        }
    }

    /**
     * Compares each choice with the group's current camera ids. A choice that is selected but not
     * in the group gets addCameraToGroup; one that is in the group but unselected gets
     * deleteCameraFromGroup; an unchanged one sends nothing. A new group is not in groupRows yet,
     * so its original list is empty and every selected camera is added. CameraItem.name is what is
     * compared and sent as the camera id.
     */
    public void applyGroupChanges(final ArrayList<CameraItem> cameraChoice, String groupId, final boolean edit) {

        GroupRow editG = null;
        for (GroupRow g : groupRows)
            if (g.id.equals(groupId)) {
                editG = g;
                break;
            }

        ArrayList<String> originalCams1 = (editG != null ? editG.group.getCameraIds()
                : new ArrayList<String>());

        StringBuilder finallistdebug = new StringBuilder("End result should be:");
        // Starts at 1 for the call after the loop, and each request adds 1 before it runs. For
        // example, two additions and one removal raise it to 4, the final call drops it to 3, and
        // the third reply reaches 0. With no changes, the final call reaches 0 at once.
        final int[] pending = {1};
        // Any non-ok reply or error sets this, and one failure is enough to make the closing
        // message the not-ok variant.
        final boolean[] failed = {false};

        for (CameraItem camera : cameraChoice) {
            boolean originallyin = originalCams1.contains(camera.name);

            if (camera.selected) {
                finallistdebug.append(camera.name).append(",");

                if (!originallyin) {
                    HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
                    params.put("camera_group_id", groupId);
                    params.put("camera_id", camera.name);

                    pending[0]++;
                    new ServerCallTask(rootView.getContext(), "api/camera/", "addCameraToGroup", params, "").setResponseListener(new ResponseListener() {
                        @Override
                        public void onResponse(Response r, ResponseStatus rs) {
                            if (!rs.isOk()) {
                                failed[0] = true;
                            }
                            onGroupChangeDone(pending, failed, edit);
                        }
                    }).setErrorHandler(new ErrorHandler() {
                        @Override
                        public boolean handle(ResponseStatus s) {
                            // Hides the loading state on this error even while other membership
                            // requests are still pending.
                            hideLoading();
                            failed[0] = true;
                            onGroupChangeDone(pending, failed, edit);
                            return true;
                        }
                    }).execute();
                }

            } else {
                if (originallyin) {
                    HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
                    params.put("camera_id", camera.name);
                    params.put("camera_group_id", groupId);

                    pending[0]++;
                    new ServerCallTask(rootView.getContext(), "api/camera/", "deleteCameraFromGroup", params, "").setResponseListener(new ResponseListener() {
                        @Override
                        public void onResponse(Response r, ResponseStatus rs) {
                            if (!rs.isOk()) {
                                failed[0] = true;
                            }
                            onGroupChangeDone(pending, failed, edit);
                        }
                    }).setErrorHandler(new ErrorHandler() {
                        @Override
                        public boolean handle(ResponseStatus s) {
                            hideLoading();
                            failed[0] = true;
                            onGroupChangeDone(pending, failed, edit);

                            return true;
                        }
                    }).execute();
                }
            }

        }
        // The membership calls run in parallel. The list is reloaded and the result shown once
        // every response has arrived, and isAdded() covers a fragment that has gone away in
        // the meantime.
        onGroupChangeDone(pending, failed, edit);

    }

    /**
     * Each finished request, and the call after the loop, decrements the counter. Only the call
     * that reaches zero while the fragment is attached reloads the list. It picks the update or
     * add title from edit and the ok or not-ok message from the failed flag.
     */
    private void onGroupChangeDone(int[] pending, boolean[] failed, boolean edit) {
        pending[0]--;
        if (pending[0] > 0 || !isAdded()) {
            return;
        }
        reloadGroups();
        String message;
        if (edit) {
            message = getString(failed[0] ? R.string.update_group_message_not_ok : R.string.update_group_message_ok);
        } else {
            message = getString(failed[0] ? R.string.added_group_message_not_ok : R.string.added_group_message_ok);
        }
        LoadingDialog dialog = new LoadingDialog(getString(edit ? R.string.update_group : R.string.CameraGroupsSettings_AddGroup), message);
        dialog.show(rootView.getContext());
    }

    /**
     * Asks the cameras service for a new fetch, so that the other screens show the changed groups.
     */
    private void onGroupsChanged() {
        // getActivity returns null once the fragment is detached, so the service request is
        // skipped then.
        if (getActivity() != null) {
            getActivity().startService(new android.content.Intent(getActivity(), com.dalvarix.android.utilities.CamerasService.class)
                    .putExtra("mode", CameraListType.LIVE_CAMERAS.getLabel()));
        }
    }

    /**
     * Resets checks, clears the rows and refilters the activity's cameras. It then rebuilds rows
     * from the cached groups, so it shows whatever reloadGroups or an earlier load last stored.
     */
    public void rebuildList() {
        checkedPositions = new ArrayList<Integer>();
        groupRows.clear();
        filterCameras(((FragmentTabsActivity) getActivity()).cameraItems, false, "", false);
        updateEmptyState(filteredCameras, "");

        if (getCameraManager().getSelectedCameras() != null) {
            ArrayList<ListItem> groups = getCameraManager().getSelectedCameras();

            if (groups != null && !groups.isEmpty()) {
                // Orders groups by numeric sort index, ascending. Collections.sort is stable, so
                // groups with equal indexes keep the server's order.
                Collections.sort(groups, new RowOrderComparator());
                for (ListItem i : groups) {
                    CameraGroup gr = (CameraGroup) i;
                    // The sort index string is parsed here and in RowOrderComparator; a
                    // non-numeric value throws NumberFormatException.
                    groupRows.add(new GroupRow(1, gr.getCameraGroupId(), gr.getGroupName(), Integer.parseInt(gr.getSortIndex()), gr));

                    if (gr.getCameraIds().size() > 0) {
                        if (filteredCameras.size() > 0) {
                            // Camera rows follow the group's own id order. An id with no match in
                            // filteredCameras gets no row, so a group can show fewer cameras than
                            // it holds.
                            for (String cameraId : gr.getCameraIds()) {
                                for (ListItem camera : filteredCameras) {
                                    if (cameraId.equals(camera.getId())) {
                                        groupRows.add(new GroupRow(0, camera.getId(), camera.getName(), gr.getCameraGroupId()));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // With no rows, the list container, sort button and progress bar are hidden and the
        // inherited onDismissed handles the empty case. The adapter is not replaced here.
        if (groupRows.isEmpty()) {
            refreshLayout.setVisibility(View.GONE);
            if (changeOrderButton != null) {
                changeOrderButton.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            onDismissed();
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            // A new adapter is built each time, so all checkbox states start false in step with
            // the emptied checkedPositions. It is wrapped in AnimateDismissAdapter with
            // RemovalCallback.
            groupAdapter = new GroupListAdapter(groupRows);
            animateAdapter = new com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter(groupAdapter, new RemovalCallback());
            animateAdapter.setAbsListView(listView);
            listView.setAdapter(animateAdapter);
            hideLoading();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            showContent(true);
        }
    }

    /**
     * Receives dismissed positions in reverse sorted order, so removing a higher position first
     * leaves the lower positions still valid. reloadGroups is called once per removed position.
     */
    private class RemovalCallback implements com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback {
        @Override
        public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
            for (int position : reverseSortedPositions) {
                groupAdapter.remove(position);
                reloadGroups();
            }
        }
    }

    /**
     * Hides the sort button while a request is running so the order cannot be changed mid-update.
     */
    private void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (changeOrderButton != null) {
            changeOrderButton.setVisibility(View.GONE);
        }
    }

    private void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The sort button comes back only when there are rows to sort.
        if (changeOrderButton != null && !(groupRows == null || groupRows.isEmpty())) {
            changeOrderButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pull to refresh uses this; the loading state is cleared by rebuildList or by reloadGroups's
     * error handler.
     */
    public void refreshGroups() {
        showLoading();
        reloadGroups();
    }

    /**
     * With one checked row, the message names that row and uses the singular title. With several,
     * it uses a generic message and the plural title.
     */
    private void confirmDeleteGroups() {
        String title = "";

        String listMembers = "";
        if (checkedPositions.size() == 1) {
            GroupRow row = groupAdapter.getItem(checkedPositions.get(0));

            if (row.type == 0) {
                listMembers = listMembers + row.name;
            } else {
                listMembers = listMembers + row.name;
            }
        }
        String edited = "";
        if (checkedPositions.size() > 1) {
            edited = context.getString(R.string.DeleteSeveralGroups);
            title = context.getString(R.string.DeleteGroupsButton);
        } else {
            edited = context.getString(R.string.are_you_sure_you_want_to_delete_groups, listMembers);
            title = context.getString(R.string.Alert_SureToDeleteCameraGroup_Title);
        }

        // Builds a new dialog only when none is showing, so repeated taps do not stack dialogs.
        if (deleteDialog == null || !deleteDialog.isShowing()) {
            deleteDialog = new TwoTextDialog(context,
                    title, edited, context.getResources().getString(
                    R.string.DeleteGroupsMessage), context.getResources()
                    .getString(R.string.delete));
            TwoButtonListener listener = new TwoButtonListener() {
                @Override
                public void onOk() {

                    deleting = true;
                    deletePosition = 0;
                    FragmentTabsActivity activity = (FragmentTabsActivity) getActivity();
                    FragmentTabsActivity.setActive(true);

                    showLoading();
                    final int[] pending = {1};
                    final boolean[] failed = {false};
                    for (int i = 0; i < checkedPositions.size(); i++) {

                        GroupRow row = groupAdapter.getItem(checkedPositions.get(i));
                        if (deleting) {
                            if (row.type == 1) {

                                HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
                                params.put("camera_group_id", row.id);
                                params.put("name", row.name);

                                // Incremented before execute, so a reply can never bring the count
                                // to zero while later rows are still being sent.
                                pending[0]++;
                                new ServerCallTask(rootView.getContext(), "api/camera/", "deleteCameraGroup",
                                        params, "")
                                        .setResponseListener(
                                                new ResponseListener() {
                                                    @Override
                                                    public void onResponse(Response r, ResponseStatus rs) {
                                                        if (!rs.isOk()) {
                                                            failed[0] = true;
                                                        }
                                                        onDeleteRequestDone(pending, failed);
                                                    }
                                                }).setErrorHandler(new ErrorHandler() {
                                    @Override
                                    public boolean handle(ResponseStatus s) {
                                        // Hides the loading state on this error even while other
                                        // delete requests are still pending.
                                        hideLoading();
                                        failed[0] = true;
                                        onDeleteRequestDone(pending, failed);

                                        return true;
                                    }
                                }).execute();

                            } else {
                                HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
                                params.put("camera_id", row.id);
                                params.put("camera_group_id", row.parentId);

                                pending[0]++;
                                new ServerCallTask(rootView.getContext(), "api/camera/", "deleteCameraFromGroup",
                                        params, "")
                                        .setResponseListener(
                                                new ResponseListener() {
                                                    @Override
                                                    public void onResponse(Response r, ResponseStatus rs) {
                                                        if (!rs.isOk()) {
                                                            failed[0] = true;
                                                        }
                                                        onDeleteRequestDone(pending, failed);
                                                    }
                                                }).setErrorHandler(new ErrorHandler() {
                                    @Override
                                    public boolean handle(ResponseStatus s) {
                                        hideLoading();
                                        failed[0] = true;
                                        onDeleteRequestDone(pending, failed);
                                        return true;
                                    }
                                }).execute();

                            }
                        }
                    }

                    // Once every delete has answered, the list is reloaded from the server and
                    // the dialog closed.
                    onDeleteRequestDone(pending, failed);
                }

                @Override
                public void onCancel() {
                    // Cancelling only closes the dialog; the checked rows and the delete button
                    // stay as they were.
                    deleteDialog.dismiss();

                }
            };

            deleteDialog.setListener(listener);
            deleteDialog.setCanceledOnTouchOutside(true);
            deleteDialog.show();
            // makeFullScreen is the inherited helper, applied after show() when the dialog window
            // exists.
            makeFullScreen(deleteDialog);
        }
    }

    /**
     * The reply that brings the count to zero reloads the list, shows a success message only if
     * nothing failed, hides loading and dismisses the dialog. If the fragment is detached by then,
     * it returns before any of that, leaving the dialog open.
     */
    private void onDeleteRequestDone(int[] pending, boolean[] failed) {
        pending[0]--;
        if (pending[0] > 0 || !isAdded()) {
            return;
        }
        reloadGroups();
        if (!failed[0]) {
            LoadingDialog dialog = new LoadingDialog(getString(R.string.Alert_SureToDeleteCameraGroup_Title),
                    getString(R.string.Success_CameraGroupDeleted));
            dialog.show(rootView.getContext());
        }
        hideLoading();
        deleteDialog.dismiss();
    }

    @Override
    public void disableDelete() {
        deleteButton.setEnabled(false);
        if (Build.VERSION.SDK_INT >= 11) {
            deleteButton.setAlpha(0.5F); // make it look grey
        }
    }

    @Override
    public void enableDeleteIfAllowed() {
        deleteButton.setEnabled(true);
        if (Build.VERSION.SDK_INT >= 11) {
            deleteButton.setAlpha(1.0F);
        }
    }

    @Override
    public void onSettingSelected(String title) {


    }

    // list adapter
    public class GroupListAdapter extends com.nhaarman.listviewanimations.ArrayAdapter<GroupRow> {

        public ArrayList<Boolean> checked;

        public GroupListAdapter(ArrayList<GroupRow> items) {
            super(items);

            resetChecks(items);
        }

        /**
         * Gives one false entry per row, so checked has the same size as the list passed to the
         * constructor.
         */
        public void resetChecks(ArrayList<GroupRow> items) {
            checked = new ArrayList<Boolean>();
            for (int i = 0; i < items.size(); i++) {
                checked.add(false);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) LayoutInflater.from(rootView.getContext());
                v = vi.inflate(R.layout.cameras_animate_removal_row, parent, false);

                final RowViewHolder holder = new RowViewHolder();
                holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox_camera);
                holder.container = (RelativeLayout) v.findViewById(R.id.relativelayout_camera);
                holder.arrowView = (ImageView) v.findViewById(R.id.arrow_item);
                holder.titleView = (TextView) v.findViewById(R.id.date_textview);

                v.setTag(holder);
            }

            final RowViewHolder vh = (RowViewHolder) v.getTag();
            if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_GROUP)) {
                // The position is stored on the checkbox so the listener adds or removes the row
                // this view shows now, not one it showed before recycling.
                vh.checkBox.setTag(position);
                // Takes the framework drawable named btn_check_holo_light, looked up by name in
                // the system resources.
                int resIdd = getResources().getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
                vh.checkBox.setButtonDrawable(resIdd);
                // Restores the stored state, since a recycled checkbox may still show the check of
                // another row.
                vh.checkBox.setChecked(checked.get(position));
                vh.checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CheckBox cb = (CheckBox) v;

                        if (cb.isChecked()) {
                            checkedPositions.add((Integer) cb.getTag());
                            checked.set(position, true);
                        } else {

                            // Removes every entry equal to this position, not only the first one.
                            for (int i = 0; i < checkedPositions.size(); i++) {
                                if (checkedPositions.get(i).equals(cb.getTag())) {
                                    checkedPositions.remove(i);
                                }
                            }
                            checked.set(position, false);
                        }

                        // One check enables delete; zero disables it only while the button is
                        // visible. More than one switches the label to the plural. For example,
                        // ticking a first row enables it, a second keeps it enabled with the
                        // plural label, and unticking both disables it with the singular label.
                        if (checkedPositions.size() == 1) {
                            deleteButton.clearAnimation();
                            enableDeleteIfAllowed();
                        } else if (checkedPositions.size() == 0 && deleteButton.getVisibility() == View.VISIBLE) {
                            //disable the delete button
                            deleteButton.clearAnimation();
                            disableDelete();
                        }

                        if (checkedPositions.size() > 1) {
                            deleteButton.setText(getResources().getString(R.string.DeleteGroupsButton));
                        } else {
                            deleteButton.setText(getResources().getString(R.string.Alert_SureToDeleteCameraGroup_Title));
                        }

                    }
                });
            }

            if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.EDIT_GROUP)) {
                vh.container.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Camera rows (type 0) cannot be edited, and the host must be a
                        // FragmentTabsActivity. The dialog opens in edit mode on the row's
                        // CameraGroup.
                        if (groupRows.get(position).type != 0 && getActivity() instanceof FragmentTabsActivity) {
                            editPosition = position;
                            Dialog dialog = new AddGroupDialog(rootView.getContext(), groupRows.get(editPosition).group, true, filteredCameras)
                                    .setSaveListener(new AddGroupDialog.SaveListener() {
                                @Override
                                public void onSave(ArrayList<CameraItem> cameraChoice, boolean edit, String id, String title, int cnt) {
                                    saveGroup(cameraChoice, edit, id, title, cnt);
                                    onGroupsChanged();
                                }
                            });

                            dialog.show();
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            Window window = dialog.getWindow();
                            lp.copyFrom(window.getAttributes());

                            if (!com.dalvarix.android.CameraManager.isTablet()) {
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            } else {
                                lp.width = getResources().getDimensionPixelSize(R.dimen.width_add_folder_dialog);
                            }
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(lp);
                        }

                    }
                });
            }

            vh.titleView.setTextAppearance(v.getContext(), R.style.row_title_style);
            vh.titleView.setTypeface(Typeface.createFromAsset(v.getResources().getAssets(), "fonts/asap-regular-webfont.ttf"));
            vh.titleView.setText(this.getItem(position).name);
            vh.titleView.setLines(1);
            vh.titleView.setEllipsize(TextUtils.TruncateAt.END);
            vh.titleView.setSingleLine(true);

            if (!com.dalvarix.android.CameraManager.isTablet()) {
                // The title's maximum width comes from a phone or tablet dimension converted
                // through dpToPx, and longer names are ellipsized at the end.
                vh.titleView.setMaxWidth(getCameraManager().dpToPx(rootView.getContext(), R.dimen.max_width_text_box_live_cameras_offline));
            } else {
                vh.titleView.setMaxWidth(getCameraManager().dpToPx(rootView.getContext(), R.dimen.max_width_text_box_live_cameras_offline_tablet));
            }

            // Group rows show the arrow and the folder background. They get a checkbox only with
            // DELETE_GROUP; otherwise the title is indented by rows_padding.
            if (this.getItem(position).type == 1) {
                vh.arrowView.setVisibility(View.VISIBLE);
                vh.container.setBackgroundResource(R.drawable.selector_items_list_folders);
                if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_GROUP)) {
                    vh.checkBox.setVisibility(View.VISIBLE);
                    vh.checkBox.setPadding(0,0,0,0);
                    vh.titleView.setPadding(0,0,0,0);
                } else {
                    vh.checkBox.setVisibility(View.GONE);
                    vh.titleView.setPadding( (int)getResources().getDimension(R.dimen.rows_padding),0,0,0);
                }
            } else {

                if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_GROUP)) {
                    vh.checkBox.setVisibility(View.GONE);
                    vh.titleView.setPadding( (int)getResources().getDimension(R.dimen.top_settings_padding),0,0,0);
                } else {
                    vh.checkBox.setVisibility(View.GONE);
                    vh.titleView.setPadding( (int)getResources().getDimension(R.dimen.top_settings_padding),0,0,0);
                }
                vh.arrowView.setVisibility(View.GONE);
                vh.container.setBackgroundResource(R.drawable.selector_items_list_live);
                // setOnClickListener above makes the container clickable, so camera rows turn that
                // off again after any listener has been attached.
                vh.container.setFocusable(false);
                vh.container.setFocusableInTouchMode(false);
                vh.container.setClickable(false);
            }
            return v;
        }

    }

    /**
     * Stored as the row view's tag, so the child views are looked up once per inflated row and
     * reused on every bind.
     */
    public static class RowViewHolder {
        public ImageView arrowView;
        public CheckBox checkBox;
        public TextView titleView;
        public RelativeLayout container;
    }

    /**
     * Type 1 is a group row that keeps its CameraGroup and sort index, with parentId "-1". Type 0
     * is a camera row that keeps its parent group's id, with sortIndex -1 and group null.
     */
    public class GroupRow {

        public final CameraGroup group;
        public final int type;
        public final String id;
        public final String name;
        public final int sortIndex;
        public final String parentId;

        public GroupRow(int type, String aId, String aName, int the_sort_index, CameraGroup group) {
            this.type = type;
            id = aId;
            name = aName;
            sortIndex = the_sort_index;
            parentId = "-1";
            this.group = group;
        }

        public GroupRow(int type, String aId, String aName, String aParent_id) {
            this.type = type;
            id = aId;
            name = aName;
            parentId = aParent_id;
            sortIndex = -1;
            group = null;
        }
    }

    /**
     * Raw Comparator used to order CameraGroup items. A null on either side counts as equal.
     * Indexes are compared as numbers, so "2" sorts before "10", which string order would reverse.
     */
    public class RowOrderComparator implements Comparator {

        public int compareGroups(ListItem first, ListItem second) {
            if (first == null || second == null) {
                return 0;
            } else {
                CameraGroup c_a = (CameraGroup) first;
                CameraGroup c_b = (CameraGroup) second;
                int s_c_a = Integer.parseInt(c_a.getSortIndex());
                int s_c_b = Integer.parseInt(c_b.getSortIndex());
                if (s_c_a > s_c_b) {
                    return 1;
                } else if (s_c_a < s_c_b) {
                    return -1;
                } else {
                    return 0;
                }
            }

        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareGroups((ListItem) first, (ListItem) second);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        // Sets the Analytics screen name field, then sends an app view hit under that name each
        // time the fragment resumes.
        tracker.set("&cd", "SettingsCamerasFragment");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // On pause, the activity's orientation setting is reapplied through OrientationHelper.
        OrientationHelper.applyOrientation(getActivity());
    }

}
