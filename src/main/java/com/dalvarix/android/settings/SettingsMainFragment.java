/*
 * Builds the settings menu with four entries (general, cameras, locations, groups) and routes
 * taps. Phones push the chosen screen onto the activity's stack; tablets show it in a right-hand
 * child container and highlight the entry. createForLocations and createForGroups set static flags
 * that onCreateView later consumes: the groups flag only on phones, the locations flag only on
 * tablets. Otherwise the tablet pane follows a camera passed as "extra_camera", then any child
 * already shown, then general.
 */
package com.dalvarix.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.addcamera.WifiEnableFragment;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.ui.LoadingDialog;

public class SettingsMainFragment extends CameraFragment {
	private View rootView;
	/**
	 * Static, so every instance shares it. Set by createForGroups and cleared only when a phone
	 * view is built.
	 */
	public static boolean showGroupsPending = false;
	/**
	 * Static and shared. Set by createForLocations and cleared only when a tablet view is built.
	 */
	public static boolean showLocationsPending = false;
	/**
	 * Camera from the "extra_camera" argument; when non-null, tablets open the cameras screen
	 * first.
	 */
	private Camera selectedCamera;
	private RelativeLayout generalItem;
	private RelativeLayout camerasItem;
	private RelativeLayout locationsItem;
	private RelativeLayout groupsItem;

	public static SettingsMainFragment createForLocations() {
		SettingsMainFragment fragment = new SettingsMainFragment();

		showLocationsPending = true;
		return fragment;
	}

	public static SettingsMainFragment createForGroups() {
		SettingsMainFragment fragment = new SettingsMainFragment();

		showGroupsPending = true;
		return fragment;
	}

	/**
	 * Called before marking one entry, so at most one of the four appears selected.
	 */
	private void clearSelection() {
		generalItem.setSelected(false);
		camerasItem.setSelected(false);
		locationsItem.setSelected(false);
		groupsItem.setSelected(false);
	}

