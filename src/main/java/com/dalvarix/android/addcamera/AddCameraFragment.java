/*
 * Shows a form for saving a scanned camera under a chosen name and folder, and sends it to the
 * server. onCreate reads the camera and credentials from the arguments. onCreateView fills in the
 * form and builds a CameraZoneAdapter that shares the folders and zoneList lists with the folder
 * spinner. onStart builds the CameraLoginTask, whose onCameraUpdated callback leads to
 * onCameraAddResult. A valid Add click calls addCamera, which needs that task to exist. On
 * success, the camera cache is refreshed and a confirmation fragment is shown. On failure, an
 * error dialog sends the user back to the add-camera settings screen.
 */
package com.dalvarix.android.addcamera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.SnifferClient;
import com.dalvarix.android.task.CameraLoginTask;
import com.zenvalin.core.CameraCallback;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.cameras.list.CameraListFragment;
import com.dalvarix.android.dialog.EditTextDialog;
import com.dalvarix.android.dialog.OneTextDialog;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.CameraZoneAdapter;
import com.dalvarix.android.utilities.CameraZoneAdapter.CameraItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AddCameraFragment extends CameraListFragment {

	/**
	 * Spinner rows, one per folder. The same list object is handed to CameraZoneAdapter and
	 * FolderAdapter, so changes made by the helper show up in the spinner.
	 */
	ArrayList<CameraItem> folders;
	private DeviceInfo camera;
	private String cameraName;
	private String username = "", password = "";
	private EditText usernameField;
	private EditText globalUrlField;
	private ProgressBar progressBar;
	private View rootView;
	private Spinner folderSpinner;
	private ArrayAdapter<CameraItem> folderAdapter;
	private TextView addZoneText;
	/**
	 * Zone rows, filled and read by CameraZoneAdapter rather than by this class.
	 */
	private ArrayList<CameraItem> zoneList;
	private CameraZoneAdapter cameraAddHelper;
	private boolean isDefaultPassword;
	private SnifferClient cameraTask;
	private Switch pnpSwitch;
	private CameraCallback taskListener;
	private ImageButton infoButton;

	private String prevFolderId = "0";
	private String prevZoneId = "0";
	private String scanHost = "";

	private String scanPath = "";
	private String scanProtocol = "";
	// "0" means that no folder is selected
	private String folderId = "";

	/**
	 * Must run after cameraAddHelper and folderSpinner are assigned in onCreateView, because
	 * setupFolderSpinner uses both.
	 */
	private void setupListeners() {
		setupFolderSpinner();
		folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int pos, long id) {
				CameraItem folder = (CameraItem) folderSpinner
						.getItemAtPosition(pos);

				// A row with no camera object is the no-folder entry and maps to "0". Any other
				// row stores its id as a String.
				if (folder.camera != null)
					folderId = ((CameraItem) folderSpinner
							.getItemAtPosition(pos)).camera.getId();
				else {
					folderId = "0";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		// The add-zone link is wired only for accounts holding ADD_ZONE; for all others it is
		// hidden.
		if (getCameraManager().getAccountInfo().getAccountRights()
				.hasRight(UserRight.ADD_ZONE)
				) {
			addZoneText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final EditTextDialog editDialog = new EditTextDialog(
							rootView.getContext(), rootView.getResources()
									.getString(R.string.ZoneSettings_AddZone),
							rootView.getResources().getString(
									R.string.ZoneSettings_ZoneName), rootView
									.getResources().getString(
											R.string.ZoneSettings_ZoneName), 1,
							getCameraManager().getRobotoRegular(), rootView
									.getResources().getString(
											R.string.ZoneSettings_AddZone),
							rootView.getResources().getString(
									R.string.please_enter_folder_name),
							CameraManager.isTablet());

					editDialog
							.setListener(new EditTextDialog.EditTextListener() {

								@Override
								public void onConfirm(String response) {
									// An empty response leaves the dialog open and shows its
									// error, so no zone with an empty name is added.
									if (response.length() == 0) {
										editDialog.showError();
									} else {
										editDialog.dismiss();
										refreshCameraManager();
										cameraAddHelper.addZone(response);
									}
								}

								@Override
								public void onCancel() {
									editDialog.dismiss();
									refreshCameraManager();
								}
							});

					editDialog.setCanceledOnTouchOutside(true);
					editDialog.show();

					// Copies the shown dialog window's current attributes and overrides only width
					// and height, so the dialog fills the screen and keeps its other settings.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					Window window = editDialog.getWindow();
					lp.copyFrom(window.getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					window.setAttributes(lp);
				}
			});
		} else
			addZoneText.setVisibility(View.GONE);
	}

	/**
	 * Calls cameraAddHelper.onDismissed before binding a new FolderAdapter over the shared folders
	 * list, then calls updateSpinnerState.
	 */
	private void setupFolderSpinner() {
		cameraAddHelper.onDismissed();

		folderAdapter = new FolderAdapter(rootView.getContext(),
				android.R.layout.simple_spinner_dropdown_item, folders);
		folderAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		folderSpinner.setAdapter(folderAdapter);

		cameraAddHelper.updateSpinnerState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These keys must match those written by createArguments.
		camera = getArguments().getParcelable("cameraSelected");
		username = getArguments().getString("username");
		password = getArguments().getString("password");
		isDefaultPassword = getArguments().getBoolean("isDefaultPassword");
		zoneList = new ArrayList<CameraItem>();
		folders = new ArrayList<CameraItem>();
		// On tablets the parent fragment is assumed to be a TaggedFragmentDialog; the cast fails
		// if it is anything else.
		if (CameraManager.isTablet())
			((TaggedFragmentDialog) getParentFragment()).tag = "SettingAddCameraFragment";
	}

	public static AddCameraFragment newInstance(DeviceInfo camera,
			String username, String password, boolean isDefaultPassword) {
		AddCameraFragment fragment = new AddCameraFragment();
		final Bundle args = createArguments(camera, username, password,
				isDefaultPassword);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Packs the values that onCreate reads back. Callers can use it to rebuild arguments without
	 * creating a fragment.
	 */
	public static Bundle createArguments(DeviceInfo camera, String username,
			String password, boolean isDefaultPassword) {
		Bundle args = new Bundle();
		args.putParcelable("cameraSelected", camera);
		args.putString("username", username);
		args.putString("password", password);
		args.putBoolean("isDefaultPassword", isDefaultPassword);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.settings_camera_scan, container,
				false);

		folderSpinner = (Spinner) rootView.findViewById(R.id.folder_spinner);
		addZoneText = (TextView) rootView.findViewById(R.id.add_new_zone_text);
		// The helper receives the inherited groupIdsWithCameras, allItems and filteredCameras
		// lists together with this class's zoneList, spinner, folders and add-zone view, so the
		// helper and this screen work on the same data.
		cameraAddHelper = new CameraZoneAdapter(rootView.getContext(),
				getActivity(), groupIdsWithCameras, (ArrayList) allItems,
				(ArrayList) filteredCameras, zoneList, folderSpinner, folders,
				addZoneText);

		// On phones the top-bar button opens the navigation drawer. On tablets it becomes a back
		// button that swaps the login screen back into the parent dialog.
		if (!CameraManager.isTablet()) {
			hamburgerButton = (ImageView) rootView
					.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((FragmentTabsActivity) getActivity()).openDrawer();
				}
			});
		} else {
			hamburgerButton = (ImageView) rootView
					.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton
					.setBackgroundResource(R.drawable.selector_top_bar_back);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onDismissed();
				}
			});
		}

		globalUrlField = (EditText) rootView.findViewById(R.id.oak_field);
		globalUrlField.setTextAppearance(rootView.getContext(),
				R.style.row_title_style);
		globalUrlField.setVisibility(View.VISIBLE);
		infoButton = (ImageButton) rootView.findViewById(R.id.infoOakButton);
		rootView.findViewById(R.id.oak_module).setVisibility(View.GONE);
		rootView.findViewById(R.id.oak_module2).setVisibility(View.GONE);

		((TextView) rootView.findViewById(R.id.title_general_settings2))
				.setText(getResources().getString(
						R.string.CameraSettings_GlobalURL));
		globalUrlField.setHint(getResources().getString(
				R.string.CameraSettings_GlobalURL));
		globalUrlField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		// The URL field starts disabled; only unchecking the PnP switch enables it.
		globalUrlField.setEnabled(false);

		usernameField = (EditText) rootView.findViewById(R.id.username);
		usernameField.setTextAppearance(rootView.getContext(),
				R.style.row_title_style);
		String name;

		// Brands longer than two characters are title-cased: "AXIS" becomes "Axis", while "LG" is
		// kept as is. "OTHER" becomes "Other", which is blanked, so the field then holds a space
		// followed by the model.
		if (camera.brand.length() > 2)
			name = camera.brand.substring(0, 1).toUpperCase()
					+ camera.brand.substring(1).toLowerCase();
		else
			name = camera.brand;

		if (name.equals("Other")) {
			name = "";
		}

		usernameField.setText(name + " " + camera.model);
		usernameField.setFocusable(true);
		usernameField.setEnabled(true);

		rootView.findViewById(R.id.add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name is trimmed before the checks. The checks run in order: empty
						// name, then illegal characters, then no folder. Only the first failure is
						// shown.
						cameraName = usernameField.getText().toString().trim();
						if (cameraName.length() == 0) {
							new LoadingDialog(
									getResources().getString(
											R.string.Error),
									getResources()
											.getString(
													R.string.scan_not_data_enough_name))
									.show(AddCameraFragment.this
											.rootView
											.getContext());
						} else if (!isValidName(cameraName))
							new LoadingDialog(
									getString(R.string.Error),
									getString((int) R.string.cameraname_contains_illegal_characters))
									.show(AddCameraFragment.this
											.rootView
											.getContext());
						else if (folderId.equals("0")) {
							// folderId is "0" when the spinner's no-folder row is selected.
							new LoadingDialog(
									getString(R.string.Error),
									getString((int) R.string.delete_group_unchecked))
									.show(AddCameraFragment.this
											.rootView
											.getContext());
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						} else {
							addCamera();
						}
					}
				});

		setupListeners();

		usernameField.requestFocus();

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar1);

		// Checking the switch shows both modules and then hides them again, so the end result is a
		// visible URL field with the modules hidden. Unchecking enables the URL field with a hint,
		// hides the info button, and shows both modules.
		pnpSwitch = ((Switch) rootView
				.findViewById(R.id.switch_pnp_enabled));
		pnpSwitch.setTextAppearance(rootView.getContext(),
				R.style.login_label);

		pnpSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton compoundButton, boolean b) {
						if (b) {
							rootView.findViewById(R.id.oak_module).setVisibility(View.VISIBLE);
							rootView.findViewById(R.id.oak_module2).setVisibility(View.VISIBLE);

							globalUrlField.setVisibility(View.GONE);
							// The field is looked up again by the same id, so later code uses
							// whichever view currently has that id.
							globalUrlField = (EditText) rootView
									.findViewById(R.id.oak_field);
							globalUrlField.setVisibility(View.VISIBLE);
							globalUrlField.setTextAppearance(
									rootView.getContext(),
									R.style.row_title_style);


							rootView.findViewById(R.id.oak_module).setVisibility(View.GONE);
							rootView.findViewById(R.id.oak_module2).setVisibility(View.GONE);

						} else {
							globalUrlField.setVisibility(View.GONE);
							globalUrlField = (EditText) rootView
									.findViewById(R.id.oak_field);
							globalUrlField.setTextAppearance(
									rootView.getContext(),
									R.style.row_title_style);
							globalUrlField.setVisibility(View.VISIBLE);
							((TextView) rootView.findViewById(R.id.title_general_settings2))
									.setText(getResources().getString(
											R.string.CameraSettings_GlobalURL));
							globalUrlField
									.setHint(getResources()
											.getString(
													R.string.scan_camera_global_url_hint));
							globalUrlField
									.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							globalUrlField.setEnabled(true);


							infoButton.setVisibility(View.GONE);
							
							rootView.findViewById(R.id.oak_module).setVisibility(View.VISIBLE);
							rootView.findViewById(R.id.oak_module2).setVisibility(View.VISIBLE);

						}
						globalUrlField.requestFocus();
					}
				});

		return rootView;
	}

	/**
	 * Position 0 with no camera gives the localized no-folder label. Any other selection uses the
	 * selected item's camera name.
	 */
	private String getSelectedFolderName() {
		String folderName;
		if (((CameraItem) folderSpinner.getSelectedItem()).camera == null
				&& folderSpinner.getSelectedItemPosition() == 0)
			folderName = getResources().getString(
					R.string.setting_add_camera_no_folder);
		else
			folderName = ((CameraItem) folderSpinner.getSelectedItem()).camera
					.getName();

		return folderName;
	}

	/**
	 * A raw ArrayAdapter over the shared folders list. Both the closed spinner and its dropdown
	 * are built through super.getView and then restyled the same way.
	 */
	private class FolderAdapter extends ArrayAdapter {

		@SuppressWarnings("unchecked")
		public FolderAdapter(Context context, int layout,
				ArrayList<CameraItem> list) {
			super(context, layout, list);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return bindDropDownView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindItemView(position, convertView, parent);
		}

		/**
		 * Removes the check mark, applies the regular typeface and white text, and sets the label
		 * from folders at the same position, replacing the adapter's default toString text.
		 */
		public CheckedTextView bindItemView(int position, View convertView,
				ViewGroup parent) {
			CheckedTextView view = (CheckedTextView) super.getView(position,
					convertView, parent);
			view.setCheckMarkDrawable(null);
			view.setTypeface(getCameraManager().getRobotoRegular());
			view.setTextColor(getResources().getColor(R.color.white));
			view.setText(folders.get(position).name);
			return view;
		}

		public CheckedTextView bindDropDownView(int position, View convertView,
				ViewGroup parent) {
			CheckedTextView view = (CheckedTextView) super.getView(position,
					convertView, parent);
			view.setCheckMarkDrawable(null);
			view.setTypeface(getCameraManager().getRobotoRegular());
			view.setTextColor(getResources().getColor(R.color.white));
			view.setText(folders.get(position).name);
			return view;
		}
	}

	/**
	 * Shows the progress bar, and the result arrives later through onCameraUpdated. The folder id
	 * is read from the spinner itself rather than from the folderId field. A row with no camera or
	 * a non-numeric id raises an exception, and that is reported as no folder selected.
	 */
	private void addCamera() {
		progressBar.setVisibility(View.VISIBLE);
		Integer folderId;
		try {
			folderId = Integer
					.valueOf(((CameraItem) folderSpinner.getSelectedItem()).camera
							.getId());
		} catch (Exception e) {
			new LoadingDialog(getString(R.string.Error),
					getString(R.string.delete_group_unchecked)).show(AddCameraFragment.this.rootView
					.getContext());

			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			return;
		}

		// Passes the raw text of usernameField, which holds the camera name, together with the
		// numeric folder and the username and password from the arguments.
		cameraTask.changeCredentials(camera, usernameField.getText()
				.toString(), folderId, username, password);
	}

	// Letters, digits, spaces, underscores, apostrophes, hyphens and ampersands
	private boolean isValidName(String text) {
		// The possessive "++" needs at least one character and never backtracks. \p{L} admits
		// letters from any script, so "Cámara 2" matches and "Cam#1" fails on "#".
		return Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", text);
	}

	/**
	 * Replaces this screen inside the parent dialog with a LoginCameraFragment for the same camera
	 * and default-password flag.
	 */
	public void onDismissed() {
		((TaggedFragmentDialog) getParentFragment()).addFragment(
				LoginCameraFragment.newInstance(camera, isDefaultPassword),
				"LoginCameraScan");
	}

	public void onCameraAddResult(ErrorCode errorCode, int cid) {
		// Success needs both SUCCESSFUL_TASK and an id other than -1. Any other combination shows
		// the error dialog.
		if (errorCode == ErrorCode.SUCCESSFUL_TASK && cid != -1) {
			// The cache is cleared before CamerasService starts in live-cameras mode, so the list
			// is reloaded with the new camera.
			CamerasService.resetCache();
			((FragmentTabsActivity) getActivity())
					.startService(new Intent(
							((FragmentTabsActivity) getActivity()).context,
							CamerasService.class).putExtra("mode",
							CameraListType.LIVE_CAMERAS.getLabel()));


			String folderName = getSelectedFolderName();
			// On tablets the confirmation is added inside the parent dialog. On phones it goes
			// through the activity with true passed as the flag.
			if (CameraManager.isTablet()) {
				((TaggedFragmentDialog) getParentFragment())
						.addFragment(
								CameraAddedFragmentFactory.newInstance(
										camera, cameraName, folderName,
										String.valueOf(cid)),
								"CameraAddedFragment");
			} else
				((FragmentTabsActivity) getActivity())
						.addFragment(
								CameraAddedFragmentFactory.newInstance(camera,
										cameraName, folderName, String
												.valueOf(cid)), true);
		} else
			showErrorDialog(getResources().getString(
					R.string.error_adding_camera));
		// The progress bar is hidden on both the success and the error path.
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * OK clears the activity's back stack, pops every fragment inclusively, and opens the settings
	 * add-camera screen. On tablets that screen opens as an update instance and the parent tag is
	 * reset to "". On phones it opens as a PnP instance pre-filled with the camera's brand, model,
	 * host, MAC, name, folder and username, with an empty password.
	 */
	public void showErrorDialog(String string) {
		final OneTextDialog oneTextDialog = new OneTextDialog(
				rootView.getContext(), getResources().getString(
						R.string.Error), string, "", getResources().getString(
						android.R.string.ok));
		oneTextDialog.setOkListener(new OneTextDialog.OkListener() {

			@Override
			public void onOk() {
				oneTextDialog.dismiss();
				((FragmentTabsActivity) getActivity()).clearBackStack();
				getActivity().getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (CameraManager.isTablet()) {
					((TaggedFragmentDialog) getParentFragment()).tag = "";
					((TaggedFragmentDialog) getParentFragment())
							.addFragment(
									com.dalvarix.android.settings.AddCameraFragment.newUpdateInstance("addCamera",
											null, ""),
									"SettingsAddCamerasFragment");
				} else
					((FragmentTabsActivity) getActivity())
							.addFragment(
									com.dalvarix.android.settings.AddCameraFragment.newPnPInstance(
											"addCamera",
											camera.brand,
											camera.model,
											camera.host,
											camera.macAddress,
											cameraName, folderId,
											username, ""), true);
			}

		});
		oneTextDialog.setCancelListener(new OneTextDialog.CancelListener() {

			@Override
			public void onCancel() {
				oneTextDialog.dismiss();
				// Cancel closes only the dialog on phones. On tablets it also dismisses the whole
				// parent dialog.
				if (CameraManager.isTablet())
					((TaggedFragmentDialog) getParentFragment())
							.dismiss();
			}
		});
		oneTextDialog.show();
		makeFullScreen(oneTextDialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		// "&cd" sets the screen name, so the app-view hit built next is recorded as
		// SettingAddCameraFragment.
		EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
		tracker.set("&cd", "SettingAddCameraFragment");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new callback object is made on every start. The task is built only while cameraTask is
		// null, so it keeps the callback from the start during which it was created.
		taskListener = new CameraCallback() {

			@Override
			public void onCameraUpdated(DeviceInfo info, Integer id,
					ErrorCode errorCode) {
				onCameraAddResult(errorCode, id);

			}

			@Override
			public void onCameraFound(DeviceInfo info, ErrorCode errorCode) {
			}

			@Override
			public void onCameraAdded(DeviceInfo info, boolean tryAgain,
					ErrorCode errorCode) {
			}

			@Override
			public void onCameraRemoved(Integer id, ErrorCode errorCode) {
			}

			@Override
			public void onCameraFailed(DeviceInfo info, ErrorCode errorCode) {
			}

			@Override
			public void onCameraChecked(DeviceInfo info, boolean tryAgain,
					ErrorCode errorCode) {

			}
		};
		// The task is built only when a session exists, using that session's user id, session id,
		// server address and HTTPS port. Without a session, cameraTask stays null.
		if (cameraTask == null && getCameraManager().getSessionInfo() != null)
			cameraTask = new CameraLoginTask(
					getActivity(),
					taskListener,
					getCameraManager().getSessionInfo().getUserId(),
					getCameraManager().getSessionInfo().getSessionId(),
					getCameraManager().getSessionInfo().getServerIp(
							getCameraManager()),
					getCameraManager().getSessionInfo().getHttpsPort(
							getCameraManager()));
	}

}
