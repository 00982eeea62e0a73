/*
 * Runs the Wi-Fi step of the add-camera wizard: it loads a camera's available networks, bands and
 * encryption types from a SnifferClient, then lets the user send new wireless settings back.
 * onCreate reads the arguments, and onCreateView binds the views and either wires the add button
 * or locks the form. Each onResume builds a fresh client and callback, clears the shared lists and
 * calls lookupCamera. onModelsLoaded then fills the lists, builds the band and encryption adapters
 * and calls initSpinners. applySettings sends addCamera through the same callback, whose onError
 * reports the outcome, and onPause nulls the callback so late results are ignored.
 */
package com.dalvarix.android.addcamera;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.OneTextDialog;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.ListCallback;
import com.zenvalin.core.SnifferClient;
import com.zenvalin.core.WifiNetwork;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class WifiSettingsFragment extends CameraFragment {

	private View rootView;
	private DeviceInfo cameraDevice;
	/**
	 * mode is compared with "addCameraFromPnP" through equals in onCreateView on tablets and in
	 * every onError, so the argument must be non-null wherever those branches run.
	 */
	private String cameraName, folder, cameraId, mode;
	private Spinner networkNameSpinner, bandSpinner, encryptionSpinner;
	private EditText passwordField, networkNameInput;
	private WifiSpinnerAdapter networkNameAdapter, bandAdapter, encryptionAdapter;
	private ProgressBar progressBar;
	private SnifferClient wifiTask;
	private ListCallback wifiListener;
	private FragmentTabsActivity tabsActivity;
	private RelativeLayout passwordLayout, networkNameLayout, passwordTitleLayout, passwordTitleLayoutWifi;

	/**
	 * onResume resets these to "" before each lookup. They are filled only when a successful
	 * lookup returns networks and saved settings, and initSpinners treats "" as no saved network.
	 */
	private String savedNetworkName, savedEncryption, savedBand;
	/**
	 * networkNames has one extra leading "other network" entry, so the network at spinner position
	 * p has its encryption and band at index p-1. For example, networks A and B give networkNames
	 * [other, A, B] and encryptions [eA, eB], and position 2 reads encryptions[1] = eB.
	 * networkNameAdapter wraps this list directly, so clearing it in onResume empties the spinner
	 * after notifyDataSetChanged.
	 */
	private ArrayList<String> networkNames = new ArrayList<String>();
	private ArrayList<String> bands = new ArrayList<String>();
	private ArrayList<String> encryptions = new ArrayList<String>();
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Stores the values as fragment arguments through createArguments, so onCreate can read them
	 * back from getArguments.
	 */
	public static WifiSettingsFragment newInstance(DeviceInfo cameraDevice, String cameraName, String folder, String cameraId, String mode) {
		WifiSettingsFragment f = new WifiSettingsFragment();
		f.setArguments(WifiSettingsFragment.createArguments(cameraDevice, cameraName, folder, cameraId, mode));
		return f;
	}

	/**
	 * These keys must match the ones onCreate reads, and cameraDevice must be Parcelable to go
	 * into the Bundle.
	 */
	public static Bundle createArguments(DeviceInfo cameraDevice, String cameraName, String folder, String cameraId, String mode) {
		Bundle args = new Bundle();
		args.putParcelable("cameraDevice", cameraDevice);
		args.putString("name_camera", cameraName);
		args.putString("folder", folder);
		args.putString("id_camera", cameraId);
		args.putString("mode", mode);
		return args;
	}

	/**
	 * Called only from onModelsLoaded, after bandAdapter and encryptionAdapter exist, because both
	 * the network listener and the saved-selection restore call getPosition on them. It binds the
	 * network list, wires both listeners, picks the initial network, then hides the progress bar
	 * and re-enables the add button that onResume disabled.
	 */
	private void initSpinners() {

		networkNameAdapter = new WifiSpinnerAdapter(tabsActivity, android.R.layout.simple_spinner_dropdown_item, networkNames);
		networkNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		networkNameSpinner.setAdapter(networkNameAdapter);

		networkNameSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

				String encryptionString = null;
				String bandString = null;
				// Position 0 is the "other network" entry, typed in by hand
				if (pos == 0) {
					networkNameLayout.setVisibility(View.VISIBLE);
					passwordTitleLayout.setVisibility(View.VISIBLE);
					networkNameInput.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.layout_invisible_2).setVisibility(View.GONE);
					rootView.findViewById(R.id.layout_invisible_3).setVisibility(View.GONE);
				} else {
					networkNameLayout.setVisibility(View.GONE);
					passwordTitleLayout.setVisibility(View.GONE);
					networkNameInput.setVisibility(View.GONE);
					rootView.findViewById(R.id.layout_invisible_0).setVisibility(View.INVISIBLE);
					rootView.findViewById(R.id.layout_invisible_1).setVisibility(View.INVISIBLE);
					// The pos-1 offset skips the "other" entry and maps the spinner position back
					// to the per-network lists.
					encryptionString = encryptions.get(pos - 1);
					bandString = bands.get(pos - 1);

					// The encryption and band spinners are moved to match the values the camera
					// reported for the chosen network. The selection is found by value in each
					// adapter's list, not by index.
					int encryptionPosition = encryptionAdapter.getPosition(encryptionString);
					encryptionSpinner.setSelection(encryptionPosition);

					int bandPosition = bandAdapter.getPosition(bandString);
					bandSpinner.setSelection(bandPosition);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		encryptionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Encryption position 0 is treated as needing no password. The password rows are
				// hidden, the add check accepts an empty password only here, and applySettings
				// sends "".
				if (pos == 0) {
					passwordTitleLayoutWifi.setVisibility(View.GONE);
					passwordLayout.setVisibility(View.GONE);
					rootView.findViewById(R.id.layout_invisible_2).setVisibility(View.INVISIBLE);
					rootView.findViewById(R.id.layout_invisible_3).setVisibility(View.INVISIBLE);
				} else {
					passwordTitleLayoutWifi.setVisibility(View.VISIBLE);
					passwordLayout.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.layout_invisible_2).setVisibility(View.GONE);
					rootView.findViewById(R.id.layout_invisible_3).setVisibility(View.GONE);
				}

			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		// An empty name means no saved settings arrived. Otherwise the saved network, encryption
		// and band are each located by value in their adapters.
		if (!savedNetworkName.equals("")) {
			int networkNamePosition = networkNameAdapter.getPosition(savedNetworkName);
			networkNameSpinner.setSelection(networkNamePosition);

			int encryptionPosition = encryptionAdapter.getPosition(savedEncryption);
			encryptionSpinner.setSelection(encryptionPosition);

			int bandPosition = bandAdapter.getPosition(savedBand);
			bandSpinner.setSelection(bandPosition);
		} else {
			// When networks were returned, position 0 is the "other" entry. Selecting it shows the
			// manual name field.
			networkNameSpinner.setSelection(0);
		}
		progressBar.setVisibility(View.GONE);
		rootView.findViewById(R.id.add).setEnabled(true);
		networkNameSpinner.requestFocus();

	}

	/**
	 * Raw ArrayAdapter that restyles each row with no check mark, the app's regular typeface and
	 * white text. Both getView and getDropDownView go through super.getView, so dropdown rows use
	 * the constructor's layout, and setDropDownViewResource has no effect on them.
	 */
	private class WifiSpinnerAdapter extends ArrayAdapter {

		public WifiSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		public CheckedTextView getStyledView(int position, View convertView, ViewGroup parent) {
			// The cast holds because the layout passed in,
			// android.R.layout.simple_spinner_dropdown_item, is a CheckedTextView.
			CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
			v.setCheckMarkDrawable(null);
			v.setTypeface(getCameraManager().getRobotoRegular());
			v.setTextColor(getResources().getColor(R.color.white));
			return v;
		}

		public CheckedTextView getStyledDropDownView(int position, View convertView, ViewGroup parent) {
			CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
			v.setCheckMarkDrawable(null);
			v.setTypeface(getCameraManager().getRobotoRegular());
			v.setTextColor(getResources().getColor(R.color.white));
			return v;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = getStyledDropDownView(position, convertView, parent);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = getStyledView(position, convertView, parent);
			return v;
		}

	}

	/**
	 * Phones get a hamburger button that opens the drawer. A tablet in "addCameraFromPnP" mode
	 * reuses that button as a back arrow to the camera-added screen, and any other tablet case
	 * hides the top bar. mode is available here because onCreate runs before onCreateView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.add_wifi_camera_wizard, container, false);

		if (!CameraManager.isTablet()) {
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((FragmentTabsActivity) getActivity()).openDrawer();
				}
			});

		} else if (mode.equals("addCameraFromPnP")) {
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setBackgroundResource(R.drawable.selector_top_bar_back);
			hamburgerButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openCameraAddedFragment();
				}
			});
		} else {
			rootView.findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
		}
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		networkNameSpinner = (Spinner) rootView.findViewById(R.id.network_name_wizard);
		bandSpinner = (Spinner) rootView.findViewById(R.id.network_band_wizard);
		encryptionSpinner = (Spinner) rootView.findViewById(R.id.network_encriptation_wizard);
		passwordField = (EditText) rootView.findViewById(R.id.network_password_wizard);
		passwordField.setTextAppearance(rootView.getContext(), R.style.row_title_style);

		passwordLayout = (RelativeLayout) rootView.findViewById(R.id.password_layout_wifi_wizard);
		passwordTitleLayoutWifi = (RelativeLayout) rootView.findViewById(R.id.password_layout_title_wifi_wizard);
		networkNameLayout = (RelativeLayout) rootView.findViewById(R.id.network_name_user_layout_wizard);
		passwordTitleLayout = (RelativeLayout) rootView.findViewById(R.id.network_name_user_layout_wizard2);
		networkNameInput = (EditText) rootView.findViewById(R.id.network_name_user_wizard);
		networkNameInput.setTextAppearance(rootView.getContext(), R.style.row_title_style);

		// The form is editable only when the account has EDIT_CAMERA_RIGHTS and the app is not
		// showing demo cameras. Otherwise the else branch locks every input and hides the add
		// button.
		if (getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.EDIT_CAMERA_RIGHTS) && ((CameraManager) getActivity().getApplication()).dataMode != (CameraListType.DEMO_CAMERAS)) {

			passwordField.setOnKeyListener(new OnKeyListener() {

				public boolean onKey(View arg0, int code, KeyEvent arg2) {
					// Enter on key down drops focus, hides the soft keyboard and moves focus to
					// the add button. Returning true consumes the key so no newline or second
					// action follows.
					if (((arg2.getAction() == KeyEvent.ACTION_DOWN) && (code == KeyEvent.KEYCODE_ENTER))) {
						passwordField.clearFocus();
						InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
						rootView.findViewById(R.id.add).requestFocus();
						return true;
					}
					return false;
				}
			});

			rootView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// A network is valid if it is either a listed one (position above 0) or the
					// "other" entry with a non-empty typed name. A band must also be selected, and
					// any encryption other than position 0 needs a non-empty password. For
					// example, the "other" entry with an empty name field fails the first test and
					// shows the error dialog. Each failing test shows the same generic error.
					if ((networkNameSpinner.getSelectedItemPosition() > 0) && (networkNameSpinner.getSelectedItem() != null) || ((networkNameSpinner.getSelectedItemPosition() == 0) && (!networkNameInput.getText().toString().equals("")))) {
						if (bandSpinner.getSelectedItemPosition() >= 0 && bandSpinner.getSelectedItem() != null) {

							if ((encryptionSpinner.getSelectedItemPosition() > 0 && !passwordField.getText().toString().equals("")) || encryptionSpinner.getSelectedItemPosition() == 0) {
								applySettings();
							} else {
								LoadingDialog dialog = new LoadingDialog(getResources().getString(R.string.Error), getResources().getString(R.string.scan_wizard_wifi_message_default_error));
								dialog.show(rootView.getContext());
								return;
							}
						} else {
							LoadingDialog dialog = new LoadingDialog(getResources().getString(R.string.Error), getResources().getString(R.string.scan_wizard_wifi_message_default_error));
							dialog.show(rootView.getContext());
							return;
						}
					} else {
						LoadingDialog dialog = new LoadingDialog(getResources().getString(R.string.Error), getResources().getString(R.string.scan_wizard_wifi_message_default_error));
						dialog.show(rootView.getContext());
						return;
					}
				}
			});
		} else {
			// Read-only mode disables the spinners, and setKeyListener(null) stops typing in both
			// text fields.
			networkNameSpinner.setClickable(false);
			networkNameSpinner.setEnabled(false);
			bandSpinner.setClickable(false);
			bandSpinner.setEnabled(false);
			encryptionSpinner.setClickable(false);
			encryptionSpinner.setEnabled(false);
			passwordField.setKeyListener(null);
			networkNameInput.setKeyListener(null);
			rootView.findViewById(R.id.add).setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * Casts the parent fragment to TaggedFragmentDialog, so this is only usable when the fragment
	 * is hosted in one, as on the tablet paths that call it.
	 */
	public void openCameraAddedFragment() {
		((TaggedFragmentDialog) getParentFragment()).addFragment(CameraAddedFragmentFactory.newInstance(cameraDevice, cameraName, folder, cameraId), "CameraAddedFragment");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tabsActivity = ((FragmentTabsActivity) getActivity());
		cameraDevice = (DeviceInfo) getArguments().getParcelable("cameraDevice");
		cameraName = getArguments().getString("name_camera");
		folder = getArguments().getString("folder");
		cameraId = getArguments().getString("id_camera");
		mode = getArguments().getString("mode");

		// On tablets the hosting dialog is tagged with this fragment's name, provided the parent
		// really is a TaggedFragmentDialog.
		if (CameraManager.isTablet() && getParentFragment() instanceof TaggedFragmentDialog) {
			((TaggedFragmentDialog) getParentFragment()).tag = "WifiSettingsFragment";
		}
	}

	/**
	 * Requires that onResume has created wifiTask and wifiListener. The network name comes from
	 * the typed field when the "other" entry is selected, and the password is "" for encryption
	 * position 0. The progress bar shown here is hidden again in onError, which is where addCamera
	 * reports success or failure.
	 */
	public void applySettings() {

		progressBar.setVisibility(View.VISIBLE);
		String networkName= networkNameSpinner.getSelectedItemPosition() == 0?networkNameInput.getText().toString().trim():networkNameSpinner.getSelectedItem().toString().trim();
		String password = encryptionSpinner.getSelectedItemPosition() == 0? "":passwordField.getText().toString().trim();
		wifiTask.addCamera(cameraId, networkName ,bandSpinner.getSelectedItem().toString().trim(), encryptionSpinner.getSelectedItem().toString().trim(), password,wifiListener);
	}

	/**
	 * OK dismisses the dialog and pops the whole back stack. A null name with flag 1
	 * (POP_BACK_STACK_INCLUSIVE) removes every entry. It then shows the live camera list. Tablets
	 * additionally open the camera-added screen, while phones switch the current tab to live
	 * cameras unless demo cameras are active. Cancel only dismisses.
	 */
	public void showSuccessDialog(String message) {
		final OneTextDialog dialog = new OneTextDialog(rootView.getContext(), getResources().getString(R.string.success), message, "", getResources().getString(R.string.CameraWizard_GoBackToSettings));
		dialog.setOkListener(new OneTextDialog.OkListener() {
			@Override
			public void onOk() {
				dialog.dismiss();
				if (CameraManager.isTablet()) {
					((FragmentTabsActivity) getActivity()).clearBackStack();
					getActivity().getSupportFragmentManager().popBackStack((String) null, 1);
					tabsActivity.addFragment(tabsActivity.createListFragment(CameraListType.LIVE_CAMERAS), false);
					openCameraAddedFragment();
				} else {

					if (FragmentTabsActivity.currentTab != CameraListType.DEMO_CAMERAS && ((CameraManager) getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
						FragmentTabsActivity.currentTab = CameraListType.LIVE_CAMERAS;
					}
					((FragmentTabsActivity) getActivity()).clearBackStack();
					getActivity().getSupportFragmentManager().popBackStack((String) null, 1);
					tabsActivity.addFragment(tabsActivity.createListFragment(CameraListType.LIVE_CAMERAS), false);
				}

			}
		});
		dialog.setCancelListener(new OneTextDialog.CancelListener() {
			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});
		dialog.show();
		makeFullScreen(dialog);
	}

	/**
	 * Reports a screen view to Google Analytics under the screen name set through the "&cd" field.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
		tracker.set("&cd", "WifiSettingsFragment");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new client and callback are created on every resume, so results from an earlier lookup
		// can be told apart from the current ones.
		wifiTask = new SnifferClient(getActivity(), null, getCameraManager().getSessionInfo().getUserId(), getCameraManager().getSessionInfo().getSessionId(), getCameraManager().getSessionInfo().getServerIp(getCameraManager()), getCameraManager().getSessionInfo().getHttpsPort(getCameraManager()));

		wifiListener = new ListCallback() {

			@Override
			public void onModelsLoaded(final ErrorCode error, final List bandList, final List encryptionList, final List networks, final boolean hasAlreadySavedSettings, final WifiNetwork savedSettings) {
				Log.d("WifiSettingsActivity", "retrieveWifiSettings");
				// Results delivered to an older callback, after a pause or a later resume replaced
				// wifiListener, are dropped.
				if (wifiListener == this) {
					if (error == ErrorCode.SUCCESSFUL_TASK) {
						// The "other" entry is added only when at least one network came back. If
						// none did, networkNames stays empty and the network spinner has no items.
						if (networks != null && networks.size() > 0) {
							networkNames.add(getResources().getString(R.string.other_name_wifi_wizard));
							for (int i = 0; i < networks.size(); i++) {
								networkNames.add(((WifiNetwork) networks.get(i)).getSsid());
								encryptions.add(((WifiNetwork) networks.get(i)).getEncryption());
								bands.add(((WifiNetwork) networks.get(i)).getBand());
							}
							if (hasAlreadySavedSettings && savedSettings != null) {
								savedNetworkName = savedSettings.getSsid();
								savedEncryption = savedSettings.getEncryption();
								savedBand = savedSettings.getBand();
							}

						}
					}

					// The band and encryption adapters are built even when the lookup failed,
					// directly from the lists the client passed in.
					bandAdapter = new WifiSpinnerAdapter(tabsActivity, android.R.layout.simple_spinner_dropdown_item, bandList);
					bandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					bandSpinner.setAdapter(bandAdapter);

					encryptionAdapter = new WifiSpinnerAdapter(tabsActivity, android.R.layout.simple_spinner_dropdown_item, encryptionList);
					encryptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					encryptionSpinner.setAdapter(encryptionAdapter);

					initSpinners();
				}
			}

			@Override
			public void onError(ErrorCode error) {
				// Unlike onModelsLoaded, this only checks for null, so results are suppressed once
				// the fragment is paused, not when a newer callback exists.
				if (wifiListener != null) {
					// For addCamera, SUCCESSFUL_TASK arrives through onError and is the success
					// signal. PnP mode shows the full-screen success dialog, and other modes show
					// a simple one.
					if (error == ErrorCode.SUCCESSFUL_TASK) {
						if (mode.equals("addCameraFromPnP")) {
							showSuccessDialog(getResources().getString(R.string.info_wireless_setting_camera_ok));
						} else {
							LoadingDialog dialogSucess = new LoadingDialog(getString(R.string.success), getString(R.string.info_wireless_setting_camera_ok));
							dialogSucess.show(tabsActivity);
						}
					} else {
						LoadingDialog dialogError = new LoadingDialog(getString(R.string.Error), getString(R.string.error_setting_camera));
						dialogError.show(tabsActivity);
					}
					progressBar.setVisibility(View.GONE);
				}
			}

		};

		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// Add stays disabled until initSpinners has filled the spinners, so applySettings cannot
		// run on empty lists.
		rootView.findViewById(R.id.add).setEnabled(false);

		// Clearing before each lookup stops repeated resumes from appending duplicate entries. The
		// adapters share these lists, so they are notified to redraw empty.
		networkNames.clear();
		if (networkNameAdapter != null)
			networkNameAdapter.notifyDataSetChanged();

		bands.clear();
		if (bandAdapter != null)
			bandAdapter.notifyDataSetChanged();

		encryptions.clear();
		if (encryptionAdapter != null)
			encryptionAdapter.notifyDataSetChanged();

		// Resetting to "" makes initSpinners fall back to position 0 when this lookup brings no
		// saved settings.
		savedNetworkName = "";
		savedEncryption = "";
		savedBand = "";

		// Results arrive in onModelsLoaded on the callback created above.
		wifiTask.lookupCamera(cameraId, wifiListener);

	}

	@Override
	public void onPause() {
		super.onPause();
		// With no listener, onError stops reporting and onModelsLoaded ignores late lookup results
		// until the next onResume installs a new callback.
		wifiListener = null;
	}
}