	private void highlightFor(RelativeLayout item) {
		clearSelection();
		item.setSelected(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tablet and phone use different layouts. The tablet also selects the settings item in the
		// activity menu, which requires a FragmentTabsActivity host.
		if (CameraManager.isTablet()) {
			rootView = inflater.inflate(com.prosegur.android.R.layout.settings_main_tablet, container, false);

			((FragmentTabsActivity) getActivity()).selectMenuItem(com.prosegur.android.R.id.item_menu_settings);
		} else {
			rootView = inflater.inflate(com.prosegur.android.R.layout.settings_main, container, false);

			rootView.findViewById(com.prosegur.android.R.id.search_button).setVisibility(View.GONE);
			
			setupHamburgerButton(rootView);
		}

		// Either add right enables the add button. Demo mode shows a not-available dialog;
		// otherwise phones push WifiEnableFragment and tablets show a TaggedFragmentDialog.
		if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_PNP_CAMERA_RIGHTS)
				|| getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_MANUALLY_CAMERA_RIGHTS)) {

			rootView.findViewById(com.prosegur.android.R.id.add_camera_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

                            if(!CameraManager.isTablet()) {
                                if(((CameraManager) (getActivity().getApplication())).dataMode != CameraListType.DEMO_CAMERAS) {
                                    ((FragmentTabsActivity) getActivity()).addFragment(new WifiEnableFragment(), true);
                                }else {
                                    LoadingDialog dialog = new LoadingDialog(
                                            getString(com.prosegur.android.R.string.demo_message_title),
                                            getString(com.prosegur.android.R.string.Alert_FeatureNotAvailable_Message));
                                    dialog.show(rootView.getContext());
                                }
                            }else {
                                if(((CameraManager) (getActivity().getApplication())).dataMode != CameraListType.DEMO_CAMERAS) {
                                    final TaggedFragmentDialog dialog = new TaggedFragmentDialog();
                                    dialog.show(((FragmentTabsActivity) getActivity()).getSupportFragmentManager(), "dialog_container");
                                }else {
                                    LoadingDialog dialog = new LoadingDialog(
                                            getString(com.prosegur.android.R.string.demo_message_title),
                                            getString(com.prosegur.android.R.string.Alert_FeatureNotAvailable_Message));
                                    dialog.show(rootView.getContext());
                                }
                            }
						}
					});
		} else {
			rootView.findViewById(com.prosegur.android.R.id.add_camera_button).setVisibility(View.GONE);
		}

		// Branded builds hide the bottom text, and tablets also show the logo in place of the
		// panel.
		if (getResources().getBoolean(com.prosegur.android.R.bool.isbranding)) {

			rootView.findViewById(com.prosegur.android.R.id.setting_bottom_text_layout).setVisibility(View.GONE);
			
			if (CameraManager.isTablet()) {
				rootView.findViewById(com.prosegur.android.R.id.tablet_settings_logo).setVisibility(View.VISIBLE);
				rootView.findViewById(com.prosegur.android.R.id.tablet_settings_cm_panel).setVisibility(View.GONE);
			}

		}

		generalItem = (RelativeLayout) rootView.findViewById(com.prosegur.android.R.id.settings_list_general);
		camerasItem = (RelativeLayout) rootView.findViewById(com.prosegur.android.R.id.settings_list_cameras);
		locationsItem = (RelativeLayout) rootView.findViewById(com.prosegur.android.R.id.settings_list_locations);
		groupsItem = (RelativeLayout) rootView.findViewById(com.prosegur.android.R.id.settings_list_groups);

		// General is highlighted on tablets when the view is built, unless another screen is shown below.
		if (CameraManager.isTablet()) {
			generalItem.setSelected(true);
		}

		// Each listener holds one fragment made when the view is built, so repeated taps on an
		// entry reuse that same instance.
		class ItemClickListener implements View.OnClickListener {
			private final CameraFragment fragment;

			public ItemClickListener(CameraFragment camera) {
				this.fragment = camera;
			}

			@Override
			public void onClick(View v) {
				if (!CameraManager.isTablet()) {
					if (getActivity() instanceof FragmentTabsActivity) {
						FragmentTabsActivity activity = (FragmentTabsActivity) getActivity();
						activity.addFragment(fragment, true);
					}
				} else {
					// On tablets the detail pane is replaced and only the tapped entry stays
					// highlighted.
					showDetail(fragment);
					clearSelection();
					v.setSelected(true);
				}
			}
		}

		generalItem.setOnClickListener(new ItemClickListener(new SettingsGeneralFragment()));
		camerasItem.setOnClickListener(new ItemClickListener(new SettingsCamerasFragment()));
		locationsItem.setOnClickListener(new ItemClickListener(new SettingsFolderFragment()));
		groupsItem.setOnClickListener(new ItemClickListener(new SettingsCamerasFragment2()));

		((TextView) generalItem.findViewById(com.prosegur.android.R.id.title_main_settings)).setText(com.prosegur.android.R.string.general_camera_settings);
		((ImageView)generalItem.findViewById(com.prosegur.android.R.id.image_main_setting)).setImageResource(com.prosegur.android.R.drawable.settings_general);

		((TextView) camerasItem.findViewById(com.prosegur.android.R.id.title_main_settings)).setText(com.prosegur.android.R.string.Title_SettingsCameras);
		((ImageView)camerasItem.findViewById(com.prosegur.android.R.id.image_main_setting)).setImageResource(com.prosegur.android.R.drawable.settings_cameras);

		((TextView) locationsItem.findViewById(com.prosegur.android.R.id.title_main_settings)).setText(com.prosegur.android.R.string.LiveStreamViewController_Zones);
		((ImageView)locationsItem.findViewById(com.prosegur.android.R.id.image_main_setting)).setImageResource(com.prosegur.android.R.drawable.settings_locations);

		((TextView) groupsItem.findViewById(com.prosegur.android.R.id.title_main_settings)).setText(com.prosegur.android.R.string.Title_SettingsCameraGroups);
		((ImageView)groupsItem.findViewById(com.prosegur.android.R.id.image_main_setting)).setImageResource(com.prosegur.android.R.drawable.group_icon);

		// Each pending flag is reset before acting, so it takes effect once. On phones a pending
		// groups request pushes the groups screen as soon as the menu is built.
		if (!CameraManager.isTablet()) {
			if (showGroupsPending) {
				showGroupsPending = false;
				if (getActivity() instanceof FragmentTabsActivity) {
					FragmentTabsActivity activity = (FragmentTabsActivity) getActivity();
					activity.addFragment(new SettingsCamerasFragment2(), true);
				}
			}
		} else {
			if (showLocationsPending) {
				showLocationsPending = false;
				showDetail(new SettingsFolderFragment());
				highlightFor(locationsItem);
			} else if (selectedCamera != null) {
				showDetail(new SettingsCamerasFragment());
				highlightFor(camerasItem);
			} else if (getChildFragmentManager().findFragmentById(com.prosegur.android.R.id.fragments_container_right_settings) == null) {
				showDetail(new SettingsGeneralFragment());
			} else {
				Object shown = getChildFragmentManager().findFragmentById(com.prosegur.android.R.id.fragments_container_right_settings);
				highlightFor(shown instanceof SettingsFolderFragment ? locationsItem
						: shown instanceof SettingsCamerasFragment2 ? groupsItem
						: shown instanceof SettingsCamerasFragment ? camerasItem : generalItem);
			}
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// Instances made by the factory methods carry no arguments, so this leaves no selected
		// camera.
		if (args != null) {
			selectedCamera = args.getParcelable("extra_camera");
		} else {
			selectedCamera = null;
		}
	}

	/**
	 * Does nothing when the inflated layout has no right-hand container. Otherwise it clears the
	 * activity's menu items with buildMenuItems(null) and replaces the child there. The
	 * transaction commit is asynchronous, so the new child is not yet findable right after this
	 * call.
	 */
	public void showDetail(CameraFragment fragment) {
		View detailContainer = rootView.findViewById(com.prosegur.android.R.id.fragments_container_right_settings);

		if (detailContainer != null) {
			((FragmentTabsActivity) rootView.getContext()).buildMenuItems(null);

			getChildFragmentManager().beginTransaction().replace(com.prosegur.android.R.id.fragments_container_right_settings, fragment).commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view named "SettingsFragment" each time the fragment starts.
		EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
		tracker.set("&cd", "SettingsFragment");
		tracker.send(MapBuilder.createAppView().build());
	}

}
