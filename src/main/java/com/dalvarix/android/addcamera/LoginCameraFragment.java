/*
 * Collects camera credentials during the add-camera wizard, sends them through a CameraLoginTask,
 * and then opens a snapshots screen or an error dialog. onCreate reads the device and the
 * defaultLogin flag from the arguments that newInstance builds. onCreateView then shows or hides
 * the username, password and confirmation blocks, depending on whether the camera counts as a
 * cloud camera and on that flag. The Add button checks the input and calls startLogin or
 * loginWithDefaultPassword. Results come back through the CameraCallback built in onResume, which
 * sends onCameraFailed to handleLoginResult and onCameraChecked to handleAddResult. Navigation
 * goes through the parent TaggedFragmentDialog on tablets and through FragmentTabsActivity on
 * phones.
 */
package com.dalvarix.android.addcamera;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvalin.camera_sniffer_android_lib.CameraType;
import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.dialog.OneTextDialog;
import com.dalvarix.android.dialog.TaggedFragmentDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.settings.AddCameraFragment;
import com.dalvarix.android.task.CameraLoginTask;
import com.dalvarix.android.utilities.AppConstants;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

public class LoginCameraFragment extends CameraFragment{

	/**
	 * Device being added, read from the arguments in onCreate; every method that reads its model
	 * or type relies on onCreate having run first.
	 */
	private DeviceInfo cameraDevice;

	private View rootView;

	private ProgressBar progressBar;

	private EditText usernameField;
	private EditText passwordField;
	private EditText confirmPasswordField;
	
	/**
	 * Credentials captured when Add is clicked, kept in fields because the result handlers later
	 * pass them to SnapShotsFragment and to the manual-add screen.
	 */
	private String username = "";
	private String password = "";
	private String confirmPassword = "";
	
	/**
	 * Whether the camera is expected to still have its factory credentials; this picks the visible
	 * field blocks, the title and the validation rules.
	 */
	private boolean defaultLogin;
	
	private CameraCallback taskListener;

	/**
	 * Created in onResume only when session info exists, then kept for later resumes.
	 */
	private CameraLoginTask loginTask;

	private TextView titleView;

	/**
	 * Fixed credentials: cloud cameras always use them, and the password also serves as the usual
	 * factory password when new credentials are set.
	 */
	private static String DEFAULT_USERNAME = "admin";
	private static String DEFAULT_PASSWORD = "12345";
	
	/**
	 * A camera counts as cloud when its model contains the vendor prefix, compared ignoring case,
	 * or when its type is CLOUDCAMERA; either condition alone is enough.
	 */
	private boolean isCloudCamera() {
		return (cameraDevice.model.toLowerCase().contains(AppConstants.vendorPrefix.toLowerCase()) || cameraDevice.type == CameraType.CLOUDCAMERA);
	}

	/**
	 * Shows the spinner before the check; handleLoginResult or handleAddResult hides it again.
	 */
	private void startLogin() {
		progressBar.setVisibility(View.VISIBLE);		
		loginTask.checkLogin(cameraDevice, username, password);	
	}
	
	/**
	 * Used when the camera still has its factory credentials: it logs in with the factory password
	 * and hands over the password the user typed and confirmed.
	 */
	private void loginWithDefaultPassword() {
		progressBar.setVisibility(View.VISIBLE);
		String defaultPassword = DEFAULT_PASSWORD;
		
		// These models ship with a different factory password
		if (this.cameraDevice.model.contains("BL-C") || this.cameraDevice.model.contains("BB-HCM") || this.cameraDevice.model.contains("BB-HCE") ) {
			defaultPassword = "admin123";
		} else {
			defaultPassword = isCloudCamera() ? DEFAULT_PASSWORD : DEFAULT_PASSWORD;
		}
		
		// Argument order matters: the factory password used to log in comes before the user's new
		// password.
		loginTask.setCredentials(cameraDevice, username, defaultPassword, password);
	}

