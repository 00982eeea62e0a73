/*
 * Shows the account's cameras in settings as one flat list: each group that has cameras is
 * followed by its cameras, and cameras with no folder come last. onResume re-applies the account
 * rights and calls reloadCameras, which runs refreshList. refreshList pulls the host activity's
 * camera items into the base class, sorts groups and cameras by name, builds Choice rows into
 * listItems and wraps a fresh CameraListAdapter in an animated-dismiss adapter. Tapping a camera
 * row stores selectedIndex before opening settings, and onSettingSelected reads that index when
 * the dialog answers.
 */
package com.dalvarix.android.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvalin.core.DeviceInfo;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.addcamera.WifiEnableFragment;
import com.dalvarix.android.addcamera.WifiSettingsFragment;
import com.dalvarix.android.dialog.SettingsCameraDialog;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.cameras.list.CameraListFragment.CameraNameComparator;
import com.dalvarix.android.cameras.list.CameraListFragment.GroupNameComparator;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.utilities.OrientationHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.ui.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsCamerasFragment extends CameraListBaseFragment implements SettingsCameraDialog.OnSettingsSelectedListener {
    /**
     * Position in listItems of the camera last tapped. It is set by the row click listener before
     * the settings dialog opens and read back in onSettingSelected, so it must still point at the
     * same row when the dialog answers.
     */
    public int selectedIndex = 0;
    private View rootView;
    private List<Integer> cameraIds;
    private CameraListAdapter cameraAdapter;
    /**
     * Most recent settings dialog, kept so its listener can be detached before a replacement is
     * shown.
     */
    private SettingsCameraDialog settingsDialog;
    /**
     * Ids of the groups that get a header row, built by sortCameras. buildListItems only tests
     * membership in it, so the order of this list does not affect the rows.
     */
    private List<String> groupIds;
    /**
     * Rows backing the adapter: group headers with code 1 and cameras with code 0, each holding
     * its model object in right. Created once in onCreate and cleared on each refresh.
     */
    private ArrayList<Choice> listItems;

    /**
     * The previous dialog's listener is cleared first, so a stale dialog cannot call
     * onSettingSelected once a new one is shown.
     */
    private void showSettingsDialog() {
        FragmentManager manager = getActivity().getSupportFragmentManager();

        if (settingsDialog != null) {
            settingsDialog.setListener(null);
        }

        settingsDialog = SettingsCameraDialog.newInstance();
        settingsDialog.setListener(this);
        settingsDialog.show(manager, "fragment_settings_dialog");
    }

    /**
     * The buttons area is hidden when the account has none of ADD_PNP_CAMERA_RIGHTS,
     * ADD_MANUALLY_CAMERA_RIGHTS and DELETE_CAMERA_RIGHTS. The add-camera title is wired up only
     * with one of the two add rights. onResume calls this both directly and through reloadCameras.
     */
    public void updateRightsViews() {
        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_PNP_CAMERA_RIGHTS)
                || getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_MANUALLY_CAMERA_RIGHTS)
                || getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.DELETE_CAMERA_RIGHTS)) {
        } else {
            rootView.findViewById(com.prosegur.android.R.id.buttons_area).setVisibility(View.GONE);
        }

        // The white separator is hidden whatever rights the account has.
        rootView.findViewById(com.prosegur.android.R.id.separator_white).setVisibility(View.GONE);

        if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_PNP_CAMERA_RIGHTS)
                || getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_MANUALLY_CAMERA_RIGHTS)) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In demo data mode the tap shows a feature-not-available dialog instead of
                    // starting anything.
                    if (((CameraManager)(getActivity().getApplication())).dataMode != CameraListType.DEMO_CAMERAS) {
                        // Phones push WifiEnableFragment onto the activity's stack, but only when
                        // the host is a FragmentTabsActivity. Tablets show a TaggedFragmentDialog
                        // tagged "dialog_container".
                        if (!CameraManager.isTablet()) {
                            if (getActivity() instanceof FragmentTabsActivity) {
                                FragmentTabsActivity activity = (FragmentTabsActivity) getActivity();
                                activity.addFragment(new WifiEnableFragment(), true);
                            }
                        } else {
                            new TaggedFragmentDialog().show(((FragmentTabsActivity) getActivity()).getSupportFragmentManager(), "dialog_container");
                        }
                    }else {
                        LoadingDialog dialog = new LoadingDialog(
                                getString(com.prosegur.android.R.string.demo_message_title),
                                getString(com.prosegur.android.R.string.Alert_FeatureNotAvailable_Message));
                        dialog.show(rootView.getContext());
                    }
                }
            });
        } else {
            // Without either add right the title is hidden and made non-clickable.
            titleView.setVisibility(View.GONE);
            titleView.setClickable(false);
        }
    }

    /**
     * Rebuilds everything from the activity's cameraItems: base-class state via setItems, then
     * sorting, new rows and a new adapter pair. It then switches between the empty state and the
     * content. The host must be a FragmentTabsActivity and the view must already exist, because
     * listView and listItems are used directly.
     */
    public void refreshList() {
        cameraIds = new ArrayList<Integer>();
        // buildListItems only appends, so without this clear every refresh would repeat all rows.
        listItems.clear();
        setItems(((FragmentTabsActivity) getActivity()).cameraItems, false, "", false);
        sortCameras();
        buildListItems();
        cameraAdapter = new CameraListAdapter(listItems);
        // The dismiss adapter wraps cameraAdapter and reports removed rows to
        // CameraRemovalListener. It is given the list view before it is installed.
        adapter = new com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter(cameraAdapter,new CameraRemovalListener());
        adapter.setAbsListView(listView);
        listView.setAdapter(adapter);
        // If no rows were built, the base class's onDismissed handles the empty case; otherwise
        // the content is shown.
        if (listItems.isEmpty()) {
            onDismissed();
        } else {
            showContent(false);
        }
        disableDelete();
    }

    /**
     * Called from onResume. A null or empty camera list goes to onDismissed without rebuilding, so
     * the previous adapter stays on the list view; otherwise the list is rebuilt. Rights views are
     * re-applied in both cases.
     */
    public void reloadCameras() {

        if ((((FragmentTabsActivity) getActivity()).cameraItems == null) || (((FragmentTabsActivity) getActivity()).cameraItems.size() == 0)) {
            onDismissed();
        } else {
            showContent(false);
            disableDelete();
            refreshList();
        }
        updateRightsViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.prosegur.android.R.layout.settings_cameras_general, container, false);

        ImageButton changeOrderButton = (ImageButton) rootView.findViewById(com.prosegur.android.R.id.change_order_button);
        // Reordering and pull-to-refresh are off for this screen; the list is refreshed through
        // reloadCameras instead.
        changeOrderButton.setVisibility(View.GONE);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(com.prosegur.android.R.id.actionbarpulltorefresh);
        swipeLayout.setEnabled(false);

        // Phones get the hamburger button, while tablets hide the top bar and the settings
        // separator.
        if (!CameraManager.isTablet()) {
            setupHamburgerButton(rootView);
        } else {
            RelativeLayout topBar = (RelativeLayout) rootView.findViewById(com.prosegur.android.R.id.top_bar_layout);
            topBar.setVisibility(View.GONE);

            topBar = (RelativeLayout) rootView.findViewById(com.prosegur.android.R.id.separator_setting_cameras);
            topBar.setVisibility(View.GONE);
        }
        listView = (ListView) rootView.findViewById(com.prosegur.android.R.id.cameras_animateremoval_listview);
        deleteButton = (TextView) rootView.findViewById(com.prosegur.android.R.id.buttonDeleteCamera);
        deleteButton.setVisibility(View.GONE);

        // Base-class view fields used by updateRightsViews and the empty state; titleView is the
        // add-camera button.
        titleView = (TextView) rootView.findViewById(com.prosegur.android.R.id.buttonAddCamera);
        emptyView = (RelativeLayout) rootView.findViewById(com.prosegur.android.R.id.no_cameras__groups_layout);
        messageView = (TextView) rootView.findViewById(com.prosegur.android.R.id.no_cameras_groups_message);
        messageView.setText(com.prosegur.android.R.string.LiveStreamViewController_NoCameraInAccount);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listItems must exist before the view is built, because refreshList clears it. adapter is
        // reset so the next refresh builds a new one.
        listItems = new ArrayList<Choice>();
        adapter = null;
    }

    /**
     * Sorts the base-class lists in place and derives groupIds. Each id in groupIdsWithCameras
     * except "0" is looked up with findGroupById, the groups are sorted by name, and their ids are
     * kept. For example, ids ["0","7","3"] give groupIds for groups 7 and 3 only, so "0" never
     * gets a header.
     */
    public void sortCameras() {
        Collections.sort(allItems, new GroupNameComparator());
        Collections.sort(filteredCameras, new CameraNameComparator());

        List zones = new ArrayList();
        for (String groupId : this.groupIdsWithCameras) {
            if (!groupId.equals("0")) {
                zones.add(this.findGroupById(groupId));
            }
        }

        Collections.sort(zones, new GroupNameComparator());

        this.groupIds = new ArrayList<String>();
        for (ListItem i : (List<ListItem>) zones) {
            this.groupIds.add(i.getId());
        }
    }

    /**
     * Appends rows in allItems order. Each group whose id is in groupIds gets a header (code 1),
     * then every camera whose folder id equals that group id, in name order. Cameras with a null
     * folder id come last. A camera whose folder id matches no listed group gets no row. Example:
     * groups A (id 1) and B (id 2), with cameras x in 2, y unfiled and z in 1, give A, z, B, x, y.
     */
    public void buildListItems() {
        for (int i = 0; i < allItems.size(); i++) {
            // Every entry of allItems is cast to AlarmZone, so any other type there throws here.
            AlarmZone group = (AlarmZone) allItems.get(i);

            if (groupIds.contains(group.getId())) {

                listItems.add(new Choice(1, group, group.getName(), ""));

                for (int j = 0; j < filteredCameras.size(); j++) {
                    Camera camera = (Camera) filteredCameras.get(j);

                    // Cameras with a null folder id are skipped here and picked up by the second
                    // loop.
                    if (camera.getFolderId() != null && camera.getFolderId().equals(group.getId())) {
                        listItems.add(new Choice(0, camera, camera.getName(), ""));
                    }
                }
            }
        }
        for (int i = 0; i < filteredCameras.size(); i++) {
            Camera camera = (Camera) filteredCameras.get(i);

            if (camera.getFolderId() == null) {
                listItems.add(new Choice(0, camera, camera.getName(), ""));
            }
        }
    }

    /**
     * The dialog calls this with the chosen option, which acts on the camera at selectedIndex.
     * "cameras_settings" opens that camera's update form. "wireless_settings" builds a DeviceInfo
     * from brand, model, local URL and MAC address and opens Wi-Fi settings. Any other string does
     * nothing.
     */
    @Override
    public void onSettingSelected(String selected) {
        if (selected.equals("cameras_settings")) {
            ((FragmentTabsActivity) getActivity()).addFragment(AddCameraFragment.newUpdateInstance("updateCamera", (Camera) listItems.get(selectedIndex).right,""),true);
        } else if (selected.equals("wireless_settings")) {
            Camera camera = (Camera) listItems.get(selectedIndex).right;

            DeviceInfo deviceInfo = new DeviceInfo(camera.getBrand(), camera.getModel(), camera.getLocalUrl(), camera.getMacAddress(), "");

            ((FragmentTabsActivity) getActivity()).addFragment(WifiSettingsFragment.newInstance(deviceInfo,camera.getName(),"",camera.getId(), "updateCamera"),true);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports a screen view named "SettingsCamerasFragment" each time the fragment starts.
        EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
        tracker.set("&cd", "SettingsCamerasFragment");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onResume() {
        // Rights and rows are refreshed on every resume, before super.onResume, so the list
        // reflects the activity's current cameraItems when returning from a pushed screen.
        updateRightsViews();
        reloadCameras();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        OrientationHelper.applyOrientation(getActivity());
    }

    private class CameraRemovalListener implements com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback {

        @Override
        public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
            // Positions arrive highest first, so removing one does not shift indexes still to be
            // removed. Each removal is followed by a full refreshList.
            for (int position : reverseSortedPositions) {
                cameraAdapter.remove(position);
                refreshList();
            }
        }
    }

    public class CameraListAdapter extends com.nhaarman.listviewanimations.ArrayAdapter<Choice> {
        public CameraListAdapter(ArrayList<Choice> items) {
            super(items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            // A row is inflated and its views cached in the tag only when no recycled view is
            // passed in.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
                view = inflater.inflate(com.prosegur.android.R.layout.cameras_animate_removal_row, parent, false);

                holder = new ViewHolder();

                holder.checkBox = (CheckBox) view.findViewById(com.prosegur.android.R.id.checkbox_camera);
                holder.container = (RelativeLayout) view.findViewById(com.prosegur.android.R.id.relativelayout_camera);
                holder.arrowIcon = (ImageView) view.findViewById(com.prosegur.android.R.id.arrow_item);
                holder.dateText = (TextView) view.findViewById(com.prosegur.android.R.id.date_textview);

                view.setTag(holder);
            }

            holder = (ViewHolder) view.getTag();

            // The listener is replaced on every bind so it captures this row's current position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Taps on header rows, or taps made while account info is missing, do nothing.
                    if (listItems.get(position).code == 1) {
                        return;
                    }
                    if (getCameraManager().getAccountInfo() == null) {
                        return;
                    }
                    if (SettingsCamerasFragment.this.getActivity() instanceof FragmentTabsActivity) {
                        // This must be set before showSettingsDialog, because onSettingSelected
                        // reads it.
                        selectedIndex = position;

                        // Tablets open the combined camera settings screen directly. Phones show
                        // the choice dialog only when getSupportsWirelessMode is "yes", and
                        // otherwise open the update form.
                        if (CameraManager.isTablet()) {
                            FragmentTabsActivity activity = (FragmentTabsActivity) SettingsCamerasFragment.this.getActivity();
                            Camera camera = (Camera) listItems.get(position).right;

                            activity.addFragment(CameraSettingsFragmentTablet.newInstance(
                                    "updateCamera",
                                    camera,
                                    camera.getBrand(),
                                    camera.getModel(),
                                    camera.getLocalUrl(),
                                    camera.getMacAddress(),
                                    "",
                                    camera.getName(),
                                    "",
                                    camera.getId()
                            ),true);
                        } else {
                            if (((Camera) listItems.get(position).right).getSupportsWirelessMode().equals("yes")) {
                                showSettingsDialog();
                            } else {
                                ((FragmentTabsActivity) SettingsCamerasFragment.this.getActivity()).addFragment(AddCameraFragment.newUpdateInstance("updateCamera", (Camera) listItems.get(position).right, ""), true);
                            }
                        }
                    }
                }
            });

            holder.dateText.setTextAppearance(view.getContext(), com.prosegur.android.R.style.row_title_style);
            Typeface font = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/asap-regular-webfont.ttf");
            holder.dateText.setTypeface(font);
            holder.dateText.setText(getItem(position).name);
            holder.dateText.setLines(1);
            holder.dateText.setEllipsize(TextUtils.TruncateAt.END);
            holder.dateText.setSingleLine(true);
            // The checkbox is hidden, so no row offers a selection.
            holder.checkBox.setVisibility(View.GONE);

            // Header rows get no arrow, a white background, equal side padding and the title max
            // width. Camera rows use the selectable background, a different left padding and the
            // narrower max width. Each width has separate phone and tablet dimensions.
            if (getItem(position).code == 1) {
                holder.arrowIcon.setVisibility(View.GONE);
                holder.container.setBackgroundColor(parent.getResources().getColor(com.prosegur.android.R.color.white));

                if (!CameraManager.isTablet()) {
                    holder.dateText.setMaxWidth(getCameraManager().dpToPx(rootView.getContext(), com.prosegur.android.R.dimen.max_width_text_box_live_cameras_main_title));
                } else {
                    holder.dateText.setMaxWidth(getCameraManager().dpToPx(rootView.getContext(), com.prosegur.android.R.dimen.max_width_text_box_live_cameras_main_title_tablet));
                }

                holder.dateText.setPadding((int) SettingsCamerasFragment.this.getResources().getDimension(com.prosegur.android.R.dimen.top_settings_text_padding), 0,
                        (int) SettingsCamerasFragment.this.getResources().getDimension(com.prosegur.android.R.dimen.top_settings_text_padding), 0);

            } else {
                holder.container.setBackgroundResource(com.prosegur.android.R.drawable.selector_items_list_live);
                holder.dateText.setPadding((int) SettingsCamerasFragment.this.getResources().getDimension(com.prosegur.android.R.dimen.top_settings_padding), 0,
                        (int) SettingsCamerasFragment.this.getResources().getDimension(com.prosegur.android.R.dimen.top_settings_text_padding), 0);

                if (!CameraManager.isTablet()) {
                    holder.dateText.setMaxWidth(getCameraManager().dpToPx(rootView.getContext(), com.prosegur.android.R.dimen.max_width_text_box_live_cameras_offline));
                } else {
                    holder.dateText.setMaxWidth(getCameraManager().dpToPx(rootView.getContext(), com.prosegur.android.R.dimen.max_width_text_box_live_cameras_offline_tablet));
                }
            }
            return view;
        }
    }

    /**
     * Row views cached in each row's tag; dateText shows the row name.
     */
    public static class ViewHolder {
        public ImageView arrowIcon;
        public RelativeLayout container;
        public CheckBox checkBox;
        public TextView dateText;
    }
}
