/*
 * Builds the two lists behind a camera picker and adds new zones on the server. One is a folder
 * list that puts each camera under its zone header. The other is a name-sorted zone list for a
 * spinner. The constructor stores the caller's list objects and fills them in place, so whoever
 * displays folderItems and zoneItems sees every rebuild. addZone checks the name, asks the server
 * to create the zone and, on a returned ZoneId, reloadAndSelectZone fetches cameras, then zones,
 * and hands both to the activity. It then calls onDismissed, updateSpinnerState and the spinner
 * selection in that order, because updateSpinnerState reads the zoneItems size that onDismissed
 * rebuilds.
 */
package com.dalvarix.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

public class CameraZoneAdapter extends CameraListFragment {

    /**
     * Resolved from the kind of context in the constructor. It stays null for a context that is
     * neither an Activity, a Service nor an Application, and then every call that reads user
     * parameters or the version check throws a NullPointerException.
     */
    private CameraManager app = null;

    /**
     * Output of buildFolderItems: header rows (type 1), each followed by its camera rows (type 0).
     * The caller owns this list; this class only clears it and appends to it.
     */
    private ArrayList<CameraItem> folderItems;

    /**
     * Output of onDismissed, read by updateSpinnerState. After a rebuild, index 0 holds the
     * placeholder entry with id "0" and no camera.
     */
    private ArrayList<CameraItem> zoneItems;

    private Spinner zoneSpinner;

    private TextView hintView;

    private FragmentTabsActivity activity;

    private Context context;

    public CameraZoneAdapter(final Context context, FragmentActivity activity,
            final HashSet<String> groupIdsWithCameras,
            final ArrayList<ListItem> allItems,
            final ArrayList<ListItem> filteredCameras,
            final ArrayList<CameraItem> folderItems,
            final Spinner zoneSpinner, final ArrayList<CameraItem> zoneItems,
            final TextView hintView) {

        super();

        // The cast requires a FragmentTabsActivity, whose cameraItems and loadCameraLists are used
        // later; any other activity throws ClassCastException here.
        this.activity = (FragmentTabsActivity) activity;
        this.context = context;

        if (this.context instanceof Activity) {
            this.app = (CameraManager) ((Activity) this.context)
                    .getApplication();
        } else if (this.context instanceof Service) {
            this.app = (CameraManager) ((Service) this.context).getApplication();
        } else if (this.context instanceof Application) {
            this.app = (CameraManager) this.context;
        }

        // The inherited fields are assigned after the no-argument super(), so they refer to the
        // caller's own collections, not copies.
        super.groupIdsWithCameras = groupIdsWithCameras;
        super.allItems = allItems;
        super.filteredCameras = filteredCameras;
        this.folderItems = folderItems;
        this.zoneItems = zoneItems;
        this.zoneSpinner = zoneSpinner;
        this.hintView = hintView;

    }

    /**
     * One row of either list. The code below sets type to 1 for headers and zones and 0 for
     * cameras. camera is null for the no-folder header and the zone placeholder, which is how
     * reloadAndSelectZone skips them.
     */
    public class CameraItem {
        public final int type;
        public final ListItem camera;
        public final String name;
        public final String id;

