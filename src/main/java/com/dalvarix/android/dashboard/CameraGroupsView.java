/*
 * Sorts the dashboard's cameras into offline, online (not recording) and recording groups and
 * shows each group as a header row with a count and a list that expands on tap. The caller must
 * first call inflateGroups, which builds the header rows and sets the container layouts. Then
 * setCameras classifies the cameras and calls setupGroups. On its first run setupGroups looks up
 * the three expandable lists and binds the header click handlers, and every run refreshes the rows
 * and counts. Only one group is open at a time: opening one first closes the open group through a
 * simulated click and waits briefly before expanding.
 */
package com.dalvarix.android.dashboard;

import android.animation.LayoutTransition;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.addcamera.WifiEnableFragment;
import com.dalvarix.android.dialog.ResizableDialog;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.settings.AddCameraFragment;
import com.dalvarix.android.ui.ExpandableShadowLayoutCustomView;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraGroupsView {
	
	/**
	 * The three expandable lists stay null until the first setupGroups call, which uses that null
	 * state to decide whether to look them up and bind listeners.
	 */
	private ExpandableShadowLayoutCustomView offlineList;
	private ExpandableShadowLayoutCustomView onlineList;
	private ExpandableShadowLayoutCustomView recordingList;
	private View.OnClickListener settingsClickListener;
	private View.OnClickListener peekClickListener;
	/**
	 * Set from CameraManager.isTablet(). It decides whether an empty group keeps its shadow and
	 * whether updateCamera opens a dialog or pushes a fragment.
	 */
	private boolean hasFullAccess;
	
	/**
	 * Open-state flags for each group. toggleGroup, performOpenGroupClick and refreshGroups read
	 * them, and together with the rest of the class they keep at most one flag true at a time.
	 */
	private boolean onlineExpanded;
	private boolean recordingExpanded;
	private boolean offlineExpanded;
	/**
	 * True while a delayed expand is waiting on the timer. toggleGroup ignores every header tap
	 * until the expand has run.
	 */
	private boolean expandPending;
	private View recordingRow;
	private View onlineRow;
	private View offlineRow;
	
	private TextView recordingCountView;
	private TextView offlineCountView;
	private TextView onlineCountView;
	
	private LinearLayout offlineLayout;
	private LinearLayout recordingLayout;
	private LinearLayout onlineLayout;
	
	/**
	 * Rebuilt as new lists on every setCameras call. They stay null before the first call, and
	 * refreshGroups and updateTitleStyle skip the counts and title style while they are null.
	 */
	private ArrayList<Camera> offlineCameras;
	private ArrayList<Camera> onlineCameras;
	private ArrayList<Camera> recordingCameras;
	
	private LayoutInflater inflater;
	private CameraManager cameraManager;
	private View rootView;

	private FragmentTabsActivity activity;
	private Context context;
	
	public enum CameraGroup {
		OFFLINE,
		ONLINE,
		RECORDINGS;
	}
	
	/**
	 * The mode, bar and inflater arguments are not all stored. The Application is cast to
	 * CameraManager, so the app must be that type or the cast fails here.
	 */
	public CameraGroupsView(View v, Context c, CameraListType mode, FragmentTabsActivity a, ProgressBar bar, LayoutInflater inflater, Application app, View.OnClickListener peekClick, View.OnClickListener settingsClick) {
		rootView = v;
		context = c;
		activity = a;
		this.inflater = inflater;
		cameraManager = ((CameraManager) app);
		peekClickListener = peekClick;
		settingsClickListener = settingsClick;
		
		offlineList = null;
		onlineList = null;
		recordingList = null;
		
		hasFullAccess = CameraManager.isTablet();
		
		onlineExpanded = false;
		recordingExpanded = false;
		offlineExpanded = false;
	}
	
	/**
	 * Only clears the open flag and collapses the list. The arrow icon, shadow and row removal are
	 * handled by toggleGroup before this is called.
	 */
	private void collapseGroup(final CameraGroup group) {
		if (group == CameraGroup.OFFLINE) {
			offlineExpanded = false;
			offlineList.collapse();
		} else if (group == CameraGroup.ONLINE) {
			onlineExpanded = false;
			onlineList.collapse();
		} else if (group == CameraGroup.RECORDINGS) {
			recordingExpanded = false;
			recordingList.collapse();
		}
	}
	
	/**
	 * isExpanded is the group's flag as it was when the header was tapped. A true value collapses
	 * the group, and a false value opens it, closing any other open group first.
	 */
	private void toggleGroup(final CameraGroup group, final boolean isExpanded, View view, ExpandableShadowLayoutCustomView listLayout) {
		if (expandPending) {
			return;
		}
		if (isExpanded) {
			// We hide the group & collapse
			((ImageView) view.findViewById(R.id.arrow_item)).setImageResource(R.drawable.arrow_down_grey);
			listLayout.hideShadow();
			// Rows are removed on collapse, and expandGroup rebuilds them from the current camera
			// list on each open, so an open group always shows fresh data.
			listLayout.clearItems();
			collapseGroup(group);
		} else {
			// Clicks the header of any group that is already open. That click runs toggleGroup for
			// the open group with isExpanded true, and expandPending is still false at that point,
			// so the collapse runs at once, before this group's arrow and shadow change.
			boolean openedGroup = performOpenGroupClick();
			listLayout.showShadow();
			((ImageView) view.findViewById(R.id.arrow_item)).setImageResource(R.drawable.arrow_up_grey);
			if (openedGroup) {
				// Let the previously open group close before expanding this one
				expandPending = true;
				// The TimerTask runs on a timer thread after 200 ms. The timer is cancelled inside
				// the task so its thread ends after this single run, and the expand is posted to
				// the UI thread because it touches views.
				final Timer timer = new Timer();
				timer.schedule( new TimerTask() {
				    @Override
				    public void run() {
				        timer.cancel();
				        activity.runOnUiThread(new Runnable() {
				            public void run() {
				            	expandPending = false;
				            	expandGroup(group);
				            }
				        });
				    }
				}, 200);
			} else {
				expandGroup(group);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void fillGroup(ArrayList<Camera> cameras, ExpandableShadowLayoutCustomView listLayout, boolean offlineSettings) {
		// With a null list nothing is added. With an empty list a single placeholder row with no
		// action icon is added. Otherwise one row is added per camera.
		if (cameras != null) {
			if (cameras.size() == 0) {
				View rowView = inflater.inflate(R.layout.expandible_row_list_events_dashboard, null, false);
	        	((ImageView)rowView.findViewById(R.id.arrow_item_dashboard)).setVisibility(View.GONE);
	        	
	        	// Only devices without full access drop the shadow around an empty group's
	        	// placeholder.
	        	if (!hasFullAccess) {
	        		listLayout.hideShadow();
	        	}
	        	
	        	TextView textCamera = (TextView)rowView.findViewById(R.id.text_item_not_detected);
		        textCamera.setText(activity.getResources().getString(R.string.DashboardNoCamerasWithStatusPlaceholder));
		        textCamera.setVisibility(View.VISIBLE);
		        listLayout.addItem(rowView);
			} else {
				for (Camera camera : cameras) {
					String cameraName = camera.getName();
					
					View rowView = inflater.inflate(R.layout.expandible_row_list_events_dashboard, null, false);
		        	ImageView actionImage = (ImageView)rowView.findViewById(R.id.arrow_item_dashboard);
		        	// The camera is stored as the tag on both the action icon and the row, so the
		        	// shared click listeners can tell which camera was tapped.
		        	actionImage.setTag(camera);
		        	actionImage.setVisibility(View.VISIBLE);
		        	// offlineSettings is true only for the offline group. Offline rows show a
		        	// settings icon and use the settings listener, and the other groups show a
		        	// peek icon and use the peek listener.
		        	if (offlineSettings) {
		        		actionImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.settings_dashboard));
		        	} else {
		        		actionImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.peek_dashboard));
		        	}
		        	
		        	TextView textCamera = (TextView)rowView.findViewById(R.id.title_textview_dashboard);
			        textCamera.setText(cameraName);
		        
			        if (cameraManager.isJellyBean()) {
			        	// Widens the name by 140 pixels beyond its current max width when
			        	// CameraManager reports Jelly Bean.
			        	textCamera.setMaxWidth(textCamera.getMaxWidth() + 140);
			        }
			        rowView.setTag(camera);
			        listLayout.addItem(rowView);
		        
		        	if (offlineSettings) {
		        		rowView.setOnClickListener(settingsClickListener);
		        	} else {
		        		rowView.setOnClickListener(peekClickListener);
		        	}
				}
			}
		}
	}
	
	private void setupGroups() {
		// All three lists are null only before the first call, so the lookup, the shared
		// transition and the header listeners are set up once. Later calls only refresh.
		if (offlineList == null && onlineList == null && recordingList == null) {
			offlineList = (ExpandableShadowLayoutCustomView) rootView.findViewById(R.id.offline_cameras_list);
			onlineList = (ExpandableShadowLayoutCustomView) rootView.findViewById(R.id.online_cameras_list);
			recordingList = (ExpandableShadowLayoutCustomView) rootView.findViewById(R.id.recording_cameras_list);
			
			offlineList.clearItems();
			onlineList.clearItems();
			recordingList.clearItems();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				LayoutTransition lt = new LayoutTransition();
				// One LayoutTransition with the APPEARING animation turned off is shared by all
				// three lists, so rows added by fillGroup show up without animating in.
				lt.disableTransitionType(LayoutTransition.APPEARING);
				offlineList.setLayoutTransition(lt);
				onlineList.setLayoutTransition(lt);
				recordingList.setLayoutTransition(lt);
			}

			// Each header passes its own open flag, read at click time, along with its header row
			// and list to toggleGroup.
			offlineLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleGroup(CameraGroup.OFFLINE, offlineExpanded, offlineRow, offlineList);
				};
			});

			onlineLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleGroup(CameraGroup.ONLINE, onlineExpanded, onlineRow, onlineList);
				};
			});

			recordingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleGroup(CameraGroup.RECORDINGS, recordingExpanded, recordingRow, recordingList);
				};
			});
			
			refreshGroups();
		} else {
			refreshGroups();
		}
	}
	
	/**
	 * Expands first and then fills the rows, and marks the group open only after both steps.
	 */
	private void expandGroup(CameraGroup group) {
		if (group == CameraGroup.OFFLINE) {
			offlineList.expand();
			fillGroup(offlineCameras, offlineList, true);
			offlineExpanded = true;
		} else if (group == CameraGroup.ONLINE) {
			onlineList.expand();
			fillGroup(onlineCameras, onlineList, false);
			onlineExpanded = true;
		} else if (group == CameraGroup.RECORDINGS) {
			recordingList.expand();
			fillGroup(recordingCameras, recordingList, false);
			recordingExpanded = true;
		}
	}
	
	/**
	 * Returns true when a group was open and its header click was fired, so the caller knows to
	 * delay its own expand. Only the first open group found, in offline, online, recording order,
	 * is clicked.
	 */
	private boolean performOpenGroupClick() {
		boolean result = true;
		if (offlineExpanded) {
			offlineLayout.performClick();
		} else if (onlineExpanded) {
			onlineLayout.performClick();
		} else if (recordingExpanded) {
			recordingLayout.performClick();
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * The offline title turns to the red style when at least one camera is offline and uses the
	 * plain small title style otherwise. It is skipped until both the header row and the list
	 * exist.
	 */
	private void updateTitleStyle() {
		if (offlineRow != null && offlineCameras != null) {
			if (offlineCameras.size() > 0) {
				((TextView) offlineRow.findViewById(R.id.motionDetectionTitle)).setTextAppearance(context, R.style.dashboard_red_offline_cameras_style);
			} else {
				((TextView) offlineRow.findViewById(R.id.motionDetectionTitle)).setTextAppearance(context, R.style.row_small_title_style);
			}
		}
	}
	
	private void refreshGroups() {
		// Rebuilds only the open group's rows. Closed groups are filled from the new lists when
		// they are next expanded.
		if (offlineExpanded) {
			offlineList.clearItems();
			fillGroup(offlineCameras, offlineList, true);
		} else if (onlineExpanded) {
			onlineList.clearItems();
			fillGroup(onlineCameras, onlineList, false);
		} else if (recordingExpanded) {
			recordingList.clearItems();
			fillGroup(recordingCameras, recordingList, false);
		}
		
		if (onlineCountView != null && onlineCameras != null) {
			// The count is padded with a space on each side, so three online cameras display as "
			// 3 ".
			onlineCountView.setText(" " + String.valueOf(onlineCameras.size()) + " ");
			onlineCountView.setVisibility(View.VISIBLE);
		}
		if (offlineCountView != null && offlineCameras != null) {
			offlineCountView.setText(" " + String.valueOf(offlineCameras.size()) + " ");
			offlineCountView.setVisibility(View.VISIBLE);
		}
		if (recordingCountView != null && recordingCameras != null) {
			recordingCountView.setText(" " + String.valueOf(recordingCameras.size()) + " ");
			recordingCountView.setVisibility(View.VISIBLE);
		}
		
		updateTitleStyle();
	}
	
	/**
	 * Phones push the Wi-Fi enable fragment and tablets show a tagged dialog. In demo mode both
	 * show a feature-not-available message instead.
	 */
	private void showAddCameraDialog() {
		if (!CameraManager.isTablet()) {
            if (cameraManager.dataMode != CameraListType.DEMO_CAMERAS) {
                WifiEnableFragment addCamera = new WifiEnableFragment();
                activity.addFragment(addCamera, true);
            } else {
                LoadingDialog dialogLoading = new LoadingDialog(activity.getString(R.string.demo_message_title), activity.getString(R.string.Alert_FeatureNotAvailable_Message));
                dialogLoading.show(rootView.getContext());
            }
        } else {
            if (cameraManager.dataMode != CameraListType.DEMO_CAMERAS) {
                TaggedFragmentDialog dialog = new TaggedFragmentDialog();
                dialog.show(activity.getSupportFragmentManager(), "dialog_container");
            } else {
                LoadingDialog dialogLoading = new LoadingDialog(activity.getString(R.string.demo_message_title), activity.getString(R.string.Alert_FeatureNotAvailable_Message));
                dialogLoading.show(rootView.getContext());
            }
		}
	}
	
	/**
	 * Must run before setCameras, because setupGroups attaches click listeners to the three
	 * container layouts set here. Each container is emptied and given a newly inflated header row
	 * with its title, icon and count view.
	 */
	public void inflateGroups() {
		offlineLayout = (LinearLayout) rootView.findViewById(R.id.offline_cameras_layout);
		offlineLayout.removeAllViews();
		
		onlineLayout = (LinearLayout) rootView.findViewById(R.id.online_cameras_layout);
		onlineLayout.removeAllViews();
		
		recordingLayout = (LinearLayout) rootView.findViewById(R.id.recording_cameras_layout);
		recordingLayout.removeAllViews();
		
		offlineRow = inflater.inflate(R.layout.dashboard_event_row_group_item, null, false);
		((TextView) offlineRow.findViewById(R.id.motionDetectionTitle)).setText(activity.getString(R.string.OfflineCameras));
		((ImageView) offlineRow.findViewById(R.id.motion_event_img)).setImageResource(R.drawable.cam_offline);
		offlineCountView = (TextView) offlineRow.findViewById(R.id.number_cameras_detected);
		
		onlineRow = inflater.inflate(R.layout.dashboard_event_row_group_item, null, false);
		((TextView) onlineRow.findViewById(R.id.motionDetectionTitle)).setText(activity.getString(R.string.NotRecordingCameras));
		((ImageView) onlineRow.findViewById(R.id.motion_event_img)).setImageResource(R.drawable.cam_online);
		onlineCountView = (TextView) onlineRow.findViewById(R.id.number_cameras_detected);
		
		recordingRow = inflater.inflate(R.layout.dashboard_event_row_group_item, null, false);
		((TextView) recordingRow.findViewById(R.id.motionDetectionTitle)).setText(activity.getString(R.string.RecordingCameras));
		((ImageView) recordingRow.findViewById(R.id.motion_event_img)).setImageResource(R.drawable.cam_rec);
		recordingCountView = (TextView) recordingRow.findViewById(R.id.number_cameras_detected);
		
		offlineLayout.addView(offlineRow);
		onlineLayout.addView(onlineRow);
		recordingLayout.addView(recordingRow);
		
		// The add-camera button is bound only on tablets.
		if (CameraManager.isTablet()) {
			rootView.findViewById(R.id.add_new_camera_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showAddCameraDialog();
				}
			});
		}
	}
	
	/**
	 * Full-access devices show the update form in a resizable dialog, and other devices push it
	 * onto the activity's fragment stack.
	 */
	public void updateCamera(Camera camera) {
		if (hasFullAccess) {
			ResizableDialog dialog = new ResizableDialog(AddCameraFragment.newUpdateInstance("updateCamera", camera, ""), true, false);
			dialog.show(activity.getSupportFragmentManager(), "dialog_container_select_mode");
		} else {
			if (activity instanceof FragmentTabsActivity) {
				activity.addFragment(AddCameraFragment.newUpdateInstance("updateCamera", camera, ""), true);
			}
		}
	}
	
	/**
	 * Every item in the list is cast to Camera. A camera whose id has no entry in the login-state
	 * configs is left out of all three groups.
	 */
	public void setCameras(List<ListItem> cameras) {
		offlineCameras = new ArrayList<Camera>();
		onlineCameras = new ArrayList<Camera>();
		recordingCameras = new ArrayList<Camera>();
		
		CameraConfigs configs = cameraManager.getLoginState();
		
		// With a null or empty list, or no login state, all three groups stay empty, and
		// setupGroups then shows zero counts and placeholders.
		if (cameras != null && cameras.size() > 0 && configs != null) {
			for (int i = 0; i < cameras.size(); i++) {
				Camera camera = ((Camera) cameras.get(i));
				if (camera != null) {
					
					CameraConfigs.CameraConfig myConfig = configs.getCamera(camera.getId());
					 
					if (myConfig != null) {
						// Availability "yes" puts the camera in recording or online depending on
						// its recording flag. Any other availability value counts as offline, so
						// available "yes" with recording "yes" goes to recording.
						if (myConfig.getIsAvailable().equals("yes")) {
							if ("yes".equals(myConfig.getIsRecording())) {
								// Camera is recording
								recordingCameras.add(camera);
							} else {
								// Camera is online
								onlineCameras.add(camera);
							}
						} else {
							// Camera is offline
							offlineCameras.add(camera);
						}
					}
				}
			}
		}
		
		// Applies the new lists to the views. This also binds the header listeners the first time
		// it runs.
		setupGroups();
	}
}
