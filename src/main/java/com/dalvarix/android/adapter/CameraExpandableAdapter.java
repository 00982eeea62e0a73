/*
 * Adapts one zone's cameras into an animated expandable list. Each group row is a camera, or in
 * tiled mode a pair of cameras side by side, and each child row is a locked recording of that
 * camera. The constructor fixes the mode. Lock mode (first zone, recording list, mode
 * "lock_recordings") reads a private copy of lockCameras plus a duplicate of its first camera that
 * serves as the footer row. Other modes read the zone's lists keyed by currentZoneId. getGroupView
 * dispatches to the tile or list builder, both of which give the last row a collapse bar, children
 * come from the recording repository keyed by camera id, and clicks go to the OnActionListener set
 * through setOnActionListener.
 */
package com.dalvarix.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.recording.LockedRecordings;
import com.dalvarix.android.model.recording.Recording;
import com.dalvarix.android.ui.AnimatedExpandableListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraExpandableAdapter extends AnimatedExpandableListView.AnimatedBaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<ListItem> zones;
    private HashMap<String, Integer> zoneIconIds;
    /**
     * Cache of status icon resource ids per camera id, filled by bindStatus the first time a
     * camera is bound; a null value makes later binds use the default online icon.
     */
    private HashMap<String, Integer> cameraIconIds;
    /**
     * Cameras per zone id; outside lock mode its list for currentZoneId sets the group count and
     * the last-row test, in tiled mode too.
     */
    private HashMap<String, List<Camera>> camerasByZone;
    /**
     * Cameras per zone id that getGroup and getGroupId read in tiled mode, also used for the tile
     * footer's count.
     */
    private HashMap<String, List<Camera>> recordingCamerasByZone;
    private CameraConfigs snapshotLoader;
    private boolean tiledMode;
    private Camera.ThumbnailSize thumbnailSize;
    private CameraListType listType;
    private int zoneIndex;
    private LockedRecordings recordingRepository;
    private OnActionListener listener;
    private Map<Long, Boolean> expandedState;
    /**
     * Id of the zone at zoneIndex; assigned only outside lock mode, so lock-mode paths read
     * lockCameras instead.
     */
    private String currentZoneId;
    private String mode;
    /**
     * Private copy of the locked cameras; in lock mode it holds one extra trailing entry that is
     * drawn as the footer.
     */
    private List<Camera> lockCameras;

    /**
     * Preconditions: outside lock mode zoneIndex must index into zones, and mode must be non-null
     * because isLockMode calls equals on it.
     */
    public CameraExpandableAdapter(int zoneIndex, Activity activity, ArrayList<ListItem> zones, HashMap<String, List<Camera>> camerasByZone, HashMap<String, List<Camera>> recordingCamerasByZone, HashMap<String, Integer> zoneIconIds, CameraListType listType, String mode, CameraConfigs snapshotLoader, boolean tiledMode, LockedRecordings recordingRepository, CameraManager application, List<Camera> lockCameras, Map<Long, Boolean> expandedState) {
        super();
        this.zoneIndex = zoneIndex;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.zones = zones;
        this.camerasByZone = camerasByZone;
        this.recordingCamerasByZone = recordingCamerasByZone;
        this.zoneIconIds = zoneIconIds;
        this.listType = listType;
        this.mode = mode;
        this.cameraIconIds = new HashMap<String, Integer>();
        this.snapshotLoader = snapshotLoader;
        this.tiledMode = tiledMode;
        // Copied so that appending the footer entry below leaves the caller's list unchanged.
        this.lockCameras = new ArrayList<>(lockCameras);
        this.expandedState = expandedState;

        if (isLockMode()) {
            // The duplicate of the first camera becomes the last group, so isLastInGroup matches
            // it and buildCameraGroupView draws it as the collapse footer; with 3 locked cameras
            // the list holds 4 and the footer is position 3.
            this.lockCameras.add(new Camera(this.lockCameras.get(0)));
        } else {
            currentZoneId = this.zones.get(this.zoneIndex).getId();
        }

        // Without a given repository a new LockedRecordings is built from the application, with
        // null as its first argument.
        if (recordingRepository != null) {
            this.recordingRepository = recordingRepository;
        } else {
            this.recordingRepository = new LockedRecordings(null, application);
        }

        //select proper camera thumbnail size
        int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        // Density buckets: up to DENSITY_LOW (120 dpi) gives small thumbnails, up to
        // DENSITY_MEDIUM (160) medium, and anything above gives high, so a 240 dpi screen gets
        // HIGH_SIZE; the three branches cover every int value.
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            thumbnailSize = Camera.ThumbnailSize.SMALL_SIZE;
        } else if (DisplayMetrics.DENSITY_LOW < densityDpi && densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            thumbnailSize = Camera.ThumbnailSize.MEDIUM_SIZE;
        } else if (DisplayMetrics.DENSITY_MEDIUM < densityDpi) {
            thumbnailSize = Camera.ThumbnailSize.HIGH_SIZE;
        }
    }

    /**
     * Binds a list-style row for groupPosition, reusing view when given. A recycled view may last
     * have shown a footer or a camera, so each branch resets the visibility, padding and click
     * listener it depends on.
     */
    private View buildCameraGroupView(final boolean isExpanded, int zonIndex, final int groupPosition, boolean isLastGroupItem, View view, final ViewGroup parent) {
        final Camera camera = (Camera) getGroup(groupPosition);
        String title = camera.getName();
        final boolean isPrivate;
        if (camera != null) {
            isPrivate = camera.isPrivateMode();
        } else {
            isPrivate = false;
        }

        final GroupViewHolder viewHolder;
        // init the item view's
        if (view == null) {
            // A new row is inflated once and its child views are cached in a holder stored as the
            // tag, so later binds skip findViewById.
            viewHolder = new CameraExpandableAdapter.GroupViewHolder();
            view = inflater.inflate(R.layout.expandable_list_item, parent, false);

            //collaps view
            viewHolder.collapseLayout = (RelativeLayout) view.findViewById(R.id.footage_layout_collaps_group);
            viewHolder.collapseText = (TextView) view.findViewById(R.id.expand_collaps_textview);
            viewHolder.listItemLayout = (RelativeLayout) view.findViewById(R.id.list_item_layout);

            //title
            viewHolder.titleText = (TextView) view.findViewById(R.id.title_textview);
            viewHolder.titleText.setTypeface(((CameraManager)this.activity.getApplication()).getRobotoRegular());

            //status icon
            viewHolder.statusIcon = (ImageView) view.findViewById(R.id.camera_status_imageview);

            //offline text
            viewHolder.offlineText = (TextView) view.findViewById(R.id.offline_imageview);

            // arrow icon
            viewHolder.arrowIcon = (ImageView) view.findViewById(R.id.arrow_item);

            view.setTag(viewHolder);
        } else {
            viewHolder = (CameraExpandableAdapter.GroupViewHolder) view.getTag();
        }

        // Lock-mode footer: the camera row is hidden and only the collapse bar shows. Its count
        // uses groupPosition, which equals the number of real locked cameras because the footer
        // sits one past them (position 3 for 3 cameras).
        if (isLastInGroup(groupPosition) && isLockMode()) {
            // show collaps view
            viewHolder.collapseLayout.setVisibility(View.VISIBLE);
            viewHolder.listItemLayout.setVisibility(View.GONE);
            // Bottom padding of 20 pixels sets the footer apart; other rows reset it to 0 because
            // views are recycled.
            view.setPadding(0, 0, 0, 20);
            viewHolder.collapseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // zoneIndex here is the adapter field, since the method's parameter is
                        // named zonIndex.
                        listener.onZoneCollapseClicked(zoneIndex);
                    }
                }
            });
            viewHolder.collapseText.setText(String.format(view.getResources().getString(R.string.Collaps_Indicator), groupPosition));
        } else {
            // show camera title
            viewHolder.listItemLayout.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(title);
            // The position is stored on the layout so the click handler reads the row this view
            // was last bound to.
            viewHolder.listItemLayout.setTag(groupPosition);
            viewHolder.listItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In lock mode a click toggles the row's recordings instead of selecting the
                    // camera: it scrolls to the row, then collapses or expands it according to
                    // isExpanded as captured when the row was bound.
                    if (isLockMode()) {
                        int postion = (Integer) v.getTag();
                        ((AnimatedExpandableListView) parent).smoothScrollToPosition(postion);
                        if (isExpanded) {
                            ((AnimatedExpandableListView) parent).collapseGroup(postion);
                        } else {
                            ((AnimatedExpandableListView) parent).expandGroup(postion);
                        }
                    } else {
                        if (listener != null) {
                            // Outside lock mode the camera is reported together with the zone at
                            // zoneIndex.
                            listener.onCameraSelected(camera, zones.get(zoneIndex));
                        }
                    }
                }
            });
            // Live, non-private, non-demo cameras get one maximum title width; offline, private or
            // demo cameras get the other, both converted by the application's dpToPx.
            if (camera.isAvailable() && !isPrivate && listType != CameraListType.DEMO_CAMERAS) {
                viewHolder.titleText.setMaxWidth(((CameraManager) this.activity.getApplication()).dpToPx(this.activity, R.dimen.max_width_text_live_cameras_main_title));
            } else {
                viewHolder.titleText.setMaxWidth(((CameraManager) this.activity.getApplication()).dpToPx(this.activity, R.dimen.max_width_text_live_cameras_offline));
            }

            if (isLockMode()) {
                // Lock-mode rows show a fixed lock icon and an up or down arrow that matches the
                // expanded state.
                viewHolder.statusIcon.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.icon_lock_cam));
                if (isExpanded) {
                    viewHolder.arrowIcon.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.arrow_up_grey));
                } else {
                    viewHolder.arrowIcon.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.arrow_down_grey));
                }
            } else {
                bindStatus(camera, viewHolder.statusIcon, viewHolder.offlineText, isPrivate);
                // The condition reduces to "available, or in the recording list": those rows get a
                // right arrow, and unavailable cameras in other lists show the settings icon.
                if (camera.isAvailable() || (!camera.isAvailable() && listType == CameraListType.RECORDING_CAMERAS)) {
                    viewHolder.arrowIcon.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.arrow_right_grey));
                } else {
                    viewHolder.arrowIcon.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.settings));
                }
            }


            // The last camera row also carries the collapse bar, labelled with the camera count of
            // its list.
            if (isLastGroupItem) {
                // show collaps view
                viewHolder.collapseLayout.setVisibility(View.VISIBLE);
                view.setPadding(0, 0, 0, 20);
                viewHolder.collapseLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onZoneCollapseClicked(zoneIndex);
                        }
                    }
                });
                int count = 0;
                if (isLockMode()) {
                    count = lockCameras.size();
                } else {
                    count = camerasByZone.get(currentZoneId).size();
                }
                viewHolder.collapseText.setText(String.format(view.getResources().getString(R.string.Collaps_Indicator), count));
            } else {
                // dont show collaps view
                viewHolder.collapseLayout.setVisibility(View.GONE);
                view.setPadding(0, 0, 0, 0);
                viewHolder.collapseLayout.setOnClickListener(null);
            }
        }
        return view;
    }

    /**
     * Fills a tile snapshot in one of three ways, checked in order. Unavailable non-demo cameras
     * get a bundled drawable loaded through ImageLoader, private cameras get the private-mode
     * placeholder and caption, and the rest get the camera's snapshot URL at the density-chosen
     * thumbnailSize. The caption is hidden first so only the private branch shows it.
     */
    private void bindSnapshot(ImageView snapshotView, Camera camera, TextView snapshotTextView, boolean isCameraPrivate) {
        snapshotTextView.setVisibility(View.GONE);
        // Offline is tested before private, so an offline private camera shows the offline image.
        if (!camera.isAvailable() && !listType.equals(CameraListType.DEMO_CAMERAS)) {
            //load snapshot from res
            ImageLoader.getInstance().displayImage("drawable://2130837739", snapshotView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Log.v("UniversalImageLoader: ", imageUri + " is loaded from resources.");
                }
            });
        } else if (isCameraPrivate) {
            // load place_holder image with Private Mode ON
            snapshotView.setImageDrawable(activity.getResources().getDrawable(R.drawable.place_holder_private_mode));
            snapshotTextView.setVisibility(View.VISIBLE);
            // The title is lowercased and its first letter uppercased, so a text such as "PRIVATE
            // ZONE" would appear as "Private zone".
            String zoneTitleFull = activity.getResources().getString(R.string.Camera_Zone_Set_To_Private_Title).toLowerCase();
            snapshotTextView.setText(zoneTitleFull.substring(0, 1).toUpperCase() + zoneTitleFull.substring(1));
        } else {
            //load snapshot from the camera
            String url = camera.getSnapshotUrl((CameraManager) activity.getApplication(), thumbnailSize);
            // The image loads asynchronously into snapshotView; the listener only logs.
            ImageLoader.getInstance().displayImage(url, snapshotView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Log.v("UniversalImageLoader: ", imageUri + " is loaded.");
                }
            });
        }
    }

    /**
     * Sets the status icon and, when offlineTextView is given, the badge. For an available camera
     * the icon id comes from cameraIconIds if the id is cached. Otherwise setStatusIcon draws it
     * and the Integer it leaves as the view's tag is cached, so each camera runs setStatusIcon
     * once per adapter. Unavailable cameras always get the offline icon and a red Offline badge.
     */
    private void bindStatus(Camera camera, ImageView statusView, TextView offlineTextView, boolean isCameraPrivate) {
        //change status view
        if (camera.isAvailable()) {
            if (cameraIconIds.containsKey(camera.getId())) {
                // A cached null, stored when setStatusIcon left no tag, falls back to the default
                // online icon.
                if (cameraIconIds.get(camera.getId()) != null) {

                    //if the drawable exist on res folder
                    if (activity.getResources().getDrawable(cameraIconIds.get(camera.getId())) != null) {
                        statusView.setBackgroundDrawable(activity.getResources().getDrawable(cameraIconIds.get(camera.getId())));
                    } else { //otherwise fall back to the default online icon
                        statusView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cam_online));
                    }

                } else {
                    statusView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cam_online));
                }
            } else {
                camera.setStatusIcon(activity, snapshotLoader, ((CameraManager) activity.getApplication()).getUserParams(), statusView, false);
                // The cast needs the view's tag to be an Integer or null after setStatusIcon; any
                // other tag type throws ClassCastException.
                cameraIconIds.put(camera.getId(), (Integer) statusView.getTag());
            }
            // Tiles pass a null badge view, so only list rows show the private or offline badge.
            if (offlineTextView != null && isCameraPrivate) {
                offlineTextView.setBackgroundResource(R.color.dark_label_private_mode);
                // Spaces pad the label inside its coloured background.
                offlineTextView.setText(" " + activity.getResources().getText(R.string.PrivateMode) + " ");
                offlineTextView.setVisibility(View.VISIBLE);
            } else if (offlineTextView != null && !isCameraPrivate) {
                offlineTextView.setVisibility(View.GONE);
            }
        } else {
            statusView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cam_offline));
            if (offlineTextView != null) {
                offlineTextView.setText(" " + activity.getResources().getText(R.string.Offline) + " ");
                offlineTextView.setBackgroundResource(R.color.dark_red);
                offlineTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lock mode needs all four: the first zone, the recording list, mode "lock_recordings" and at
     * least one locked camera. Once true, the size test stays true because the constructor only
     * adds to lockCameras.
     */
    private boolean isLockMode() {
        return zoneIndex == 0 && listType == CameraListType.RECORDING_CAMERAS &&
                mode.equals("lock_recordings") && lockCameras.size() > 0;
    }

    /**
     * Binds one row of two tiles: the cameras at 2*groupPosition and 2*groupPosition+1 from
     * getGroup. In tiled mode getGroup reads the zone's recording camera list and returns null
     * past its end. With 5 cameras, row 2 takes index 4 on the left and gets null on the right, so
     * the right tile is blanked; the left camera must be non-null.
     */
    private View buildTileGroupView(boolean isExpanded, int zoneIndex, int groupPosition, boolean isLastGroupItem, View view, ViewGroup parent) {
        final Camera cameraLeft;
        final Camera cameraRight;
        String zoneTitle = "";
        cameraLeft = (Camera) getGroup(groupPosition * 2); //2 cameras per row
        cameraRight = (Camera) getGroup(groupPosition * 2 + 1);
        // zoneIndex here is the parameter, which getGroupView passes from the field.
        zoneTitle = zones.get(zoneIndex).getName();
        String zoneId = zones.get(zoneIndex).getId();
        boolean isPrivateMode_CameraLeft = false;
        boolean isPrivateMode_CameraRight = false;
        if (cameraLeft != null) {
            isPrivateMode_CameraLeft = cameraLeft.isPrivateMode();
        }
        if (cameraRight != null) {
            isPrivateMode_CameraRight = cameraRight.isPrivateMode();
        }

        final TileViewHolder viewHolder;
        // init the item view's
        if (view == null) {
            viewHolder = new TileViewHolder();
            view = inflater.inflate(R.layout.expandable_list_item_tiles, parent, false);
            viewHolder.leftTileLayout = (LinearLayout) view.findViewById(R.id.left_tile_layout);
            viewHolder.rightTileLayout = (LinearLayout) view.findViewById(R.id.right_tile_layout);

            viewHolder.collapseLayout = (RelativeLayout) view.findViewById(R.id.footage_layout_collaps_group);

            viewHolder.leftSnapshot = (ImageView) view.findViewById(R.id.camera_snapshot_left);
            viewHolder.rightSnapshot = (ImageView) view.findViewById(R.id.camera_snapshot_right);

            viewHolder.leftSnapshotText = (TextView) view.findViewById(R.id.text_over_snapshot_left);
            viewHolder.rightSnapshotText = (TextView) view.findViewById(R.id.text_over_snapshot_right);

            viewHolder.leftTitle = (TextView) view.findViewById(R.id.title_textview_left);
            viewHolder.rightTitle = (TextView) view.findViewById(R.id.title_textview_right);

            viewHolder.leftStatus = (ImageView) view.findViewById(R.id.camera_status_imageview_left);
            viewHolder.rightStatus = (ImageView) view.findViewById(R.id.camera_status_imageview_right);

            viewHolder.collapseText = (TextView) view.findViewById(R.id.expand_collaps_textview);

            view.setTag(viewHolder);
        } else {
            viewHolder = (TileViewHolder) view.getTag();
        }

        // show camera title
        String cameraTitle_left = cameraLeft.getName();
        viewHolder.leftTitle.setText(cameraTitle_left);
        bindSnapshot(viewHolder.leftSnapshot, cameraLeft, viewHolder.leftSnapshotText, isPrivateMode_CameraLeft);
        bindStatus(cameraLeft, viewHolder.leftStatus, null, false);
        final Camera finalLeftCamera = cameraLeft;
        // Tile clicks always report a camera selection; tiled rows have no expand toggle.
        viewHolder.leftTileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCameraSelected(finalLeftCamera, zones.get(CameraExpandableAdapter.this.zoneIndex));
                }
            }
        });

        // Every right-tile property is set in both branches, since a recycled row may have shown a
        // camera on the right before.
        if (cameraRight != null) {
            viewHolder.rightTileLayout.setBackgroundResource(R.drawable.selector_items_list_live);
            // show camera title
            String cameraTitle_right = cameraRight.getName();
            viewHolder.rightTitle.setText(cameraTitle_right);
            viewHolder.rightSnapshot.setVisibility(View.VISIBLE);
            bindSnapshot(viewHolder.rightSnapshot, cameraRight, viewHolder.rightSnapshotText, isPrivateMode_CameraRight);
            bindStatus(cameraRight, viewHolder.rightStatus, null, false);
            viewHolder.rightTileLayout.setVisibility(View.VISIBLE);
            final Camera finalRightCamera = cameraRight;
            viewHolder.rightTileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCameraSelected(finalRightCamera, zones.get(CameraExpandableAdapter.this.zoneIndex));
                    }
                }
            });
            viewHolder.rightStatus.setVisibility(View.VISIBLE);
        } else {
            // An empty right slot takes a plain background, ignores clicks, and uses INVISIBLE
            // rather than GONE so it keeps its space in the layout.
            viewHolder.rightTileLayout.setBackgroundResource(R.color.white_grey_edit_text);
            viewHolder.rightTileLayout.setOnClickListener(null);
            viewHolder.rightSnapshot.setVisibility(View.INVISIBLE);
            viewHolder.rightStatus.setVisibility(View.INVISIBLE);
            viewHolder.rightTitle.setText("");
            viewHolder.rightSnapshotText.setVisibility(View.INVISIBLE);
        }

        if (isLastGroupItem) {
            // show collaps view
            viewHolder.collapseLayout.setVisibility(View.VISIBLE);
            view.setPadding(0, 0, 0, 20);
            viewHolder.collapseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onZoneCollapseClicked(CameraExpandableAdapter.this.zoneIndex);
                    }
                }
            });
            // The count is the size of the recording camera list for the zone id taken from zones
            // at zoneIndex.
            viewHolder.collapseText.setText(String.format(view.getResources().getString(R.string.Collaps_Indicator), recordingCamerasByZone.get(zoneId).size()));
        } else {
            // dont show collaps view
            viewHolder.collapseLayout.setVisibility(View.GONE);
            view.setPadding(0, 0, 0, 0);
            viewHolder.collapseLayout.setOnClickListener(null);
        }

        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        boolean isLastItem = isLastInGroup(groupPosition);
        // Lock mode always uses list rows, whose clicks expand and collapse, even when tiledMode
        // is set.
        if(tiledMode && !isLockMode()) {
            return buildTileGroupView(isExpanded, zoneIndex, groupPosition, isLastItem, view, parent);
        } else {
            return buildCameraGroupView(isExpanded, zoneIndex, groupPosition, isLastItem, view, parent);
        }
    }

    /**
     * True for the final index of the current camera list; in lock mode that index is the appended
     * footer copy.
     */
    private boolean isLastInGroup(int i) {
        if(isLockMode()) {
            return lockCameras.size() - 1 == i;
        } else {
            return camerasByZone.get(currentZoneId).size() - 1 == i;
        }
    }

    /**
     * Binds one locked recording row with the source's seek time and its start-end interval; a
     * click reports the camera and that source interval.
     */
    private View buildRecordingChildrenView(final Camera camera, final Recording recording, int childPosition, View view, ViewGroup parent){
        LockRecordingViewHolder viewHolder;
        if (view == null) {
            viewHolder = new LockRecordingViewHolder();
            view = inflater.inflate(R.layout.expandable_lock_recording_list, parent, false);
            viewHolder.itemLayout = (RelativeLayout) view.findViewById(R.id.list_item_layout);
            viewHolder.dateText = (TextView) view.findViewById(R.id.date_text_view);
            viewHolder.intervalText = (TextView) view.findViewById(R.id.interval_time_text_view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (LockRecordingViewHolder) view.getTag();
        }

        view.setVisibility(View.VISIBLE);

        viewHolder.dateText.setText(recording.getSource().getSeekTimeString());
        viewHolder.intervalText.setText(recording.getSource().getStartTimeFormatted() + " - " +
                recording.getSource().getEndTimeFormatted());

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRecordingSelected(camera, recording.getSource());
                }
            }
        });

        return view;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Children are identified by position only; the recording itself is fetched in
     * getRealChildView.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Reads one of three sources by mode: lockCameras in lock mode, which has no bounds check, the
     * zone's recording camera list in tiled mode, or else the zone's camera list. The last two
     * return null for an index past the end, which the tile builder treats as a missing right
     * camera.
     */
    @Override
    public Object getGroup(int i) {
        if(isLockMode()) {
            return lockCameras.get(i);
        } else {
            if (tiledMode) {
                return i < recordingCamerasByZone.get(currentZoneId).size() ?
                        recordingCamerasByZone.get(currentZoneId).get(i) : null;
            } else {
                return i < camerasByZone.get(currentZoneId).size() ?
                        camerasByZone.get(currentZoneId).get(i) : null;
            }
        }
    }

    @Override
    public int getGroupCount() {
        if(isLockMode()) {
            return lockCameras.size();
        } else {
            return camerasByZone.get(currentZoneId).size();
        }
    }

    /**
     * Ids are camera ids parsed as long, so a non-numeric id throws NumberFormatException.
     */
    @Override
    public long getGroupId(int i) {
        if(isLockMode()) {
            // With a camera id of 42, the footer's id is ~42 = -43.
            if (isLastInGroup(i)) {
                // The footer copy takes the complement of its camera id, so it differs from the
                // first camera's id.
                return ~Long.valueOf(lockCameras.get(i).getId());
            }
            return Long.valueOf(lockCameras.get(i).getId());
        } else {
            if (tiledMode) {
                return Long.valueOf(recordingCamerasByZone.get(currentZoneId).get(i).getId());
            } else {
                return Long.valueOf(camerasByZone.get(currentZoneId).get(i).getId());
            }
        }
    }

    /**
     * Stable ids depend on getGroupId returning distinct camera-based ids, which the footer
     * complement keeps in lock mode.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    // number of locked recordings shown under a camera
    @Override
    public int getRealChildrenCount(int groupPosition) {
        Camera camera = (Camera) getGroup(groupPosition);
        String cameraId = camera.getId();
        // A camera with no entry in the repository (null list) has zero children.
        List<Recording> list = recordingRepository.getRecordings(cameraId);
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    // row for one locked recording of a camera
    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        Camera camera = (Camera) getGroup(groupPosition);
        String cameraId = camera.getId();
        List<Recording> list = recordingRepository.getRecordings(cameraId);
        // Only called for positions below getRealChildrenCount, so the list is non-null and
        // childPosition is in range.
        return buildRecordingChildrenView(camera, list.get(childPosition), childPosition, view, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches both tiles' views for one row, stored as that row's tag.
     */
    public class TileViewHolder {
        LinearLayout leftTileLayout;
        LinearLayout rightTileLayout;

        RelativeLayout collapseLayout;

        ImageView leftSnapshot;
        ImageView rightSnapshot;

        TextView leftSnapshotText;
        TextView rightSnapshotText;

        TextView leftTitle;
        TextView rightTitle;

        ImageView leftStatus;
        ImageView rightStatus;

        TextView collapseText;
    }

    /**
     * Caches a list row's views, stored as that row's tag.
     */
    public class GroupViewHolder {
        RelativeLayout listItemLayout;
        RelativeLayout collapseLayout;
        TextView collapseText;
        TextView titleText;
        ImageView statusIcon;
        TextView offlineText;
        ImageView arrowIcon;
    }

    /**
     * Caches a recording row's views, stored as that row's tag.
     */
    public class LockRecordingViewHolder {
        RelativeLayout itemLayout;
        TextView dateText;
        TextView intervalText;
    }

    /**
     * Receives the adapter's clicks: a selected camera with its zone, a selected locked
     * recording's interval, and a collapse request carrying the adapter's zoneIndex.
     */
    public interface OnActionListener {
        void onCameraSelected(Camera camera, ListItem zone);

        void onRecordingSelected(Camera camera, RecordingInterval recording);

        void onZoneCollapseClicked(int position);
    }
}
