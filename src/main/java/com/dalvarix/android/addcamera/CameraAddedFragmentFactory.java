/*
 * Shows the last wizard screen after a camera has been added. onCreate copies the DeviceInfo,
 * name, folder and camera id from the arguments built by createArguments into fields, resets the
 * CamerasService cache and starts that service for live cameras. onCreateView then fills the name
 * and folder labels from those fields, loads a server snapshot from buildSnapshotUrl, and asks the
 * server whether to show the wireless settings link. The links restart the scan, open wifi
 * settings, or clear the back stack and show the live cameras list. On tablets they act through
 * the parent TaggedFragmentDialog, and on phones through the FragmentTabsActivity, so onCreate
 * must have run before any view or click code reads the fields.
 */
package com.dalvarix.android.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvalin.core.DeviceInfo;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.account.SessionInfo;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.views.WebImageView;
import com.prosegur.android.R;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Each piece of wizard state lives in a field filled once in onCreate; the views and click
 * handlers only read these fields.
 */
public class CameraAddedFragmentFactory extends CameraFragment {

	private TextView cameraNameView;
	private TextView folderNameView;
	private TextView addCameraView;
	private TextView goToLiveView;
	private TextView goToLiveListView;
	private TextView wirelessSettingsView;
	private ProgressBar progressBar;
	private FragmentTabsActivity activity;
	private View rootView;

	private DeviceInfo cameraDevice;
	private String brand = "";
	private String model = "";
	private String serialNumber = "";
	private String address = "";
	private String port = "";
	private String cameraName = "";
	private String folderName = "";
	private String cameraId = "";
	/**
	 * Filled from the getCamera response in checkWirelessEnabled; only the exact value "yes" shows
	 * the wireless settings link.
	 */
	private String wirelessEnabled = "";

	/**
	 * Arguments go through createArguments so that onCreate finds them under the same keys.
	 */
	public static CameraAddedFragmentFactory newInstance(DeviceInfo cameraDevice,
                                                         String cameraName, String folder, String id_camera) {
		CameraAddedFragmentFactory f = new CameraAddedFragmentFactory();
		Bundle args = createArguments(cameraDevice, cameraName, folder,
				id_camera);
		f.setArguments(args);
		return f;
	}

	/**
	 * These four keys are read back in onCreate; a key renamed here but not there leaves the
	 * matching value null, and a missing device makes onCreate throw when it reads
	 * cameraDevice.brand.
	 */
	public static Bundle createArguments(DeviceInfo cameraDevice,
			String cameraName, String folder, String id_camera) {
		Bundle args = new Bundle();
		args.putParcelable("cameraSelected", cameraDevice);
		args.putString("name_camera", cameraName);
		args.putString("folder", folder);
		args.putString("id_camera", id_camera);
		return args;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.camera_added_scan, container,
				false);

