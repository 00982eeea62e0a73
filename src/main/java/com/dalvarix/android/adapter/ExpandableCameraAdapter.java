/*
 * Drives a two-level animated camera list in which each top-level group (a zone or camera group)
 * has exactly one child: a nested expandable list whose CameraExpandableAdapter renders that
 * group's cameras. The constructor may insert a null group at index 0 for locked recordings,
 * counts offline cameras per group, and, when expanded is true, keeps the full camera lists in
 * previewChildren while trimming the lists in childrenByGroup to their first half. Group headers
 * show the title, mode selector, silent icon, offline count and expand indicator. Selections made
 * in the nested adapters come back through OnActionListener and are forwarded to
 * OnChildSelectListener; mode taps go to OnModeSelectListener.
 */
package com.dalvarix.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.recording.LockedRecordings;
import com.dalvarix.android.ui.AnimatedExpandableListView;
import com.dalvarix.android.ui.MeasuredExpandableListView;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expandable adapter for the list of cameras, grouped by zone or group.
 */
public class ExpandableCameraAdapter extends AnimatedExpandableListView.AnimatedBaseAdapter
        implements CameraExpandableAdapter.OnActionListener {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The caller's list itself; a locked-recordings header is inserted into it as a null entry.
     */
    private ArrayList<ListItem> groups;
    /**
     * Group id to cameras; this is the caller's map, and when expanded is true its values are
     * replaced with trimmed copies.
     */
    private HashMap<String, List<Camera>> childrenByGroup;
    /**
     * Nested list per group position, built lazily in getRealChildView and reused afterwards.
     */
    private Map<Integer, MeasuredExpandableListView> childViews;
    private CameraManager cameraManager;
    private CameraListType mode;
    private HashMap<String, Integer> indexes;
    private CameraConfigs settings;
    private OnChildSelectListener childListener;
    private OnModeSelectListener modeListener;
    private String viewType;
    /**
     * Group id to number of unavailable cameras; there is an entry only for groups whose camera
     * list was non-null.
     */
    private HashMap<String, Integer> offlineCounts;
    /**
     * Full camera lists per group, filled only when expanded is true and null otherwise.
     */
    private HashMap<String, List<Camera>> previewChildren;
    private boolean expanded;
    /**
     * The outer list, captured from getRealChildView and used by onZoneCollapseClicked.
     */
    private ViewGroup listView;
    private List<Camera> lockedRecordings;
    private LockedRecordings lockInfo;
    /**
     * Passed through unchanged to every nested adapter.
     */
    private Map<Long, Boolean> expandedStates;

    public interface OnChildSelectListener {
        public void onChildSelected(Camera camera, ListItem list);

        public void onRecordingSelected(Camera camera, RecordingInterval interval);
    }

    public interface OnModeSelectListener {
        public void onModeSelected(AlarmZone zone);
    }

    public ExpandableCameraAdapter(Activity activity, ArrayList<ListItem> groups,
                                   HashMap<String, List<Camera>> childrenByGroup, CameraListType mode, String viewType,
                                   CameraConfigs settings, boolean expanded, LockedRecordings lockInfo,
                                   CameraManager cameraManager, List<Camera> lockedRecordings,
                                   Map<Long, Boolean> expandedStates) {
        this.cameraManager = cameraManager;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.mode = mode;
        this.viewType = viewType;
        indexes = new HashMap<String, Integer>();
        this.settings = settings;
        this.expanded = expanded;
        childViews = new HashMap<Integer, MeasuredExpandableListView>();
        this.lockInfo = lockInfo;
        this.lockedRecordings = lockedRecordings;
        this.expandedStates = expandedStates;
        // Must run after mode, viewType and lockInfo are assigned, since hasLockedRecordings reads
        // them; the inserted null shifts every real group down by one position.
        addLockedHeader();
        offlineCounts = new HashMap<String, Integer>();
        // Counting happens before splitChildLists, so offline totals cover each group's full
        // camera list rather than the trimmed half.
        countOfflineCameras();
        if (this.expanded)
            splitChildLists();
    }

    private void showOfflineCount(String groupId, TextView offlineCount, View groupView) {
        // Only called when the group has a camera list, so the count is present. For example, a
        // count of 3 gives a space, "3", a space, the Offline string and two spaces.
        if (offlineCounts.get(groupId) > 0) {
            offlineCount.setVisibility(View.VISIBLE);
            offlineCount.setText(
                    " " + String.valueOf(offlineCounts.get(groupId)) + " " + groupView.getResources().getString(R.string.Offline) + "  ");
        } else {
            offlineCount.setVisibility(View.GONE);
        }
    }

    /**
     * Null groups, such as the locked header, and groups without a camera list are skipped.
     */
    private void countOfflineCameras() {
        if (groups != null) {
            for (ListItem group : groups) {
                if (group != null) {
                    int count = 0;
                    if (childrenByGroup.get(group.getId()) != null) {
                        for (Camera child : childrenByGroup.get(group.getId())) {
                            if (!child.isAvailable()) {
                                count++;
                            }
                        }
                        offlineCounts.put(group.getId(), count);
                    }
                }
            }
        }
    }

    private boolean isLockedHeader(int groupPosition) {
        // The locked header can only be at position 0, because addLockedHeader inserts it there.
        return hasLockedRecordings() && groupPosition == 0;
    }

    private void splitChildLists() {
        if (childrenByGroup != null) {
            // The copied map keeps references to the original full lists, because setValue below
            // only replaces values in childrenByGroup.
            previewChildren = new HashMap<String, List<Camera>>(childrenByGroup);
            for (Map.Entry<String, List<Camera>> entry : childrenByGroup.entrySet()) {
                List<Camera> cameraList = entry.getValue();
                // Rounds up: 5 cameras give 2 + 1 = 3, 4 give 2, and 0 give 0.
                int halfOfCameras = cameraList.size() / 2 + cameraList.size() % 2;
                // The sublist is copied into a new ArrayList, so the trimmed list does not stay a
                // view over the full list.
                entry.setValue(new ArrayList<Camera>(cameraList.subList(0, halfOfCameras)));
            }
        }
    }

    private boolean hasLockedRecordings() {
        // True only in recording mode, with the lock_recordings view type, and with at least one
        // locked camera name.
        return mode == CameraListType.RECORDING_CAMERAS && "lock_recordings".equals(viewType)
                && (lockInfo != null && lockInfo.getCameraNames() != null && lockInfo.getCameraNames().size() > 0);
    }

    private class GroupViewHolder {

        TextView zoneTitle;
        TextView zoneName;
        TextView modeName;
        TextView offlineCount;
        TextView expandText;
        ImageView silentIcon;
        LinearLayout modeLayout;
        RelativeLayout footageLayout;
        ImageButton lockInfoButton;

    }

    /**
     * Shows a one-button alert that explains locked recordings; the button only dismisses it.
     */
    private void showLockInfoDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(R.string.Alert_ZoneNameLength_Title);
        dialog.setMessage(activity.getResources().getString(R.string.LockedRecordings_InfoText));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Each group has exactly one child, which is the nested list holding all of its cameras.
        return 1;
    }

    @Override
    public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

        // Stored so that onZoneCollapseClicked can scroll and collapse; before any child view has
        // been built this field is null.
        this.listView = parent;
        View v;
        // The convertView is ignored: a group position always gets back the same nested view it
        // was first given.
        if (childViews.get(groupPosition) == null) {
            MeasuredExpandableListView subExpandable = new MeasuredExpandableListView(activity);
            // The nested adapter receives the shared maps, settings and state, plus its group
            // position to select its own cameras.
            CameraExpandableAdapter subAdapter = new CameraExpandableAdapter(groupPosition, activity, groups,
                    childrenByGroup, previewChildren, offlineCounts, mode, viewType, settings, expanded, lockInfo,
                    cameraManager, lockedRecordings, expandedStates);
            // Routes camera, recording and collapse events from the nested list back into this
            // adapter.
            subAdapter.setOnActionListener(this);
            subExpandable.setAdapter(subAdapter);
            // Passing null removes the default expand arrow from the nested list.
            subExpandable.setGroupIndicator(null);
            childViews.put(groupPosition, subExpandable);
            v = subExpandable;
        } else {
            v = childViews.get(groupPosition);
        }

        return v;
    }

    public void addLockedHeader() {
        // Adds null header for displaying the group title if there are locked recordings
        if (hasLockedRecordings()) {
            // Inserting a null at position 0 makes getGroupView draw the locked-recordings header,
            // while countOfflineCameras skips that entry.
            groups.add(0, null);
        }
    }

    public void setChildListener(OnChildSelectListener childListener) {
        this.childListener = childListener;
    }

    public void setModeListener(OnModeSelectListener modeListener) {
        this.modeListener = modeListener;
    }

    @Override
    public void onCameraSelected(Camera camera, ListItem list) {
        // Events are dropped if no child listener is set.
        if (childListener != null) {
            childListener.onChildSelected(camera, list);
        }
    }

    @Override
    public void onRecordingSelected(Camera camera, RecordingInterval interval) {
        if (childListener != null) {
            childListener.onRecordingSelected(camera, interval);
        }
    }

    /**
     * Scrolls the outer list to the group, then collapses it with the animation; this relies on
     * listView having been captured in getRealChildView.
     */
    @Override
    public void onZoneCollapseClicked(int groupPosition) {
        ((AnimatedExpandableListView) listView).smoothScrollToPosition(groupPosition);
        ((AnimatedExpandableListView) listView).collapseGroupWithAnimation(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the cached nested list, or null if it has not been built yet.
        return childViews.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs the position into one id; for example, group 2 and child 0 give 2048. Ids stay
        // distinct while the child index is below 1024, and it is always 0 here.
        return 1024 * groupPosition + childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The null locked-header entry gets a fixed id; every other group uses its folder id.
        return groups.get(groupPosition) == null ? 123456789 : Long.valueOf(groups.get(groupPosition).getFolderId());
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.expandable_list_group, parent, false);

            holder.zoneTitle = (TextView) convertView.findViewById(R.id.zone_title);
            holder.zoneName = (TextView) convertView.findViewById(R.id.title_name_zone_textview);
            holder.zoneName.setTypeface(CameraManager.getRobotoRegular());
            holder.modeLayout = (LinearLayout) convertView.findViewById(R.id.selectModeLayout);
            holder.modeName = (TextView) convertView.findViewById(R.id.title_name_mode_textview);
            holder.footageLayout = (RelativeLayout) convertView.findViewById(R.id.footage_layout_expand_group);
            holder.offlineCount = (TextView) convertView.findViewById(R.id.numbers_offline_cam);
            holder.expandText = (TextView) convertView.findViewById(R.id.expand_collaps_textview);
            holder.silentIcon = (ImageView) convertView.findViewById(R.id.bell_silent_mode);
            holder.lockInfoButton = (ImageButton) convertView.findViewById(R.id.lock_recording_info);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // The locked header fills the same row layout as a zone, so every control a zone row sets
        // is reset here for recycled views.
        if (isLockedHeader(groupPosition)) {
            // Reset the group title first
            int lockedCameraCount = lockedRecordings.size();
            holder.zoneTitle.setText(R.string.Title_Footage);
            holder.zoneName.setText(R.string.LockedRecordings);

            // Change the proper visibilities
            holder.modeLayout.setVisibility(View.GONE);
            // The listener is cleared because a recycled row may still carry the mode listener
            // from a zone.
            holder.modeLayout.setOnClickListener(null);
            holder.silentIcon.setVisibility(View.GONE);
            holder.lockInfoButton.setVisibility(View.VISIBLE);
            holder.lockInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLockInfoDialog();
                }
            });
            // The indicator counts locked cameras; for example, 4 entries in lockedRecordings put
            // "4" into the Expands_Indicator string.
            String expandText = String
                    .format(convertView.getResources().getString(R.string.Expands_Indicator),
                            String.valueOf(lockedCameraCount));
            holder.expandText.setText(expandText);
            // Offline counts apply only to zone and group rows.
            holder.offlineCount.setVisibility(View.GONE);

        } else {

            ListItem group = (ListItem) getGroup(groupPosition);
            // A missing group falls back to empty name, id and profile strings.
            String groupName = (group != null) ? group.getName() : "";
            String groupId = (group != null) ? group.getId() : "";
            String groupMode = (group != null) ? group.getProfile() : "";
            // When expanded is true, childrenByGroup holds only the trimmed half, so the full
            // count is read from previewChildren. For example, 5 cameras show 5, not 3.
            int numChilds = !this.expanded ? childrenByGroup.get(groupId).size() : previewChildren.get(groupId).size();

            // Other view types leave the title text as it is.
            if ("locations".equals(viewType)) {
                holder.zoneTitle.setText(R.string.Zone);
            } else if ("groups".equals(viewType)) {
                holder.zoneTitle.setText(R.string.settings_group_title_singular);
            }

            holder.zoneName.setText(groupName);
            // The dimension resource is converted to pixels to cap the width of the name.
            holder.zoneName.setMaxWidth(CameraManager.dpToPx(activity,
                    R.dimen.max_width_text_live_cameras_groups_title));

            if (groupMode != null) {
                holder.modeName.setText(AlarmZone.modeLabel(convertView.getContext(), groupMode));
            }

            // Only the SILENT profile shows the bell icon.
            if (groupMode != null && groupMode.equals("SILENT")) {
                holder.silentIcon.setVisibility(View.VISIBLE);
            } else {
                holder.silentIcon.setVisibility(View.GONE);
            }

            // The mode selector is only offered for zones that are not armed for their cameras
            if (!viewType.equals("groups") && group instanceof AlarmZone &&
                    !((AlarmZone) group).isArmedFor(childrenByGroup.get(group.getId()))) {
                // Inside this branch a null profile uses INVISIBLE, which keeps the layout's
                // space, while the else branch below uses GONE.
                if (groupMode == null) {
                    holder.modeLayout.setVisibility(View.INVISIBLE);
                    holder.modeLayout.setOnClickListener(null);
                } else {
                    holder.modeLayout.setVisibility(View.VISIBLE);
                    holder.modeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The group is looked up again at click time, and the listener is
                            // called only for an AlarmZone.
                            Object group = getGroup(groupPosition);
                            if (modeListener != null && group instanceof AlarmZone) {
                                modeListener.onModeSelected((AlarmZone) group);
                            }
                        }
                    });
                }
            } else {
                // The selector is hidden for the groups view, for non-zone items and for zones
                // already armed for their cameras.
                holder.modeLayout.setVisibility(View.GONE);
            }
            // Zone rows never show the lock info button; its listener is cleared because the view
            // may be a recycled locked header.
            holder.lockInfoButton.setVisibility(View.GONE);
            holder.lockInfoButton.setOnClickListener(null);

            // The expand text and offline count are updated only when the group has a camera list.
            if (childrenByGroup.get(groupId) != null) {
                String expandText = String
                        .format(convertView.getResources().getString(R.string.Expands_Indicator), String.valueOf(numChilds));
                holder.expandText.setText(expandText);
                showOfflineCount(groupId, holder.offlineCount, convertView);
            }
        }

        /* Choose between hide or show expand footage indicator */
        if (isExpanded) {
            // Remove the padding and hide the indicator
            convertView.setPadding(0, 0, 0, 0);
            // An expanded group has no expand indicator, and its click listener is removed as
            // well.
            holder.footageLayout.setVisibility(View.GONE);
            holder.footageLayout.setOnClickListener(null);
        } else {
            /* Make visible the expand indicator */
            holder.footageLayout.setVisibility(View.VISIBLE);
            // Tapping the indicator of a collapsed group expands it with the animation; this
            // assumes the parent is an AnimatedExpandableListView.
            holder.footageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /* Expand the group with an animation */
                    ((AnimatedExpandableListView) parent).expandGroupWithAnimation(groupPosition);
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, since group positions shift when the locked header is
        // inserted.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