	/**
	 * Passes the device and flag through the arguments bundle so they are available again in
	 * onCreate.
	 */
	public static LoginCameraFragment newInstance(DeviceInfo device, boolean defaultLogin) {
		LoginCameraFragment fragment = new LoginCameraFragment();
		fragment.setArguments(buildArguments(device, defaultLogin));
		return fragment;
	}

	/**
	 * These keys must match the ones read in onCreate.
	 */
	private static Bundle buildArguments(DeviceInfo device, boolean defaultLogin) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("cameraDevice", device);
		bundle.putBoolean("defaultLogin", defaultLogin);
		return bundle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.login_camera_scan, container, false);

		// On phones the top-bar button opens the navigation drawer; on tablets it becomes a back
		// button that returns to the scan fragment inside the parent dialog.
		if(!CameraManager.isTablet()) {			
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((FragmentTabsActivity) getActivity()).openDrawer();
				}
			});

		} else {
			hamburgerButton = (ImageView) rootView.findViewById(R.id.top_bar_hamburger_button);
			hamburgerButton.setBackgroundResource(R.drawable.selector_top_bar_back);
			hamburgerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openSnifferFragment();
				}

			});
		}

		usernameField = (EditText) rootView.findViewById(R.id.username);
		usernameField.setTextAppearance(rootView.getContext(), R.style.row_title_style);
		
		passwordField = (EditText) rootView.findViewById(R.id.password);
		passwordField.setTextAppearance(rootView.getContext(), R.style.row_title_style);
		
		// Cloud cameras always use the default username, so the field is prefilled and locked.
		if(isCloudCamera()) {
			usernameField.setText(DEFAULT_USERNAME);
			usernameField.setEnabled(false);
		}
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar1);

		confirmPasswordField = (EditText) rootView.findViewById(R.id.confirm_password);
		confirmPasswordField.setTextAppearance(rootView.getContext(), R.style.row_title_style);
		
		titleView = (TextView) rootView.findViewById(R.id.title_login_scanner);

		// Cloud cameras need no typed credentials, so every input block is hidden and only the
		// title changes: with defaultLogin the user confirms the add, otherwise they are told the
		// camera needs a reset.
		if(isCloudCamera()) {
			rootView.findViewById(R.id.username_block_1).setVisibility(View.GONE);
			rootView.findViewById(R.id.username_block_2).setVisibility(View.GONE);
			
			rootView.findViewById(R.id.password_block_1).setVisibility(View.GONE);
			rootView.findViewById(R.id.password_block_2).setVisibility(View.GONE);
			
			rootView.findViewById(R.id.confirm_pass_block).setVisibility(View.GONE);	
			
			if (defaultLogin) {
				titleView.setText(R.string.ConfirmCloudCameraAdd);
			} else {
				titleView.setText(R.string.CloudCameraNeedsReset);
			}

		} else {
			// Factory-credential case: confirmation is required, and Enter on the confirm field is
			// consumed, closes the keyboard and moves focus to Add.
			if (defaultLogin) {
				rootView.findViewById(R.id.username_block_1).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.username_block_2).setVisibility(View.VISIBLE);
				
				rootView.findViewById(R.id.password_block_1).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.password_block_2).setVisibility(View.VISIBLE);
				
				rootView.findViewById(R.id.confirm_pass_block).setVisibility(View.VISIBLE);
				
				titleView.setText(getResources().getString(R.string.CameraWizard_InfoDefaultCredentials));
				confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

							confirmPasswordField.clearFocus();
							InputMethodManager imm = (InputMethodManager)rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);

							rootView.findViewById(R.id.add).requestFocus();
							return true;
						}
						return false;
					}
				});
			} else {
				// Existing-credential case: the confirmation block is hidden, so the Enter
				// handling goes on the password field instead.
				rootView.findViewById(R.id.username_block_1).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.username_block_2).setVisibility(View.VISIBLE);
				
				rootView.findViewById(R.id.password_block_1).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.password_block_2).setVisibility(View.VISIBLE);
				
				rootView.findViewById(R.id.confirm_pass_block).setVisibility(View.GONE);
				
				titleView.setText(getResources().getString(R.string.scan_wizard_login_message_not_default));
				passwordField.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

							passwordField.clearFocus();
							InputMethodManager imm = (InputMethodManager)rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

							rootView.findViewById(R.id.add).requestFocus();
							return true;
						}
						return false;
					}
				});
			}
		}

		// Fields are read and trimmed when the button is clicked; confirmPassword is read even
		// when its block is hidden.
		rootView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cloud cameras ignore whatever the fields contain and use the fixed credentials.
				if(isCloudCamera()) {				
					username = DEFAULT_USERNAME;
					password = DEFAULT_PASSWORD;
				} else {
					username = usernameField.getText().toString().trim();
					password = passwordField.getText().toString().trim();
				}
				confirmPassword = confirmPasswordField.getText().toString().trim();

				// A cloud camera without defaultLogin is not logged into here; the button returns
				// to the scan fragment instead of starting a task.
				if(isCloudCamera()) {			
					if (defaultLogin) {
						startLogin();
					} else {
						CameraScanFragment fragment = new CameraScanFragment();
						if (CameraManager.isTablet()) {
							((TaggedFragmentDialog) getParentFragment()).addFragment(fragment, "CameraSnifferFragment");
						} else {
							((FragmentTabsActivity) getActivity()).addFragment(fragment, true);
						}
					}
				} else {
					if (defaultLogin) {
						// All three trimmed fields must be non-empty and the two passwords must
						// match; for example "abc" and "abc " pass because both trim to "abc".
						if (username.length() == 0 || password.length() == 0 || confirmPassword.length() == 0) {
							LoadingDialog loadingDialog = new LoadingDialog(getResources().getString(R.string.Error), getResources().getString(R.string.scan_wizard_login_message_default_error));
							loadingDialog.show(rootView.getContext());	
						} else {
							if(!password.equals(confirmPassword)) {
								LoadingDialog loadingDialog = new LoadingDialog(getResources().getString(R.string.Error), getResources().getString(R.string.scan_wizard_login_message_confirm_error));
								loadingDialog.show(rootView.getContext());	
							} else {
								loginWithDefaultPassword();
							}
						}
					} else {
						// Only the username and password are required here, since no confirmation
						// is shown.
						if(username.length() == 0 || password.length() == 0) {
							LoadingDialog loadingDialog = new LoadingDialog(getResources().getString(R.string.Error), getResources().getString(R.string.scan_wizard_login_message_default_error));
							loadingDialog.show(rootView.getContext());	
						} else {
							startLogin();
						}
					}
				}
			}
		});

		return rootView;
	}

	/**
	 * Casts the parent to TaggedFragmentDialog; this button is only wired to this method in the
	 * tablet layout.
	 */
	public void openSnifferFragment() {
		CameraScanFragment fragment = new CameraScanFragment();		
		((TaggedFragmentDialog)getParentFragment()).addFragment(fragment, "CameraSnifferFragment");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cameraDevice = getArguments().getParcelable("cameraDevice");
		defaultLogin = getArguments().getBoolean("defaultLogin");
		// Tags the parent dialog with this wizard step on tablets.
		if (CameraManager.isTablet() && (TaggedFragmentDialog)getParentFragment() != null) {			
			((TaggedFragmentDialog)getParentFragment()).tag = "LoginCameraScan";
		}
	}

	/**
	 * Hides the spinner. SUCCESSFUL_TASK leads to snapshots with the credentials captured at click
	 * time; any other code shows the credentials-setting error.
	 */
	public void handleLoginResult(ErrorCode error) {
		progressBar.setVisibility(View.GONE);
		if(error.equals(ErrorCode.SUCCESSFUL_TASK)) {	
			SnapShotsFragment fragment = SnapShotsFragment.newInstance(cameraDevice, username, password, defaultLogin);
			if (CameraManager.isTablet()) {
				((TaggedFragmentDialog) getParentFragment()).addFragment(fragment, "CameraSnapShotsFragment");
			} else {
				((FragmentTabsActivity) getActivity()).addFragment(fragment, true);
			}
		} else {
			showErrorDialog(getResources().getString(R.string.scan_not_setting_credentials));
		}	
	}

	/**
	 * Two levels: the error code tells whether the check ran, and result tells whether the login
	 * was accepted. A successful run with false shows the not-logged-in message, and any other
	 * code shows the adding error.
	 */
	public void handleAddResult(boolean result, ErrorCode error) {
		progressBar.setVisibility(View.GONE);		
		if(error.equals(ErrorCode.SUCCESSFUL_TASK)) {	
			if (result) {
				SnapShotsFragment fragment = SnapShotsFragment.newInstance(cameraDevice, username, password, defaultLogin);
				if (CameraManager.isTablet()) {
					((TaggedFragmentDialog) getParentFragment()).addFragment(fragment, "CameraSnapShotsFragment");
				} else {
					((FragmentTabsActivity) getActivity()).addFragment(fragment, true);
				}	
			} else {
				showErrorDialog(getResources().getString(R.string.scan_not_login));
			}
		} else {
			showErrorDialog(getResources().getString(R.string.error_adding_camera));
		}	
	}

	/**
	 * Whatever the message, OK restarts the wizard. It clears the activity back stack, pops the
	 * fragment back stack and opens manual add-camera. Phones get it prefilled with the device's
	 * brand, model, host, MAC and the typed username; tablets get it empty. Cancel only dismisses.
	 */
	public void showErrorDialog(String message) {
		final OneTextDialog dialog = new OneTextDialog(rootView.getContext(), getResources().getString(R.string.Error), message, "", getResources().getString(android.R.string.ok));
		
		dialog.setOkListener(new OneTextDialog.OkListener() {
			
			@Override
			public void onOk() {
				dialog.dismiss();
				((FragmentTabsActivity)getActivity()).clearBackStack();
				// A null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops every entry.
				getActivity().getSupportFragmentManager().popBackStack(null, 1);
				if (CameraManager.isTablet()) {
					((TaggedFragmentDialog)getParentFragment()).tag = ""; 
					((TaggedFragmentDialog)getParentFragment()).addFragment(AddCameraFragment.newUpdateInstance("addCamera", null, ""), "SettingsAddCamerasFragment");
				} else {
					((FragmentTabsActivity)getActivity()).addFragment(AddCameraFragment.newPnPInstance("addCamera", cameraDevice.brand, cameraDevice.model ,cameraDevice.host, cameraDevice.macAddress, "", "", username, ""), true);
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

	@Override
	public void onStart() {
		super.onStart();
		// Reports this screen view to analytics under its screen name.
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd","LoginCameraScan");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only failed and checked events matter here; the other callbacks do nothing.
		taskListener = new CameraCallback() {

			@Override
			public void onCameraUpdated(DeviceInfo camera, Integer cameraId, ErrorCode error) {}

			@Override
			public void onCameraRemoved(Integer cameraId, ErrorCode error) {}

			@Override
			public void onCameraFound(DeviceInfo camera, ErrorCode error) {}

			@Override
			public void onCameraFailed(DeviceInfo camera, ErrorCode error) {
				handleLoginResult(error);	
			}

			@Override
			public void onCameraChecked(DeviceInfo camera, boolean result, ErrorCode error) {
				handleAddResult(result, error);
			}

			@Override
			public void onCameraAdded(DeviceInfo camera, boolean result, ErrorCode error) { }
		};


		// The null check keeps the first task across resumes; without session info no task is
		// created.
		if (loginTask == null) {
			if (getCameraManager().getSessionInfo() != null) {
				loginTask = new CameraLoginTask(getActivity(), taskListener, getCameraManager().getSessionInfo().getUserId(), getCameraManager().getSessionInfo().getSessionId(), getCameraManager().getSessionInfo().getServerIp(getCameraManager()), 
						getCameraManager().getSessionInfo().getHttpsPort(getCameraManager()));
			}
		}
	}
}
