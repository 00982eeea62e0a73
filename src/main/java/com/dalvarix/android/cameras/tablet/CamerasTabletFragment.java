/*
 * Drives the tablet camera screen: a side list of cameras grouped by zone and by group, plus
 * either a multi-camera grid with a swipeable control pager (live mode) or a detail pane for
 * recordings (recording mode). Camera data arrives as broadcasts from CamerasService, and
 * serviceReceiver passes it to updateCameraLists; that starts ZonesLoadTask in the background,
 * whose result feeds refreshAdapters, which in turn starts GroupsLoadTask. Touches on the overlay
 * go through touchListener, which forwards them to the grid, picks the selected cell and handles
 * dragging cameras into cells; the selected cell index decides which camera setupCameraPages
 * builds control pages for. Grid contents and layout are written back through saveCameraState
 * after each change. onResume registers the receiver, creates the load tasks and starts a
 * two-minute poll, and onPause and onStop undo these.
 */
package com.dalvarix.android.cameras.tablet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvarix.android.CalendarFragment;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.IntervalsFragment;
import com.dalvarix.android.PresetFragment;
import com.dalvarix.android.RecordFragment;
import com.dalvarix.android.RecordingListFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.adapter.CameraPagerAdapter;
import com.dalvarix.android.adapter.ExpandableCameraAdapter;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.camera.controls.CameraControlsFragment;
import com.dalvarix.android.camera.controls.CameraTabsFragment;
import com.dalvarix.android.camerafragments.LockRecordingsFragment;
import com.dalvarix.android.dialog.AutoCloseDialog;
import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.CameraGroup;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseElement;
import com.dalvarix.android.model.ViewSettings;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.model.recording.LockedRecordings;
import com.dalvarix.android.settings.CameraSettingsFragmentTablet;
import com.dalvarix.android.ui.AnimatedExpandableListView;
import com.dalvarix.android.ui.CustomDotsIndicatorView;
import com.dalvarix.android.ui.cam.CameraView;
import com.dalvarix.android.ui.cam.CamerasTabletMultiView;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.RecordingLockController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class CamerasTabletFragment extends CameraListFragment implements View.OnClickListener,
		ExpandableCameraAdapter.OnChildSelectListener,
		ExpandableCameraAdapter.OnModeSelectListener,
		AutoCloseDialog.CloseListener,
		RecordingListFragment.LiveStreamListener,
		RecordingListFragment.RecordingSelectionListener,
		CameraView.UpdatingControlsListener, RecordingLockController.RecordingsListener {

	/**
	 * Shared by every instance of the fragment. GroupsLoadTask sets it once any group camera
	 * passes the filter, and onGroupsLoaded builds the groups adapter only while it is true,
	 * otherwise showing the groups empty state. Nothing in this class sets it back to false.
	 */
	private static boolean hasGroups = false;

	/**
	 * Holds the single, four, nine and fullscreen buttons. It is only present in the live layout,
	 * and updateMultiViewLayout and updateEmptyState rearrange it according to how many cameras
	 * passed the filter.
	 */
	public View gridControlsView;

	/**
	 * Child fragment manager captured in onCreateView and handed to camera views when their
	 * controls are attached.
	 */
	public FragmentManager fragmentManager;

	/**
	 * Only looked up in the recordings layout; it is hidden once a recording or calendar is
	 * opened, so the detail fragment takes its place.
	 */
	public RelativeLayout backgroundRightLayout;

	/**
	 * Page of the side list pager restored in onResume from the "view_pager_last_state" preference
	 * that onPause writes.
	 */
	public int lastPagerState;

	public android.support.v4.app.FragmentActivity parentActivity;

	/**
	 * Index into multiView.getCameras() of the cell whose controls are shown; -1, set in onCreate,
	 * means no cell is selected, and single layout always uses 0. Methods that index the camera
	 * array with it require it to be in range.
	 */
	protected int selectedCameraIndex;

	/**
	 * Pages built by buildPages for the selected camera; its size drives the dots indicator.
	 */
	protected List<CameraFragment> pageFragments;

	/**
	 * Host activity captured in onCreateView; used to start the service, register the receiver and
	 * build dialogs and views.
	 */
	private android.support.v4.app.FragmentActivity activity;

	/**
	 * Only present in the live layout, so in recording mode it stays null and grid operations
	 * guard on it.
	 */
	private CamerasTabletMultiView multiView;

	private View rootView;

	/**
	 * Layer over the list and grid that receives touchListener, so touches on both pass through
	 * one handler.
	 */
	private View overlayView;

	/**
	 * Parent frame to which the floating drag preview image is added and from which it is removed.
	 */
	private FrameLayout camerasWrapper;

	/**
	 * Starts as the controls container from the layout; after a camera is selected it holds the
	 * controls table of the CameraControlsFragment at pager entry 0.
	 */
	private View cameraControlsView;

	/**
	 * Both progress bars are looked up in onResume, not onCreateView, so they are null until the
	 * fragment has resumed once.
	 */
	private ProgressBar mediaProgress;
	private ProgressBar listProgress;

	/**
	 * Dots under the camera control pager; reinitialised on each setupCameraPages and moved on
	 * page changes.
	 */
	private CustomDotsIndicatorView dotsIndicator;

	/**
	 * Zones list; touchListener hit-tests its visible children in window coordinates. groupsList
	 * is only found in onResume.
	 */
	private AnimatedExpandableListView camerasList;
	private AnimatedExpandableListView groupsList;

	/**
	 * Both adapters are rebuilt from scratch in refreshAdapters and onGroupsLoaded rather than
	 * updated in place.
	 */
	private ExpandableCameraAdapter zonesAdapter;
	private ExpandableCameraAdapter groupsAdapter;

	/**
	 * Pages of the side list (zones, groups and optionally locked recordings), set on the
	 * inherited viewPager.
	 */
	private CamerasPagerAdapter pagerAdapter;

	/**
	 * Pull-to-refresh wrappers; both call refreshCameras, and serviceReceiver stops their
	 * spinners.
	 */
	private SwipeRefreshLayout zonesRefresh;
	private SwipeRefreshLayout groupsRefresh;

	/**
	 * Adapter of the camera control pager. Entry 0 is always the CameraControlsFragment because
	 * buildPages adds it first, and several methods cast that entry without checking.
	 */
	private CameraPagerAdapter cameraPagerAdapter;

	/**
	 * Set true in onResume and consumed once by refreshAdapters, which then applies the saved grid
	 * layout through applyCameraMode.
	 */
	private boolean initialLoad;

	/**
	 * Activity snapshot taken in updateCameraLists just before ZonesLoadTask starts; both load
	 * tasks read the camera lists from it while running in the background.
	 */
	private FragmentTabsActivity tabsActivity;

	/**
	 * Runs refreshRunnable every pollInterval; all its callbacks are removed in onPause.
	 */
	private Handler refreshHandler;

	/**
	 * Created in onResume, cancelled and set to null in onStop. updateCameraLists and
	 * refreshAdapters start a new task only when the old one exists and is not running, so while a
	 * task is null or a load is in progress, updates are dropped rather than queued.
	 */
	private ZonesLoadTask zonesTask;
	private GroupsLoadTask groupsTask;

	private TextWatcher searchWatcher;
	/**
	 * Current search text, taken from the camera manager; the load tasks filter with it and the
	 * empty states check it.
	 */
	private String filterText;

	/**
	 * Posts the delayed stopOtherCameras call made by applyCameraMode.
	 */
	private Handler handler;

	private ImageButton tileSelector;
	private ImageButton listSelector;

	/**
	 * Last CalendarFragment opened by openRecording; isCameraSelectable inspects it.
	 */
	private CameraFragment detailFragment;

	/**
	 * Zones that contain at least one filtered camera, sorted by name; rebuilt by each
	 * ZonesLoadTask.
	 */
	private ArrayList<ListItem> zones;

	/**
	 * Groups with at least one matching camera, in the order of the activity's filtered items;
	 * rebuilt by each GroupsLoadTask.
	 */
	private ArrayList<ListItem> groups;

	/**
	 * Zone id to that zone's cameras, sorted by name.
	 */
	private HashMap<String, List<Camera>> camerasByZone;

	/**
	 * Group id to that group's matching cameras, sorted by name.
	 */
	private HashMap<String, List<Camera>> camerasByGroup;

	/**
	 * Interval (15 minutes) after which the caches are reset
	 */
	public final int refreshInterval = 15 * 60000;

	/**
	 * 2 * 60000 = 120000 ms, the delay between update requests sent by refreshRunnable.
	 */
	private final int pollInterval = 2 * 60000;

	/**
	 * Set by checkRefreshInterval: true on the first check, or once more than refreshInterval has
	 * passed since the stored timestamp.
	 */
	protected boolean sessionExpired = false;

	boolean loadRequested = false;

	/**
	 * Loaded from resources in onCreate and passed to each CameraControlsFragment.
	 */
	private String rootFolderName = "";

	private ArrayList<ListItem> cachedCameras = new ArrayList<ListItem>();

	/**
	 * Replaced in onCreate by the activity's current tab; decides which layout onCreateView
	 * inflates and whether grid work is done.
	 */
	private CameraListType viewMode = CameraListType.LIVE_CAMERAS;

	/**
	 * Receives the four CamerasService actions registered in onResume. ERROR hides the spinner and
	 * shows a connection alert; every other action rebuilds the lists from the camera manager's
	 * current data and stops both refresh spinners.
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalvarix.android.utilities.CamerasService.ERROR")) {
				// There was an error while loading the user data and/or cameras
				if (CamerasTabletFragment.this.activity != null) {
					CamerasTabletFragment.this.activity.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									hideLoading();

									new LoadingDialog(
											activity.getString(R.string.Error),
											activity.getString(R.string.Alert_CouldNotConnectToServer_Message)
									).show(
											activity);

									zonesRefresh.setRefreshing(false);
									groupsRefresh.setRefreshing(false);
								}
							}
					);
				}
			} else {
				// The cast picks the LockedRecordings overload of setFilter, clearing any
				// locked-recordings filter before a full live or demo list replaces the current
				// one.
				if (action.equals("com.dalvarix.android.utilities.CamerasService.LIVE_CAMERAS") || action
						.equals(
								"com.dalvarix.android.utilities.CamerasService.DEMO_CAMERAS")) {

					// Reset the current camera filter
					getCameraManager().setFilter(
							(LockedRecordings) null
					);

					updateCameraLists(
							getCameraManager().getCameras(),
							getCameraManager().getSelectedCameras(),
							getCameraManager().getSearchText()
					);
				}

				// A LIVE_CAMERAS or DEMO_CAMERAS action matches neither branch here, so each
				// action triggers at most one updateCameraLists call.
				if (action.equals("com.dalvarix.android.utilities.CamerasService.MY_CAMERAS_STATE")) {
					updateCameraLists(
							getCameraManager().getCameras(),
							getCameraManager().getSelectedCameras(),
							getCameraManager().getSearchText()
					);
				} else if (action.equals("com.dalvarix.android.utilities.CamerasService.UPDATE_CAMERAS_LIST")) {
					// The search text is reread first so the zones task filters with the manager's
					// current text.
					filterText = getCameraManager().getSearchText();
					updateCameraLists(
							getCameraManager().getCameras(),
							getCameraManager().getSelectedCameras(),
							filterText
					);
				}
				zonesRefresh.setRefreshing(false);
				groupsRefresh.setRefreshing(false);
			}
		}
	};

	/**
	 * Asks CamerasService for an "update_cameras" pass and reschedules itself, so once posted in
	 * onResume it repeats every two minutes until onPause removes it. The resulting broadcast
	 * comes back through serviceReceiver.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			activity.startService(new Intent(activity, CamerasService.class).putExtra(
					"mode", "update_cameras"));
			refreshHandler.postDelayed(this, pollInterval);
		}
	};

	/**
	 * Screen orientation recorded in onCreate.
	 */
	private int orientation = 0;

	/**
	 * Handles every touch on the overlay in live mode. Each event is first forwarded to the grid
	 * cell under it and list highlights are cleared; then a press on a cell arms drag, double-tap
	 * and remove callbacks for it, moves drag the preview and auto-scroll the list, and a release
	 * drops the pressed camera into the cell under the finger. Returning false lets the views
	 * below handle the event too.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		// Camera in the grid cell pressed at ACTION_DOWN; used when a drag ends or the finger
		// lifts to decide what is dropped.
		private ListItem pressedCamera;
		private ListItem lastCamera;
		// Floating image that follows the finger during a drag; null when no preview is shown.
		private ImageView dragPreview;
		// Index among the list's currently visible children, not an adapter position.
		private int pressedChildIndex;
		// Set during ACTION_MOVE when the pointer nears the overlay's left edge; the next release
		// resets it and drops nothing.
		private boolean dragStarted = false;
		// One 128 x 100 px layout reused for every preview; only gravity and margins change.
		private FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(128, 100);

		/**
		 * Return the child of the camera list (if any) found at the screen position
		 * @param x The x screen absolute position
		 * @param y The y screen absolute position
		 * @param location The start coordinations (x and y) of the touched view
		 * @param drag Set to true if the view will be dragged
		 */
		private View findTouchedChild(int x, int y, int location[], boolean drag) {
			// Walks the visible list rows and returns the first whose rectangle, in window
			// coordinates, contains the point. In drag mode only the row's mode icon counts as a
			// hit, and a preview of that icon is added under the finger. Returns null when no row
			// matches or a row lacks the icon.
			int selectIcon[] = new int[2];
			Rect viewRect = new Rect();

			int count = camerasList.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = camerasList.getChildAt(i);

				if (child != null) {
					ImageView mode = (ImageView) child.findViewById(R.id.icon_mode_selected);

					View view;
					if (drag) {
						view = mode;
					} else {
						view = child;
					}

					if (view != null) {
						view.getLocationInWindow(selectIcon);

						viewRect.set(selectIcon[0],
								selectIcon[1],
								selectIcon[0] + view.getWidth(),
								selectIcon[1] + view.getHeight());

						// Margins place the preview 50 px up and left of the pointer relative to
						// the touched view: pointer x 300 with the view starting at x 100 gives a
						// left margin of 300 - 100 - 50 = 150.
						if (viewRect.contains(x, y)) {
							if (drag) {
								dragPreview = new ImageView(activity);

								dragPreview.setImageDrawable(mode.getDrawable());

								previewParams.gravity = Gravity.LEFT;
								previewParams.setMargins(x - location[0] - 50, y - location[1] - 50,
										0, 0);
								dragPreview.setLayoutParams(previewParams);

								camerasWrapper.addView(dragPreview);
							}
							pressedChildIndex = i;
							return child;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Remove the UI selection for all children of the camera
		 * list
		 */
		private void clearBackgrounds() {
			int count = camerasList.getChildCount();
			for (int i = 0; i < count; i++) {
				camerasList.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			}
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Get the location on screen of the touched view so we can calculate the absolute
			// positions of the pointer
			int listLocation[] = new int[2];
			// Event coordinates are relative to the overlay, so adding the overlay's window
			// position makes them comparable with list and grid positions: overlay at (0, 80) and
			// event at (40, 20) give (40, 100).
			view.getLocationInWindow(listLocation);
			boolean consumed;

			int action = event.getAction();
			int x = listLocation[0] + (int) event.getX();
			int y = listLocation[1] + (int) event.getY();

			// Inform the multi view so it knows which camera is selected
			forwardTouch(x, y, event);
			clearBackgrounds();

			switch (action) {
				// A press on a grid cell prepares that cell's callbacks; the result is then true
				// only when the press also lands on a list row's mode icon, which starts a list
				// drag preview.
				case MotionEvent.ACTION_DOWN:
					if (multiView != null) {
						// Get the camera in the multi view
						final int position = multiView.indexAt(x, y);
						if (position >= 0) {
							pressedCamera = multiView.getCameras()[position];
							LogUtils.debug("Getting the item!!!");
							if (pressedCamera != null) {
								final CameraView cv = multiView.findCameraView((Camera) pressedCamera);
								if (cv != null) {
									View infoPanel = cv.getInfoPanel();
									if (infoPanel != null) {
										View delete = infoPanel.findViewById(R.id.delete);
										if (delete != null) {
											int xy[] = new int[2];
											delete.getLocationInWindow(xy);

											Rect viewRect = new Rect(xy[0],
													xy[1],
													xy[0] + delete.getWidth(),
													xy[1] + delete.getHeight());

											// Let the delete button handle the touch
											if (viewRect.contains(x, y)) {
												// Touches inside the info panel's delete button skip
												// callback registration and return false so the
												// button receives them.
												consumed = false;
												break;
											}
										}
									}

									// Register the events we are interested in here
									cv.setDragListener(new CameraView.DragListener() {

										@Override
										public void onDoubleTap() {
											// Double tap switches the grid to single layout on
											// this camera, clears the saved multiview, stores the
											// new state and makes cell 0 the selected one.
											multiView.showSingleCamera(cv.getCamera());
											applyCameraMode(CamerasTabletMultiView.LayoutMode.SINGLE);
											getCameraManager().saveMultiview(null, false);
											saveCameraState();
											selectFirstCamera();
										}

										@Override
										public void onDragStart(MotionEvent dragEvent) {
											// Converts the drag event, which is relative to the
											// camera view, into window coordinates, highlights the
											// cell under the finger against the source cell, and
											// positions a stream snapshot 50 px up and left of the
											// finger inside camerasWrapper.
											int ll[] = new int[2];
											int cameraLayout[] = new int[2];
											// Find the location on the start of the camera view
											cv.getLocationInWindow(ll);
											camerasWrapper.getLocationInWindow(cameraLayout);

											// Add the event coordinates
											int dragX = ll[0] + (int) dragEvent.getX();
											int dragY = ll[1] + (int) dragEvent.getY();

											LogUtils.debug("DragStart - " + multiView.indexAt(dragX, dragY));
											multiView.setSelection(multiView.indexAt(dragX, dragY), position);

											int left = dragX - cameraLayout[0];
											int top = dragY - cameraLayout[1];

											// The snapshot is created only once per drag; later
											// start callbacks just move it.
											if (dragPreview == null) {
												dragPreview = new ImageView(activity);
												dragPreview.setImageBitmap(cv.getStreamSnapshot());
												camerasWrapper.addView(dragPreview);
											}

											previewParams.gravity = Gravity.LEFT;

											previewParams.setMargins(left - 50, top - 50, 0, 0);
											dragPreview.setLayoutParams(previewParams);
										}

										@Override
										public void onDragEnd(MotionEvent dragEvent) {
											// Removes the snapshot, then drops the pressed camera
											// into the cell under the finger; outside the grid
											// nothing moves, and the highlight is cleared in both
											// cases.
											if (previewParams != null && dragPreview != null) {
												camerasWrapper.removeView(dragPreview);

												dragPreview = null;
											}

											int ll[] = new int[2];
											int cameraLayout[] = new int[2];

											// Find the location on the start of the camera view
											cv.getLocationInWindow(ll);
											camerasWrapper.getLocationInWindow(cameraLayout);

											// Add the event coordinates
											int dragX = ll[0] + (int) dragEvent.getX();
											int dragY = ll[1] + (int) dragEvent.getY();

											if (multiView != null && pressedCamera != null && pressedCamera.isCamera()) {
												int target = multiView.indexAt(dragX, dragY);
												if (target >= 0) {
													multiView.assignCamera((Camera) pressedCamera,
															target);
													multiView.updateViews();

													saveCameraState();
												}
												multiView.setSelection(-1, -1);
											}
										}
									});

									// A click on the selected cell removes this camera from the
									// grid and stores the new state.
									multiView.selectView(cv, new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											multiView.removeCamera(cv.getCamera());

											saveCameraState();
										}
									});
								}
							}
						}
					}

					// Check to see if we picked one from the list
					consumed = findTouchedChild(x, y, listLocation, true) != null;

					break;
				// The preview is removed on every release; a failure is logged and reported to
				// Google Analytics as a non-fatal exception instead of aborting the gesture.
				case MotionEvent.ACTION_UP:
					try {
						camerasWrapper.removeView(dragPreview);

						dragPreview = null;
					} catch (Exception e) {
						LogUtils.errorWithCause("Can't clear camera preview thumb image", e);
						CameraManager application = (CameraManager) CamerasTabletFragment.this.getActivity()
								.getApplication();
						Tracker tracker = CameraManager.getTracker();
						Context appContext = CamerasTabletFragment.this.rootView
								.getContext();
						tracker.send(MapBuilder.createException(new StandardExceptionParser(appContext, null).getDescription(Thread.currentThread().getName(), e),
								Boolean.valueOf(false)).build());
					}

					// A drag flagged during ACTION_MOVE ends here: the flag is reset and the
					// release consumed with no drop.
					if (dragStarted) {
						dragStarted = false;

						consumed = true;
						break;
					}

					clearBackgrounds();

					View child = findTouchedChild(x, y, listLocation, false);

					// A release over a list row while the remembered camera is available is
					// consumed with no drop when the pressed item is a camera, or an available
					// camera other than the remembered one.
					if (child != null && camerasList.indexOfChild(child) >= 0
							&& lastCamera != null && ((Camera) lastCamera).isAvailable()) {
						if (pressedCamera.isCamera()) {
							consumed = true;
							break;
						}
						if (((Camera) pressedCamera).isAvailable() && !pressedCamera.getId().equals(lastCamera.getId())) {
							consumed = true;
							break;
						}
					}

					// The selection highlight set during a drag is cleared on every release that
					// reaches this point.
					if (multiView != null) {
						multiView.setSelection(-1, -1);
					}

					// Otherwise the pressed camera is assigned to the cell under the finger and
					// the state saved; that cell becomes the selected one, with fresh control
					// pages and controls bound to its view.
					if (multiView != null && pressedCamera != null && pressedCamera.isCamera()) {
						final int dropPosition = multiView.indexAt(x, y);
						if (dropPosition >= 0) {
							multiView.assignCamera((Camera) pressedCamera,
									dropPosition);
							multiView.updateViews();

							saveCameraState();
							CameraView cv = multiView
									.findCameraView(multiView.getCameras()[dropPosition]);
							if (cv != null) {
								selectedCameraIndex = dropPosition;
								setupCameraPages(multiView.getCameras()[dropPosition]);

								CameraControlsFragment controls = (CameraControlsFragment) cameraPagerAdapter
										.getEntry(0);
								cameraControlsView = controls.controlsTable;

								cv.setCameraControls(cameraControlsView, mediaProgress,
										fragmentManager, getResources()
												.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
								);

								multiView.selectView(
										cv,
										new View.OnClickListener() {

											@Override
											public void onClick(
													View v
											) {
												// dropPosition is captured, so a later click removes
												// whatever camera sits in that cell at click time.
												multiView.removeCamera(multiView.getCameras()[dropPosition]);

												saveCameraState();
											}
										}
								);
							}
						}
					}

					consumed = true;
					break;
				// Moves the preview with the finger and scrolls the list, over 500 ms, by the
				// amount the preview sticks out past its bottom or top.
				case MotionEvent.ACTION_MOVE:
					if (previewParams != null && dragPreview != null) {
						previewParams.setMargins(x - listLocation[0] - 50, y - listLocation[1] - 50,
								0, 0);

						dragPreview.setLayoutParams(previewParams);

						// Scroll at the bottom of the list
						int dy = dragPreview.getBottom() - camerasList.getBottom();
						if (dy > 0) {
							camerasList.smoothScrollBy(dy, 500);
						}
						// Scroll the list up
						dy = dragPreview.getTop() - camerasList.getTop();
						if (dy < 0) {
							camerasList.smoothScrollBy(dy, 500);
						}
						// Find the camera list item on which we are
						// hovering our selectable camera
						if (findTouchedChild(x, y, listLocation, false) != null) {
							int children = camerasList.getChildCount();

							for (int i = 0; i < children; i++) {
								camerasList.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
								if (i == pressedChildIndex) {
								}
							}
						}

						// Flags a drag once the pointer comes within 25 px of the overlay's left
						// edge, unless the manager's version is "0": overlay at x 100 and pointer
						// at x 120 give 120 - 100 - 50 = -30, below -25. The list preview is then
						// removed.
						if (!getCameraManager().version.equals("0") && x - listLocation[0] - 50 < -25
								&& !dragStarted) {
							dragStarted = true;

							if (pressedCamera.isCamera() || !((Camera) pressedCamera).isAvailable()) {
							}

							if (previewParams != null && dragPreview != null) {
								LogUtils.error("Action MOVE: 5");
								camerasWrapper.removeView(dragPreview);

								dragPreview = null;
							}
						}
					}

					if (multiView != null) {
					}
					// Move events are never consumed, so the views below still see them.
					consumed = false;
					break;
				default:
					consumed = false;
					break;
			}

			return consumed;
		}
	};

	/**
	 * Default constructor
	 */
	public CamerasTabletFragment() {
	}

	/**
	 * Given a absolute x, y screen position forward the touch to whatever
	 * camera view is found here (if any)
	 *
	 * @param x     The x absolute position of the pointer
	 * @param y     The y absolute position of the pointer
	 * @param event The motion event
	 */
	private void forwardTouch(int x, int y, MotionEvent event) {
		if (multiView != null) {
			// Get the selected camera index
			int index = multiView.indexAt(x, y);

			// Guards against indexAt returning a cell beyond the current camera array.
			if (index >= 0 && multiView.getCameras().length > index) {

				// Get the camera in the multi view
				Camera c = multiView.getCameras()[index];

				if (c != null) {
					// See if it has changed
					int previousIndex = selectedCameraIndex;
					selectedCameraIndex = index;

					CameraView cv = multiView.findCameraView((Camera) c);
					if (cv != null) {
						// Same cell as before: the raw event goes to the camera view so it handles
						// its own gestures. New cell: the previous cell's stream is stopped, pages
						// and controls are rebuilt for the new camera, and it is connected.
						if (previousIndex == selectedCameraIndex) {
							cv.onTouchEvent(event);
						} else {
							releaseCamera(previousIndex);
							// Active tab index before selecting camera
							int currentTab = ((FragmentTabsActivity) getActivity()).viewPager.getCurrentItem();
							setupCameraPages((Camera) c);

							CameraControlsFragment controls = (CameraControlsFragment) cameraPagerAdapter
									.getEntry(0);
							cameraControlsView = controls.controlsTable;

							cv.setCameraControls(cameraControlsView, mediaProgress,
									fragmentManager,
									getResources()
											.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
							cv.initAndConnect(true);

							updateZoomHint((Camera) c);
							// Restore current tab index
							((FragmentTabsActivity) getActivity()).viewPager
									.setCurrentItem(currentTab);
						}
					}
				}
			}
		}
	}

	/**
	 * Switches the grid layout and reloads its cameras from the saved multiview settings, then
	 * reselects a camera and, half a second later, stops every other cell's stream. A null mode
	 * keeps the saved layout. Does nothing without a grid.
	 */
	private void applyCameraMode(
			CamerasTabletMultiView.LayoutMode mode) {
		if (multiView != null) {
			// Stop the current camera streams
			pauseCameraViews();

			ViewSettings settings = getCameraManager()
					.getMultiview();

			if (settings.getCameras().length == 0) {
				multiView.setCameras(settings.getCameras(),
						allItems);
				if (mode == null) {
					multiView.setMode(settings.getViewMode());
				} else {
					multiView.setMode(mode);
				}
			} else {
				// Convert cameras
				ArrayList<Camera> cameras = new ArrayList<Camera>();
				// Each saved camera is swapped for the instance with the same id in
				// filteredCameras, and empty slots stay null. A saved camera missing from the
				// filtered list adds nothing, so later cameras move up a slot: saved [A, null, B]
				// with A filtered out gives [null, B].
				for (Camera c : settings.getCameras()) {
					if (c != null) {
						for (int i = 0; i < filteredCameras.size(); i++) {
							if (filteredCameras.get(i) != null) {
								ListItem item = filteredCameras
										.get(i);
								if (item != null
										&& c.getId().equals(
										((Camera) item).getId())) {
									cameras.add((Camera) item);
									break;
								}
							}
						}
					} else {
						cameras.add(null);
					}
				}
				// The list is copied into an array and stored on the settings, so both the grid
				// and the state saved below use the remapped cameras.
				int i = 0;
				Camera[] array = new Camera[cameras.size()];
				for (Camera c : cameras) {
					array[i++] = c;
				}
				settings.setCameras(array);
				multiView.setCameras(settings.getCameras(),
						allItems);
				if (mode == null) {
					multiView.setMode(settings.getViewMode());
				} else {
					multiView.setMode(mode);
				}
				saveCameraState();
			}

			showSelectedCamera();

			// Release the cameras that are not selected
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					stopOtherCameras();
				}

			}, 500);
		}
	}

	/**
	 * Starts a background rebuild of the zone and group lists. It runs only when cameras is
	 * non-null and a zones task exists and is not running; otherwise the call does nothing. Any
	 * exception is logged and the spinner hidden.
	 */
	private void updateCameraLists(
			ArrayList<ListItem> cameras, ArrayList<ListItem> selectedItems,
			String query) {
		try {
			if (cameras != null
					&& (zonesTask != null && zonesTask.getStatus() != AsyncTask.Status.RUNNING)) {
				// Clean the camera lists
				allItems.clear();
				filteredCameras.clear();
				groupIdsWithCameras.clear();

				((FragmentTabsActivity) getActivity()).cameraItems = new ArrayList<ListItem>(cameras);
				// The activity receives shallow copies of the manager's lists, so the tasks work
				// on a snapshot. A null selection is stored as null, which leaves GroupsLoadTask
				// with no groups to build.
				if (selectedItems != null) {
					((FragmentTabsActivity) getActivity()).filteredCameraItems = new ArrayList<ListItem>(selectedItems);
				} else {
					((FragmentTabsActivity) getActivity()).filteredCameraItems = null;
				}

				// Must be set before the task starts: loadZones reads the camera list from it and
				// returns false while it is null.
				tabsActivity = (FragmentTabsActivity) getActivity();

				zonesTask = new ZonesLoadTask();
				zonesTask.execute(cameras);
			}
		} catch (Exception e) {
			LogUtils.warnWithCause("Failed to update adapter", e);
			hideLoading();
		}
	}

	/**
	 * Update the conditional record status for cameras that support this
	 * feature
	 */
	private void updateCameraStatus() {
		// For each occupied cell with a view, reads that camera's recording flag from the login
		// state. "yes" shows the recording icon and disables the record button; any other non-null
		// value shows the online icon and enables it; a null flag leaves the cell untouched.
		// Nothing happens when the login state is null.
		if (multiView != null
				&& multiView.getCameras().length >= 1) {
			CameraConfigs cfg = getCameraManager().getLoginState();
			if (cfg != null) {
				for (int i = 0; i < multiView.getCameras().length; i++) {
					if (multiView.getCameras()[i] != null) {
						CameraView cv = multiView.findCameraView(
								multiView.getCameras()[i]);
						if (cv != null) {
							if (multiView.getCameras()[i]
									.getId() != null) {
								if (cfg.getCamera(multiView.getCameras()[i]
										.getId()).getIsRecording() != null) {
									if (cfg.getCamera(multiView.getCameras()[i]
											.getId())
											.getIsRecording()
											.equals("yes")) {
										if (cv.statusImage != null) {
											multiView.getCameras()[i]
													.setRecordingIcon(
															activity,
															cv.statusImage,
															true);
										}
										if (cv.cameraControls != null) {
											if ((ImageButton) cv.cameraControls
													.findViewById(R.id.record) != null) {
												((ImageButton) cv.cameraControls
														.findViewById(R.id.record))
														.setEnabled(false);
												((ImageButton) cv.cameraControls
														.findViewById(R.id.record))
														.setClickable(false);
											}
										}
									} else {
										if (cv.statusImage != null) {
											cv.statusImage
													.setBackgroundDrawable(getResources()
															.getDrawable(
																	R.drawable.cam_online));
										}
										if (cv.cameraControls != null) {
											if ((ImageButton) cv.cameraControls
													.findViewById(R.id.record) != null) {
												((ImageButton) cv.cameraControls
														.findViewById(R.id.record))
														.setEnabled(true);
												((ImageButton) cv.cameraControls
														.findViewById(R.id.record))
														.setClickable(true);
											}

										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * With a selected index, rebuilds the control pages for that cell, binds them to its view,
	 * updates the zoom hint and arms click-to-remove. Without one, it does the same for every
	 * occupied cell that has a view, leaving the last such cell selected. The remove listener
	 * reads selectedCameraIndex when clicked, not when installed. Requires a grid.
	 */
	private void showSelectedCamera() {
		if (selectedCameraIndex != -1) {
			if (multiView
					.getCameras()[selectedCameraIndex] != null) {
				CameraView cv = multiView.findCameraView(
						multiView.getCameras()[selectedCameraIndex]);
				if (cv != null) {
					setupCameraPages(multiView.getCameras()[selectedCameraIndex]);
					CameraControlsFragment controls = (CameraControlsFragment) cameraPagerAdapter
							.getEntry(0);
					cameraControlsView = controls.controlsTable;
					cv.setCameraControls(cameraControlsView, mediaProgress,
							getChildFragmentManager(), getResources()
									.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
					updateZoomHint(multiView
							.getCameras()[selectedCameraIndex]);

					// Single click for each camera slot
					multiView.selectView(
							cv,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Hide the camera in 9-screen and 4-screen
									multiView
											.removeCamera(multiView
													.getCameras()[selectedCameraIndex]);
									saveCameraState();
								}
							}
					);
				}

			}
		} else if (multiView.getCameras().length >= 1) {
			for (int i = 0; i < multiView.getCameras().length; i++) {
				if (multiView.getCameras()[i] != null) {
					CameraView cv = multiView.findCameraView(
							multiView.getCameras()[i]);
					if (cv != null) {
						selectedCameraIndex = i;
						setupCameraPages(multiView.getCameras()[i]);
						CameraControlsFragment controls = (CameraControlsFragment) cameraPagerAdapter
								.getEntry(0);
						cameraControlsView = controls.controlsTable;

						cv.setCameraControls(cameraControlsView, mediaProgress,
								getChildFragmentManager(), getResources()
										.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
						updateZoomHint(multiView
								.getCameras()[i]);

						// Single click for each camera slot
						multiView.selectView(
								cv,
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Hide the camera in 9-screen and 4-screen
										multiView.removeCamera(
												multiView
														.getCameras()[selectedCameraIndex]
										);
										saveCameraState();
									}
								}
						);
					}

				}
			}
		}
	}

	/**
	 * Snapshots the grid's cells and the layout's ordinal into new settings handed to the camera
	 * manager; requires a grid.
	 */
	private void saveCameraState() {
		ViewSettings setting = new ViewSettings();
		setting.setCameras(multiView.getCameras());
		setting.setMode(multiView.getMode().ordinal());
		getCameraManager().setMultiview(setting);
	}

	/**
	 * Wires the tile and list toggles and marks the current one. Both use the same two drawables
	 * in every state; only alpha shows which is active (1 active, 0.5 inactive). Each click stores
	 * the choice on the activity and rebuilds the lists so the adapters redraw with it.
	 */
	private void setupSwitchButtons() {
		tileSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tileSelector.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.switch_listactive));
				tileSelector.setAlpha(1f);
				listSelector.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.switch_tileactive));
				listSelector.setAlpha(0.5f);

				((FragmentTabsActivity) getActivity()).showTiles = true;
				FragmentTabsActivity fta = (FragmentTabsActivity) getActivity();
				// The tile toggle also marks the activity active, which changes the path onResume
				// takes when loading cameras.
				FragmentTabsActivity.setActive(true);

				updateCameraLists(
						getCameraManager().getCameras(), getCameraManager().getSelectedCameras(),
						getCameraManager().getSearchText());
			}
		});

		listSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tileSelector.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.switch_listactive));
				tileSelector.setAlpha(0.5f);
				listSelector.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.switch_tileactive));
				listSelector.setAlpha(1f);

				((FragmentTabsActivity) getActivity()).showTiles = false;
				updateCameraLists(
						getCameraManager().getCameras(), getCameraManager().getSelectedCameras(),
						getCameraManager().getSearchText());
			}
		});

		if (((FragmentTabsActivity) getActivity()).showTiles) {
			tileSelector.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_listactive));
			tileSelector.setAlpha(1f);
			listSelector.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_tileactive));
			listSelector.setAlpha(0.5f);
		} else {
			tileSelector.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_listactive));
			tileSelector.setAlpha(0.5f);
			listSelector.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_tileactive));
			listSelector.setAlpha(1f);
		}
	}

	/**
	 * Shows the list spinner and hides the side pager until hideLoading reverses both.
	 */
	private void showLoading() {
		if (listProgress != null) {
			listProgress.setVisibility(View.VISIBLE);
		}
		if (viewPager != null) {
			viewPager.setVisibility(View.GONE);
		}
	}

	private void hideLoading() {
		if (listProgress != null) {
			listProgress.setVisibility(View.GONE);
		}
		if (viewPager != null) {
			viewPager.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Outside recording mode, stops and then starts the stream of each occupied cell; called
	 * before a layout change and on pause.
	 */
	private void pauseCameraViews() {
		if (viewMode != CameraListType.RECORDING_CAMERAS) {
			if (multiView != null
					&& multiView.getCameras() != null) {
				for (int i = 0; i < multiView.getCameras().length; i++) {
					if (multiView.getCameras()[i] != null) {
						CameraView cv = multiView.findCameraView(
								multiView.getCameras()[i]);
						if (cv != null) {
							cv.stopStream();
							cv.startStream();
						}
					}
				}
			}
		}
	}

	/**
	 * Applies when the activity has a camera list but nothing passed the filter and no search text
	 * is set. The live layout then pins the single button to the right edge and hides four and
	 * nine, and the inherited empty state is shown. LEFT_OF with anchor 0 clears the earlier rule.
	 */
	private void updateEmptyState() {
		// Check for empty items
		if (((FragmentTabsActivity) getActivity()).cameraItems != null
				&& filteredCameras.size() == 0 && filterText.isEmpty()) {
			if (viewMode != CameraListType.RECORDING_CAMERAS) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridControlsView
						.findViewById(R.id.multiview_single).getLayoutParams();

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.LEFT_OF, 0);

				gridControlsView
						.findViewById(R.id.multiview_single)
						.setLayoutParams(layoutParams);

				gridControlsView
						.findViewById(R.id.multiview_four_screen)
						.setVisibility(View.GONE);

				gridControlsView
						.findViewById(R.id.multiview_nine_screen)
						.setVisibility(View.GONE);
			}

			updateEmptyState(filteredCameras,
					filterText);
		}
	}

	/**
	 * Update all the loaded cameras
	 */
	private void refreshAdapters() {
		// Back up the expanded view state of the list
		saveExpandedState(camerasList, viewMode, "locations");
		// A fresh adapter is built on every refresh from the zone data, tile flag, selection and
		// live states; the saved expand state is put back after it is set.
		zonesAdapter = new ExpandableCameraAdapter(
				activity, zones, camerasByZone, viewMode, "locations",
				getCameraManager().getLoginState(),
				((FragmentTabsActivity) getActivity())
						.showTiles, null, getCameraManager(),
				selectedCameras, ((FragmentTabsActivity) getActivity()).cameraLiveStates);

		zonesAdapter.setChildListener(this);
		zonesAdapter.setModeListener(this);
		zonesAdapter.notifyDataSetChanged();

		camerasList.setAdapter(zonesAdapter);

		// Restore the expanded view state
		restoreExpandedState(camerasList, viewMode, "locations");

		hideEmptyViews();

		// Update the empty view (if any)
		updateEmptyState(filteredCameras, filterText);

		// Only live mode has grid buttons to rearrange.
		if (viewMode != CameraListType.RECORDING_CAMERAS) {
			// Update the multiview
			updateMultiViewLayout();
		}
		updateEmptyState();

		// A non-empty session id from the manager is treated as a camera id to open;
		// onCameraIdSelected clears it, so it is acted on once. Otherwise the first refresh after
		// onResume applies the saved layout.
		String recFilter = this.getCameraManager().getSessionId();

		if (!recFilter.isEmpty()) {
			onCameraIdSelected(recFilter);
		} else {
			// Select the first item or camera in the list (if any)
			if (initialLoad) {
				if (getCameraManager().getBeforeUser() != null) {
					applyCameraMode(null);
				} else {
					applyCameraMode(null);
				}
				initialLoad = false;
			}

			updateCameraStatus();
			// Restore the expand/collapse state for each pane
			restoreExpandedState(camerasList, viewMode, "locations");
		}

		// Groups are rebuilt only after zones, from the activity's filtered items; a group load
		// that is already running makes this a no-op.
		if (groupsTask != null
				&& groupsTask.getStatus() != AsyncTask.Status.RUNNING) {
			groupsTask = new GroupsLoadTask();
			groupsTask.execute(((FragmentTabsActivity) getActivity()).filteredCameraItems);
		}
	}

	/**
	 * Stops the stream views of every occupied cell except the selected one; no-op when nothing is
	 * selected.
	 */
	private void stopOtherCameras() {
		if (selectedCameraIndex != -1 && multiView != null) {
			Camera[] cameras = multiView.getCameras();
			if (cameras != null) {
				for (int i = 0; i < cameras.length; i++) {
					if (cameras[i] != null && i != selectedCameraIndex) {
						releaseCamera(i);
					}
				}
			}
		}
	}

	/**
	 * Shows the mode dialog for the zone with this fragment as close listener; a null zone does
	 * nothing.
	 */
	private void showSelectModeDialog(AlarmZone z) {
		if (z != null) {
			AutoCloseDialog dialog = new AutoCloseDialog(z);
			dialog.setListener(this);
			dialog.show(activity.getSupportFragmentManager(),
					"dialog_container_select_mode");
		}
	}

	/**
	 * Opens the given camera in the grid and clears the session id. With footage rights the user
	 * must first have accepted the alert, otherwise handleCameraAlert takes over and the id stays
	 * set. The id must parse as an int, or Integer.parseInt throws NumberFormatException.
	 */
	private void onCameraIdSelected(String cameraId) {
		if (getCameraManager().getAccountInfo().getAccountRights().hasRight(
				UserRight.FOOTAGE_ACCESS_RIGHTS)) {
			if (getCameraManager().isAlertAccepted()) {
				darkenColor(Integer.parseInt(cameraId));
				getCameraManager().setSessionId("");
			} else {
				handleCameraAlert(cameraId, listProgress, activity, this);
			}
		} else {
			darkenColor(Integer.parseInt(cameraId));
			getCameraManager().setSessionId("");
		}
	}

	/**
	 * Return a new instance of the fragment for the supplied list type.
	 */
	public static CamerasTabletFragment newInstance(CameraListType viewMode) {
		CamerasTabletFragment f = new CamerasTabletFragment();
		f.setArguments(createArguments(viewMode));
		return f;
	}

	/**
	 * Update the zoom hint when multiview screen layout is changed
	 *
	 * @param camera
	 */
	private void updateZoomHint(Camera camera) {
		// Shows one hint string for zoom only, one for pan-tilt only and one for both; a camera
		// with neither hides the hint.
		if (camera.supportsPanTilt()
				|| camera.supportsZoom()) {
			((TextView) rootView.findViewById(
					R.id.text_info_zoom)).setVisibility(View.VISIBLE);

			if (camera.supportsPanTilt() == false
					&& camera.supportsZoom() == true) {
				((TextView) rootView.findViewById(
						R.id.text_info_zoom)).setText(getResources().getString(R.string.zoom_liveview));
			} else if (camera.supportsPanTilt() == true
					&& camera.supportsZoom() == false) {
				((TextView) rootView.findViewById(
						R.id.text_info_zoom)).setText(getResources().getString(R.string.tap_liveview));
			} else if (camera.supportsPanTilt() == true
					&& camera.supportsZoom() == true) {
				((TextView) rootView.findViewById(
						R.id.text_info_zoom)).setText(getResources().getString(R.string.swipe_and_zoom_camera));
			} else {
				((TextView) rootView.findViewById(
						R.id.text_info_zoom)).setText("");
			}
		} else {
			rootView.findViewById(R.id.text_info_zoom).setVisibility(View.GONE);
		}
	}

	/**
	 * Return the arguments to be attached to a new instance of the fragment.
	 */
	public static Bundle createArguments(CameraListType viewMode) {
		// The mode is stored as a Serializable under the key "Mode".
		Bundle bundle = new Bundle();
		bundle.putSerializable("Mode", viewMode);
		return bundle;
	}

	/**
	 * Builds control pages for camera c in fixed order: controls always first, then intervals when
	 * the account has footage rights or demo data is shown, then presets when the camera pans and
	 * tilts and the account has the PTZ right. onControlsChanged depends on this order. The
	 * controls view comes from the cell at selectedCameraIndex, which must be valid.
	 */
	private List<CameraFragment> buildPages(Camera c) {
		List<CameraFragment> items = new ArrayList<CameraFragment>();

		CameraView cv = multiView.findCameraView(multiView
				.getCameras()[selectedCameraIndex]);

		if (cv != null) {
			// Registers this fragment so the view reports control changes to onControlsChanged.
			cv.setUpdatingCameraControlsListener(this);
		}

		items.add(CameraControlsFragment.newInstanceForStream("", c, rootFolderName,
				cv));

		if (getCameraManager().getAccountInfo().getAccountRights().hasRight(
				UserRight.FOOTAGE_ACCESS_RIGHTS)
				|| this.getCameraManager().dataMode == CameraListType.DEMO_CAMERAS) {
			IntervalsFragment intervals = IntervalsFragment.newInstance(c);

			intervals.setIntervalListener(new IntervalsFragment.IntervalListener() {

				// While an interval is being chosen, every cell's stream is stopped and started
				// again. When the choice ends, each camera with a view is placed back in its own
				// cell and the selected camera's pages are rebuilt.
				@Override
				public void onSelectionStart() {
					// Stop all the camera views
					for (int i = 0; i < multiView.getCameras().length; i++) {
						CameraView cv = multiView
								.findCameraView(multiView.getCameras()[i]);
						if (cv != null) {
							cv.stopStream();
							cv.startStream();
						}
					}
				}

				@Override
				public void onSelectionEnd() {
					// Place the cameras back
					for (int i = 0; i < multiView.getCameras().length; i++) {
						Camera ci = multiView.getCameras()[i];
						if (multiView.findCameraView(ci) != null) {
							multiView.placeCamera(ci,
									multiView.indexOfCamera(ci), true);
							showSelectedCamera();
						}
					}
				}

			});

			items.add(intervals);
		}

		if (c.supportsPanTilt()
				&& getCameraManager().getAccountInfo().getAccountRights().hasRight(
				UserRight.PTZ_RIGHT)) {
			// PTZ Control
			items.add(PresetFragment.newInstance(c));
		}

		return items;
	}

	/**
	 * Stops only the stream view of the given cell; -1 or an empty cell is ignored.
	 */
	private void releaseCamera(int index) {
		if (index != -1) {
			Camera previousCamera = multiView
					.getCameras()[index];
			if (previousCamera != null) {
				CameraView view = multiView.findCameraView(
						(Camera) previousCamera);
				if (view != null && view.streamView != null) {
					view.streamView.stop();
				}
			}
		}
	}

	/**
	 * A camera can be opened unless its calendar is already shown without
	 * any recordings
	 */
	private boolean isCameraSelectable(int id) {
		// With a calendar for camera "7" showing an empty recording list, id 7 is refused; a null
		// list or any other id is accepted.
		if (detailFragment != null && detailFragment instanceof CalendarFragment) {
			CalendarFragment calendar = (CalendarFragment) detailFragment;
			if (calendar.getCamera() != null
					&& calendar.getCamera().getId().equals(String.valueOf(id))) {
				return calendar.getRecordings() == null
						|| calendar.getRecordings().size() != 0;
			}
		}
		return true;
	}

	/**
	 * Forces a full reload. It clears the service's cache and the image loader's memory and disk
	 * caches, shows the spinner and asks CamerasService for the current mode. The new data comes
	 * back through serviceReceiver.
	 */
	public void refreshCameras() {
		FragmentTabsActivity fta = (FragmentTabsActivity) getActivity();
		FragmentTabsActivity.setActive(true);
		CamerasService.resetCache();
		// Also trigger the progress bar
		showLoading();
		activity.startService(new Intent(activity, CamerasService.class)
				.putExtra("mode", viewMode.getLabel()));

		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();

		if (zonesAdapter != null) {
			zonesAdapter.notifyDataSetChanged();
		}
		if (groupsAdapter != null) {
			groupsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Arranges the grid buttons by how many cameras passed the filter, against the GridSize sizes.
	 * At the SINGLE size, every layout button hides and fullscreen moves to the right edge. Below
	 * NINE, single sits left of four, four sits at the right edge and nine hides. Above NINE,
	 * single and four are placed the same way and both shown. Exactly NINE, NONE or no list leave
	 * the buttons as they are.
	 */
	public void updateMultiViewLayout() {
		if (((FragmentTabsActivity) getActivity()).cameraItems != null &&
				filteredCameras.size() != CamerasTabletMultiView.GridSize.NONE.getSize()) {
			if (filteredCameras.size() == CamerasTabletMultiView.GridSize.SINGLE
					.getSize()) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridControlsView
						.findViewById(R.id.fullscreen).getLayoutParams();

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.LEFT_OF, 0);

				gridControlsView
						.findViewById(R.id.fullscreen).setLayoutParams(layoutParams);

				gridControlsView
						.findViewById(R.id.multiview_fullscreen_on).setVisibility(View.GONE);

				gridControlsView
						.findViewById(R.id.multiview_single).setVisibility(View.GONE);

				gridControlsView
						.findViewById(R.id.multiview_four_screen).setVisibility(View.GONE);

				gridControlsView
						.findViewById(R.id.multiview_nine_screen).setVisibility(View.GONE);

			} else if (filteredCameras
					.size() < CamerasTabletMultiView.GridSize.NINE
					.getSize()) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridControlsView
						.findViewById(R.id.multiview_single).getLayoutParams();

				layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.multiview_four_screen);

				gridControlsView
						.findViewById(R.id.multiview_single)
						.setLayoutParams(layoutParams);

				RelativeLayout.LayoutParams layoutParamsFour = (RelativeLayout.LayoutParams) gridControlsView
						.findViewById(R.id.multiview_four_screen).getLayoutParams();

				layoutParamsFour.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParamsFour.addRule(RelativeLayout.LEFT_OF, 0);

				gridControlsView
						.findViewById(R.id.multiview_four_screen)
						.setLayoutParams(layoutParamsFour);

				gridControlsView
						.findViewById(R.id.multiview_nine_screen)
						.setVisibility(View.GONE);
			} else if (filteredCameras
					.size() > CamerasTabletMultiView.GridSize.NINE
					.getSize()) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridControlsView
						.findViewById(R.id.multiview_single).getLayoutParams();

				layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.multiview_four_screen);

				gridControlsView
						.findViewById(R.id.multiview_single)
						.setLayoutParams(layoutParams);

				RelativeLayout.LayoutParams layoutParamsFour = (RelativeLayout.LayoutParams) gridControlsView
						.findViewById(R.id.multiview_four_screen).getLayoutParams();

				layoutParamsFour.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				gridControlsView
						.findViewById(R.id.multiview_four_screen)
						.setLayoutParams(layoutParamsFour);

				gridControlsView
						.findViewById(R.id.multiview_single).setVisibility(View.VISIBLE);

				gridControlsView
						.findViewById(R.id.multiview_four_screen).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Makes cell 0 the selected one when it holds a camera with a view: rebuilds its pages and
	 * controls, reconnects it, updates the hint and arms click-to-remove, keeping the open tab.
	 * Requires a grid with at least one cell.
	 */
	public void selectFirstCamera() {
		Camera c = multiView.getCameras()[0];
		if (c != null) {
			int previousIndex = selectedCameraIndex;
			selectedCameraIndex = 0;
			CameraView cv = multiView.findCameraView(
					(Camera) c);
			if (cv != null) {
				// Active tab index before selecting camera
				int currentTab = ((FragmentTabsActivity) getActivity()).viewPager.getCurrentItem();

				setupCameraPages((Camera) c);

				CameraControlsFragment controls = (CameraControlsFragment) cameraPagerAdapter
						.getEntry(0);
				cameraControlsView = controls.controlsTable;

				cv.setCameraControls(cameraControlsView, mediaProgress, fragmentManager,
						getResources()
								.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

				cv.initAndConnect(true);

				updateZoomHint((Camera) c);

				// Restore current tab index
				((FragmentTabsActivity) getActivity()).viewPager
						.setCurrentItem(currentTab);

				// Single click for each camera slot
				multiView.selectView(
						cv,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Hide the camera in 9-screen and 4-screen
								multiView
										.removeCamera(multiView
												.getCameras()[selectedCameraIndex]);
								saveCameraState();
							}
						}
				);
			}
		}
	}

	/**
	 * Inflates one of two layouts. The recordings layout has no grid, overlay or grid buttons; the
	 * live layout wires those, turns the activity's viewPager into the camera control pager and
	 * routes overlay touches to touchListener. Both then set up the side pager, empty views and
	 * tile toggles, and with the lock right the locked recordings page.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.fragmentManager = getChildFragmentManager();
		if (viewMode == CameraListType.RECORDING_CAMERAS) {
			rootView = inflater.inflate(
					R.layout.recordings, container,
					false);

			camerasList = (AnimatedExpandableListView) rootView
					.findViewById(R.id.listView);

			zonesRefresh = (SwipeRefreshLayout) rootView
					.findViewById(R.id.actionbarpulltorefreshzones);
			groupsRefresh = (SwipeRefreshLayout) rootView
					.findViewById(R.id.actionbarpulltorefreshgroups);

			((FragmentTabsActivity) getActivity())
					.selectMenuItem(R.id.item_menu_footage);

			this.backgroundRightLayout = (RelativeLayout) rootView
					.findViewById(R.id.background_right_layout);
		} else {
			rootView = inflater.inflate(
					R.layout.cameras_tablet, container, false);

			zonesRefresh = (SwipeRefreshLayout) rootView
					.findViewById(R.id.actionbarpulltorefreshzones);
			groupsRefresh = (SwipeRefreshLayout) rootView
					.findViewById(R.id.actionbarpulltorefreshgroups);

			camerasList = (AnimatedExpandableListView) rootView
					.findViewById(R.id.listViewTablet);

			((FragmentTabsActivity) getActivity())
					.selectMenuItem(R.id.item_menu_live);

			multiView = (CamerasTabletMultiView) rootView
					.findViewById(R.id.cameras);
			multiView.setPermissionHandler(((FragmentTabsActivity) getActivity())
					.getMenuController());
			overlayView = rootView.findViewById(R.id.overlay);
			camerasWrapper = (FrameLayout) rootView.findViewById(R.id.camerasWrapperFrameLayout);

			gridControlsView = rootView
					.findViewById(R.id.gridControls);

			// The activity's viewPager field becomes the pager inside these controls;
			// setupCameraPages and the tab restore logic reach it through the activity.
			cameraControlsView = rootView
					.findViewById(R.id.cameraControls);

			((FragmentTabsActivity) getActivity()).viewPager = (ViewPager) cameraControlsView
					.findViewById(R.id.camera_pager);

			((FragmentTabsActivity) getActivity()).viewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
							dotsIndicator.selectDot(
									pageFragments.size(),
									((FragmentTabsActivity) getActivity()).viewPager
											.getCurrentItem());
						}

						@Override
						public void onPageScrolled(int position,
									  float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});

			dotsIndicator = (CustomDotsIndicatorView) rootView
					.findViewById(R.id.dots_indicator_view_page);

			// Selectors
			if (gridControlsView != null) {
				gridControlsView.findViewById(
						R.id.multiview_fullscreen_on)
						.setOnClickListener(this);
				gridControlsView.findViewById(R.id.fullscreen)
						.setOnClickListener(this);
				gridControlsView.findViewById(R.id.multiview_single)
						.setOnClickListener(this);
				gridControlsView.findViewById(
						R.id.multiview_four_screen).setOnClickListener(this);
				gridControlsView.findViewById(
						R.id.multiview_nine_screen).setOnClickListener(this);
			}

			overlayView.setOnTouchListener(touchListener);
		}

		activity = getActivity();

		// Let's add an empty view to the list view so that the client doesn't
		// need to scroll so much to see the list fully
		camerasList.addHeaderView(new View(rootView.getContext()));

		pagerAdapter = new CamerasPagerAdapter();
		if (viewMode == CameraListType.RECORDING_CAMERAS) {
			viewPager = (ViewPager) rootView
					.findViewById(R.id.viewpager_recording);
			// Keeps all three side pages alive.
			if (showAll) {
				viewPager.setOffscreenPageLimit(3);
			}
		} else {
			viewPager = (ViewPager) rootView
					.findViewById(R.id.viewpager);
		}
		viewPager.setAdapter(pagerAdapter);

		this.setupSelectorTabs(rootView, viewMode);

		noCamerasLayout = (RelativeLayout) rootView
				.findViewById(R.id.none_cameras_zone_layout);
		noGroupsLayout = (RelativeLayout) rootView
				.findViewById(R.id.none_cameras_group_layout);
		emptyMessage = (TextView) noCamerasLayout
				.findViewById(R.id.no_cameras_groups_message);
		emptyGroupMessage = (TextView) noGroupsLayout
				.findViewById(R.id.no_cameras_groups_message);
		addButton = (TextView) noCamerasLayout
				.findViewById(R.id.add_camera_group_button);
		addGroupButton = (TextView) noGroupsLayout
				.findViewById(R.id.add_camera_group_button);

		// Switch cameras view selectors
		tileSelector = (ImageButton) rootView
				.findViewById(R.id.tile_selector);
		listSelector = (ImageButton) rootView
				.findViewById(R.id.list_selector);

		setupSwitchButtons();

		// The locked recordings fragment is kept on the activity and reused; it is created only
		// when absent and is placed in the third page.
		if (showAll) {
			if (((FragmentTabsActivity) getActivity()).cameraFilter == null) {
				((FragmentTabsActivity) getActivity()).cameraFilter = new LockRecordingsFragment();
			}
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.page_three_fragment,
							((FragmentTabsActivity) getActivity()).cameraFilter).setTransition(0)
					.commit();
		}

		return rootView;
	}

	/**
	 * Runs when the auto-close dialog closes: stores the grid, marks the activity active and
	 * replaces the screen with a fresh list fragment for the current tab.
	 */
	@Override
	public void onDismissed() {
		// Save the multiview state
		saveCameraState();
		FragmentTabsActivity.setActive(true);
		FragmentTabsActivity fta = (FragmentTabsActivity) getActivity();
		fta.addFragment(
				fta.createListFragment(FragmentTabsActivity.currentTab),
				false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = (android.support.v4.app.FragmentActivity) activity;
	}

	/**
	 * Reads the mode from the activity's current tab, checks cache expiry, clears the selection,
	 * creates the handlers and decides from the lock right whether the third side page exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentTabsActivity fta = (FragmentTabsActivity) getActivity();
		viewMode = FragmentTabsActivity.currentTab;

		rootFolderName = getString(R.string.root_folder);

		checkRefreshInterval();

		orientation = getResources().getConfiguration().orientation;

		selectedCameraIndex = -1;
		refreshHandler = new Handler();
		handler = new Handler();
		filterText = getCameraManager().getSearchText();

		showAll = hasLockRecordingsRight(viewMode);
	}

	/**
	 * Pushes f onto the activity's stack; ignored under any other activity.
	 */
	public void openPage(CameraFragment f) {
		if (getActivity() instanceof FragmentTabsActivity) {
			((FragmentTabsActivity) getActivity()).addFragment(f, true);
		}
	}

	/**
	 * Builds a new adapter for c on every call and sets it on the activity's pager, which brings
	 * the pager back to page 0; the dots restart at 0 to match.
	 */
	public void setupCameraPages(Camera c) {
		this.pageFragments = buildPages(c);

		this.cameraPagerAdapter = new CameraPagerAdapter(this.getChildFragmentManager(),
				this.pageFragments, this.activity, ((FragmentTabsActivity) getActivity())
						.buildMenuItems(c));
		this.cameraPagerAdapter.notifyDataSetChanged();
		((FragmentTabsActivity) getActivity()).viewPager
				.setAdapter(this.cameraPagerAdapter);

		this.dotsIndicator.initDots(this.pageFragments
				.size(), 0);
		this.dotsIndicator.selectDot(this.pageFragments
				.size(), 0);
	}

	/**
	 * A configured camera, or any camera in recording mode, is opened: recording mode shows its
	 * calendar and live mode puts it in the grid. An unconfigured live camera opens its settings
	 * instead.
	 */
	@Override
	public void onChildSelected(Camera item, ListItem parent) {
		if (item.isConfigured()
				|| viewMode == CameraListType.RECORDING_CAMERAS) {
			if (viewMode == CameraListType.RECORDING_CAMERAS) {
				openRecording(Integer.parseInt(item.getId()));
			} else {
				darkenColor(Integer.parseInt(item.getId()));
			}
		} else {
			openCameraSettings(item);
		}
	}

	/**
	 * Loads the events around the chosen interval's start for this camera in a standalone list
	 * fragment that reports back here; the result arrives in the other onRecordingSelected.
	 */
	@Override
	public void onRecordingSelected(Camera c,
									RecordingInterval interval) {
		RecordingListFragment listFragment = RecordingListFragment.newInstance(c);

		listFragment.setSelectionListener((RecordingListFragment.RecordingSelectionListener) null);
		listFragment.setSelectionListener(this);
		listFragment.initStandalone(getCameraManager(),
				(ProgressBar) null);

		listFragment.selectedEvent = new AlarmEventData(null,
				Integer.valueOf(c.getId()),
				interval.getStartMillis());

		listFragment.setApplyOffset(false);
		listFragment.loadEvents((FragmentTabsActivity) getActivity());
	}

	@Override
	public void onRecordingSelected(Camera camera,
								   ArrayList<RecordingInterval> record_intervals,
								   RecordingInterval record_datetime,
								   ResponseElement recording_response,
								   Long alarmId) {
		// Shows a recording full size in the detail pane. The placeholders are hidden and both
		// back stacks cleared; flag 1 is POP_BACK_STACK_INCLUSIVE, which with a null name pops
		// every entry.
		RecordFragment fullFragment = RecordFragment.newInstance(
				camera,
				record_intervals,
				record_datetime,
				recording_response,
				alarmId
		);

		backgroundRightLayout.setVisibility(View.GONE);
		rootView.findViewById(R.id.hint).setVisibility(View.GONE);
		rootView.findViewById(R.id.logo_recordings).setVisibility(View.GONE);

		if (rootView.findViewById(R.id.wrapper_new_fragment) != null
				&& activity instanceof FragmentTabsActivity) {
			((FragmentTabsActivity) getActivity()).clearBackStack();
			getChildFragmentManager()
					.popBackStack(null, 1);
			getChildFragmentManager().beginTransaction()
					.replace(R.id.wrapper_new_fragment, fullFragment).commit();
		}
	}

	@Override
	public void onModeSelected(AlarmZone zone) {
		showSelectModeDialog(zone);
	}

	/**
	 * ptzAbility true disables, and false enables, the PTZ buttons on the controls page, item
	 * clicks on the intervals page and the preset controls. The presets page sits at 1 without
	 * footage rights outside demo data, or when entry 1 is not an intervals page, and at 2
	 * otherwise.
	 */
	@Override
	public void onControlsChanged(boolean ptzAbility, Camera c) {
		if (cameraPagerAdapter.getEntry(0) != null
				&& cameraPagerAdapter.getEntry(0) instanceof CameraControlsFragment
				&& (c.supportsPanTilt() || c.supportsZoom())
				&& getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
			CameraControlsFragment cf = (CameraControlsFragment) cameraPagerAdapter
					.getEntry(0);
			if (cf.ptzFragment != null) {
				if (ptzAbility) {
					cf.ptzFragment.disableButtons();
				} else {
					cf.ptzFragment.enableButtons();
				}
			}
		}

		// Position of the PTZ page depends on whether the intervals page is shown
		int index;
		if (!getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS)
				&& this.getCameraManager().dataMode != CameraListType.DEMO_CAMERAS
				|| cameraPagerAdapter.getEntry(1) == null
				|| !(cameraPagerAdapter.getEntry(1) instanceof IntervalsFragment)) {
			index = 1;
		} else {
			IntervalsFragment intervalsFragment = (IntervalsFragment) cameraPagerAdapter
					.getEntry(1);
			if (intervalsFragment != null) {
				if (ptzAbility) {
					intervalsFragment.detachItemClickListener();
				} else {
					intervalsFragment.attachItemClickListener();
				}
			}
			index = 2;
		}

		if (c.supportsPanTilt()
				&& getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)
				&& cameraPagerAdapter.getEntry(index) != null
				&& cameraPagerAdapter.getEntry(index) instanceof PresetFragment) {
			PresetFragment presetsFragment = (PresetFragment) cameraPagerAdapter
					.getEntry(index);
			if (presetsFragment != null) {
				if (ptzAbility) {
					presetsFragment.disablePresetControls();
				} else {
					presetsFragment.enablePresetControls();
				}
			}
			index++;
		}
	}

	/**
	 * A non-null filter is stored on the manager and used to load the selected cameras; the
	 * adapters are rebuilt either way.
	 */
	@Override
	public void onLockedRecordingsLoaded(LockedRecordings filter) {
		if (filter != null) {
			// Save the filter (in case we get reloaded)
			getCameraManager().setFilter(filter);

			loadSelectedCameras(filter);
		}

		refreshAdapters();
	}

	/**
	 * The id is parsed as an int and the camera placed in the grid, as for a list tap.
	 */
	@Override
	public void onLiveStreamRequested(String cameraId) {
		darkenColor(Integer.parseInt(cameraId));
	}

	/**
	 * Checks whether the refresh interval has elapsed since the last refresh.
	 */
	public void checkRefreshInterval() {
		if (getCameraManager().timestamp == 0L) {
			sessionExpired = true;
			getCameraManager().timestamp = System
					.currentTimeMillis();
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		} else if (System.currentTimeMillis()
				- getCameraManager().timestamp > refreshInterval) {
			sessionExpired = true;
			getCameraManager().timestamp = System
					.currentTimeMillis();
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		} else {
			sessionExpired = false;
		}
	}

	/**
	 * Places the camera with this id in the grid, only on a tablet with a grid. Single layout
	 * replaces the shown camera and selects cell 0. Four and nine fill the first empty cell, stop
	 * the previously selected cell and select the new one: cells [A, null, B, null] put it in cell
	 * 1. With no empty cell nothing changes.
	 */
	public void darkenColor(int id) {
		Camera c = this.findCameraById(String
				.valueOf(id));
		if (c != null && CameraManager.isTablet() && multiView != null) {
			if (multiView.getMode() == CamerasTabletMultiView.LayoutMode.SINGLE) {
				multiView.removeAllCameras();
				multiView.showSingleCamera(c);
				// Single view always need an index of 0 here
				selectedCameraIndex = 0;

				showSelectedCamera();

				saveCameraState();
			} else if (multiView.getMode() == CamerasTabletMultiView.LayoutMode.FOUR) {
				for (int i = 0; i < CamerasTabletMultiView.LayoutMode.FOUR
						.getCellCount(); i++) {
					if (multiView.getCameras()[i] == null) {
						multiView.assignCamera(c, i);
						releaseCamera(selectedCameraIndex);
						// Set the new selected camera to the grid selected
						// index
						selectedCameraIndex = i;
						showSelectedCamera();

						saveCameraState();
						break;
					}
				}
			} else if (multiView.getMode() == CamerasTabletMultiView.LayoutMode.NINE) {
				for (int i = 0; i < CamerasTabletMultiView.LayoutMode.NINE
						.getCellCount(); i++) {
					if (multiView.getCameras()[i] == null) {
						multiView.assignCamera(c, i);
						releaseCamera(selectedCameraIndex);
						// Set the new selected camera to the grid selected
						// index
						selectedCameraIndex = i;
						showSelectedCamera();

						saveCameraState();
						break;
					}
				}
			}
		}
	}

	/**
	 * Highlights the settings menu item and opens the settings screen prefilled from the camera's
	 * brand, model, credentials, name and id.
	 */
	public void openCameraSettings(Camera item) {
		((FragmentTabsActivity) getActivity())
				.selectMenuItem(R.id.item_menu_settings);
		((FragmentTabsActivity) getActivity())
				.addFragment(
						CameraSettingsFragmentTablet
								.newInstance("", item, item
										.getBrand(), item
										.getModel(), item
										.getUsername(), item
										.getPassword(), "", item
										.getName(), "", item
										.getId()), true
				);
	}

	/**
	 * Hides the recordings placeholders, then opens the calendar of a known camera that
	 * isCameraSelectable accepts. On a tablet it goes in the detail pane after the back stacks are
	 * cleared (flag 0 pops only the top entry); otherwise it is pushed on the activity.
	 */
	public void openRecording(final int id) {
		Camera c = this.findCameraById(String
				.valueOf(id));

		if (rootView.findViewById(R.id.hint) != null) {
			rootView.findViewById(R.id.background_right_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.hint).setVisibility(View.GONE);
			rootView.findViewById(R.id.logo_recordings)
					.setVisibility(View.GONE);
		}

		if (c != null && isCameraSelectable(id)) {
			this.detailFragment = CalendarFragment.newInstance(c,
					false);
			if (CameraManager.isTablet()) {
				if (rootView
						.findViewById(R.id.wrapper_new_fragment) != null) {
					((FragmentTabsActivity) getActivity()).clearBackStack();
					getChildFragmentManager()
							.popBackStack(null, 0);
					FragmentTransaction transaction = getChildFragmentManager()
							.beginTransaction();
					transaction
							.replace(R.id.wrapper_new_fragment,
									this.detailFragment);
					transaction.setTransition(0);
					transaction.commit();
				}
			} else if (getActivity() instanceof FragmentTabsActivity) {
				((FragmentTabsActivity) getActivity()).addFragment(detailFragment, true);
			}
		}
	}

	/**
	 * Reports a screen view to Google Analytics under this fragment's screen name.
	 */
	@Override
	public void onStart() {
		super.onStart();

		com.google.analytics.tracking.android.EasyTracker l = com.google.analytics.tracking.android.EasyTracker
				.getInstance((Context) getActivity());
		l.set("&cd", "CamerasTabletFragment");
		l.send(MapBuilder.createAppView()
				.build());
	}

	/**
	 * Cancels both loads; with the tasks null, updateCameraLists ignores broadcasts until onResume
	 * creates new ones.
	 */
	@Override
	public void onStop() {
		if (zonesTask != null) {
			zonesTask.cancel(true);
			zonesTask = null;
		}
		if (groupsTask != null) {
			groupsTask.cancel(true);
			groupsTask = null;
		}
		super.onStop();
	}

	/**
	 * Dispatches the grid buttons. The fullscreen toggle hides or shows the list and controls; the
	 * fullscreen button opens the selected camera's tabs screen, except with demo data; single,
	 * four and nine switch layouts and store the state.
	 */
	@Override
	@SuppressLint("NewApi")
	@TargetApi(11)
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.multiview_fullscreen_on) {
			if (rootView
					.findViewById(R.id.controls_and_dots_layout).getVisibility() == View.VISIBLE) {
				rootView.findViewById(
						R.id.controls_and_dots_layout).setVisibility(View.GONE);
				rootView.findViewById(R.id.listWrapper)
						.setVisibility(View.GONE);
				rootView
						.findViewById(R.id.multiview_fullscreen_on)
						.setBackgroundResource(
								R.drawable.multiview_fullscreen_off);
			} else {
				rootView.findViewById(
						R.id.controls_and_dots_layout).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.listWrapper).setVisibility(
						View.VISIBLE);
				rootView
						.findViewById(R.id.multiview_fullscreen_on)
						.setBackgroundResource(
								R.drawable.multiview_fullscreen_on);
			}
		} else if (id == R.id.fullscreen) {
			if (multiView != null) {
				if (viewMode != CameraListType.DEMO_CAMERAS) {
					if (selectedCameraIndex == -1
							&& !multiView.getMode().equals(
							CamerasTabletMultiView.LayoutMode.SINGLE)) {
						// There is no camera selected
						Toast.makeText(activity, R.string.CameraWizard_DetectedCameras,
								Toast.LENGTH_SHORT).show();
					} else {
						// Set the selected index to 0 if in single mode
						if (multiView.getMode().equals(
								CamerasTabletMultiView.LayoutMode.SINGLE)) {
							selectedCameraIndex = 0;
						}

						if (multiView.getCameras()[selectedCameraIndex] != null) {
							// Save the multiview state, then open the full
							// screen fragment
							saveCameraState();

							// The camera's folder id looks up its zone for the tabs screen.
							AlarmZone zone = (AlarmZone) findGroupById(
									multiView
											.getCameras()[selectedCameraIndex].getFolderId());
							CameraTabsFragment frag = CameraTabsFragment.newInstance(
									multiView.getCameras()[selectedCameraIndex],
									zone);

							if (getActivity() instanceof FragmentTabsActivity) {
								((FragmentTabsActivity) getActivity()).addFragment(frag, false);
							}
						}
					}
				} else {
					new LoadingDialog(
							getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message)
					).show(rootView.getContext());
				}
			}
		} else if (id == R.id.multiview_single) {
			if (multiView != null) {
				// With no selection, each occupied cell with a view is shown alone in turn, so the
				// last one wins; with a selection, that cell's camera is shown alone. Then the
				// layout becomes single, the saved multiview is cleared and replaced, and cell 0
				// is selected.
				if (selectedCameraIndex == -1) {
					if (multiView.getCameras().length >= 1) {
						for (int i = 0; i < multiView.getCameras().length; i++) {
							if (multiView.getCameras()[i] != null) {
								selectedCameraIndex = i;
								CameraView cv = multiView.findCameraView(
										multiView.getCameras()[selectedCameraIndex]);
								if (cv != null) {
									multiView.showSingleCamera(cv.getCamera());
									setupCameraPages(multiView.getCameras()[selectedCameraIndex]);

									CameraControlsFragment controls = (CameraControlsFragment) cameraPagerAdapter.getEntry(0);
									cameraControlsView = controls.controlsTable;

									cv.setCameraControls(
											cameraControlsView,
											mediaProgress,
											getChildFragmentManager(),
											getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
									);
									updateZoomHint(cv.getCamera());
								}
							}
						}
					}
				} else if (multiView.getCameras()[selectedCameraIndex] != null) {
					CameraView cameraView = multiView.findCameraView(
							multiView.getCameras()[selectedCameraIndex]);
					if (cameraView != null) {
						multiView.showSingleCamera(cameraView.getCamera());
					}
				}

				applyCameraMode(CamerasTabletMultiView.LayoutMode.SINGLE);

				getCameraManager().saveMultiview(null, false);

				saveCameraState();
				selectFirstCamera();
			}
		} else if (id == R.id.multiview_four_screen) {
			if (multiView != null) {
				applyCameraMode(CamerasTabletMultiView.LayoutMode.FOUR);
				saveCameraState();
			}
		} else if (id == R.id.multiview_nine_screen && multiView != null) {
			applyCameraMode(CamerasTabletMultiView.LayoutMode.NINE);
			saveCameraState();
		}
	}

	/**
	 * Recreates the load tasks, without which updateCameraLists does nothing, and wires search and
	 * pull-to-refresh. It registers the receiver and loads cameras: recording mode from cached
	 * lists, live mode from cache when cameras exist and the activity is not active, otherwise
	 * through a fresh service run. It then starts polling and restores the side pager page.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Create new instances of the list loading tasks
		zonesTask = new ZonesLoadTask();
		groupsTask = new GroupsLoadTask();

		listProgress = (ProgressBar) rootView
				.findViewById(R.id.progressBarLoadList);
		mediaProgress = (ProgressBar) rootView
				.findViewById(R.id.mediaplayer_progress);

		if (((FragmentTabsActivity) getActivity()).cameraFilter != null
				&& showAll) {
			((FragmentTabsActivity) getActivity()).cameraFilter.loadCameras();
		}

		filterText = getCameraManager().getSearchText();
		// Setting the text watcher on the search filter
		searchWatcher = createSearchWatcher();
		setupSearchBar(rootView, searchWatcher);

		camerasList.setGroupIndicator(null);

		zonesRefresh.setColorSchemeResources(R.color.button_blue);
		zonesRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshCameras();
			}
		});

		groupsRefresh.setColorSchemeResources(R.color.button_blue);
		groupsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshCameras();
			}
		});

		groupsList = (AnimatedExpandableListView) rootView
				.findViewById(R.id.listView_groups);

		initialLoad = true;

		((FragmentTabsActivity) activity).setBackPressListener((FragmentTabsActivity.BackPressListener) null);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvarix.android.utilities.CamerasService.LIVE_CAMERAS");
		filter.addAction("com.dalvarix.android.utilities.CamerasService.ERROR");
		filter.addAction("com.dalvarix.android.utilities.CamerasService.MY_CAMERAS_STATE");
		filter.addAction(
				"com.dalvarix.android.utilities.CamerasService.UPDATE_CAMERAS_LIST"
		);

		// Paired with unregisterReceiver in onPause.
		activity.registerReceiver(serviceReceiver, filter);

		// Now ask for the list of cameras
		if (viewMode == CameraListType.RECORDING_CAMERAS) {
			updateCameraLists(
					getCameraManager().getCameras(),
					getCameraManager().getSelectedCameras(),
					filterText
			);

			// The spinner is hidden again when the zones task finishes.
			showLoading();
		} else if (getCameraManager().getCameras() != null
				&& !FragmentTabsActivity.isActive()) {
			updateCameraLists(
					getCameraManager().getCameras(),
					getCameraManager().getSelectedCameras(),
					filterText
			);
		} else {
			CamerasService.resetCache();
			showLoading();
			// Set the load mode depending on the list type
			activity.startService(new Intent(
					activity,
					CamerasService.class
			).putExtra("mode", viewMode.getLabel()));
		}
		// Start the refresh handler so it reloads the cameras every 2
		// minutes
		refreshHandler.postDelayed(refreshRunnable, pollInterval);

		// Restore the last view page
		lastPagerState = getCameraManager().getPreferences().getInt("view_pager_last_state", 0);
		viewPager.setCurrentItem(lastPagerState);

		updateSelectorColors(viewMode);
	}

	/**
	 * Saves the expand state of the page in view and shows the list again in case fullscreen hid
	 * it. It then unregisters the receiver, stops polling, stores the pager page and restarts the
	 * grid streams through pauseCameraViews.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the state of the view Page (if any)
		if (viewPager != null) {
			if (viewPager.getCurrentItem() == 0) {
				saveExpandedState(camerasList, viewMode, "locations");
			} else {
				saveExpandedState(groupsList, viewMode, "groups");
			}
		}

		((FragmentTabsActivity) activity).setBackPressListener((FragmentTabsActivity.BackPressListener) null);

		if (multiView != null) {
			rootView.findViewById(R.id.listWrapper)
					.setVisibility(View.VISIBLE);
		}

		// Unregister the service receiver
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; any exception here is ignored.
			if (serviceReceiver != null) {
				activity.unregisterReceiver(serviceReceiver);
			}
		} catch (Exception e) {
			// Ignore
		}

		refreshHandler.removeCallbacksAndMessages(null);

		getCameraManager().getEditor().putInt("view_pager_last_state",
				viewPager.getCurrentItem()).commit();

		pauseCameraViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the groups pane off the UI thread from the activity's filtered items, and publishes a
	 * new groups adapter when it completes.
	 */
	private class GroupsLoadTask extends
			AsyncTask<ArrayList<ListItem>, Void, Boolean> {

		/**
		 * Needs tabsActivity and either items or the activity's filtered items. Each filtered item
		 * is cast to CameraGroup, and for each of its camera ids the first filtered camera with
		 * that id whose name contains filterText, case-sensitively, is taken. Groups left with at
		 * least one camera are kept, their cameras sorted by name: ids [3, 5] with only 5 filtered
		 * give that group with [5].
		 */
		protected Boolean loadGroups(ArrayList<ListItem>... items) {
			Boolean success = false;
			if (!isCancelled()) {
				if (tabsActivity != null && (items != null
						|| tabsActivity.filteredCameraItems != null)) {

					// filteredCameras is recomputed only when empty; otherwise the zones task's
					// result is reused.
					if (filteredCameras == null || filteredCameras.size() == 0) {
						filterCameras(tabsActivity.cameraItems, true,
								filterText, true);
					}

					groups = new ArrayList<ListItem>();

					camerasByGroup = new HashMap<String, List<Camera>>();

					if (tabsActivity.filteredCameraItems != null) {
						for (int i = 0; i < tabsActivity.filteredCameraItems.size(); i++) {
							CameraGroup cg = (CameraGroup) tabsActivity.filteredCameraItems
									.get(i);
							if (cg != null && cg.getCameraIds().size() > 0
									&& filteredCameras.size() > 0) {

								ArrayList<Camera> cameras = new ArrayList<Camera>();
								for (String id : cg.getCameraIds()) {
									for (ListItem c : filteredCameras) {
										// Apply filter (if any)
										if (id.equals(c.getId())
												&& (filterText.isEmpty()
												|| c.getName().contains(filterText))) {
											if (!CamerasTabletFragment.hasGroups) {
												CamerasTabletFragment.hasGroups = true;
											}
											cameras.add((Camera) c);
											break;
										}
									}
								}

								if (cameras.size() > 0) {
									Collections.sort(cameras, new CameraComparator());

									// A copy goes into the map because the working list is cleared
									// next.
									camerasByGroup.put(cg.getId(),
											new ArrayList<Camera>(
													cameras));
									cameras.clear();
									groups.add(cg);
								}
							}
						}
					}
					success = true;
				}
			}
			return success;
		}

		/**
		 * On success with any groups found, rebuilds the groups adapter with record states and
		 * restores its expand state; otherwise shows the groups empty state. Exceptions are
		 * printed and swallowed.
		 */
		protected void onGroupsLoaded(Boolean success) {
			try {
				if (!isCancelled() && success) {
					if (success && hasGroups) {
						saveExpandedState(groupsList, viewMode,
								"groups");
						groupsAdapter = new ExpandableCameraAdapter(
								activity, groups, camerasByGroup,
								viewMode, "groups",
								getCameraManager()
										.getLoginState(),
								((FragmentTabsActivity) getActivity())
										.showTiles, null,
								getCameraManager(),
								selectedCameras, ((FragmentTabsActivity) getActivity()).cameraRecordStates);
						groupsAdapter
								.setChildListener(CamerasTabletFragment.this);
						groupsAdapter
								.setModeListener(CamerasTabletFragment.this);

						groupsList.setAdapter(groupsAdapter);

						zonesAdapter.notifyDataSetChanged();
						restoreExpandedState(groupsList,
								viewMode, "groups");
					} else {
						updateGroupsEmptyState(groups,
								filterText);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void publishUpdate(Void... progress) {
		}

		@Override
		protected Boolean doInBackground(ArrayList<ListItem>... arg0) {
			return loadGroups(arg0);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onGroupsLoaded(success);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			publishUpdate(progress);
		}
	}

	/**
	 * Builds the zones pane off the UI thread; its result drives refreshAdapters.
	 */
	public class ZonesLoadTask extends AsyncTask<ArrayList<ListItem>, Void, Boolean> {

		/**
		 * After setItems runs on the activity's camera list, walks allItems; for each item whose
		 * id is in groupIdsWithCameras, gathers the filtered cameras whose folder id equals that
		 * id. Items with any cameras are kept as AlarmZone, and their cameras are sorted by name
		 * into a fresh list: zone Z with cameras "b" and "A" maps to [A, b]. Zones end sorted by
		 * name.
		 */
		protected Boolean loadZones(ArrayList<ListItem>... items) {
			Boolean success = false;
			if (!isCancelled()) {
				if (tabsActivity != null) {

					setItems(tabsActivity.cameraItems, true, filterText, true);

					camerasByZone = new HashMap<String, List<Camera>>();

					ArrayList<Camera> tmpCameras = new ArrayList<Camera>();

					zones = new ArrayList<ListItem>();
					for (int i = 0; i < allItems.size(); i++) {
						tmpCameras.clear();
						String zoneId = ((ListItem) allItems
								.get(i)).getId();
						if (groupIdsWithCameras.contains(zoneId)) {
							for (int j = 0; j < filteredCameras.size(); j++) {
								if (((Camera) filteredCameras
										.get(j)).getFolderId().equals(
										zoneId)) {
									tmpCameras
											.add((Camera) filteredCameras
													.get(j));
								}
							}
						}
						if (tmpCameras.size() > 0) {
							zones.add((AlarmZone) allItems
									.get(i));
							Collections.sort(tmpCameras, new CameraComparator());
							ArrayList<Camera> cameras = new ArrayList<Camera>();
							cameras.addAll(tmpCameras);
							camerasByZone.put(
									zoneId, cameras
							);
							tmpCameras.clear();
						}
					}
					Collections.sort(zones, new ZoneComparator());
					success = true;
				}
			}
			return success;
		}

		/**
		 * AsyncTask does not call onPostExecute for a cancelled task, so the spinner is hidden
		 * whenever a load completes, successful or not.
		 */
		protected void onZonesLoaded(Boolean success) {
			try {
				if (!isCancelled() && success) {
					if (success) {
						refreshAdapters();
					}
				}
				hideLoading();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void publishUpdate(Void... progress) {
		}

		@Override
		protected Boolean doInBackground(ArrayList<ListItem>... arg0) {
			return loadZones(arg0);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onZonesLoaded(success);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			publishUpdate(progress);
		}
	}

	/**
	 * Orders cameras by name.
	 */
	private class CameraComparator implements Comparator<Camera> {
		@Override
		public int compare(Camera first, Camera second) {
			// Compares names ignoring case, so "alpha" sorts before "Beta".
			return first.getName().compareToIgnoreCase(second.getName());
		}
	}

	/**
	 * Orders zones by name.
	 */
	private class ZoneComparator implements Comparator<ListItem> {
		@Override
		public int compare(ListItem first, ListItem second) {
			// Same case-insensitive name order as for cameras.
			return first.getName().compareToIgnoreCase(second.getName());
		}
	}

	/**
	 * Pages of the list view pager (zones, groups and, if shown, the locked
	 * recordings)
	 */
	class CamerasPagerAdapter extends PagerAdapter {

		/**
		 * Returns page views already present in the layout rather than creating them: page one,
		 * page two and, with the lock right, page three. Any other position looks up id 0.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			int pageId = R.id.page_one;
			if (showAll) {
				switch (position) {
					case 0:
						break;
					case 1:
						pageId = R.id.page_two;
						break;
					case 2:
						pageId = R.id.page_three;
						break;
					default:
						pageId = 0;
						break;
				}
			} else {
				switch (position) {
					case 0:
						break;
					case 1:
						pageId = R.id.page_two;
						break;
					default:
						pageId = 0;
						break;
				}
			}
			return rootView.findViewById(pageId);
		}

		/**
		 * Removes the page view from the pager.
		 */
		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public int getCount() {
			// Three pages with the lock right, otherwise two.
			return showAll ? 3 : 2;
		}
	}
}
