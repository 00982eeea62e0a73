/*
 * First step of the add-camera wizard: it offers automatic LAN discovery or manual entry, based on
 * the Wi-Fi state and account rights. onCreate stores the activity and reads whether PnP adding is
 * allowed. onCreateView inflates the layout and hides the manual-add controls. onResume calls
 * setupButtons every time, so the screen reflects the current Wi-Fi state, for example after the
 * user comes back from the system Wi-Fi picker. In demo data mode, both automatic actions show a
 * notice instead.
 */
package com.dalvarix.android.addcamera;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.settings.AddCameraFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

public class WifiEnableFragment extends CameraFragment {

	private FragmentTabsActivity tabsActivity;
	private View rootView;
	private TextView actionButton; 
	private TextView addManuallyButton;
	private TextView messageText;
	/**
	 * Starts true and stays true when the application or account info is unavailable in onCreate.
	 */
	private boolean pnpAllowed = true;

	/**
	 * Checks the current Wi-Fi connection, then sets the message color, the action button text and
	 * its listener to match.
	 */
	private void setupButtons() {
		ConnectivityManager connManager = (ConnectivityManager) tabsActivity.getSystemService(tabsActivity.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Configuración del botón ADD MANUALLY

		messageText.setText(getResources().getString(R.string.CameraWizard_AddCameraManuallyText));

		// Rights are checked at click time rather than cached; the add_manually view is hidden in
		// onCreateView.
		addManuallyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.ADD_MANUALLY_CAMERA_RIGHTS)) { 
					if (CameraManager.isTablet()) {
						((TaggedFragmentDialog)getParentFragment()).tag = "";
						((TaggedFragmentDialog)getParentFragment()).addFragment(AddCameraFragment.newUpdateInstance("addCamera", null, ""), "SettingsAddCamerasFragment");
					} else {
						((FragmentTabsActivity)getActivity()).addFragment(AddCameraFragment.newUpdateInstance("addCamera", null, ""), true);
					}
				} else {
					LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.Info), getString(R.string.message_enough_permission));
					loadingDialog.show(tabsActivity);
				}
			}
		});

		// Configuración del botón AUTOMATIC
		messageText.setText(getResources().getString(R.string.CameraWizard_AddCameraFromLANText));

		// Disconnected: red message, and the button invites the user to turn on Wi-Fi.
		if (!mWifi.isConnected()) {
			messageText.setTextColor(getResources().getColor(R.color.red));
			actionButton.setText(getResources().getString(R.string.enable_activate_wifi));

			actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Demo data mode cannot open system settings, so it shows a notice instead.
					if (((CameraManager)getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
						// Opens the system Wi-Fi picker; returning from it triggers onResume, so
						// the buttons are rebuilt for the new state.
						startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
					} else {
						LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message));
						loadingDialog.show(tabsActivity);	
					}
				}
			});
		} else {
			// Connected: green message, and the button starts the scan wizard.
			messageText.setTextColor(getResources().getColor(R.color.cm_green));
			actionButton.setText(getResources().getString(R.string.start_wizard));

			actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (((CameraManager)getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
						// Uses the PnP right read in onCreate.
						if (pnpAllowed) {
							if (CameraManager.isTablet()) {
								((TaggedFragmentDialog)getParentFragment()).addFragment(new CameraScanFragment(), "CameraSnifferFragment");
							} else {
								tabsActivity.addFragment(new CameraScanFragment(), true);
							}
						} else {
							LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.Info), getString(R.string.message_enough_permission));
							loadingDialog.show(tabsActivity);
						}
					} else {
						LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message));
						loadingDialog.show(tabsActivity);
					}
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.wifi_enable_scan, container, false);		
		rootView.findViewById(R.id.search_button).setVisibility(View.GONE);		

		if(!CameraManager.isTablet()) {			
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((FragmentTabsActivity) getActivity()).openDrawer();
				}
			});

		} else {		
			// Tablets hide the menu button and show the wizard logo.
			rootView.findViewById(R.id.top_bar_hamburger_button).setVisibility(View.GONE);
			rootView.findViewById(R.id.logo_wizard).setVisibility(View.VISIBLE);		

		}

		actionButton  = (TextView) rootView.findViewById(R.id.ok);
		messageText = (TextView) rootView.findViewById(R.id.message);
		addManuallyButton = (TextView) rootView.findViewById(R.id.add_manually);
		// Manual entry is hidden on this screen.
		rootView.findViewById(R.id.subtitle_add_manually).setVisibility(View.GONE);
		rootView.findViewById(R.id.add_manually).setVisibility(View.GONE);


		return rootView;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabsActivity = (FragmentTabsActivity)getActivity();
		// Clears the parent dialog's tag on tablets, which assumes the parent is a
		// TaggedFragmentDialog.
		if (CameraManager.isTablet()){
			((TaggedFragmentDialog)getParentFragment()).tag = "";
		}

		// Overwrites the default only when account info is available.
		if ((CameraManager)getActivity().getApplication() != null) {
			if (((CameraManager)getActivity().getApplication()).getAccountInfo() != null) {
				pnpAllowed = ((CameraManager)getActivity().getApplication()).getAccountInfo().getAccountRights().hasRight(UserRight.ADD_PNP_CAMERA_RIGHTS);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports this screen view to analytics.
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd","WifiEnableSettings");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		setupButtons();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
