/*
 * Drives locking and unlocking of a camera's recordings on the server. It loads the camera's
 * locked recordings and locking info, sets the lock button's look and pending action from them,
 * and leads the user through confirmation and password dialogs before sending the lock or unlock
 * call. The flow runs startLockFlow, fetchFirstRecording, showFootageDialog, then
 * showPasswordDialog outside full screen, then verifyPassword and lockRecordings or
 * unlockRecordings; after a successful call both fetches run again. The button is made unclickable
 * on tap and clickable again on cancel, back, refusal, error or success, and failures report the
 * pending action through resetLockButton. A second constructor without camera or button serves the
 * multi-camera fetch.
 */
package com.dalvarix.android.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.dialog.CredentialsDialog;
import com.dalvarix.android.dialog.EditTextDialog;
import com.dalvarix.android.dialog.TwoTextDialog;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.recording.CameraLockingInfo;
import com.dalvarix.android.model.recording.LockedRecordings;
import com.dalvarix.android.model.recording.RecordingList;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.HashMap;
import java.util.List;

public class RecordingLockController {
	private Context context;
	private CameraManager cameraManager = null;
	/**
	 * Locked recordings of this camera from the last successful getLockedRecordings call; null
	 * until then.
	 */
	private RecordingList lockedRecordings;
	/**
	 * Locking info, including free locking time, from getCameraLockingInfo. It is null until that
	 * call succeeds, and updateLockButton does nothing while this or lockedRecordings is null.
	 */
	private CameraLockingInfo lockingInfo;
	private Camera camera;
	private ImageButton lockButton;
	/**
	 * Recording returned by fetchFirstRecording; the dialogs show its times, and the lock or
	 * unlock call sends its start and end millis.
	 */
	private RecordingInterval selectedSegment;
	/**
	 * Set only by updateLockButton, so it stays null until both fetches have answered and a button
	 * update has run.
	 */
	private LockAction lockAction;
	private LockedRecordings lockedRecordingsMulti;
	private ErrorListener errorListener;
	private RecordingsListener recordingsListener;
	/**
	 * Chooses between the two-step dialog flow (confirm, then password) and the single full-screen
	 * credentials dialog, and whether a camera update service is started after a refresh.
	 */
	private boolean fullScreen = false;
	private ActionListener actionListener;
	private CredentialsDialog passwordConfirmDialog;
	/**
	 * Static, so all controllers share one dialog reference; the anonymous listeners read this
	 * field rather than a local.
	 */
	public static TwoTextDialog lockConfirmDialog;
	public static EditTextDialog passwordInputDialog;

