/*
 * Acts as the main screen after sign-in. It builds either a phone layout with a slide-out drawer
 * menu or a tablet layout with a fixed side menu, then picks the first content fragment from the
 * stored landing-page preference. Content fragments are swapped in and out of one container
 * through a shared back stack. Back presses pass in turn through the drawer, an optional
 * registered listener, the back stack and finally a two-press exit. Logout races a server call
 * against a timer, and a static flag makes sure only one of them finishes the session. The static
 * currentTab is shared by every part of the screen that picks which camera list to show.
 */
package com.dalvarix.android.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.dashboard.DashboardFragment;
import com.dalvarix.android.dialog.FeatureAnnouncementDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.camerafragments.CameraPagerFragment;
import com.dalvarix.android.camerafragments.LockRecordingsFragment;
import com.dalvarix.android.cameras.tablet.CamerasTabletFragment;
import com.dalvarix.android.menu.MainMenuFragment;
import com.dalvarix.android.support.BrandedSupportFragment;
import com.dalvarix.android.support.TabletSupportFragment;
import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.EventRecordingInfo;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.ViewSettings;
import com.dalvarix.android.model.account.ClvrOptions;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.settings.SettingsMainFragment;
import com.dalvarix.android.landing.LandingPage;
import com.dalvarix.android.utilities.CameraLoader;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.OrientationHelper;
import com.dalvarix.android.utilities.PermissionManager;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentTabsActivity extends FragmentActivity {

	/**
	 * Lets a fragment claim back presses; onBackPressed asks it only after the drawer is found
	 * closed, and a true return stops any further handling.
	 */
	public interface BackPressListener {
		
		boolean consumeBackPress();
		
	}
	
	/**
	 * Holds a tab's key, time and title; the title is fixed at construction while the key and time
	 * can be changed later.
	 */
	public static class TabItem{
		private long tabKey;
		private long tabTime;

		private String tabTitle;

		public TabItem(long in_tabKey, long in_tabTime, String in_tabTitle) {
			tabKey = in_tabKey;
			tabTitle = in_tabTitle;
			tabTime = in_tabTime;
		}

		public long getTabKey() {
			return tabKey;
		}

		public void setTabKey(long in_tabKey) {
			tabKey = in_tabKey;
		}
		
		public String getTabTitle() {
			return tabTitle;
		}

		public void setTabTime(long in_tabTime) {
			tabTime = in_tabTime;
		}
		
		public long getTabTime() {
			return tabTime;
		}
	}

	/**
	 * Process-wide flag that onCreate sets to true; other classes read and change it through
	 * isActive and setActive.
	 */
	private static boolean sActive = true;

	public static void setActive(boolean in_active) {
		sActive = in_active;
	}

	public static boolean isActive() {
		return sActive;
	}

	protected CameraManager cameraApp;

	public DrawerLayout drawerLayout;

	public ViewPager viewPager;

	public ArrayList<TabItem> tabs;

	/**
	 * Built in onCreate from the content-provider authority string resource plus "/cameras"; it is
	 * static, so every instance shares the last value.
	 */
	public static Uri cameraUri;

	/**
	 * Static, so it outlives any single activity instance; onCreate resets it to DEMO_CAMERAS or
	 * LIVE_CAMERAS, menu clicks and the landing page change it, and clearSessionData sets it to
	 * NONE.
	 */
	public static CameraListType currentTab = CameraListType.LIVE_CAMERAS;

	public ArrayList<ListItem> cameraItems, filteredCameraItems;

	public Camera selectedGroup;

	public String pendingType;

	public LockRecordingsFragment cameraFilter;

	public Parcelable savedListState;

	public Parcelable savedPagerState;

	public Context context;

	/**
	 * Checked by openDrawer; only lockDrawer and unlockDrawer change it, and only when a drawer
	 * layout exists.
	 */
	private boolean drawerLocked = false;

	private FragmentTabsActivity.BackPressListener backPressListener;
	
	/**
	 * True for two seconds after the first back press on the root screen; a second press in that
	 * window exits.
	 */
	private boolean exitPending = false;

	/**
	 * Loaded in onResume from the application's expanded-zone, group, lock-group and lock-child
	 * maps and written back in onStop, so any change made in between is persisted.
	 */
	public Map<Long, Boolean> cameraLiveStates;
	public Map<Long, Boolean> cameraRecordStates;
	public Map<Long, Boolean> cameraAudioStates;
	public Map<Long, Boolean> cameraPtzStates;

	public boolean showTiles = true;

	private PermissionManager menuController;

	/**
	 * Static guard shared by the two logout paths, so session clearing and navigation to login run
	 * once per logout.
	 */
	public static boolean logoutInProgress = false;

	/**
	 * Filled only in the tablet branch of onCreate, so selectMenuItem depends on the tablet
	 * layout.
	 */
	public ArrayList<Integer> menuItemIds;

	public void setBackPressListener(final FragmentTabsActivity.BackPressListener in_backPressListener) {
		backPressListener = in_backPressListener;
	}
	
	/**
	 * Shows the announcement only when the application reports busy and the info is not yet seen;
	 * it marks it seen before showing, so later calls skip it.
	 */
	private void showFeatureInfo() {

		Log.i("FEATURE INFO", String.format("showFeatureInfoOnLogin: %b %b", cameraApp.isBusy(), cameraApp.isFeatureInfoSeen()));
		
		if (cameraApp.isBusy() && !cameraApp.isFeatureInfoSeen()) {

			cameraApp.setFeatureInfoSeen(true);

			Dialog dialog = new FeatureAnnouncementDialog(context, getResources().getString(
					R.string.LSU_not_supported_title), getResources().getString(R.string.LSU_not_supported_info));
			dialog.getWindow().getAttributes().windowAnimations = R.style.ShowDialogAnimation;
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			// On tablets, copies the shown dialog's window attributes and stretches width and
			// height to MATCH_PARENT.
			if (CameraManager.isTablet()) {
				WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
				Window dialogWindow = dialog.getWindow();
				layoutParams.copyFrom(dialogWindow.getAttributes());
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				dialogWindow.setAttributes(layoutParams);
			}

		}

	}

	/**
	 * Replaces the container's fragment using enter, exit, pop-enter and pop-exit animations in
	 * that order; with in_addToBackStack, a later back press reaches super.onBackPressed and
	 * restores the previous fragment.
	 */
	public void showFragment(final CameraFragment in_fragment, final boolean in_addToBackStack) {

		FragmentTransaction transition = getSupportFragmentManager().beginTransaction();

		transition.setCustomAnimations(R.anim.slide_to_right_to_left, R.anim.alpha_out, R.anim.alpha_in, R.anim.slide_to_left_to_right);

		transition.replace(R.id.fragments_container, in_fragment);
		transition.setTransition(FragmentTransaction.TRANSIT_NONE);

		if (in_addToBackStack) {
			transition.addToBackStack((String) null);
		}

		transition.commit();

	}

	/**
	 * Sets the drawer width to the screen width minus the top bar height, e.g. 1080 px minus 144
	 * px gives 936 px; it edits the view's existing LayoutParams object in place.
	 */
	private void adjustDrawerWidth() {
		FrameLayout myLayout = (FrameLayout) findViewById(R.id.left_drawer);
		ViewGroup.LayoutParams layoutParams = myLayout.getLayoutParams();
		int top_bar = getResources().getDimensionPixelSize(R.dimen.height_top_bar);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		layoutParams.width = metrics.widthPixels - top_bar;
	}

	/**
	 * Asks the server for account options using a copy of the user parameters. The daily digest is
	 * shown only on status 200 with heat map or people counting enabled; any other status, or any
	 * error, turns it off.
	 */
	private void fetchCameraOptions() {

		HashMap params = new HashMap(cameraApp.getUserParams());

		new ServerCallTask(context, "api/account/", "getClvrOptionsCamerasInfo", params, null).setResponseListener(new ServerCallTask.ResponseListener() {
			@Override
			public void onResponse(final Response in_response, final ResponseStatus in_status) {

				if (in_status.getCode() == 200) {

					ClvrOptions response = new ClvrOptions(in_status.asElement());
					
					boolean showDailyDigest = response.isHeatMapOrPeopleCountingEnabled();
					
					cameraApp.setShowDailyDigest(showDailyDigest);
					
				}
				else {
					cameraApp.setShowDailyDigest(false);
				}

			}
		}).setErrorHandler(new ServerCallTask.ErrorHandler() {
			@Override
			public boolean handle(final ResponseStatus in_error) {
				cameraApp.setShowDailyDigest(false);
				// Returning true reports the error as dealt with.
				return true;
			}
		}).execute();

	}

	/**
	 * Wipes the login state in order: user, server session, stored audio volumes, the camera
	 * service cache, and the saved email and password (set to empty strings). It then cancels
	 * every notification, empties cameraItems and sets the tab to NONE. cameraItems must already
	 * exist, which onCreate guarantees.
	 */
	private void clearSessionData() {

		cameraApp.saveUser(null);
		cameraApp.logout();
		cameraApp.saveCameraVolumeAudio(null, cameraApp.getSessionInfo());
		CamerasService.resetCache();
		cameraApp.getEditor().putString("currentEmail", "").putString("currentPassword", "").commit();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		cameraItems.clear();

		currentTab = CameraListType.NONE;

	}

	/**
	 * Phones get the paging list fragment and tablets the tablet list fragment, both for the same
	 * list type.
	 */
	public CameraListFragment createListFragment(final CameraListType in_listType) {
		CameraListFragment fragment;

		if (!CameraManager.isTablet()) {
			fragment = CameraPagerFragment.newInstance(in_listType);
		}
		else {
			fragment = CamerasTabletFragment.newInstance(in_listType);
		}

		return fragment;
	}

	/**
	 * Returns string resource ids in display order. A null camera gets a fixed three-item menu. On
	 * tablets a PTZ right adds either the combined presets-and-360 entry or plain presets. On
	 * phones each entry is added on its own; e.g. a camera with pan-tilt and events but no zoom or
	 * 360, for a user holding PTZ and footage rights, gives controls, PTZ controls, recordings,
	 * last events, presets.
	 */
	public ArrayList<Integer> buildMenuItems(final Camera camera) {

		ArrayList<Integer> menuItems = new ArrayList<Integer>();

		if (camera == null) {
			menuItems.add((int) R.string.live_cam_controls);
			menuItems.add((int) R.string.live_cam_recordings);
			menuItems.add((int) R.string.live_cam_presets);
			return menuItems;
		}

		if (CameraManager.isTablet()) {

			menuItems.add((int) R.string.live_cam_controls);

			// Tablets always get some recordings entry; the richer recordings-and-events entry
			// needs events support plus footage rights or demo mode.
			if (camera.supportsEvents() && (cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) || cameraApp.dataMode == CameraListType.DEMO_CAMERAS)) {
				menuItems.add((int) R.string.recordings_and_events_title);
			}
			else {
				menuItems.add((int) R.string.live_cam_recordings);
			}

			if (cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
				// The 360 test is an exact, case-sensitive match on "yes".
				if (camera.getSupports360().equals("yes")) {
					menuItems.add((int) R.string.live_cam_presets_and_three_sixty);
				}
				else if (camera.supportsPanTilt()) {
					menuItems.add((int) R.string.live_cam_presets);
				}
			}

		}
		else {

			menuItems.add((int) R.string.live_cam_controls);

			if ((camera.supportsPanTilt() || camera.supportsZoom()) && cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
				menuItems.add((int) R.string.capital_ptz_controls_title);
			}

			if (cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) || cameraApp.dataMode == CameraListType.DEMO_CAMERAS) {
				menuItems.add((int) R.string.live_cam_recordings);
			}

			if (camera.supportsEvents()) {
				if (cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) || cameraApp.dataMode == CameraListType.DEMO_CAMERAS) {
					menuItems.add((int) R.string.last_events_dahua_cameras);
				}
			}

			if (camera.supportsPanTilt() && cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
				menuItems.add((int) R.string.live_cam_presets);
			}

			if (camera.getSupports360().equals("yes") && cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
				menuItems.add((int) R.string.live_cam_view_modes);
			}

		}

		return menuItems;
	}

	/**
	 * Builds zones first, then cameras, from the given trees; both trees must contain the
	 * "Cameras" and "Zones" children because the found nodes are used without checks.
	 */
	public void loadCameraLists(final TreeNode camerasTreeNode, final TreeNode zonesTreeNode) {

		if (cameraItems == null) {
			cameraItems = new ArrayList<ListItem>();
		}
		else {
			cameraItems.clear();
		}

		TreeNode gruupNodeTree = camerasTreeNode.findChild("Cameras");

		TreeNode props = zonesTreeNode.findChild("Zones");

		cameraItems.addAll(ListItem.createItems(props.findChildren("Zone")));

		cameraItems.addAll(ListItem.createItems(gruupNodeTree.findChildren("Camera")));

		cameraApp.saveCameras(cameraItems);

		// After saving, the field is replaced by a fresh copy of what the application now returns,
		// not the list just built.
		cameraItems = new ArrayList<ListItem>(cameraApp.getCameras());

	}

	/**
	 * Empties the current list object before swapping in a copy, so anyone still holding the list
	 * returned by getCameraList sees it emptied.
	 */
	public void setCameraList(final ArrayList<AlarmEventData> in_cameraItems) {

		cameras.clear();
		cameras = new ArrayList<AlarmEventData>(in_cameraItems);

	}

	public void selectMenuItem(final int in_menuItem) {

		for (int i = 0; i < menuItemIds.size(); i++) {

			// The Integer from the list is unboxed here, so ids are compared by value; exactly the
			// matching view ends up selected.
			if (menuItemIds.get(i) == in_menuItem) {
				findViewById(menuItemIds.get(i)).setSelected(true);
			}
			else {
				findViewById(menuItemIds.get(i)).setSelected(false);
			}

		}

	}

	/**
	 * Like showFragment but without animations, and it tags the fragment with its id as text.
	 */
	public void addFragment(final CameraFragment in_fragment, final boolean isBackStack) {

		FragmentTransaction transition = getSupportFragmentManager().beginTransaction();

		transition.replace(R.id.fragments_container, in_fragment, String.valueOf(in_fragment.getId()));
		transition.setTransition(FragmentTransaction.TRANSIT_NONE);

		if (isBackStack) {
			transition.addToBackStack((String) null);
		}

		transition.commit();

	}

	/**
	 * On a touch-down outside the focused text field's visible area, it drops focus and hides the
	 * keyboard. The event is still passed to super so the touched view gets it.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent in_ev) {

		if (in_ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) in_ev.getRawX(), (int) in_ev.getRawY())) {
					v.clearFocus();
					CameraManager.hideKeyboard(this);
				}
			}
		}
		return super.dispatchTouchEvent(in_ev);
	}

	public PermissionManager getMenuController() {
		return menuController;
	}

	public boolean hasAudioAccess() {

		// Needs both the audio-support resource flag and either the audio right or demo mode.
		return cameraApp.getResources().getBoolean(R.bool.is_audio_supported) && (cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.AUDIO_RIGHTS) || cameraApp.dataMode == CameraListType.DEMO_CAMERAS);

	}

	public void unlockDrawer() {
		if (drawerLayout != null) {
			// Mode 0 is DrawerLayout's unlocked mode.
			drawerLayout.setDrawerLockMode(0);
			drawerLocked = false;
		}
	}

	public void lockDrawer() {
		if (drawerLayout != null) {
			// Mode 1 is DrawerLayout's locked-closed mode, which stops both swipes and openDrawer.
			drawerLayout.setDrawerLockMode(1);
			drawerLocked = true;
		}
	}

	public void setSensorOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public void openDrawer() {
		if (!drawerLocked) {
			if (drawerLayout != null) {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		}
	}

	public void saveTilesPreference() {

		// Uses the same key and per-user preferences as loadTilesPreference, whose default is
		// true.
		cameraApp.getUserEditor().putBoolean("ShouldShowTilesInListOfCameras", (showTiles)).commit();

	}

	public boolean loadTilesPreference() {

		return cameraApp.getUserPreferences().getBoolean("ShouldShowTilesInListOfCameras", true);

	}

	public void clearBackStack() {
		// pops the whole back stack, inclusive
		getSupportFragmentManager().popBackStack(null, 1);
	}

	/**
	 * Closes an open drawer first. Otherwise the listener gets a chance, then a non-empty back
	 * stack is popped. On the root screen, only a second press within two seconds lets super close
	 * the activity.
	 */
	@Override
	public void onBackPressed() {

		LogUtils.debug("onBackPressed - fragment tabs");
		
		if (isDrawerOpen()) {

			LogUtils.debug("menu was open, closing menu - fragment tabs");
			
			closeDrawer();

		}
		else {

			LogUtils.debug("menu drawer was not open, delegating... - fragment tabs");

			boolean handled = false;

			if (backPressListener != null) {
				
				LogUtils.debug("onBackPressed - fragment tabs - backpressedListener");
				
				handled = backPressListener.consumeBackPress();
			}
			
			if (!handled) {

				if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
					
					super.onBackPressed();
				}
				// last screen in the hierarchy, attempt twice exit...
				else {
					
					if (exitPending) {
						
						super.onBackPressed();						
						
					} 
					else {

						exitPending = true; 
						
						Toast.makeText(this, getResources().getString(R.string.go_out_message), Toast.LENGTH_SHORT).show();
						
						// The delayed runnable clears exitPending after 2000 ms, so a later single
						// press only shows the toast again.
						new Handler().postDelayed(
								
								new Runnable() {							
									
									@Override
									public void run() {
										exitPending = false;									
									}
								}, 
								
								2000 
								
								);
						
					}

				}

			}
		}

	}

	/**
	 * Alarm event list, created empty in onCreate and replaced by setCameraList.
	 */
	private ArrayList<AlarmEventData> cameras;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Window features must be requested before any content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		cameraApp = ((CameraManager) getApplication());

		menuController = new PermissionManager(this);

		// Either source of demo status forces both the tab and the data mode to demo.
		if (cameraApp.dataMode == CameraListType.DEMO_CAMERAS || cameraApp.getAccountInfo().isDemoAccount()) {
			currentTab = CameraListType.DEMO_CAMERAS;
			cameraApp.dataMode = CameraListType.DEMO_CAMERAS;
		}
		else {
			currentTab = CameraListType.LIVE_CAMERAS;
		}

		context = this;
		sActive = true;
		showFeatureInfo();

		cameraUri = Uri.parse("content://" + getResources().getString(R.string.content_provider_parameter) + "/cameras");

		Bundle extras = getIntent().getExtras();

		cameraItems = new ArrayList<ListItem>();

		showTiles = loadTilesPreference();

		String key = getIntent().getStringExtra("type");

		String camId = getIntent().getStringExtra("cam_id");

		String datetime = getIntent().getStringExtra("datetime");

		// When the intent carries "type", its extras "cam_id", "type" and "datetime" are written
		// into the session id, user name and password, and the application data is initialised.
		if (key != null) {

			LogUtils.error("Cam ID tabs: " + camId);

			cameraApp.setSessionId(camId);
			cameraApp.setUserName(key);
			cameraApp.setPassword(datetime);

			cameraApp.initData();

		}

		savedListState = null;

		savedPagerState = null;

		cameras = new ArrayList<AlarmEventData>();

		// Phones: drawer layout, width adjustment, and the main menu fragment in the left drawer.
		if (!CameraManager.isTablet()) {
			setContentView(R.layout.lateral_menu_layout);

			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			adjustDrawerWidth();

			getSupportFragmentManager().beginTransaction().add(R.id.left_drawer, new MainMenuFragment()).commit();
		}
		// case for tablets
		else {

			setContentView(R.layout.menu_lateral_tablet);

			// Side-menu ids in display order; support is listed only when not branded, footage
			// only with rights or demo.
			menuItemIds = new ArrayList<Integer>();

			menuItemIds.add(R.id.item_menu_dashboard);
			menuItemIds.add(R.id.item_menu_live);

			if (cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) || cameraApp.dataMode == CameraListType.DEMO_CAMERAS) {
				menuItemIds.add(R.id.item_menu_footage);
			}

			if (!getResources().getBoolean(R.bool.isbranding)) menuItemIds.add(R.id.item_menu_support);
			menuItemIds.add(R.id.item_menu_settings);
			menuItemIds.add(R.id.item_menu_logout);

			if (!getResources().getBoolean(R.bool.should_show_Panasonic_logo)) {
				findViewById(R.id.eagleeye_logo).setVisibility(View.GONE);
			}

			findViewById(R.id.item_menu_dashboard).setSelected(true);

			findViewById(R.id.item_menu_dashboard).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					clearBackStack();
					addFragment(new DashboardFragment(), false);

				}
			});

			findViewById(R.id.item_menu_live).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					clearBackStack();

					// Demo sessions keep showing demo cameras; all others switch the tab to live.
					if (currentTab != CameraListType.DEMO_CAMERAS) {
						currentTab = CameraListType.LIVE_CAMERAS;
						addFragment(createListFragment(CameraListType.LIVE_CAMERAS), false);
					}
					else {
						addFragment(createListFragment(CameraListType.DEMO_CAMERAS), false);
					}

				}
			});

			if (cameraApp.getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS) || cameraApp.dataMode == CameraListType.DEMO_CAMERAS) {

				findViewById(R.id.item_menu_footage).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						clearBackStack();
						currentTab = CameraListType.RECORDING_CAMERAS;
						addFragment(createListFragment(CameraListType.RECORDING_CAMERAS), false);

					}
				});

			}
			else {
				findViewById(R.id.item_menu_footage).setVisibility(View.GONE);
			}

			// An empty support URL hides the support item; otherwise the branding flag picks which
			// support fragment opens.
			if (getResources().getString(R.string.support_url).equals("")) {
				findViewById(R.id.item_menu_support).setVisibility(View.GONE);
			}
			else {

				if (!getResources().getBoolean(R.bool.isbranding)) {
					findViewById(R.id.item_menu_support).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {

							clearBackStack();
							addFragment(new TabletSupportFragment(), false);

						}
					});
				}
				else {

					findViewById(R.id.item_menu_support).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {

							clearBackStack();
							addFragment(new BrandedSupportFragment(), false);

						}
					});

				}

			}

			findViewById(R.id.item_menu_settings).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					clearBackStack();
					addFragment(new SettingsMainFragment(), false);

				}
			});

			// Clears the multiview setting and back stack and highlights logout before starting
			// the logout calls.
			findViewById(R.id.item_menu_logout).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					cameraApp.setMultiview((ViewSettings) null);

					clearBackStack();
					selectMenuItem(R.id.item_menu_logout);
					logout();

				}
			});

		}

		OrientationHelper.applyOrientation(this);

		this.tabs = new ArrayList<TabItem>();

		// The stored landing page defaults to the dashboard. The live page keeps demo mode when
		// active, and footage switches the tab to recordings.
		String landingPage = cameraApp.getUserPreferences().getString("landing_page", LandingPage.LANDING_PAGE_DASHBOARD.toString());

		CameraFragment initialFragment = null;

		switch (LandingPage.parse(landingPage)) {

			case LANDING_PAGE_DASHBOARD:
				initialFragment = new DashboardFragment();
				break;
			case LANDING_PAGE_LIVE:
				if (currentTab != CameraListType.DEMO_CAMERAS) {
					currentTab = CameraListType.LIVE_CAMERAS;
				}
				initialFragment = createListFragment(currentTab);
				break;
			case LANDING_PAGE_FOOTAGE:
				currentTab = CameraListType.RECORDING_CAMERAS;
				initialFragment = createListFragment(currentTab);
				break;
			default:
				break;
		}

		// Uses add rather than replace because the container is still empty at creation.
		getSupportFragmentManager().beginTransaction().add(R.id.fragments_container, initialFragment).commit();

		selectedGroup = null;

		pendingType = null;

		fetchCameraOptions();

		// Checks for inaccessible cameras once when the launching intent asks for it.
		Intent pendingIntent = getIntent();
		if (pendingIntent != null) {
			boolean pendingCheck = pendingIntent.getBooleanExtra("CHECK_INACCESSIBLE_CAMERAS", false);
			if (pendingCheck) {
				CameraLoader.loadCameras((CameraManager) this.getApplication(), this);
				// Removing the extra stops later reads of this intent from repeating the check.
				pendingIntent.removeExtra("CHECK_INACCESSIBLE_CAMERAS");
			}
		}
	}

	/**
	 * Saves the tiles choice, clears event recording info and resets the saved pager position to
	 * 0. In demo mode it wipes the session, then marks the application closed.
	 */
	@Override
	protected void onDestroy() {

		saveTilesPreference();
		cameraApp.saveEventRecordingInfo((EventRecordingInfo) null);
		cameraApp.getEditor().putInt("view_pager_last_state", 0).commit();

		if (((CameraManager) getApplication()).dataMode == CameraListType.DEMO_CAMERAS) {
			clearSessionData();
		}

		cameraApp.setApplicationClosed(true);

		super.onDestroy();
	}

	/**
	 * The menu key toggles the drawer on phones and is reported as handled on tablets too, where
	 * it does nothing; other keys go to super.
	 */
	@Override
	public boolean onKeyDown(final int in_keyCode, final KeyEvent in_event) {

		boolean handled = true;

		switch (in_keyCode) {

			case KeyEvent.KEYCODE_MENU:

				if (!CameraManager.isTablet()) {
					if (isDrawerOpen()) {
						closeDrawer();
					}
					else {
						openDrawer();
					}
				}

				break;

			default:
				handled = super.onKeyDown(in_keyCode, in_event);
		}

		return handled;

	}

	/**
	 * Reloads the four state maps, then for logged-in users resets isOffline to false and sends a
	 * current-time request whose listener sets isOffline to true when the status has no error.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		this.cameraLiveStates = cameraApp.getExpandedZones();
		this.cameraRecordStates = cameraApp.getExpandedGroups();
		this.cameraAudioStates = cameraApp.getExpandedLockGroups();
		this.cameraPtzStates = cameraApp.getExpandedLockChilds();

		if (cameraApp.isLoggedIn()) {
			cameraApp.isOffline = false;

			new ServerCallTask(this, "api/account/", "getCurrentTime", cameraApp.getUserParams(), null).setResponseListener(new ServerCallTask.ResponseListener() {
				@Override
				public void onResponse(Response in_response, final ResponseStatus in_status) {

					if (!in_status.hasError()) cameraApp.isOffline = true;
				}
			}).execute();

		}

	}

	@Override
	protected void onSaveInstanceState(final Bundle in_outState) {
		super.onSaveInstanceState(in_outState);

	}

	/**
	 * Starts analytics tracking and marks the application open, undoing the closed mark set in
	 * onDestroy.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		com.google.analytics.tracking.android.EasyTracker.getInstance((Context) this).activityStart(this);

		cameraApp.setApplicationClosed(false);

	}

	/**
	 * Stops analytics and writes the four state maps back to the application.
	 */
	@Override
	public void onStop() {
		
		super.onStop();
		
		com.google.analytics.tracking.android.EasyTracker.getInstance((Context) this).activityStop(this);

		cameraApp.saveExpandedZones(cameraLiveStates);
		cameraApp.saveExpandedGroups(cameraRecordStates);
		cameraApp.saveExpandedLockGroups(cameraAudioStates);
		cameraApp.saveExpandedLockChilds(cameraPtzStates);

	}

	/**
	 * Two paths can end the session: the server response and a 2500 ms timer. Whichever runs first
	 * sets the guard, clears data, opens login in a fresh task and finishes. E.g. a reply at 800
	 * ms does the work, and the timer then finds the guard set. The error handler only clears
	 * data, leaving navigation to the timer.
	 */
	public void logout() {

		// Reset so a guard left over from an earlier logout does not block both paths.
		logoutInProgress = false;

		new ServerCallTask(context, "api/user/", "logout", cameraApp.getUserParams(), getString(R.string.pd_logging_out)).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
			@Override
			public void onResponse(final Response in_response, final ResponseStatus in_status) {

				if (!logoutInProgress) {
					logoutInProgress = true;
					clearSessionData();
					startActivity(new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
					FragmentTabsActivity.this.finish();
				}

			}
		}).setErrorHandler(new ServerCallTask.ErrorHandler() {
			@Override
			public boolean handle(final ResponseStatus in_error) {

				clearSessionData();
				return true;
			}
		}).execute();

		final Handler handler = new Handler();
		
		Runnable r = new Runnable() {
			public void run() {
				if (!logoutInProgress) {
					logoutInProgress = true;
					clearSessionData();
					startActivity(new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
					FragmentTabsActivity.this.finish();
				}
			}
		};

		handler.postDelayed(r, 2500);

	}

	/**
	 * Always false on tablets, because drawerLayout is only assigned in the phone branch of
	 * onCreate.
	 */
	public boolean isDrawerOpen() {
		return (drawerLayout == null) ? false : drawerLayout.isDrawerOpen(Gravity.LEFT);

	}

	public void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}

	}

	public void toggleMenu() {
		if (isDrawerOpen()) closeDrawer(); else openDrawer();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<AlarmEventData> getCameraList() {
		return cameras;
	}

}
