/*
 * Shows the cameras found by a network scan and lets the user pick one to add. onResume creates
 * the scanner once a session exists and starts it. Each camera the scanner reports, unless it
 * matches one the user already has, is written to the content provider at
 * FragmentTabsActivity.cameraUri, and the CursorLoader feeds those rows into the list. Tapping a
 * row either opens the manual add form (Axis brand) or asks the scanner to connect. A successful
 * connection then opens the login step with the shared pendingCamera.
 */
package com.dalvarix.android.addcamera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalin.camera_sniffer_android_lib.CameraType;
import com.zenvalin.core.BrandNames;
import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.SnifferApi;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.OneTextDialog;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.settings.AddCameraFragment;
import com.dalvarix.android.task.CameraLoginTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.util.ArrayList;

public class CameraScanFragment extends CameraFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Column order is relied on by bindView, which reads columns by index (1 brand, 2 model, 3
	 * mac, 4 ip, 5 port, 6 apiType).
	 */
	private static final String[] projection = { "_id", "brand",
			"model", "mac", "ip", "port",
			"apiType" };

	private ImageButton refreshButton;
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	private android.support.v4.app.FragmentActivity activity;
	private View rootView;
	private ListView listView;
	private SnifferApi scanner;
	private Handler handler;
	private ProgressBar progressBar;
	private OneTextDialog errorDialog;
	private CameraScanAdapter adapter;
	private OneTextDialog goBackDialog;
	private CameraCallback scanCallback;
	/**
	 * Set by the row click listener and read later by openAddCamera, addSelectedCamera and
	 * launchLoginScan, so it always refers to the last tapped row.
	 */
	private DeviceInfo pendingCamera;
	private boolean scanning = false;
	/**
	 * Cameras the user already owns, flattened from the activity's item tree; isNewCamera checks
	 * scan results against it.
	 */
	private ArrayList<Camera> cameras;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			String brand = ((TextView) view
					.findViewById(R.id.brand_field)).getText().toString();

            // bindView shows "Other" as an empty brand, so an empty field is turned back into
            // "Other" here.
            if (brand.equals(""))
				brand = "Other";

			String model = ((TextView) view
					.findViewById(R.id.model_field)).getText().toString();
			String mac = ((TextView) view
					.findViewById(R.id.mac_field)).getText().toString();
			String url = ((TextView) view
					.findViewById(R.id.url_field)).getText().toString();
			String port = ((TextView) view
					.findViewById(R.id.port_field)).getText()
					.toString();

			String apiType = ((TextView) view
					.findViewById(R.id.api_field)).getText().toString();

			pendingCamera = new DeviceInfo(brand, model, url, mac, port);

			pendingCamera.type = CameraType.fromName(apiType);

            // Axis cameras go to the manual add form; any other brand is connected through the
            // scanner, whose answer arrives in onCameraAdded.
            if (brand.equals(BrandNames.AXIS_BRAND))
				openAddCamera();
			else
				addSelectedCamera();
			
		}
	};


	/**
	 * Hides the refresh button and shows the spinner for 12 seconds, then swaps them back whether
	 * or not the scan has finished.
	 */
	private void startScanning() {

		if (!scanning) {
						
			scanning = false; 
			
			refreshButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			// Restore the refresh button once the scan timeout has passed
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}, 12000);
			
			scanner.start();
			
		}
	}

	/**
	 * Inverse of showProgress: re-enables tapping and shows refresh instead of the spinner; each
	 * view is null-checked, so views not yet inflated are skipped.
	 */
	private void showResults() {
		if (listView != null) {
			listView.setOnItemClickListener(itemClickListener);
			listView.setEnabled(true);
		}
		if (refreshButton != null)
			refreshButton.setVisibility(ImageButton.VISIBLE);
		if (progressBar != null)
			progressBar.setVisibility(ProgressBar.GONE);
	}

	private void openAddCamera() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// On tablets the flow lives inside a parent TaggedFragmentDialog, so its back stack is
		// emptied and an empty update form is added; on phones the form is pushed prefilled with
		// the pending camera's brand, model, host and MAC.
		if (CameraManager.isTablet()) {
			((FragmentTabsActivity) getActivity()).clearBackStack();
			// Pop the whole back stack
			fm.popBackStack(null, 1);
			((TaggedFragmentDialog) getParentFragment()).tag = "";
			((TaggedFragmentDialog) getParentFragment()).addFragment(
					AddCameraFragment.newUpdateInstance("addCamera", null, ""),
					"SettingsAddCamerasFragment");
		} else {
			((FragmentTabsActivity) getActivity()).addFragment(
					AddCameraFragment.newPnPInstance("addCameraFromPnP",
							pendingCamera.brand, pendingCamera.model,
                            pendingCamera.host, pendingCamera.macAddress, "", "", "", ""),
					true);
		}
	}

	/**
	 * Blocks further taps while the connect request runs; the result comes back through
	 * scanCallback.onCameraAdded.
	 */
	private void addSelectedCamera() {

		showProgress();

		scanner.connectCamera(pendingCamera);
	}

	private void showProgress() {

		if (listView != null) {
			listView.setOnItemClickListener(null);
			listView.setEnabled(false);
		}
		if (refreshButton != null)
			refreshButton.setVisibility(ImageButton.GONE);
		if (progressBar != null)
			progressBar.setVisibility(ProgressBar.VISIBLE);
	}

	/**
	 * Holds "0" until findGroupById first finds a nested match, then the id of the zone directly
	 * containing it; it is never reset to "0".
	 */
	private String groupId = "0";

	/**
	 * Depth-first search of zones for the given id, descending into each zone's items through
	 * ListItem.createItems. Returns null when nothing matches or the list holds no zones.
	 */
	private AlarmZone findGroupById(String id, ArrayList<ListItem> groups) {
		AlarmZone zone = null;

		for (ListItem group : groups) {
			if (group.isZone()) {
				if (group.getId().equals(id)) {
					zone = (AlarmZone) group;
					break;
				} else {
					zone = findGroupById(id, ListItem.createItems(group));
					// The inner call succeeded, so the group at this level is the match's
					// container; only the first such container is recorded.
					if (zone != null && groupId.equals("0")) {
						AlarmZone parent = (AlarmZone) group;
						groupId = parent.getId();
						break;
					}
				}
			}
			if (zone != null)
				break;
		}

		return zone;
	}

	/**
	 * Called after a successful connect: restores the list and pushes the login step, on tablets
	 * into the parent dialog, on phones onto the activity.
	 */
	private void launchLoginScan(boolean needsLogin) {
		
		showResults();
		
		LoginCameraFragment loginFragment = LoginCameraFragment.newInstance(pendingCamera, needsLogin);

		if (CameraManager.isTablet()) {
			((TaggedFragmentDialog) getParentFragment()).addFragment(
					loginFragment,
					"LoginCameraScan");
		} else {
			((FragmentTabsActivity) getActivity()).addFragment(
					loginFragment,
					true);
		}
	}

	private boolean isNewCamera(String mac, String ip) {
		boolean newCam = true;

		try {
			// For example "00-11-AA-BB-CC-DD" and "00:11:AA:BB:CC:DD" both become "0011AABBCCDD".
			mac = mac.replace("-", "").replace(":", "");

			if (!cameras.isEmpty()) {
				for (int i = 0; i < cameras.size(); i++) {
					String cameramac = cameras.get(i).getMacAddress();

					if (cameramac != null && !cameramac.equals("")
							&& cameramac.replace(":", "").replace("-", "")
									.equals(mac)) {
						newCam = false;
						break;
					}
				}

				// Hosts are compared only when no MAC matched.
				if (newCam) {
					for (int i = 0; i < cameras.size(); i++) {
						String cameraIp = cameras.get(i).getLocalUrl();
						if (cameraIp != null) {

							if (cameraIp.contains("http://"))
								cameraIp = cameraIp.replace("http://", "");

							if (ip.contains("http://"))
								ip = ip.replace("http://", "");

							if (cameraIp.contains(":"))
								cameraIp = cameraIp.split(":")[0];
							if (ip.contains(":"))
								ip = ip.split(":")[0];

							if (ip.equals(cameraIp)) {
								newCam = false;
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {

		}

		return newCam;
	}
	
	private void showAddError() {
		showResults();
		showError(getResources().getString(R.string.error_adding_camera));
	}

	/**
	 * Binds provider rows from the scan table to list items.
	 */
	public class CameraScanAdapter extends ResourceCursorAdapter {

		int[] viewIds = { R.id.brand_field, R.id.model_field, R.id.mac_field,
				R.id.url_field, R.id.port_field, R.id.api_field };

		/**
		 * Always uses cameras_scan_item, whatever layout is passed.
		 */
		public CameraScanAdapter(Context context, int layout, Cursor c) {
			super(context, R.layout.cameras_scan_item, c);
		}

		// Inserts a colon between every pair of hex digits
		private String formatMac(String mac) {

			// Trace for "0011AABBCCDD" (length 12): end becomes 14, i runs 2, 4 … 12, taking two
			// characters each time and adding ":" while i < 12, giving "00:11:AA:BB:CC:DD"; it
			// relies on an even-length input.
			String mac16 = mac.replaceAll("-", "").replaceAll(":", "");
			String parsedMac = new String();
			int len = mac16.length();

			int beg = 0;
			int end = len;

			end += 2;

			for (int i = 2; i < end; i = i + 2) {
				parsedMac += mac16.substring(beg, i);
				if (i < mac16.length()) {
					parsedMac += ":";
				}
				beg += 2;
			}

			return parsedMac;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(inflater);
			View view = li.inflate(R.layout.cameras_scan_item, parent, false);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView brandView = (TextView) view
					.findViewById(R.id.brand_field);
			TextView modelView = (TextView) view
					.findViewById(R.id.model_field);
			TextView macView = (TextView) view
					.findViewById(R.id.mac_field);
			TextView urlView = (TextView) view
					.findViewById(R.id.url_field);
			TextView portView = (TextView) view
					.findViewById(R.id.port_field);
			TextView apiView = (TextView) view
					.findViewById(R.id.api_field);

			// "Other" is displayed as an empty brand, and its margins are zeroed so the empty
			// field takes no space.
			String brand = (cursor.getString(1).equals("Other")) ? "" : cursor
					.getString(1);

			if (cursor.getString(1).equals("Other")) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) brandView
						.getLayoutParams();
				mlp.setMargins(0, 0, 0, 0);
				brandView.requestLayout();
			}
			brandView.setText(brand);

			modelView.setText(cursor.getString(2));

			// MACs that already contain ":" are left as they are; all are shown upper-case.
			String mac = cursor.getString(3);
            if (!mac.contains(":"))
				mac = formatMac(mac);

			mac = mac.toUpperCase();

			String ip = cursor.getString(4);
            // Hosts without "http" get the prefix, which isNewCamera and the click listener strip
            // or tolerate.
            if (!ip.contains("http"))
				ip = "http://" + ip;

			macView.setText(mac);
			urlView.setText(ip);
			portView.setText(cursor.getString(5));
			apiView.setText(cursor.getString(6));

		}

	}

	/**
	 * Loads every stored scan result sorted by brand then model; the id passed to initLoader is 1.
	 */
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new android.support.v4.content.CursorLoader(getActivity(), FragmentTabsActivity.cameraUri,
				projection, null, null, "brand ASC, model ASC");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.cameras_scan, container, false);

		if (!CameraManager.isTablet()) {
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FragmentTabsActivity) getActivity()).openDrawer();
                }
            });
		} else {
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setBackgroundResource(R.drawable.selector_top_bar_back);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openInitWizard();
                }
            });
			// Posted so it runs after layout, when the height is known; the button is made square
			// at height minus 10, e.g. 60 becomes 50 by 50.
			final View refreshView = rootView.findViewById(R.id.refresh_button);
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					int btnWidth = refreshView.getHeight();
					refreshView.getLayoutParams().height = btnWidth-10;
					refreshView.getLayoutParams().width = btnWidth-10;
					refreshView.requestLayout();
				}
			});
		}

		listView = (ListView) rootView
				.findViewById(R.id.list_view_camera_scanner);
		adapter = new CameraScanAdapter(getActivity(), R.layout.cameras_scan_item, null);
		listView.setAdapter(adapter);

		loaderCallbacks = this;
		// Loader id 1 must match the case handled in onLoadFinished.
		getLoaderManager().initLoader(1, null, loaderCallbacks);
		listView.setOnItemClickListener(itemClickListener);

		cameras = new ArrayList<Camera>();
		// Must follow creating the list, because addCameras appends into it.
		addCameras(((FragmentTabsActivity) getActivity()).cameraItems);

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar1);

		refreshButton = (ImageButton) rootView
				.findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}

		});
		// Stays hidden until a scan's 12-second timer or showResults shows it.
		refreshButton.setVisibility(View.GONE);

		return rootView;
	}

	/**
	 * Scanning needs Wi-Fi; without it a dialog offers to go back. Otherwise it shows the spinner
	 * for 12 seconds and restarts the scanner if one exists.
	 */
	public void refresh() {
		boolean conected = true;

		ConnectivityManager connManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (!mWifi.isConnected()) {
			conected = false;
		}

		if (!conected) {
			showErrorWithSettings(getResources().getString(R.string.scan_wizard_not_wifi));
		} else {
			
			scanning = true;  
			progressBar.setVisibility(ProgressBar.VISIBLE);
			refreshButton.setVisibility(ImageButton.GONE);
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}, 12000);

			if (scanner != null) {
				scanner.stop();
				scanner.start();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this.getActivity();

		// Empties the scan table each time the fragment is created, so the list shows only this
		// session's results.
		getCameraManager().getContentResolver().delete(
				FragmentTabsActivity.cameraUri, null, null);

		if (CameraManager.isTablet()) {
			((TaggedFragmentDialog) getParentFragment()).tag = "CameraSnifferFragment";
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		// Only loader 1 exists; any other id is ignored.
		switch (loader.getId()) {
		case 1: {
			adapter.swapCursor(data);
			break;
		}
		}
	}

	/**
	 * Flattens the tree into cameras: plain items are added, and each zone's items are walked
	 * recursively.
	 */
	public void addCameras(ArrayList<ListItem> children) {

		for (int i = 0; i < children.size(); i++) {

			ListItem child = children.get(i);
			if (!child.isZone()) {
				cameras.add((Camera) child);
			} else {
				// The zone's own id is looked up in the same list, so the search finds the zone
				// itself and its items are then added.
				AlarmZone group = findGroupById(child.getId(), children);

				if (group != null)
					addCameras(ListItem.createItems(group));
			}
		}
	}

	public void openInitWizard() {
		((TaggedFragmentDialog) getParentFragment()).addFragment(new WifiEnableFragment(), "InitWizardFragment");
	}

	public void showError(String message) {

		// Reuses a visible error dialog instead of stacking a second one. OK falls back to the
		// manual add form, and cancel on tablets closes the whole parent dialog.
		if (errorDialog == null || !errorDialog.isShowing()) {
			errorDialog = new OneTextDialog(rootView.getContext(),
					getResources().getString(R.string.Error), message,
					"", getResources().getString(android.R.string.ok));
			errorDialog.setOkListener(new OneTextDialog.OkListener() {

				@Override
				public void onOk() {
					errorDialog.dismiss();
					openAddCamera();
				}
			});
			errorDialog.setCancelListener(new OneTextDialog.CancelListener() {

				@Override
				public void onCancel() {
					errorDialog.dismiss();
					if (CameraManager.isTablet()) {
						((TaggedFragmentDialog) getParentFragment())
								.dismiss();
					}
				}
			});
			errorDialog.show();
			makeFullScreen(errorDialog);
		}
	}

	public void showErrorWithSettings(String message) {
		// OK on tablets goes to the Wi-Fi enabling step and on phones goes back; cancel only
		// closes the dialog.
		if (goBackDialog == null || !goBackDialog.isShowing()) {
			goBackDialog = new OneTextDialog(rootView.getContext(),
					getResources().getString(R.string.Error), message,
					"",
					getResources().getString(
							R.string.CameraWizard_GoBackToSettings));
			goBackDialog.setOkListener(new OneTextDialog.OkListener() {

				@Override
				public void onOk() {
					goBackDialog.dismiss();
					if (CameraManager.isTablet()) {
						((TaggedFragmentDialog) getParentFragment())
								.addFragment(new WifiEnableFragment(),
										"InitWizardFragment");
					} else {
						((FragmentTabsActivity) getActivity()).onBackPressed();
					}
				}
			});
			goBackDialog.setCancelListener(new OneTextDialog.CancelListener() {

				@Override
				public void onCancel() {
					goBackDialog.dismiss();
				}
			});
			goBackDialog.show();
			makeFullScreen(goBackDialog);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker t = EasyTracker.getInstance((Context) getActivity());
		t.set("&cd", "CameraSnifferFragment");
		t.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onStop() {
		super.onStop();
		if (scanner != null)
			scanner.stop();
	}

	@Override
	public void onResume() {
		super.onResume();

		((FragmentTabsActivity) activity)
				.setBackPressListener((FragmentTabsActivity.BackPressListener) null);
		
		// Rebuilt on every resume; only the first scanner created receives it, since the scanner
		// is created once.
		scanCallback = new CameraCallback() {
			@Override
			public void onCameraFound(DeviceInfo newCamera, ErrorCode error) {

				if (error == ErrorCode.SUCCESSFUL_TASK) {
					
					// Only successful results not already owned by the user are stored.
					if(newCamera != null && isNewCamera(newCamera.macAddress, newCamera.host))	{
						
						ContentValues data = new ContentValues();

						data.put("brand", newCamera.brand);
						data.put("model", newCamera.model);
						data.put("mac", newCamera.macAddress);
						data.put("ip", newCamera.host);

						data.put("port", newCamera.port);

						data.put("apiType",
								newCamera.type.name()
										.toString());

						// notifyChange makes the CursorLoader reload, which in turn updates the
						// list.
						getCameraManager().getContentResolver().insert(
								FragmentTabsActivity.cameraUri, data);
						getCameraManager().getContentResolver().notifyChange(
								FragmentTabsActivity.cameraUri, null);
					}	
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.error_not_internet_connection, Toast.LENGTH_LONG).show();
						}
					});
					
					// For this error the scan is stopped and the spinner hidden; for other errors
					// only the toast is shown.
					if (error == ErrorCode.ERROR_CAMERA_LOOKUP_UNREACHABLE) {					
						scanner.stop();
						progressBar.setVisibility(ProgressBar.GONE);
					}		
				}
			}

			@Override
			public void onCameraAdded(DeviceInfo newCamera, boolean needsLogin, ErrorCode error) {
				// On success the login step opens with the scanner's needsLogin flag; otherwise an
				// error dialog whose OK opens the manual form.
				if(error == ErrorCode.SUCCESSFUL_TASK)
					launchLoginScan(needsLogin);
				else {
					showAddError();
				}
			}

			@Override
			public void onCameraRemoved(Integer camera, ErrorCode error) {

			}

			@Override
			public void onCameraUpdated(DeviceInfo newCamera, Integer oldCamera, ErrorCode error) {

			}

			@Override
			public void onCameraFailed(DeviceInfo camera, ErrorCode error) {

			}

			@Override
			public void onCameraChecked(DeviceInfo newCamera, boolean needsLogin, ErrorCode error) {
				
			}
		};
		
		// Created only once and only when a session exists; without a session nothing is scanned.
		if (scanner == null && getCameraManager().getSessionInfo() != null) {
			scanner = new CameraLoginTask((FragmentTabsActivity) getActivity(), scanCallback, 
					getCameraManager().getSessionInfo().getUserId(), 
					getCameraManager().getSessionInfo().getSessionId(),  
					getCameraManager().getSessionInfo().getServerIp(getCameraManager()),
					getCameraManager().getSessionInfo().getHttpsPort(getCameraManager()));
		}
		
		if (scanner != null)
			startScanning();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears the flag so the next startScanning from onResume is not skipped.
		scanning = false;
	}

}