	/**
	 * Starts both fetches at once. They answer asynchronously, so lockAction stays null until both
	 * have answered and updateLockButton is called. A click on the lock button disables it and
	 * calls onActionCancelled on the action listener.
	 */
	public RecordingLockController(Camera camera, Context context,
			CameraManager cameraManager, ImageButton lockButton,
			LockedRecordings lockedRecordingsMulti, boolean fullScreen) {
		this.cameraManager = cameraManager;
		this.context = context;
		this.camera = camera;
		this.lockButton = lockButton;
		this.lockedRecordingsMulti = lockedRecordingsMulti;

		lockedRecordings = null;
		lockingInfo = null;
		this.fullScreen = fullScreen;
		fetchLockedRecordings(false, null);
		fetchLockingInfo();

		this.lockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lockButton.setClickable(false);
				if (actionListener != null) {
					actionListener.onActionCancelled();
				}
			}
		});
	}

	/**
	 * Used for fetchLockedRecordingsForCameras; the per-camera methods use camera and lockButton
	 * directly and need the other constructor.
	 */
	public RecordingLockController(Context context, CameraManager cameraManager,
			boolean fullscreen) {
		this.cameraManager = cameraManager;
		this.context = context;

		lockedRecordings = null;
		lockingInfo = null;
		this.fullScreen = fullscreen;
	}

	public void setActionListener(ActionListener listener) {
		actionListener = listener;
	}

	public void setRecordingsListener(RecordingsListener listener) {
		this.recordingsListener = listener;
	}

	public void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	/**
	 * The drawable and lockAction follow needsUnlock for the given time. For example, free time
	 * 600000 with no locked recording at startTime gives the unlock selector and LOCKING, while
	 * free time 0 gives the lock selector and UNLOCKING.
	 */
	public void updateLockButton(Long startTime) {
		if (lockButton != null && lockingInfo != null && lockedRecordings != null) {
			if (needsUnlock(startTime)) {
				lockButton
						.setBackgroundDrawable(context
								.getResources()
								.getDrawable(
										R.drawable.selector_unlock_button));
				lockAction = LockAction.LOCKING;
			} else {
				lockButton
						.setBackgroundDrawable(context
								.getResources()
								.getDrawable(R.drawable.selector_lock_button));
				lockAction = LockAction.UNLOCKING;
			}
			lockButton.setVisibility(View.VISIBLE);
		}
	}

	private boolean needsUnlock(Long startTime) {
		/*
		 *  locking is possible only if:
		 *  there is locking time left
		 *  and
		 *  the recording at this time is not locked yet
		 */
		return lockingInfo.getLockingFreeTime() > 0
				&& !lockedRecordings.hasRecordingAt(startTime);
	}

	/**
	 * Asks the server for the first recording between start and end; when locking, end_date is set
	 * to start, so the interval collapses to the single start value. A RecordingItem in the reply
	 * opens the footage dialog, and anything else resets the button and reports an error.
	 */
	public void fetchFirstRecording(String start, String end) {
		HashMap<String, String> params = new HashMap<String, String>(
				cameraManager.getUserParams());
		params.put("camera_id", camera.getId());
		params.put("start_date", String.valueOf(start));

		if (lockAction == LockAction.LOCKING) {
			params.put("end_date", String.valueOf(start));
		} else {
			params.put("end_date", String.valueOf(end));
		}

		new ServerCallTask(context, "api/motrec/",
				"getFirstRecordingFromInterval", params, null)
				.setResponseListener(new ServerCallTask.ResponseListener() {

					@Override
					public void onResponse(Response response,
							ResponseStatus status) {
						// A null element and a missing RecordingItem both end in resetLockButton.
						TreeNode child = status.asElement() == null ? null : status.asElement().findChild(
								"RecordingItem");
						if (child != null) {
							selectedSegment = new RecordingInterval(child, child
									.getChildValue("StartDate"), child
									.getChildValue("EndDate"), child
									.getChildValue("ContentType"), child
									.getChildValue("ServerId"), cameraManager);

							showFootageDialog();
						} else {
							resetLockButton();
						}
					}

				}).execute();
	}

	public void startLockFlow(String start, boolean isLive, String end) {
		// Decides lock or unlock for the tapped position, once both fetches have answered,
		// rather than waiting for the seek bar to move.
		updateLockButton(Long.valueOf(start));
		/* recording must have ended */

		CameraConfigs cameraConfigs = cameraManager.getLoginState();
		// Live recordings are refused with a message, and the button is enabled again so the user
		// can tap again.
		if (isLive) {
			lockButton.setClickable(true);
			showMessage(
					context.getResources().getString(
							R.string.Alert_ZoneNameLength_Title),
					context.getResources().getString(
							R.string.Error_LockOngoingRecordings));
		} else if (cameraConfigs == null
				|| cameraConfigs.getCamera(camera.getId()) == null) {
			// Without login configs, or without a config for this camera, the flow stops silently
			// with the button enabled.
			lockButton.setClickable(true);
			return;
		} else {
			CameraConfigs.CameraConfig cameraConfig = cameraConfigs
					.getCamera(camera.getId());

			// A missing edge-recording flag also stops the flow silently.
			if (cameraConfig == null || cameraConfig.getIsEdgeRecording() == null) {
				lockButton.setClickable(true);
				return;
			} else {
				/* check if record has been saved on the SD card */
				if (cameraConfig.getIsEdgeRecording().equals("yes")) {
					// Only the exact string "yes" counts as an SD card recording; such recordings
					// get a message instead of a lock.
					showMessage(
							context.getResources().getString(
									R.string.Alert_ZoneNameLength_Title),
							context.getResources()
									.getString(
											R.string.Error_LockSDCardRecordings));
					lockButton.setClickable(true);

				} else if (lockAction == null) {
					// The fetches have not answered yet, so lock or unlock cannot be decided.
					lockButton.setClickable(true);
				} else {
					// get the first recording
					fetchFirstRecording(start, end);
				}

			}
		}
	}

	/**
	 * Builds one of two layouts. Outside full screen it is a TwoTextDialog with one combined line,
	 * message + " " + start + " - " + end, whose OK opens the separate password dialog. In full
	 * screen it is a CredentialsDialog that shows the time range on its own line and takes the
	 * password itself.
	 */
	private void showFootageDialog() {
		String startTime = selectedSegment.getStartTimeFormatted();
		String endTime = selectedSegment.getEndTimeFormatted();
		String footageText, dateText, noteText;

		if (!fullScreen) {
			if (lockAction == LockAction.LOCKING) {
				footageText = context.getResources().getString(
						R.string.LockFootageMessage) + " " + startTime + " - " + endTime;
				noteText = context.getResources().getString(
						R.string.LockFootageNote);
			} else {
				footageText = context.getResources().getString(
						R.string.UnlockFootageMessage) + " " + startTime + " - " + endTime;
				// Unlocking shows no note.
				noteText = "";
			}

			lockConfirmDialog = new TwoTextDialog(context, context
					.getResources().getString(R.string.SelectedFootage),
					footageText, noteText, context.getResources().getString(
							R.string.OK));

			TwoTextDialog.TwoButtonListener listener = new TwoTextDialog.TwoButtonListener() {
				@Override
				public void onOk() {
					// The confirm dialog is dismissed and its static field cleared before the
					// password dialog opens.
					lockConfirmDialog.dismiss();
					lockConfirmDialog = null;
					showPasswordDialog();
				}

				@Override
				public void onCancel() {
					lockButton.setClickable(true);
					lockConfirmDialog.dismiss();
					lockConfirmDialog = null;
				}

			};

			lockConfirmDialog.setListener(listener);

			lockConfirmDialog.setCanceledOnTouchOutside(true);

			lockConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						lockButton.setClickable(true);
						lockConfirmDialog.dismiss();
					}
					// Returning true consumes every key while the dialog is up; back also enables
					// the button and dismisses the dialog without clearing the static field.
					return true;
				}
			});

			lockConfirmDialog.show();

		} else {
			if (lockAction == LockAction.LOCKING) {
				footageText = context.getResources().getString(
						R.string.LockFootageMessage);
				dateText = startTime + " - " + endTime;
				noteText = context.getResources().getString(
						R.string.LockFootageNote);
			} else {
				footageText = context.getResources().getString(
						R.string.UnlockFootageMessage);
				dateText = startTime + " - " + endTime;
				noteText = "";
			}

			passwordConfirmDialog = new CredentialsDialog(
					context,
					context.getResources().getString(R.string.SelectedFootage),
					footageText,
					dateText,
					noteText,
					context.getResources().getString(R.string.OK),
					context.getResources().getString(
							R.string.deleting_retype_password_incorrent));

			CredentialsDialog.CredentialsListener listener = new CredentialsDialog.CredentialsListener() {
				@Override
				public void onCancel() {
					lockButton.setClickable(true);
					passwordConfirmDialog.dismiss();
				}

				@Override
				public void onConfirm(String password) {
					verifyPassword(password);
				}
			};

			passwordConfirmDialog.setListener(listener);

			passwordConfirmDialog.setCanceledOnTouchOutside(true);

			passwordConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
									 KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						lockButton.setClickable(true);
						passwordConfirmDialog.dismiss();
					}
					// Returning false leaves every key, back included, to the dialog's normal
					// handling after this listener runs.
					return false;
				}
			});

			passwordConfirmDialog.show();

			// Window attributes are changed after show(): the current attributes are copied, then
			// width and height are both set to fill the parent.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			final Window window = passwordConfirmDialog.getWindow();
			lp.copyFrom(window.getAttributes());
			//This makes the dialog take up the full width
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.FILL_PARENT;
			window.setAttributes(lp);
		}

	}

	/**
	 * The message text depends on lockAction; the input field uses password masking and the app's
	 * regular typeface.
	 */
	private void showPasswordDialog() {
		String messageText = "";
		if (lockAction == LockAction.LOCKING) {
			messageText = context.getResources().getString(
					R.string.Alert_EnterPassword_Lock_Message);
		} else {
			messageText = context.getResources().getString(
					R.string.Alert_EnterPassword_Unlock_Message);
		}

		passwordInputDialog = new EditTextDialog(context, context
				.getResources().getString(R.string.Enter_Password), messageText, context
				.getResources().getString(
						R.string.LoginViewController_PasswordPlaceholer), InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD, cameraManager
				.getRobotoRegular(), context.getResources().getString(R.string.OK),
				context.getResources().getString(R.string.deleting_retype_password_incorrent),
				fullScreen);

		EditTextDialog.EditTextListener listener = new EditTextDialog.EditTextListener() {
			@Override
			public void onCancel() {
				lockButton.setClickable(true);
				passwordInputDialog.dismiss();
				passwordInputDialog = null;
			}

			@Override
			public void onConfirm(String password) {
				verifyPassword(password);
			}
		};

		passwordInputDialog.setListener(listener);

		passwordInputDialog.setCanceledOnTouchOutside(true);

		passwordInputDialog.show();

		// Unlike the confirm dialog, the key listener here is attached after show().
		passwordInputDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					lockButton.setClickable(true);
					passwordInputDialog.dismiss();
				}
				return false;
			}
		});

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		final Window window = passwordInputDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		//This makes the dialog take up the full width
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
	}

	/**
	 * Compares the typed password with the stored currentPassword preference. On a match both
	 * dialogs close, and the stored password is sent with the selected segment's start and end
	 * millis. On a mismatch the password dialog shows its error if it is showing, otherwise the
	 * credentials dialog does.
	 */
	private void verifyPassword(final String password) {
		String correctPassword = cameraManager.getPreferences().getString(
				"currentPassword", "");

		if (correctPassword.equals(password)) {
			if (passwordInputDialog != null) {
				passwordInputDialog.dismiss();
				passwordInputDialog = null;
			}

			if (passwordConfirmDialog != null) {
				passwordConfirmDialog.dismiss();
			}

			if (lockAction == LockAction.LOCKING) {
				// Locking also needs the segment to fit into the free locking time; otherwise a
				// message is shown and no request is sent.
				if (hasEnoughFreeSpace(selectedSegment)) {
					lockRecordings(correctPassword, String.valueOf(selectedSegment.getStartMillis()), String.valueOf(selectedSegment.getEndMillis()));
				} else {
					showMessage(
							context.getResources().getString(
									R.string.Error_LockNotFreeTime_Title),
							context.getResources().getString(
									R.string.Error_LockSDCardRecordings_Message));
					lockButton.setClickable(true);
				}
			} else {
				unlockRecordings(correctPassword, String.valueOf(selectedSegment.getStartMillis()), String.valueOf(selectedSegment.getEndMillis()));
			}
		} else {
			if (passwordInputDialog != null && passwordInputDialog.isShowing()) {
				passwordInputDialog.showError();
			} else if (passwordConfirmDialog != null) {
				passwordConfirmDialog.showError();
			}
		}

	}

	/**
	 * Example: a segment from 1000 to 61000 has length 60000 and fits when free time is 60000 or
	 * more; equality is enough.
	 */
	private boolean hasEnoughFreeSpace(RecordingInterval selectedSegment) {
		Long segmentLength = selectedSegment.getEndMillis()
				- selectedSegment.getStartMillis();
		return lockingInfo.getLockingFreeTime() >= segmentLength;
	}

	/**
	 * Sends the lock request with dialogs suppressed. Success is a 200 response with a body, after
	 * which the locked list and the locking info are both fetched again, the list with a locking
	 * toast. Any other response, a handled error or an exception while building the call resets
	 * the button.
	 */
	private void lockRecordings(String password, String start, String end) {
		try {
			HashMap<String, String> params = new HashMap<String, String>(
					cameraManager.getUserParams());
			params.put("camera_id", camera.getId());
			params.put("start_date", start);
			params.put("end_date", end);
			params.put("password", password);

			new ServerCallTask(context, "api/motrec/",
					"lockRecordings", params, null)
					.setSuppressDialogs(true)
					.setResponseListener(new ServerCallTask.ResponseListener() {

						@Override
						public void onResponse(Response response,
								ResponseStatus status) {
							if (response.getCode() == 200
									&& status.asElement() != null) {
								fetchLockedRecordings(true, LockAction.LOCKING);
								fetchLockingInfo();
							} else {
								resetLockButton();
							}
						}
					})
					.setErrorHandler(new ServerCallTask.ErrorHandler(){
                        @Override
                        public boolean handle(ResponseStatus status) {
                            resetLockButton();
                            return true;
                        }
                    })
					.execute();
		} catch (Exception e) {
			resetLockButton();
		}
	}

	/**
	 * Mirrors lockRecordings with the unlockRecordings call, and refreshes with UNLOCKING so the
	 * unlock toast is shown.
	 */
	private void unlockRecordings(String password, String start, String end) {
		try {

			HashMap<String, String> params = new HashMap<String, String>(
					cameraManager.getUserParams());
			params.put("camera_id", camera.getId());
			params.put("start_date", start);
			params.put("end_date", end);
			params.put("password", password);

			new ServerCallTask(context, "api/motrec/",
					"unlockRecordings", params, null)
					.setSuppressDialogs(true)
					.setResponseListener(new ServerCallTask.ResponseListener() {
						@Override
						public void onResponse(Response response,
								ResponseStatus status) {
							if (response.getCode() == 200
									&& status.asElement() != null) {
								fetchLockedRecordings(true,
										LockAction.UNLOCKING);
								fetchLockingInfo();
							} else {
								resetLockButton();
							}
						}

					}).setErrorHandler(new ServerCallTask.ErrorHandler(){
                        @Override
                        public boolean handle(ResponseStatus status) {
                            resetLockButton();
                            return true;
                        }
                    })
					.execute();
		} catch (Exception e) {
			resetLockButton();
		}
	}

	/**
	 * Replaces lockedRecordings from the response and pushes it to the manager's filter when one
	 * exists. When showToast is set, it shows the toast for the given action, and a null action
	 * shows none. It then enables the button.
	 */
	private void fetchLockedRecordings(final boolean showToast,
			final LockAction lockAction) {
		try {
			HashMap<String, String> params = new HashMap<String, String>(
					cameraManager.getUserParams());
			params.put("camera_id", camera.getId());

			new ServerCallTask(context, "api/motrec/",
					"getLockedRecordings", params, null)
					.setSuppressDialogs(true)
					.setResponseListener(new ServerCallTask.ResponseListener() {

						@Override
						public void onResponse(Response response,
								ResponseStatus status) {
							if (response.getCode() == 200
									&& status.asElement() != null) {
								lockedRecordings = new RecordingList(status
										.asElement(), cameraManager);

								if (cameraManager.getFilter() != null) {
									cameraManager.getFilter()
											.updateRecordings(camera.getId(),
													lockedRecordings);
								}

								if (showToast && context != null) {
									if (lockAction == LockAction.LOCKING) {
										Toast.makeText(
												context,
												R.string.Success_LockFootage,
												Toast.LENGTH_SHORT).show();
									} else if (lockAction == LockAction.UNLOCKING) {
										Toast.makeText(
												context,
												R.string.Success_UnlockFootage,
												Toast.LENGTH_SHORT).show();
									}
								}

								// lockButton is used here without a null check, so this path needs
								// the constructor that takes a button.
								lockButton.setClickable(true);

								// In full screen, the refresh also starts CamerasService with mode
								// update_cameras.
								if(fullScreen){
									Intent intent = new Intent(
											context,
											CamerasService.class)
											.putExtra("mode", "update_cameras");
									
									
									context.startService(intent);
								}						
							} else {
								resetLockButton();
							}
						}
					})
					.setErrorHandler(new ServerCallTask.ErrorHandler(){
                        @Override
                        public boolean handle(ResponseStatus status) {
                            resetLockButton();
                            return true;
                        }
                    })
					.execute();
		} catch (Exception e) {
			resetLockButton();
		}

	}

	/**
	 * Refreshes lockingInfo; only failures touch the button, and success leaves it unchanged.
	 */
	private void fetchLockingInfo() {
		try {
			HashMap<String, String> params = new HashMap<String, String>(
					cameraManager.getUserParams());
			params.put("camera_id", camera.getId());

			new ServerCallTask(context, "api/motrec/",
					"getCameraLockingInfo", params, null)
					.setSuppressDialogs(true)
					.setResponseListener(new ServerCallTask.ResponseListener() {

						@Override
						public void onResponse(Response response,
								ResponseStatus status) {
							if (response.getCode() == 200
									&& status.asElement() != null) {
								lockingInfo = new CameraLockingInfo(status
										.asElement());
							} else {
								resetLockButton();
							}
						}
					})
					.setErrorHandler(new ServerCallTask.ErrorHandler(){
                        @Override
                        public boolean handle(ResponseStatus status) {
                            resetLockButton();
                            return true;
                        }
                    })
					.execute();
		} catch (Exception e) {
			resetLockButton();
		}
	}

	/**
	 * Shows the title and text through a LoadingDialog in the controller's context.
	 */
	private void showMessage(String title, String text) {
		LoadingDialog ld = new LoadingDialog(title, text);
		ld.show(context);
	}

	/**
	 * Joins the camera ids into one comma-separated value and asks for their locked recordings in
	 * a single call; for example, ids 4, 7 and 9 give cameras=4,7,9. Every item must be a Camera,
	 * or the cast throws and the catch reports a null result.
	 */
	public void fetchLockedRecordingsForCameras(List<ListItem> cameras) {
		try {
			if (cameras != null && cameras.size() > 0) {
				HashMap<String, String> params = new HashMap<String, String>(
						cameraManager.getUserParams());

				StringBuffer cameraIds = new StringBuffer();
				for (int i = 0; i < cameras.size(); i++) {
					Camera cam = (Camera) cameras.get(i);
					if (i == 0) {
						cameraIds.append(cam.getId());
					} else {
						cameraIds.append("," + cam.getId());
					}
				}

				params.put("cameras", cameraIds.toString());

				new ServerCallTask(context, "api/motrec/",
						"getLockedRecordingsMultipleCameras", params, null)
						.setSuppressDialogs(true)
						.setResponseListener(new ServerCallTask.ResponseListener() {

							@Override
							public void onResponse(Response response,
									ResponseStatus status) {
								// Only the response code is checked here, so the element passed to
								// LockedRecordings can be null.
								if (response.getCode() == 200) {
									LockedRecordings lockedRecordings = new LockedRecordings(status.asElement(), cameraManager);
									if (recordingsListener != null) {
                                        recordingsListener.onLockedRecordingsLoaded(lockedRecordings);
                                    }
									
								} else {
									if (recordingsListener != null) {
                                        recordingsListener.onLockedRecordingsLoaded(null);
                                    }

									resetLockButton();
								}
							}
						})
						.setErrorHandler(new ServerCallTask.ErrorHandler(){
	                        @Override
	                        public boolean handle(ResponseStatus status) {
	                        	if (recordingsListener != null) {
                                    recordingsListener.onLockedRecordingsLoaded(null);
                                }

	                        	resetLockButton();
	                        	
	                        	if (lockButton != null) {
                            		lockButton.setClickable(true);
                            	}
	                        	
	                            return true;
	                        }
	                    })
						.execute();
			} else {
				// For a null or empty list no request is sent; the listener gets null and the
				// button is enabled.
				if (recordingsListener != null) {
                    recordingsListener.onLockedRecordingsLoaded(null);
                }

            	if (lockButton != null) {
            		lockButton.setClickable(true);
            	}
			}
		} catch (Exception e) {
			// Any exception during setup enables the button, reports null to the listener and logs
			// the cause.
			if (lockButton != null) {
        		lockButton.setClickable(true);
        	}
			
			if (recordingsListener != null) {
                recordingsListener.onLockedRecordingsLoaded(null);
            }
			
			LogUtils.errorWithCause("Failed to retrieve list of lock recordings", e);
		}
	}

	/**
	 * Shared failure exit: enables the button and tells the error listener which action was
	 * pending, which is null if no button update has run.
	 */
	private void resetLockButton() {		
		if (lockButton != null) lockButton.setClickable(true);
		if (errorListener != null) {
			errorListener.onLockError(lockAction);
		}
	}

	/**
	 * Selects the server call, the dialog texts and the success toast.
	 */
	public enum LockAction {
		LOCKING, UNLOCKING;
	}

	/**
	 * Called when the lock button is clicked.
	 */
	public interface ActionListener {
		void onActionCancelled();
	}

	public interface ErrorListener {
		void onLockError(LockAction action);
	}

	public interface RecordingsListener {
		void onLockedRecordingsLoaded(LockedRecordings lockedRecordings);
	}

}
