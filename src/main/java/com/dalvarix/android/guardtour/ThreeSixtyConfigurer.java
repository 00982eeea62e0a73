/*
 * Reconfigures a 360° camera's recording settings through a chain of server calls, reporting
 * success or failure through a ResultCallback. load360VideoMode reads the camera's current image
 * mode and, when the mode does not suit the camera model, asks the user through a dialog before
 * changing it. The change then runs in sequence: loadSupportedResolutions, selectResolution,
 * loadStorageOptions and saveCameraDetails, each started from the previous step's successful
 * response. These steps share the resolutions, resolution and diskId fields. setCallback must be
 * called before load360VideoMode, because most result paths call callback.onResult without a null
 * check.
 */
package com.dalvarix.android.guardtour;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.dialog.CheckboxDialog;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.ServerCallTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance works on the one camera given to its constructor, and its fields carry results
 * from one server step to the next within a run.
 */
public class ThreeSixtyConfigurer {
	private Context context;
	private Camera camera;
	private CameraManager cameraManager;
	
	/**
	 * When true, the image-mode dialog is stretched to fill the screen.
	 */
	private boolean fullScreen;
	
	/**
	 * Starts empty and is replaced by the storage response value before saveCameraDetails reads
	 * it.
	 */
	private String diskId = "";
	
	/**
	 * Called from every result path. Only the dialog's cancel path and the save success path check
	 * it for null first.
	 */
	public ResultCallback callback;
	
	/**
	 * One supported resolution, built from the Width and Height values of a
	 * getSupportedResolutions response.
	 */
	public class Resolution{
		public final int width;
		public final int height;
		
		public Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Rebuilt on each loadSupportedResolutions call, in the order the server lists them.
	 * selectResolution depends on that order.
	 */
	public ArrayList<Resolution> resolutions;
	/**
	 * Held as "WIDTHxHEIGHT". The empty string means nothing has been chosen yet.
	 */
	private String resolution = "";
	
	/**
	 * Filled from the get360VideoMode response. imageMode decides whether the configuration has to
	 * run.
	 */
	String imageMode;
	String mountMode;
	
	public ThreeSixtyConfigurer(Context context, CameraManager cameraManager, Camera camera, boolean fullScreen) {
		this.context = context;
		this.cameraManager = cameraManager;
		this.camera = camera;
		this.fullScreen = fullScreen;
	}
	
	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}
	
	private void showImageModeDialog() {
		// Once the user confirms with the box ticked, later runs skip the dialog and go straight
		// to loading resolutions.
		if (!cameraManager.getUserPreferences().getBoolean("dont_show_anymore_cameras_three_syxty", false)) {
			final CheckboxDialog dialog = new CheckboxDialog(context, context.getResources().getString(R.string.Info), context.getResources().getString(R.string.Alert_ChangeImageModeForGuardTour_Message), context.getResources().getString(R.string.Cancel), context.getResources().getString(R.string.OK));
			dialog.setListener(new CheckboxDialog.CheckboxListener() {
				@Override
				public void onConfirm(boolean isChecked) {
					// The checkbox choice is stored only on confirm, so cancelling with the box
					// ticked still shows the dialog next time.
					cameraManager.getUserEditor().putBoolean("dont_show_anymore_cameras_three_syxty", isChecked).commit();
					dialog.dismiss();
					loadSupportedResolutions();
				}
				@Override
				public void onCancel(boolean isChecked) {
					// The screen that asked may have paused since, and cleared the callback.
					if (callback != null) callback.onResult(false);
					dialog.dismiss();
				}
			});
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			// Copies the window's current attributes so that only the width and height change.
			if (fullScreen) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = dialog.getWindow();
				lp.copyFrom(window.getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(lp);
			}
		} else {
			loadSupportedResolutions();
		}
	}
	