		// Phones get a drawer button, while tablets run inside a dialog, so there the button is
		// hidden and the wizard logo is shown in its place.
		if (!CameraManager.isTablet()) {
			hamburgerButton = (ImageView) rootView
					.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FragmentTabsActivity) getActivity()).openDrawer();
				}
			});
		} else {
			rootView.findViewById(R.id.top_bar_hamburger_button).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.logo_wizard)
					.setVisibility(View.VISIBLE);
		}

		// The success text is a format string that takes the app name as its argument.
		TextView message = (TextView) rootView.findViewById(R.id.subtitle2);
		message.setText(getResources().getString(
				R.string.CameraWizard_SuccessfulFinish, 
				getResources().getString(R.string.app_name)));

		cameraNameView = (TextView) rootView.findViewById(R.id.informationNameCam);
		folderNameView = (TextView) rootView
				.findViewById(R.id.informationFolderName);

		// Both values were set in onCreate from the arguments, so the labels show what was passed
		// to newInstance.
		cameraNameView.setText(cameraName);
		folderNameView.setText(folderName);


		addCameraView = (TextView) rootView.findViewById(R.id.add_new_camera);
		addCameraView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a tablet a new scan screen is pushed into the same dialog; on a phone the
				// back stack is emptied and the scan screen becomes the new root.
				if (CameraManager.isTablet()) {
					((TaggedFragmentDialog) getParentFragment()).addFragment(
							new CameraScanFragment(),
							"CameraSnifferFragment");
				} else {
					((FragmentTabsActivity) getActivity()).clearBackStack();
					// A null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops every entry, so the
					// new screen is not stacked over the finished wizard.
					getActivity().getSupportFragmentManager().popBackStack(null, 1);
					activity.addFragment(new CameraScanFragment(), false);
				}
			}
		});

		goToLiveView = (TextView) rootView.findViewById(R.id.go_to_live);
		goToLiveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCameraManager().setProcessing(true);

				if (CameraManager.isTablet()) {
					// The new camera's id is stored through setSessionId before the live list is
					// created.
					getCameraManager().setSessionId(cameraId);
					((FragmentTabsActivity) getActivity()).clearBackStack();
					getActivity().getSupportFragmentManager().popBackStack(null, 1);
					activity.addFragment(
									activity.createListFragment(
											CameraListType.LIVE_CAMERAS),
									false);
					((TaggedFragmentDialog) getParentFragment()).dismiss();
				} else {
					// The tab becomes LIVE_CAMERAS only when neither the current tab nor the app's
					// data mode is DEMO_CAMERAS; in demo mode the tab is left alone, though the
					// live list is still added.
					if (activity.currentTab != CameraListType.DEMO_CAMERAS
							&& ((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
						activity.currentTab = CameraListType.LIVE_CAMERAS;
					}
					getCameraManager().setSessionId(cameraId);
					((FragmentTabsActivity) getActivity()).clearBackStack();
					getActivity().getSupportFragmentManager().popBackStack(null, 1);
					activity.addFragment(
									activity.createListFragment(
											CameraListType.LIVE_CAMERAS),
									false);
				}
			}
		});

		goToLiveListView = (TextView) rootView
				.findViewById(R.id.go_to_live_list);
		goToLiveListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone path matches the go-to-live link without setProcessing or
				// setSessionId; the tablet path reloads the camera and zone lists through
				// openCameraList before switching.
				if (!CameraManager.isTablet()) {
					if (activity.currentTab != CameraListType.DEMO_CAMERAS
							&& ((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
						activity.currentTab = CameraListType.LIVE_CAMERAS;
					}
					((FragmentTabsActivity) getActivity()).clearBackStack();
					getActivity().getSupportFragmentManager().popBackStack(null, 1);
					activity.addFragment(
									activity.createListFragment(
											CameraListType.LIVE_CAMERAS),
									false);
				} else {
					openCameraList();
				}
			}
		});

		wirelessSettingsView = (TextView) rootView
				.findViewById(R.id.settings_wireles_camera);
		wirelessSettingsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both paths open WifiSettingsFragment with the same camera data, inside the
				// dialog on tablets and through the activity on phones.
				if (CameraManager.isTablet()) {
					((TaggedFragmentDialog) getParentFragment()).addFragment(
							WifiSettingsFragment.newInstance(cameraDevice,
									cameraName, folderName, cameraId, "addCameraFromPnP" ),
									"WifiSettingsFragment");
				} else {
					((FragmentTabsActivity) getActivity()).addFragment(
							WifiSettingsFragment.newInstance(cameraDevice,
									cameraName, folderName, cameraId, "addCameraFromPnP" ),
									true);
				}
			}
		});

		// The same progress bar is given to the snapshot view as its spinner and is also toggled
		// by checkWirelessEnabled.
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSnapshot_wizzard);
		
		WebImageView camSnapShot = (WebImageView) rootView
				.findViewById(R.id.icon_wizard);
		camSnapShot.setPlaceholderResource(R.drawable.place_holder);
		camSnapShot.setProgressSpinnerResource(R.id.progressBarSnapshot_wizzard);
		camSnapShot.setUrl(buildSnapshotUrl());
		// With caching turned off, each time the screen is shown the snapshot is fetched again
		// rather than taken from the cache.
		camSnapShot.setCacheEnabled(false);
		camSnapShot.load(true);

		// Runs last because it uses wirelessSettingsView, progressBar and rootView, which are all
		// bound above.
		checkWirelessEnabled();

		return rootView;
	}
	
	// Asks the server whether the camera supports wireless mode; Axis cameras never show the option
	private void checkWirelessEnabled(){
		// The match is case-sensitive and covers only the spellings "AXIS" and "Axis"; any other
		// spelling goes to the server check.
		if(brand.contains("AXIS") || brand.contains("Axis")){
			wirelessSettingsView.setVisibility(rootView.GONE);
		} else {
			progressBar.setVisibility(rootView.VISIBLE);

			// The user params are copied into a new map, so adding camera_id does not change the
			// map held by the camera manager.
			HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
			params.put("camera_id", this.cameraId);

			new ServerCallTask(rootView.getContext(), "api/camera/", "getCamera", params, null)
			.setResponseListener(new ServerCallTask.ResponseListener() {
				@Override
				public void onResponse(Response response,
						ResponseStatus responseStatus) {
					// Only a 200 response changes the views here; for other codes the spinner and
					// link are left as they were.
					if (response.getCode() == HttpURLConnection.HTTP_OK) {

						if (responseStatus.asElement()
								.findChild("Camera") != null) {
							Camera camera = new Camera(responseStatus
									.asElement().findChild(
											"Camera"));

							wirelessEnabled = camera.getSupportsWirelessMode();

							if( wirelessEnabled.equals("yes") ){
								wirelessSettingsView.setVisibility(rootView.VISIBLE);
							} else {
								wirelessSettingsView.setVisibility(rootView.GONE);
							}

							progressBar.setVisibility(rootView.GONE);

						} else {
							progressBar.setVisibility(rootView.GONE);
							wirelessSettingsView.setVisibility(rootView.GONE);
						}

					}
				}
			}).setErrorHandler(
					new ServerCallTask.ErrorHandler() {
						@Override
						public boolean handle(
								ResponseStatus errorStatus) {

							// On error only the spinner is hidden, so the wireless link keeps the
							// visibility it has in the layout.
							progressBar.setVisibility(rootView.GONE);
							return true;
						}
					}).execute();

		}
	}

	/**
	 * Joins the server base from resolveServerUrl with the snapshot path, camera id and a 200x150
	 * resolution. The session and user ids are added only when a SessionInfo exists. For camera id
	 * "42", session "S" and user "U" the result is base +
	 * "api/snapshots/getSnapshot?camera_id=42&resolution=200x150&session_id=S&user_id=U".
	 */
	public String buildSnapshotUrl() {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("camera_id", cameraId);
		String buildSnapshotUrl = ServerCallTask.resolveServerUrl(
				getCameraManager(), null, params, "getSnapshot", null)
				+ "api/snapshots/getSnapshot?camera_id="
				+ cameraId
				+ "&resolution=200x150";

		// Logged before the session credentials are appended
		LogUtils.error(buildSnapshotUrl + "");

		SessionInfo user = getCameraManager().getSessionInfo();
		if (user != null) {
			buildSnapshotUrl += "&session_id=" + user.getSessionId()
					+ "&user_id=" + user.getUserId();
		}

		return buildSnapshotUrl;
	}

	// Reloads cameras and zones before switching to the live cameras list
	private void openCameraList() {

		// The same params map is used for both calls, so getZones also gets include_lsu=1.
		final HashMap<String, String> params = new HashMap<String, String>(getCameraManager().getUserParams());
		params.put("include_lsu", "1");

		final ServerCallTask task = new ServerCallTask(rootView.getContext(), "api/camera/", "getCameras", params, null)
		.setResponseListener(new ServerCallTask.ResponseListener() {
			@Override
			public void onResponse(Response response,
					ResponseStatus responseStatus) {


				// Kept in a final local so the nested zones callback can pass both lists to
				// loadCameraLists together.
				final TreeNode cameraList = responseStatus.asElement();

				// getZones starts only after getCameras has answered. If either call fails,
				// goToLiveCameras still runs, without reloading the lists.
				final ServerCallTask task1 = new ServerCallTask(rootView.getContext(), "api/zones/", "getZones", params, null)
				.setResponseListener(new ServerCallTask.ResponseListener() {

					@Override
					public void onResponse(final Response response,
							final ResponseStatus responseStatus) {

						final TreeNode zoneList = responseStatus.asElement();

						((FragmentTabsActivity) getActivity()).loadCameraLists(cameraList, zoneList);
						goToLiveCameras();
					}
				});

				task1.setErrorHandler(new ServerCallTask.ErrorHandler() {

					@Override
					public boolean handle(ResponseStatus errorStatus){
						goToLiveCameras();
						return true;
					}
				});
				task1.execute();

			}
		});

		task.setErrorHandler(new ServerCallTask.ErrorHandler() {

			@Override
			public boolean handle(ResponseStatus errorStatus) {

				goToLiveCameras();

				return true;

			}

		});
		task.execute();
	}

	/**
	 * Called only from openCameraList, which runs only on tablets, where the parent fragment is
	 * the TaggedFragmentDialog that gets dismissed here.
	 */
	private void goToLiveCameras(){
		((FragmentTabsActivity) getActivity()).clearBackStack();
		// pop the whole back stack
		getActivity().getSupportFragmentManager().popBackStack(null, 1);
		activity.addFragment(activity.createListFragment(
				CameraListType.LIVE_CAMERAS), false);
		((TaggedFragmentDialog) getParentFragment()).dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached for the click handlers, which call addFragment and createListFragment on it.
		this.activity = (FragmentTabsActivity) getActivity();

		// The key must match createArguments; the brand, model, port, host and MAC address are all
		// copied from this one object.
		cameraDevice = (DeviceInfo) getArguments().getParcelable("cameraSelected");

		this.brand = cameraDevice.brand;
		this.model = cameraDevice.model;
		this.port = cameraDevice.port;
		this.address = cameraDevice.host;
		this.serialNumber = cameraDevice.macAddress;
		this.cameraName = getArguments().getString("name_camera");
		this.folderName = getArguments().getString("folder");
		this.cameraId = getArguments().getString("id_camera");

		// On tablets the dialog tag is cleared; SnapShotsFragment sets the same tag to its own
		// screen name.
		if (CameraManager.isTablet()) {
			((TaggedFragmentDialog)getParentFragment()).tag = "";
		}

		FragmentTabsActivity.setActive(true);

		// The cache is reset before the service is started with the LIVE_CAMERAS label as its
		// "mode" extra.
		CamerasService.resetCache();

		((FragmentTabsActivity)getActivity()).startService(
				new Intent(getActivity(), CamerasService.class).putExtra("mode",
						CameraListType.LIVE_CAMERAS.getLabel()));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends an app view named "CameraAddedFragment" each time the fragment starts.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", "CameraAddedFragment");
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
