/*
 * Runs the sign-in screen: it builds the email and password form, then either signs a user in
 * through a chain of server calls or, once signed in, uses the same button to sign out. A login
 * runs in order: the login call, then account info, then (for non-demo users) a local-server
 * check, then notification sync in syncNotificationsAndLogin, and finally finishLogin, which opens
 * FragmentTabsActivity. The login button is made unclickable on tap, and enableLoginButton makes
 * it clickable again on the failure and completion paths. A global layout listener on the account
 * layout watches for the window shrinking, for example when the soft keyboard opens; it then
 * scales the logo down and hides the bottom controls, and restores them when the height returns.
 * The activity is captured in onCreate, and the cameraManager field is set by login, so both must
 * happen before the later steps that read them.
 */
package com.dalvarix.android;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.activity.LoginActivity;
import com.dalvarix.android.dialog.OneTextDialog;
import com.dalvarix.android.dialog.ServerParametersDialog;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.account.SessionInfo;
import com.dalvarix.android.model.account.UserAccount;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends CameraFragment implements ServerParametersDialog.ServerParametersListener {

	/**
	 * Height in pixels of the invisible top bar, measured once and cached as a string in
	 * preferences under sizeRefreshBarKey; finishLogin hands it to the tabs activity as
	 * HEIGHT_PULL_REFRESH.
	 */
	public static int pullRefreshHeight;

	/**
	 * Copy of manager.isLoggedIn() taken by updateLoginState; while true, a tap on the login
	 * button signs out instead of signing in.
	 */
	private boolean loggedIn = false;
	private EditText passwordEdit;
	private ServerParametersDialog settingsDialog;
	private TextView loginButton;
	private TextView modifyServerButton;
	private ProgressBar loginProgressBar;
	private View rootView;
	private LinearLayout knowUsLayout;
	private AutoCompleteTextView emailEdit;
	private ArrayList<String> savedEmails;
	private ArrayAdapter emailAdapter;
	/**
	 * Captured in onCreate, so dialogs and the logout chain can use it without calling getActivity
	 * again.
	 */
	private android.support.v4.app.FragmentActivity activity;
	private OneTextDialog demoDialog;
	private TextView troubleText;
	
	/**
	 * Baseline layout height in dp; the first layout pass in adjustForKeyboard replaces the value
	 * bindViews sets, and later passes compare against it.
	 */
	private float screenHeightDp;
	/**
	 * False until the first global layout pass has recorded the baseline height.
	 */
	private boolean initialized = false;
	/**
	 * Height in dp seen at the last handled layout pass, used to tell whether the layout is
	 * shrinking or growing.
	 */
	private float previousScreenHeight;
	private ImageView logoImage;
	private RelativeLayout accountLayout; 
	private RelativeLayout loginBox; 
	private RelativeLayout greenPanel; 
	private LinearLayout bottomControlsLayout;
	private Animation bottomHideAnimation;
	private Animation bottomShowAnimation;
	private Animation logoFadeOut;

	private int[] loginBoxLocation;
	/**
	 * True while the compact layout (scaled logo, hidden bottom controls) is applied; the restore
	 * branch runs only when this is set.
	 */
	private boolean smallScreen = false;
	/**
	 * Scale the next shrink animation starts from; set to logoScale when a shrink animation ends
	 * and reset to 1 on restore.
	 */
	private float currentScale = 1.0f;
	/**
	 * Vertical pivot for the logo scale, as a fraction of its own height; the restore animation
	 * reuses it so it grows back around the same point.
	 */
	private float pivotY = 0;
	private float logoScale;
	private LoginStateListener loginStateListener;

	/**
	 * The alpha animations only change how the view is drawn, so the listeners set GONE at the end
	 * to keep the views hidden and out of the layout once the fade finishes.
	 */
	private void initAnimations() {

		bottomHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		bottomHideAnimation.setDuration(300);
		bottomHideAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				bottomControlsLayout.setVisibility(View.GONE);
			}
		});
		
		bottomShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		bottomShowAnimation.setDuration(300);
		
		logoFadeOut = new AlphaAnimation(1.0f, 0.0f);
		logoFadeOut.setDuration(300);
		logoFadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				logoImage.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Must run after rootView is inflated and before adjustForKeyboard, because the layout
	 * listener reads accountLayout, logoImage, loginBox and bottomControlsLayout and starts the
	 * animations built here.
	 */
	private void bindViews() {

		logoImage = (ImageView) rootView.findViewById(R.id.logo_image);
		accountLayout = (RelativeLayout) rootView.findViewById(R.id.account_layout);
		loginBox = (RelativeLayout) rootView.findViewById(R.id.loginBox);
		loginBoxLocation = new int[2];
        loginBox.getLocationInWindow(loginBoxLocation);
		greenPanel = (RelativeLayout) rootView.findViewById(R.id.green_panel);
		bottomControlsLayout = (LinearLayout) rootView.findViewById(R.id.bottomControlsLayout);

        // Seeds previousScreenHeight; the first layout pass overwrites screenHeightDp with the
        // measured account layout height.
        screenHeightDp = pixelsToDp(accountLayout.getRootView().getHeight());
        previousScreenHeight = screenHeightDp;

		initAnimations();
		
		adjustForKeyboard();
	}

	/**
	 * Clears the saved user, logs the manager out, empties the camera cache, blanks the stored
	 * email and password and cancels every notification of the app. updateLoginState runs last, so
	 * it reads the manager after logout and loggedIn falls back to false.
	 */
	private void resetSession() {

		getCameraManager().saveUser(null);
		getCameraManager().logout();
		CamerasService.resetCache();
		getCameraManager().getEditor().putString("currentEmail", "")
				.putString("currentPassword", "").commit();
		NotificationManager nm = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		updateLoginState(getCameraManager());
	}

	private void showDemoDialog() {
		
		// Only builds a new dialog when none is showing, so repeated taps don't stack demo
		// dialogs.
		if (demoDialog == null || !demoDialog.isShowing()) {
			demoDialog = new OneTextDialog(rootView.getContext(), getResources().getString(R.string.demo_message_title),
					getResources().getString(R.string.DemoAccountDialogText), getResources().getString(R.string.Cancel),
					getResources().getString(R.string.Proceed));
			demoDialog.setOkListener(new OneTextDialog.OkListener() {

				@Override
				public void onOk() {
					demoDialog.dismiss();
					((CameraManager)getActivity().getApplication()).dataMode = CameraListType.DEMO_CAMERAS;
					login(getCameraManager(), getResources().getString(R.string.demo_account_nick_credential), getResources().getString(R.string.demo_account_pass_credential),
							getActivity(), null, loginProgressBar);
				}
			});
			demoDialog.setCancelListener(new OneTextDialog.CancelListener() {

				@Override
				public void onCancel() {
					demoDialog.dismiss();
				}
			});

			demoDialog.show();
			makeFullScreen(demoDialog);
		}
	}

	/**
	 * Final step of a login. Demo mode skips push registration and notification sync and finishes
	 * at once. Otherwise it restores the push registration. If the manager is logged in and has
	 * cached settings, it posts them with setNotifications and finishes after the response or
	 * after the error dialog is dismissed. Without settings it fetches notifications and finishes
	 * right away, and when not logged in it shows the login error without navigating. It reads the
	 * cameraManager field, so login must have set it first.
	 */
	private void syncNotificationsAndLogin(final android.support.v4.app.FragmentActivity activity, final EditText passwordEdit,
			final ProgressBar progressBar) {

		if (((CameraManager)activity.getApplication()).dataMode==CameraListType.DEMO_CAMERAS) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			enableLoginButton();
			finishLogin(activity, passwordEdit, cameraManager);
		} else {
			C2DMReceiver.restoreRegistration(activity);

			if (cameraManager.isLoggedIn()) {

				final TreeNode settings = cameraManager.getSettings();

				if (settings != null) {

					HashMap<String, String> userParams = new HashMap<String, String>(cameraManager.getUserParams());
					userParams.put("imei", C2DMReceiver.getImei(activity));
					userParams.put("motion", settings.getChildValueOrDefault("motion", ""));
					// The yes/no flags only say whether a period string was stored; for example ""
					// sends "no" with an empty camera_periods, and any non-empty string sends
					// "yes" plus that string.
					userParams.put("camera_down",
							settings.getChildValueOrDefault("cameraDownPeriods", "").equals("") ? "no" : "yes");
					userParams.put("lsu_down",
							settings.getChildValueOrDefault("lsuDownPeriods", "").equals("") ? "no" : "yes");
					userParams.put("camera_periods", settings.getChildValueOrDefault("cameraDownPeriods", ""));
					userParams.put("lsu_periods", settings.getChildValueOrDefault("lsuDownPeriods", ""));
					userParams.put("application_id", activity.getString(R.string.application_id));

					ServerCallTask task = new ServerCallTask(activity, "api/mobile/", "setNotifications", userParams, null);
					task.setResponseListener(new ServerCallTask.ResponseListener() {

						@Override
						public void onResponse(Response response, ResponseStatus responseStatus) {

							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
							enableLoginButton();
							finishLogin(activity, passwordEdit, cameraManager);
						}

					}).setDialogClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// When the error dialog is dismissed, the cached settings are dropped
							// and login still completes.
							cameraManager.saveSettings(null);
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
							enableLoginButton();
							finishLogin(activity, passwordEdit, cameraManager);
						}
					});

					task.execute();

				} else {

					cameraManager.fetchNotifications(activity);
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					enableLoginButton();
					finishLogin(activity, passwordEdit, cameraManager);
				}
			} else {

				LoadingDialog dialog = new LoadingDialog(activity.getString(R.string.Error),
						activity.getString(R.string.login_error));
				dialog.show(activity);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				enableLoginButton();
			}
		}

	}

	/**
	 * Exceptions thrown by the listener are logged and swallowed, so a failing listener can't
	 * interrupt login or logout; with no listener set only the flag changes.
	 */
	private void updateLoginState(final CameraManager manager) {
		loggedIn = manager.isLoggedIn();
		try {
			if (loginStateListener!=null) {
				if (loggedIn) {
					loginStateListener.onLoggedIn();
				}
				else {
					loginStateListener.onLoggedOut();
				}
			}

		} catch (Exception e) {
			Log.w("AccountFragment", "Failed to handle login/logout", e);
		}
	}

	public interface LoginStateListener {
		
		void onLoggedIn();
		
		void onLoggedOut();

	}

	public static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Divides by the display density; for example 960 px at density 2.0 gives 480 dp. Needs the
	 * fragment to be attached to an activity.
	 */
	private float pixelsToDp(int pixels) {
		
	    // Get the screen's density scale
	    final float scale = getActivity().getResources().getDisplayMetrics().density;
	    // Convert the pixels to dp, based on the density scale
	    return pixels / scale;

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without attaching to the container, which the fragment framework attaches
		// itself.
		rootView = inflater.inflate(R.layout.account, container, false);

		emailEdit = (AutoCompleteTextView) rootView.findViewById(R.id.emailEdit);
		passwordEdit = (EditText) rootView.findViewById(R.id.passwordEdit);
		knowUsLayout = (LinearLayout) rootView.findViewById(R.id.know_us);

		bindViews();
		
		loginButton = (TextView) rootView.findViewById(R.id.table_row_layout);
		
		emailEdit.setTypeface(CameraManager.getRobotoRegular());
		passwordEdit.setTypeface(CameraManager.getRobotoRegular());
		emailEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
		passwordEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);

		rootView.findViewById(R.id.clearable_button_clear_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailEdit.setText("");
			}
		});

		rootView.findViewById(R.id.clearable_button_clear_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordEdit.setText("");
			}
		});

		loginProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarLogin);
		// The white MULTIPLY filter tints the indeterminate spinner drawable.
		loginProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

		// get the height to add to refresh list header
		if (getCameraManager() != null) {
			// An empty stored value means the bar has never been measured. A one-shot layout
			// listener then reads the bar's real height after layout, stores it, hides the bar and
			// removes itself. Until that pass runs, pullRefreshHeight stays 0.
			if (getCameraManager().getPreferences().getString(CameraManager.sizeRefreshBarKey, "").equals("")) {
				pullRefreshHeight = 0;

				final ImageView topBarView = (ImageView) rootView.findViewById(R.id.top_bar_invisible_view);

				ViewTreeObserver observer = topBarView.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						pullRefreshHeight = rootView.findViewById(R.id.top_bar_invisible_view).getHeight();
						getCameraManager().getEditor().putString(CameraManager.sizeRefreshBarKey,
								String.valueOf(pullRefreshHeight)).commit();

						rootView.findViewById(R.id.top_bar_invisible_view).setVisibility(View.GONE);

						ViewTreeObserver obs = topBarView.getViewTreeObserver();
						// removeOnGlobalLayoutListener only exists from API 16; older devices use
						// the older method name.
						if (Build.VERSION.SDK_INT >= 16) {
							obs.removeOnGlobalLayoutListener(this);
						} else {
							obs.removeGlobalOnLayoutListener(this);
						}
					}
				});

			} else {
				// The value written above is always String.valueOf of an int, so parseInt reads it
				// back.
				pullRefreshHeight = Integer.parseInt(getCameraManager().getPreferences()
						.getString(CameraManager.sizeRefreshBarKey, ""));
			}
		}

		// The list is kept even when empty, because login appends to it after a successful
		// sign-in; the suggestion adapter is only attached when there is something to suggest.
		savedEmails = getCameraManager().getLoggedBeforeUsers();
		if (savedEmails.size() > 0) {
			emailAdapter = new ArrayAdapter(rootView.getContext(), android.R.layout.simple_list_item_1, savedEmails);
			emailEdit.setAdapter(emailAdapter);
		}

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Made unclickable here so repeated taps can't start parallel requests; the login
				// and logout paths make it clickable again through enableLoginButton.
				loginButton.setClickable(false);
				((CameraManager)getActivity().getApplication()).dataMode = CameraListType.LIVE_CAMERAS;
				String email = emailEdit.getText().toString().trim();
				String password = passwordEdit.getText().toString().trim();
				onLoginClicked(email, password);
			}
		});

		troubleText = (TextView) rootView.findViewById(R.id.text_trouble);
		String troubleStr = getResources().getString(R.string.SettingsController_TroubleButton);
		SpannableString troubleSs = new SpannableString(troubleStr);
		troubleSs.setSpan(new UnderlineSpan(), 0, troubleSs.length(), 0);
        troubleText.setText(troubleSs);
        troubleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LoginActivity) getActivity()).showForgotPassword();
			}
		});
		
		

		// With an empty know-us URL resource, the know-us area is hidden and an underlined demo
		// link is shown instead, which opens the demo confirmation dialog.
		if (getResources().getString(R.string.know_us_url).equals("")) {
			rootView.findViewById(R.id.know_us_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.text_know_us).setVisibility(View.GONE);
			rootView.findViewById(R.id.demo_text_button).setVisibility(View.VISIBLE);
			String demoStr = getResources().getString(R.string.know_us_button_not_convinced);
			SpannableString demoSs = new SpannableString(demoStr);
			demoSs.setSpan(new UnderlineSpan(), 0, demoSs.length(), 0);
			((TextView) rootView.findViewById(R.id.demo_text_button)).setText(demoSs);
			rootView.findViewById(R.id.demo_text_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// login demo
					showDemoDialog();
				}
			});

		} else {
			knowUsLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((LoginActivity) getActivity()).showKnowUs();
					// Returning false leaves the event unconsumed, and onTouch runs for each event
					// of a gesture, so showKnowUs can be called more than once per tap.
					return false;
				}
			});
			
			if (getResources().getBoolean(R.bool.isbranding)) {
				rootView.findViewById(R.id.text_know_us).setVisibility(View.GONE);
			}
		}

		if (getResources().getBoolean(R.bool.use_custom_servers)) {
			modifyServerButton = (TextView) rootView.findViewById(R.id.modify_server_button);
			modifyServerButton.setVisibility(View.VISIBLE);
			modifyServerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The server config is reloaded first, so the dialog opens with the current
					// host and port values.
					getCameraManager().loadServerConfig();
					showServerSettings();
				}
			});
		}
		
        // Both fields are filled from string resources every time the view is created, replacing
        // anything typed earlier.
        emailEdit.setText(getResources().getString(R.string.alpha_user));
        passwordEdit.setText(getResources().getString(R.string.alpha_password));

		emailEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled; the matching key-up falls through as unconsumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						// Enter moves focus to the password field and is consumed, so the email
						// field never gets a newline.
						emailEdit.clearFocus();
						passwordEdit.requestFocus();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		passwordEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						passwordEdit.clearFocus();
						// Enter submits through the button's own click handler, so it follows the
						// same checks as a tap.
						loginButton.performClick();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});


		return rootView;
	}

    /**
     * The listener fires on every layout pass of accountLayout and is never removed. The first
     * pass records the baseline. A shrink is handled when the new height is below both the
     * baseline and the previous height and under 500 dp. A restore needs a height at or above the
     * baseline, above the previous height, over 500 dp, with smallScreen set. For example, a
     * baseline of 640 dp dropping to 360 dp shrinks, and going back to 640 dp restores. A height
     * of exactly 500 dp matches neither branch.
     */
    public void adjustForKeyboard() {

    	accountLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Convert the pixels to dp.
                        float screenHeightDpNow = pixelsToDp(accountLayout.getHeight());

                        if (!initialized) {
                        	initialized = true;
                        	screenHeightDp = screenHeightDpNow;
                        	
                        } else {
                        	if ( (screenHeightDpNow < screenHeightDp) && (screenHeightDpNow < previousScreenHeight) && (screenHeightDpNow<500)) {
                        	
                            Log.i("AccountFragment", "onGlobalLayout: small screen");
                            // Only the first shrink step from full height acts; later shrinks
                            // return here without updating previousScreenHeight.
                            if (previousScreenHeight<screenHeightDp) return;

                            smallScreen = true;
                            int accountLayoutHeight = accountLayout.getHeight();
                            int logoHeight = logoImage.getHeight();
                            int loginBoxHeight = loginBox.getHeight();
                            // Free space for the logo is the layout height minus the login box and
                            // its padding on both sides. For example, 400 − 250 − 2×30 = 90 px
                            // with a 150 px logo gives a scale of 0.6.
                            int spaceInBetween = accountLayoutHeight - loginBoxHeight - (2 * getResources().getDimensionPixelSize(R.dimen.login_box_padding));
                            logoScale = (float)spaceInBetween / (float)logoHeight;
                            
                            // Above 0.9 the scale is capped at 0.9 and shrinks around the logo's
                            // centre. Otherwise it shrinks from the top edge, and a negative free
                            // space clamps the scale to 0.
                            if (logoScale > 0.9f) {
                            	logoScale = 0.9f;
                            	pivotY = 0.5f;
                            } else {
                            	if (logoScale < 0) logoScale = 0;
                            	
                            	pivotY = 0;
                            }
                            
                            // Pads the login box down by the gap below it and the logo up by its
                            // top offset, so both keep their place while the logo scales.
                            int logoPadding = Math.abs(0 - logoImage.getTop());
                            int loginPadding = Math.abs(accountLayoutHeight - loginBoxHeight - loginBox.getTop());
                        
                        	loginBox.setPadding(0, loginPadding, 0, 0);
                        	logoImage.setPadding(0, 0, 0, logoPadding);
                        	Animation animation = new ScaleAnimation(currentScale, logoScale, currentScale, logoScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY);
                        	animation.setDuration(300);
                        	animation.setAnimationListener( new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {}
								
								@Override
								public void onAnimationRepeat(Animation animation) {}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									currentScale = logoScale;
								}
							});
                        	// Fill-after keeps the logo at its scaled size after the animation
                        	// ends instead of snapping back.
                        	animation.setFillEnabled(true); 
                        	animation.setFillAfter(true);
                        	logoImage.startAnimation(animation);
                        	// Below 0.2 the logo is too small to keep, so it is faded out, and the
                        	// fade's end listener sets it to GONE.
                        	if (logoScale < 0.2) {
                        		logoImage.startAnimation(logoFadeOut);
                        	}
                        	bottomControlsLayout.startAnimation(bottomHideAnimation);
                            
                        	} else if ((screenHeightDpNow >= screenHeightDp) && (screenHeightDpNow > previousScreenHeight) && (screenHeightDpNow>500) && smallScreen) {
                        	
                            Log.i("AccountFragment", "onGlobalLayout: normal screen");
                        	smallScreen = false;
                        	logoImage.setVisibility(View.VISIBLE);
                        	bottomControlsLayout.setVisibility(View.VISIBLE);
                        	// Grows from logoScale back to full size around the same pivot the
                        	// shrink used, after the paddings are cleared and the views made
                        	// visible again.
                        	Animation animation = new ScaleAnimation(logoScale, 1, logoScale, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY);
                        	animation.setDuration(300);
                        	currentScale = 1;
                        	loginBox.setPadding(0, 0, 0, 0);
                        	logoImage.setPadding(0, 0, 0, 0);
                        	logoImage.startAnimation(animation);
                        	// When the logo had been faded out, the fade-in alpha animation is
                        	// also started on it.
                        	if (logoScale < 0.2) {
                        		logoImage.startAnimation(bottomShowAnimation);
                        	}
                        	logoImage.setVisibility(View.VISIBLE);
                        	bottomControlsLayout.startAnimation(bottomShowAnimation);
                        	}
                        	// Recorded after both branches and after passes that match neither, so
                        	// the next pass compares against the latest height.
                        	previousScreenHeight = screenHeightDpNow;
                        }
                    }
                });
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
	}

	/**
	 * Updates loggedIn and notifies the listener, then hides the keyboard using the focused view's
	 * window token, or the password field's token as a fallback. On success it opens the tabs
	 * activity with CLEAR_TOP and no animation, passes the pull-refresh height and asks it to
	 * check inaccessible cameras, and finishes this activity. Otherwise it shows the login error
	 * and re-enables the button.
	 */
	public void finishLogin(android.support.v4.app.FragmentActivity activity, EditText passwordEdit, CameraManager manager) {

		updateLoginState(manager);

		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (activity.getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} else if (passwordEdit != null) {
			inputManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
		}

		if (manager.isLoggedIn()) {

			// Demo mode is kept; any other mode becomes live.
			if (manager.dataMode!=CameraListType.DEMO_CAMERAS) {
				manager.dataMode = CameraListType.LIVE_CAMERAS;
			} else {
				manager.dataMode = CameraListType.DEMO_CAMERAS;
			}
			
			Intent intent = new Intent(activity, FragmentTabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("HEIGHT_PULL_REFRESH", pullRefreshHeight);
			intent.putExtra("CHECK_INACCESSIBLE_CAMERAS", true);
			activity.startActivity(intent);
			activity.finish();
		} else {

			LoadingDialog dialog = new LoadingDialog(activity.getString(R.string.Error),
					activity.getString(R.string.login_error));
			dialog.show(activity);
			enableLoginButton();
		}
	}

	/**
	 * Rejects an empty email or password, or an email that fails isValidEmail, before any request
	 * is made. It stores the manager in the shared cameraManager field that
	 * syncNotificationsAndLogin reads, and saves the email and password in preferences; the login
	 * error handler blanks them again.
	 */
	public void login(final CameraManager manager, final String email, final String password,
			final android.support.v4.app.FragmentActivity activity, final EditText passwordEdit, final ProgressBar progressBar) {
		
		this.cameraManager = manager;

		if (email.length() == 0 || password.length() == 0 || !isValidEmail(email)) {

			LoadingDialog dialog = new LoadingDialog(getString(R.string.Error), getString(R.string.login_error));
			dialog.show(this.activity);

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			enableLoginButton();

			return;
		}

		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		cameraManager.getEditor().putString("currentEmail", email)
				.putString("currentPassword", password).commit();

		try {

			// Any saved session is cleared before the login request, so a failed attempt leaves no
			// earlier user saved.
			cameraManager.saveUser(null);

			HashMap<String, String> credentials = new HashMap<String, String>(cameraManager.getCredentials());
			credentials.put("application_id", activity.getString(R.string.application_id));

			final String demoEmail = activity.getResources().getString(R.string.demo_account_nick_credential);

			ServerCallTask task = new ServerCallTask(activity, "api/user/", "login", credentials, "");
			task.setResponseListener(new ServerCallTask.ResponseListener() {

				@Override
				public void onResponse(Response response, ResponseStatus responseStatus) {

					// On success it saves the session, reports the login, remembers the address
					// (except the demo account) and requests account info, which leads on to the
					// local-server check or directly to notification sync.
					cameraManager.saveUser(new SessionInfo(responseStatus.asElement()));
					cameraManager.reportLogin(manager.getCredentials().get("email"));
					
					if (!email.equals(demoEmail)) {
						// There is no duplicate check, so signing in again with the same address
						// appends it again.
						savedEmails.add(email);
						getCameraManager().saveLoggedBeforeUsers(savedEmails);
					}

			        new ServerCallTask(activity, "api/account/", "getAccountInfo",
			        cameraManager.getUserParams(), null).setResponseListener(new ServerCallTask.ResponseListener(){

						@Override
						public void onResponse(Response response, ResponseStatus status) {
							cameraManager.saveAccountInfo((new UserAccount(status.asElement())));

							// The demo account skips the local-server check and goes straight to
							// notification sync.
							if (email.equals(demoEmail)) {
								syncNotificationsAndLogin(activity, passwordEdit, progressBar);
								return;
							}
							
							// Check for LSUs
							ServerCallTask task = new ServerCallTask(getActivity(), "api/account/", "getLocalServerInfoIPhone", manager.getUserParams(), null, 5000);
							task.setResponseListener(new ServerCallTask.ResponseListener() {
								
								@Override
								public void onResponse(Response response, ResponseStatus status) {
									try {
										// A Servers child under LocalServerInfo marks the manager
										// busy. A missing node or a failed parse is logged, and
										// login continues either way.
										if (status.asElement().findChild("LocalServerInfo").findChild("Servers") != null) {
											cameraManager.setBusy(true);
										}
									} catch (Exception e) {
										Log.w("AccountFragment", "onComplete: Could not check if user has LSU or not", e);
									}
									syncNotificationsAndLogin(activity, passwordEdit, progressBar);
								}
								}).setErrorHandler(new ServerCallTask.ErrorHandler() {
									
									@Override
									public boolean handle(ResponseStatus error) {
										// A failed local-server check still completes the login.
										syncNotificationsAndLogin(activity, passwordEdit, progressBar);
										Log.w("AccountFragment", "onComplete: Could not check if user has LSU or not");
										return true;
									}
								});
							

							task.execute();
						}}).setDialogClickListener(new DialogInterface.OnClickListener(){
							// When the account info error dialog is dismissed, the spinner stops
							// and the button is re-enabled without navigating.
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								enableLoginButton();
							}}).execute();
				}
			}).setErrorHandler(new ServerCallTask.ErrorHandler() {

				@Override
				public boolean handle(ResponseStatus error) {

					if (error != null) {
						int errorCode = error.getCode();

						// The listed codes show the login error text; any other code, or a null
						// status, shows the could-not-connect text.
						if (errorCode == 422 || errorCode == 423
								|| errorCode == 413 || errorCode == 454
								|| errorCode == 691) {
							LoadingDialog dialog = new LoadingDialog(activity.getString(R.string.Error),
									activity.getString(R.string.login_error));
							dialog.show(activity);
						} else {
							LoadingDialog dialog = new LoadingDialog(activity.getString(R.string.Error),
									activity.getString(R.string.Alert_CouldNotConnectToServer_Message));
							dialog.show(activity);
						}
					} else {
						LoadingDialog dialog = new LoadingDialog(activity.getString(R.string.Error),
								activity.getString(R.string.Alert_CouldNotConnectToServer_Message));
						dialog.show(activity);
					}

					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}

					enableLoginButton();

					// Blanks the stored email and password so a failed attempt leaves none behind.
					if (cameraManager != null) {
						cameraManager.getEditor().putString("currentEmail", "")
								.putString("currentPassword", "").commit();
					}
					return true;
				}
			}).execute();

		} catch (Exception e) {
			Log.e("AccountFragment", "Failed to login", e);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			enableLoginButton();
		}
	}

	/**
	 * When signed in, the button signs out instead. It sends deleteRegistrationId with its dialogs
	 * suppressed, then logout. Each success or error at either step re-enables the button, resets
	 * the local session and closes the progress dialog, so the device signs out even if the server
	 * calls fail. When signed out, it logs in with the form's password field and spinner.
	 */
	public void onLoginClicked(final String email, final String password) {
		if (loggedIn) {
			try {
				final ProgressDialog progressDialog = ProgressDialog.show(activity, null, null, true, true);

				HashMap<String, String> userParams = new HashMap<String, String>(getCameraManager().getUserParams());
				userParams.put("imei", C2DMReceiver.getImei(activity));
				userParams.put("application_id", getString(R.string.application_id));

				ServerCallTask task = new ServerCallTask(activity, "api/mobile/", "deleteRegistrationId", userParams,
						null);

				task.setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {

					@Override
					public void onResponse(Response response, ResponseStatus responseStatus) {

						new ServerCallTask(activity, "api/user/", "logout", getCameraManager().getUserParams(), null)
								.setResponseListener(new ServerCallTask.ResponseListener() {

									@Override
									public void onResponse(Response response, ResponseStatus responseStatus) {
										enableLoginButton();
										resetSession();
										progressDialog.dismiss();
									}

								}).setErrorHandler(new ServerCallTask.ErrorHandler() {

									@Override
									public boolean handle(ResponseStatus error) {
										enableLoginButton();
										resetSession();
										progressDialog.dismiss();
										return true;
									}
								}).execute();

					}

				}).setErrorHandler(new ServerCallTask.ErrorHandler() {

					@Override
					public boolean handle(ResponseStatus error) {
						enableLoginButton();
						resetSession();
						progressDialog.dismiss();
						return true;
					}
				}).execute();

			} catch (Exception e) {
				Log.e("AccountFragment", "Failed to logout", e);
			}

		} else {
			login(getCameraManager(), email, password, activity, passwordEdit, loginProgressBar);
		}
	}

	/**
	 * Updates the static connection values for the running process and stores each under its own
	 * key, with a separate commit per value.
	 */
	@Override
	public void onSubmit(String host, String httpPort, String httpsPort, String rtspPort) {

		CameraManager.apiHost = host;
		CameraManager.httpsPort = httpsPort;
		CameraManager.httpPort = httpPort;
		CameraManager.rtspPort = rtspPort;

		getCameraManager().getEditor().putString(CameraManager.hostKey, host).commit();
		getCameraManager().getEditor().putString(CameraManager.httpsPortKey, httpsPort).commit();
		getCameraManager().getEditor().putString(CameraManager.httpPortKey, httpPort).commit();
		getCameraManager().getEditor().putString(CameraManager.rtspPortKey, rtspPort).commit();
	}

	public void showServerSettings() {

		android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();

		// The previous dialog is detached so it can't deliver submits to this fragment after being
		// replaced.
		if (settingsDialog != null) {
			settingsDialog.setListener(null);
		}

		settingsDialog = ServerParametersDialog.onSubmit(CameraManager.apiHost, CameraManager.httpsPort, CameraManager.httpPort, CameraManager.rtspPort);
		settingsDialog.setListener(this);
		settingsDialog.show(fm, "fragment_settings_parameters_dialog");
	}
	
	/**
	 * Does nothing when the view hasn't been created yet and the button isn't bound.
	 */
	public void enableLoginButton() {
		
		if (loginButton!=null) {
			loginButton.setClickable(true);
		}
	}
	
    @Override
	public void onStart() {
        super.onStart();
        
		// Each time the fragment starts, it sets the screen name through the "&cd" field and sends
		// an app-view hit.
		EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
		tracker.set("&cd", "AccountFragment");
		tracker.send(MapBuilder.createAppView().build());
	}
}