	private void loadSupportedResolutions() {
		try{
			// Starts a fresh list so that entries from an earlier run are not mixed into the
			// selection.
			resolutions = new ArrayList<>();
			// Copies the shared user parameters so that the camera-specific entries added here do
			// not change the map returned by cameraManager.
			HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
			params.put("camera_id", camera.getId());
			// The supported resolutions depend on the image and mount mode, so they are
			// requested for the Single and Ceiling mode that saveCameraDetails applies.
			params.put("recording_360_image_mode", "Single");
			params.put("recording_360_mount_mode", "Ceiling");
			
			new ServerCallTask(context, "api/camera/", "getSupportedResolutions",  params, null)
			.setShowProgress(true)
			.setResponseListener(new ServerCallTask.ResponseListener() {
				@Override
				public void onResponse(Response response, ResponseStatus responseStatus) {
					if (response.getCode() == 200) {
						// A 200 response without a Resolutions element counts as a failure, the
						// same as a non-200 code.
						if (responseStatus.asElement().findChild("Resolutions") != null) {
							List<TreeNode> info = responseStatus.asElement().findChild("Resolutions").findChildren("Resolution");
							for (TreeNode node : info) {
								// Integer.parseInt throws NumberFormatException if Width or Height
								// is missing or not numeric.
								Resolution resolution = new Resolution(Integer.parseInt(node.getChildValue("Width")), Integer.parseInt(node.getChildValue("Height")));
								resolutions.add(resolution);
							}
							// The resolution must be chosen before the storage step, because
							// saveCameraDetails sends it together with the disk id.
							resolution = selectResolution();
							loadStorageOptions();
						} else {
							new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
								context.getString(R.string.three_sixty_cameras_message_error_get))
							.show(context);
							callback.onResult(false);
						}
					} else {
						new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
								context.getString(R.string.three_sixty_cameras_message_error_get))
							.show(context);
						callback.onResult(false);
					}
				}
			})
			.setErrorHandler(new ServerCallTask.ErrorHandler() {
				@Override
				public boolean handle(ResponseStatus responseStatus) {
					new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
							context.getString(R.string.three_sixty_cameras_message_error_get))
						.show(context);
					callback.onResult(false);
					return true;
				}
			})
			.execute();
		} catch(Exception e) {
			new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
					context.getString(R.string.three_sixty_cameras_message_error))
				.show(context);
			callback.onResult(false);
			LogUtils.errorWithCause("Failed to update view 360", e);
		}
	}
	
	// Keeps the current resolution when it is supported, otherwise picks a neighbouring supported one.
	private String selectResolution() {
		// On the first call the camera's live resolution is the starting point. Later calls start
		// from the previously selected value.
		if (resolution.equals(""))
			resolution = camera.getLiveResolution();
		// Expects the "WIDTHxHEIGHT" form, for example "1920x1080" gives {1920, 1080}. Any other
		// form throws.
		String[] s = resolution.split("x");
		int[] res = new int[] { Integer.parseInt(s[0]), Integer.parseInt(s[1]) };
		
		// An exact match on both width and height keeps the current value unchanged.
		for (int i = 0; i < resolutions.size(); i++)
			if (res[0] == resolutions.get(i).width && res[1] == resolutions.get(i).height) {
				return resolution;
			}
		
		// With nothing supported to compare against, the current value is sent as is.
		if (resolutions.size() == 0) {
			return resolution;
		} else if (resolutions.size() == 1) {
			int width = resolutions.get(0).width;
			int height = resolutions.get(0).height;
			resolution = String.valueOf(width) + "x" + String.valueOf(height);
			return resolution;
		} else {
			// Walks adjacent pairs, compares widths only, and takes the first entry of the first
			// pair that matches a branch. For example, with 1920x1080 against [2048x1536,
			// 1280x960], 1920 lies between 2048 and 1280, so 2048x1536 is chosen. If the width
			// equals either width of a pair, no branch matches and the next pair is tried.
			for (int i = 0; i < resolutions.size() - 1; i++) {
				int width1 = resolutions.get(i).width;
				int height1 = resolutions.get(i).height;
				
				int width2 = resolutions.get(i + 1).width;
				int height2 = resolutions.get(i + 1).height;
				
				if (res[0] < width1 && res[0] < width2) {//Menor que las dos
					resolution = String.valueOf(width1) + "x" + String.valueOf(height1);
					return resolution;
				} else if (res[0] < width1 && res[0] > width2) {//Dentro del rango
					resolution = String.valueOf(width1) + "x" + String.valueOf(height1);
					return resolution;
				} else if (res[0] > width1 && res[0] > width2) {//Mayor que las dos
					resolution = String.valueOf(width1) + "x" + String.valueOf(height1);
					return resolution;
				}
			}
			
			// Reached when no pair matched. The value is then left as it was.
			return resolution;
		}
	}
	
	private void loadStorageOptions() {
		try{
			HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
			params.put("camera_id", camera.getId());
			
			new ServerCallTask(context, "api/camera/", "getRecordingStorageOptions", params, null)
			.setShowProgress(true)
			.setResponseListener(new ServerCallTask.ResponseListener() {
				@Override
				public void onResponse(Response response, ResponseStatus responseStatus) {
					if (response.getCode() == 200) {
						if (responseStatus.asElement().findChild("RecordingStorageOptions") != null) {
							// getChildValue's result is stored unchanged, and saveCameraDetails
							// decides edge recording from it.
							diskId = responseStatus.asElement().findChild("RecordingStorageOptions").getChildValue("diskId");
							saveCameraDetails();
						} else {
							new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
								context.getString(R.string.three_sixty_cameras_message_error_get))
							.show(context);
							callback.onResult(false);
						}
					} else {
						new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
								context.getString(R.string.three_sixty_cameras_message_error))
							.show(context);
						callback.onResult(false);
					}
				}
			})
			.setErrorHandler(new ServerCallTask.ErrorHandler() {
				@Override
				public boolean handle(ResponseStatus responseStatus) {
					new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
							context.getString(R.string.three_sixty_cameras_message_error))
						.show(context);
					callback.onResult(false);
					return true;
				}
			})
			.execute();
		} catch(Exception e) {
			new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
					context.getString(R.string.three_sixty_cameras_message_error))
				.show(context);
			callback.onResult(false);
			LogUtils.errorWithCause("Failed to update view 360", e);
		}
	}
	
	private void saveCameraDetails() {
		try{
			// Resends the camera's existing recording settings alongside the new ones, so the save
			// changes only the storage, resolution and 360° modes.
			HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
			params.put("camera_id", camera.getId());
			params.put("rec_fps", camera.getRecordingFps());
			params.put("record_audio", camera.getRecordAudio());
			params.put("rec_video_mode", camera.getRecVideoMode());
			params.put("rec_mjpeg_quality", camera.getRecMjpegQuality());
			// The save goes out with these two fixed values on every call.
			params.put("restarted", "no");
			params.put("update_channels", "false");
			// A null disk id turns edge recording off. Any other value, including the initial
			// empty string, turns it on with that disk.
			if (diskId == null)
				params.put("edge_recording_enabled", "no");
			else {
				params.put("edge_recording_enabled", "yes");
				params.put("edge_disk", diskId);
			}
			params.put("resolution", resolution);
			// These must match the modes used for the resolution request, because the chosen
			// resolution was checked against the list for Single and Ceiling.
			params.put("recording_360_image_mode", "Single");
			params.put("recording_360_mount_mode", "Ceiling");
			
			new ServerCallTask(context, "api/camera/", "setCameraDetails", params, null)
			.setShowProgress(true)
			.setResponseListener(new ServerCallTask.ResponseListener() {
				@Override
				public void onResponse(Response response, ResponseStatus responseStatus) {
					if (response.getCode() == 200) {
						if (responseStatus.asElement().findChild("Ok") != null) {
							// The caller, if its screen has not paused since, is told about success
							// before the camera list is reloaded.
							if (callback != null) callback.onResult(true);
							// The camera service cache and the image loader's memory and disk
							// caches are cleared so that later reads fetch the camera's new
							// settings and images.
							CamerasService.resetCache();
							ImageLoader.getInstance().clearMemoryCache();
							ImageLoader.getInstance().clearDiskCache();
						} else {
							new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
								context.getString(R.string.three_sixty_cameras_message_error_get))
							.show(context);
							callback.onResult(false);
						}
					} else {
						new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
								context.getString(R.string.three_sixty_cameras_message_error))
							.show(context);
						callback.onResult(false);
					}
				}
			})
			.setErrorHandler(new ServerCallTask.ErrorHandler() {
				@Override
				public boolean handle(ResponseStatus responseStatus) {
					new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
							context.getString(R.string.three_sixty_cameras_message_error))
						.show(context);
					callback.onResult(false);
					return true;
				}
			})
			.execute();
		} catch(Exception e) {
			// A failure here is reported before it is logged, unlike the other steps, which log
			// after calling the callback.
			new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
					context.getString(R.string.three_sixty_cameras_message_error))
				.show(context);
			LogUtils.errorWithCause("Failed to update view 360", e);
			callback.onResult(false);
		}
	}
	
	/**
	 * Public entry point. It reports true at once when the current image mode already suits the
	 * model, and otherwise continues through showImageModeDialog.
	 */
	public void load360VideoMode(){
		try{
			HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
			params.put("camera_id", camera.getId());
	
			new ServerCallTask(context, "api/camera/", "get360VideoMode", params, null)
			.setShowProgress(true)
			.setResponseListener(new ServerCallTask.ResponseListener() {
				@Override
				public void onResponse(Response response, ResponseStatus responseStatus) {
					if (response.getCode() == 200) {
						if (responseStatus.asElement().findChild("VideoMode") != null) {
							TreeNode node = responseStatus.asElement().findChild("VideoMode");
							imageMode = node.getChildValue("ImageMode");
							mountMode = node.getChildValue("MountMode");
							
							// Panasonic models accept Single or Quad, while Axis models accept
							// only Single. A model matching neither check gets no callback from
							// this response.
							if (camera.getModel().contains("PANA") || camera.getModel().contains("Pana")) {
								if (!imageMode.equals("Single") && !imageMode.equals("Quad")) {
									showImageModeDialog();
								} else {
									callback.onResult(true);
								}
							} else if (camera.getModel().contains("AXIS") || camera.getModel().contains("Axis")) {
								if (!imageMode.equals("Single")) {
									showImageModeDialog();
								} else {
									callback.onResult(true);
								}
							}
						} else {
							new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
									context.getString(R.string.three_sixty_cameras_message_error_get))
								.show(context);
							callback.onResult(false);
						}
					} else {
						new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
								context.getString(R.string.three_sixty_cameras_message_error_get))
							.show(context);
						callback.onResult(false);
					}
				}
			})
			.setErrorHandler(new ServerCallTask.ErrorHandler() {
				@Override
				public boolean handle(ResponseStatus responseStatus) {
					new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
							context.getString(R.string.three_sixty_cameras_message_error_get))
						.show(context);
					callback.onResult(false);
					return true;
				}
			})
			.execute();
		} catch(Exception e) {
			new LoadingDialog(context.getString(R.string.three_sixty_cameras_message_title),
					context.getString(R.string.three_sixty_cameras_message_error))
				.show(context);
			callback.onResult(false);
			LogUtils.errorWithCause("Failed to update view 360", e);
		}
	}
	
	public interface ResultCallback{
		void onResult(boolean result);
	}
}