        public CameraItem(final int type, final ListItem camera,
                final String name, final String id) {
            this.type = type;
            this.camera = camera;
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Orders rows by String.compareTo on name. The order is case-sensitive, so "Zeta" comes before
     * "alpha", and a null name throws.
     */
    public class NameComparator implements Comparator {
        public int compareNames(CameraItem a, CameraItem b) {
            return a.name.compareTo(b.name);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareNames((CameraItem) a, (CameraItem) b);
        }
    }

    /**
     * Refreshes both lists from the server after a zone was created, then selects the zone named
     * zoneName. getZones starts only inside the getCameras reply, so both trees exist when
     * loadCameraLists runs. A failure in either call shows the same unsuccessful dialog and ends
     * the chain.
     */
    private void reloadAndSelectZone(final String zoneName) {

        final HashMap<String, String> params = new HashMap<String, String>(
                app.getUserParams());
        // The same params map, including include_lsu, is reused for the getZones call.
        params.put("include_lsu", "1");

        ServerCallTask task = new ServerCallTask(this.context, "api/camera/",
                "getCameras", params, null);
        task.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(final Response response,
                    final ResponseStatus status) {
                final TreeNode cameraNode = status.asElement();
                ServerCallTask task2 = new ServerCallTask(CameraZoneAdapter.this.context,
                        "api/zones/", "getZones", params, null);

                task2.setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(final Response response,
                            final ResponseStatus status) {

                        final TreeNode zonesNode = status.asElement();
                        // The activity must refresh cameraItems here, before onDismissed passes
                        // them to setItems.
                        activity.loadCameraLists(cameraNode, zonesNode);
                        onDismissed();
                        // Runs after the rebuild because it branches on the new zoneItems size.
                        updateSpinnerState();
                        // The search starts at 1 to skip the placeholder. With items in zoneItems
                        // order and zones A, B and a new zone C, the list is [placeholder, A, B,
                        // C] and C is selected at 3. The first name match wins, so with duplicate
                        // names the earlier one is chosen.
                        for (int i = 1; i < zoneSpinner
                                .getCount(); i++) {
                            if (((CameraItem) zoneSpinner.getItemAtPosition(i)).camera != null
                                    && ((CameraItem) zoneSpinner.getItemAtPosition(i)).camera
                                            .getName()
                                            .equals(zoneName)) {
                                zoneSpinner.setSelection(i);
                                break;
                            }
                        }
                        // Success is shown only after the new zone has been selected.
                        LoadingDialog ldg = new LoadingDialog(
                                CameraZoneAdapter.this.context.getString(R.string.ZoneSettings_AddZone),
                                CameraZoneAdapter.this.context
                                        .getString(R.string.camera_add_group_succesful));
                        ldg.show(context);
                    }

                });

                task2.setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        LoadingDialog ldg = new LoadingDialog(
                                CameraZoneAdapter.this.context.getString(R.string.ZoneSettings_AddZone),
                                CameraZoneAdapter.this.context
                                        .getString(R.string.camera_add_group_unsuccesful));
                        ldg.show(CameraZoneAdapter.this.context);
                        return true;
                    }
                });

                task2.execute();

            }
        });
        task.setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                LoadingDialog ldg = new LoadingDialog(
                        CameraZoneAdapter.this.context.getString(R.string.ZoneSettings_AddZone),
                        CameraZoneAdapter.this.context
                                .getString(R.string.camera_add_group_unsuccesful));
                ldg.show(CameraZoneAdapter.this.context);
                return true;
            }
        });
        task.execute();

    }

    /**
     * Only appends, so folderItems must be cleared first, as onDismissed does. Zones are taken in
     * allItems order and cameras in filteredCameras order.
     */
    public void buildFolderItems() {
        // group by zone
        groupIdsWithCameras.remove("0");
        // Removing "0" first lets this loop add the no-folder header exactly once, on the first
        // folderless camera, after which "0" is marked as seen. Example: cameras A (folder 0), B
        // (folder 7) and C (folder 0) with groupIdsWithCameras {7} give [no-folder header, A, C,
        // zone 7 header, B]. A zone whose id is absent from the set gets no header.
        for (int t = 0; t < filteredCameras.size(); t++) {
            Camera camera = (Camera) filteredCameras.get(t);
            if (camera.getFolderId().equals("0")) {
                if (!groupIdsWithCameras.contains("0")) {
                    folderItems.add(new CameraItem(1, null,
                            activity.getResources().getString(
                                    R.string.setting_add_camera_no_folder),
                            "0"));
                    groupIdsWithCameras.add("0");
                }
                folderItems.add(new CameraItem(0, camera, camera.getName(), camera
                        .getFolderId()));
            }
        }
        for (int t = 0; t < allItems.size(); t++) {

            // The casts require allItems to hold only AlarmZone and filteredCameras only Camera;
            // any other element throws ClassCastException.
            AlarmZone zone = (AlarmZone) allItems.get(t);
            if (groupIdsWithCameras.contains(zone.getId())) {
                folderItems.add(new CameraItem(1, zone, zone.getName(), zone.getId()));

                for (int i = 0; i < filteredCameras.size(); i++) {
                    Camera camera = (Camera) filteredCameras.get(i);
                    if (camera.getFolderId().equals(zone.getId())) {
                        folderItems.add(new CameraItem(0, camera, camera.getName(),
                                camera.getFolderId()));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds both lists from the activity's current data. Both lists are cleared before
     * refilling because the builders only append; without that, each call would duplicate every
     * row.
     */
    public void onDismissed() {
        setItems(activity.cameraItems, false, "", false);
        if (folderItems != null) {
            folderItems.clear();
        }
        buildFolderItems();
        // throw list of zones into it
        if (zoneItems != null) {
            zoneItems.clear();
        }
        for (int i = 0; i < allItems.size(); i++) {
            AlarmZone a = (AlarmZone) allItems.get(i);
            zoneItems.add(new CameraItem(1, a, a.getName(), a.getId()));
        }
        // the "select a zone" entry is put first, after sorting
        CameraItem add_zone = new CameraItem(1, null, activity.getResources()
                .getString(R.string.SelectAZone), "0");
        // Example: zones "beta" and "Alpha" sort to [Alpha, beta], and the insert below makes
        // [placeholder, Alpha, beta].
        Collections.sort(zoneItems, new NameComparator());
        zoneItems.add(0, add_zone);
    }

    /**
     * First resets the spinner to visible, enabled and fully opaque, so a lock from an earlier
     * call does not stick. Alpha is only changed when app.isHoneycombOrNewer() is true.
     */
    public void updateSpinnerState() {
        zoneSpinner.setVisibility(View.VISIBLE);
        if (app.isHoneycombOrNewer())
            zoneSpinner.setAlpha(1.0f);
        zoneSpinner.setEnabled(true);
        hintView.setVisibility(View.VISIBLE);
        // Size 2 is the placeholder plus exactly one zone: that zone is selected, the spinner is
        // locked and dimmed to 0.4, and the hint is hidden. Size 1 is the placeholder alone: the
        // spinner is locked and dimmed, but the hint stays. Any other size leaves the spinner
        // usable.
        if (zoneItems.size() == 2) {
            zoneSpinner.setSelection(1);
            zoneSpinner.setEnabled(false);
            if (app.isHoneycombOrNewer())
                zoneSpinner.setAlpha(0.4f);
            hintView.setVisibility(View.GONE);
        } else if (zoneItems.size() == 1) {
            zoneSpinner.setEnabled(false);
            if (app.isHoneycombOrNewer())
                zoneSpinner.setAlpha(0.4f);
        }
    }
    
    /**
     * Checks name locally, then asks the server to create the zone; nothing is sent when a check
     * fails.
     */
    public void addZone(final String name) {
         // Names of 0 or 1 characters are rejected first, which also covers the empty string that
         // the pattern below would accept.
         if (name.length() < 2) {
                LoadingDialog ldg = new LoadingDialog(
                        context.getString(R.string.Error),
                        context.getString(R.string.Alert_ZoneNameLength_Message));
                ldg.show(context);
            } else if (!Pattern.matches("[a-zA-Z0-9_\\- \\&\\p{L}]*", name)) {
                // The name holds a character outside ASCII letters and digits, underscore, hyphen,
                // space, ampersand and Unicode letters. "Casa 2" passes; "a.b" fails on the dot.
                LoadingDialog ldg = new LoadingDialog(
                        this.context.getString(R.string.Error),
                        this.context
                                .getString(R.string.folder_name_contains_illegal_characters));
                ldg.show(this.context);

            } else {

                final HashMap<String, String> params = new HashMap<String, String>(
                        app.getUserParams());
                params.put("name", name);
                ServerCallTask task = new ServerCallTask(context,
                        "api/zones/", "addZone", params,
                        context.getString(R.string.pd_adding_folder));
                task.setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(final Response response,
                            final ResponseStatus status) {

                        // A ZoneId child in the reply counts as success. The reload then finds the
                        // new zone by the name that was sent, not by this id.
                        if (status.asElement().getChildValue("ZoneId") != null) {
                            reloadAndSelectZone(name);
                        } else {
                            LoadingDialog ldg = new LoadingDialog(
                                    context.getString(R.string.ZoneSettings_AddZone),
                                    context.getString(R.string.camera_add_group_unsuccesful));
                            ldg.show(context);
                        }
                    }

                });
                task.execute();
            }  
    }

}
