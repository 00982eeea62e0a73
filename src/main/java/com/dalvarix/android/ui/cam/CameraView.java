/*
 * A framed Android view that shows one live camera stream with touch gestures, an overlay control
 * bar, an info panel and a manual recording countdown. The constructor stores the camera and runs
 * setupView, which wires double-tap, fling and pinch detectors (except in demo data mode) and then
 * either shows a private-zone placeholder or calls initAndConnect. initAndConnect builds the light
 * and audio controllers, shows a loading placeholder and reaches connectStream, which creates a
 * CameraStreamerView that starts playing once its surface is ready and can reconnect in MJPEG
 * after a decoder failure. Manual recordings are kept as 60-second entries in the host activity's
 * tabs list, which resumeRecordingCountdown and recordingExpiryTask check against the clock. The
 * host context must be a FragmentTabsActivity, since many methods cast getContext() to it.
 */
package com.dalvarix.android.ui.cam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalin.streaming.view.CameraStreamerView;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.guardtour.ThreeSixtyConfigurer;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.CameraStreamInfo;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.utilities.AudioController;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.LightButtonController;
import com.dalvarix.android.utilities.PermissionManager;
import com.dalvarix.android.utilities.ServerCallTask;
import com.e.c.a.camera.concurrent.ThreadUtils;
import com.quavadex.error.StreamException;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields such as camera, cameraManager and landscape are not declared here and come from
 * CameraControlsView. The interfaces let this view receive media player errors, clicks on the
 * control bar, the 360 configurer's result and changes to audio settings.
 */
public class CameraView extends CameraControlsView
		implements android.media.MediaPlayer.OnErrorListener, View.OnClickListener,
		ThreeSixtyConfigurer.ResultCallback, AudioController.AudioSettingsListener {
	/**
	 * Replaced on every connectStream call and null until the first connection; getStreamSnapshot,
	 * startStream and stopStream act on whichever instance is current.
	 */
	public CameraStreamerView streamView;

	private ProgressBar loadingBar;
	private View infoPanel;
	private Timer infoTimer;
	private EOFListener eofListener;
	private UpdateListener updateListener;
	/**
	 * The info timer reads and resets these every second, showing the pair in the info panel's
	 * cameraInfo text.
	 */
	private int pendingWidth = 0, pendingHeight = 0;
	private DragListener dragListener;
	/**
	 * Set when a pinch begins and cleared on the next ACTION_UP in onTouchEvent.
	 */
	private boolean isScaling = false;
	private boolean pendingUpdate = false;
	private View placeholderView;
	/**
	 * Last value passed to updateControls; moveToCenter acts only while it is true, and
	 * refreshRecordButton enables the record button from it.
	 */
	private boolean controlsShown = false;
	/**
	 * While true, updateControls leaves the control bar unchanged.
	 */
	private boolean isLocked = false;

	private boolean isPrivateZone = false;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	public UpdatingControlsListener controlsListener;
	
	/**
	 * Reused on every move event and reset to this view's own size, so a finger that leaves the
	 * view starts a drag.
	 */
	private Rect touchBounds = new Rect(); 
	private boolean isDragging = false;
	
	private ImageButton recordButton;

	/**
	 * uiHandler runs the recording expiry and serviceHandler the delayed service refresh; both are
	 * bound to the thread that builds this view.
	 */
	private Handler uiHandler = new Handler();
	private Handler serviceHandler = new Handler();
	
	public View cameraControls;
	public ImageView statusImage;
	public Bitmap streamSnapshot;

	/**
	 * Captured on a fling over a 360 camera so that onResult can send the same view size and touch
	 * point once the configurer finishes.
	 */
	int viewWidth;
	int viewHeight;
	int lastTouchX;
	int lastTouchY;
	
	/**
	 * Created only when the camera reports 360 support and the account has the PTZ right; null in
	 * every other case.
	 */
	private ThreeSixtyConfigurer ptzDragHandler;
	public LightButtonController overlayControls;
	public AudioController zoomControls;
	private CamerasTabletMultiView.LayoutMode viewMode;
	/**
	 * True while a manual recording countdown runs; onClick then shows the in-progress notice
	 * instead of starting another recording.
	 */
	private boolean recordingActive;
	public long lastUpdate;
	
	/**
	 * Asks CamerasService to refresh cameras in "update_cameras" mode. Callers remove any pending
	 * copy before posting it with a one-second delay, so a burst of requests ends in a single
	 * service start.
	 */
	private Runnable updateCamerasTask = new Runnable() {
		@Override
		public void run() {
			((FragmentTabsActivity) getContext()).startService(new Intent((FragmentTabsActivity) getContext(),CamerasService.class)
					.putExtra("mode", "update_cameras"));
		}
	};

	// Ends the manual recording period and updates the pending recording timers of this camera
	private Runnable recordingExpiryTask = new Runnable() {
		@Override
		public void run() {
			// The button is reset and the flag cleared before the tabs list is trimmed, so the UI
			// is back to idle even when no entry matches this camera.
			updateRecordButton(false, recordButton, true);
			recordingActive = false;
			if (statusImage != null) {
				statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_online));
			}
			// Removing before posting keeps at most one pending refresh on serviceHandler.
			serviceHandler.removeCallbacks(updateCamerasTask);
			serviceHandler.postDelayed(updateCamerasTask, 1000);

			// Each entry for this camera is checked against the clock. Example: key 10000, time
			// 60000, now 70500 gives elapsed 60500 and remaining -500, so the entry is removed. At
			// now 40000, remaining is 30000, the key moves to now and the time becomes 30000.
			if (((FragmentTabsActivity) getContext()).tabs.size() > 0) {
				for (int i = 0; i < ((FragmentTabsActivity) getContext()).tabs.size(); i++) {
					if (camera.getId().equals(((FragmentTabsActivity) getContext()).tabs.get(i).getTabTitle())) {
						long currentTimeMillis = System.currentTimeMillis();
						long elapsed = currentTimeMillis - ((FragmentTabsActivity) getContext()).tabs.get(i).getTabKey();
						long remaining = ((FragmentTabsActivity) getContext()).tabs.get(i).getTabTime() - elapsed;
						if (remaining <= 0) {
							((FragmentTabsActivity) getContext()).tabs.remove(i);
						} else {
							((FragmentTabsActivity) getContext()).tabs.get(i).setTabKey(currentTimeMillis);
							((FragmentTabsActivity) getContext()).tabs.get(i).setTabTime(remaining);
						}
					}
				}
			}
		}
	};
	
	
	
	/**
	 * Sends the view size and a touch point to the server's ptz moveToCenter call. Nothing happens
	 * unless controls are shown, the camera supports pan/tilt and the account has the PTZ right.
	 * The toast appears at once and does not wait for the server's answer.
	 */
	private void moveToCenter(int width, int height, int x, int y) {
		if (controlsShown && camera != null && camera.supportsPanTilt()
				&& cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
			// The user params are copied into a new map, so adding the camera and coordinate keys
			// leaves the manager's own map unchanged.
			HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
			params.put("camera_id", camera.getId());
			// Sizes and coordinates go out as decimal strings; a width of 640 is sent as "640".
			params.put("width", width + "");
			params.put("height", height + "");
			params.put("x", x + "");
			params.put("y", y + "");
			new ServerCallTask(getContext(), "api/ptz/", "moveToCenter", params, null)
					.setSuppressDialogs(true).execute();
			Toast.makeText(getContext(), getResources().getString(R.string.moving_camera), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * camera must be non-null, because setupView and the 360 check read it right away.
	 */
	public CameraView(Context context, boolean landscape, int height, boolean isPrivate, Camera camera,
			boolean isLocked, CamerasTabletMultiView.LayoutMode modeTablet, PermissionManager permissionManager) {
		
		super(context, permissionManager);
		this.camera = camera;
		this.isLocked = isLocked;
		// The 360 configurer exists only under the same two conditions that the fling handler and
		// updateControls check later.
		if (camera.getSupports360().equals("yes") && cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
			ptzDragHandler = new ThreeSixtyConfigurer(getContext(),
					(CameraManager) ((Activity) getContext()).getApplication(), camera, true);
		}
		// viewMode has to be set before setupView, because setupView can reach connectStream,
		// which reads it to choose the stream layout.
		this.viewMode = modeTablet;
		setupView(context, landscape, height, isPrivate);

		recordingActive = false;
		lastUpdate = 0;
		zoomControls = null;
	}
	
	/**
	 * Keeps the screen on while this view is shown, clears padding and records the private flag
	 * that connectStream checks.
	 */
	private void setupView(Context context, boolean landscape, int height, boolean isPrivate) {

		setKeepScreenOn(true);

		setBackgroundResource(R.drawable.dark_bg_normal);

		setPadding(0, 0, 0, 0);
		this.isPrivateZone = isPrivate;

		// In demo data mode both detectors stay null, so onTouchEvent skips gesture handling and
		// only tracks drags.
		if (((CameraManager) ((Activity) getContext()).getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					
					// Double taps are only forwarded; the drag listener decides what they do.
					if (dragListener != null) {
						dragListener.onDoubleTap();
					}
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					
					// For a 360 camera with the PTZ right, the view size and fling end point are
					// saved and the configurer loads 360 video mode; onResult later uses the saved
					// values. Any other camera is moved straight to the fling end point.
					if (camera.getSupports360().equals("yes") && cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
						viewWidth = getWidth();
						viewHeight = getHeight();

						lastTouchX = (int) e2.getX();
						lastTouchY = (int) e2.getY();

						if (ptzDragHandler != null) {
							ptzDragHandler.setCallback(CameraView.this);
							ptzDragHandler.load360VideoMode();
						}
						
					} else {

						moveToCenter(getWidth(), getHeight(), (int) e2.getX(), (int) e2.getY());
					}
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});

			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				// Holds the direction of the latest scale step only; onScaleEnd acts on the final
				// step. A factor of 1.05 zooms in, while 0.97 or exactly 1.0 zooms out.
				private boolean zoomingIn = false;

				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					zoomingIn = (detector.getScaleFactor() > 1.0f);
					return true;
				}

				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					isScaling = true;
					return super.onScaleBegin(detector);
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {
					super.onScaleEnd(detector);
					// Pinch zoom applies only to pan/tilt cameras and passes no source view to
					// zoomIn or zoomOut.
					if (camera != null && camera.supportsPanTilt()) {
						if (zoomingIn) {
							zoomIn(null);
						} else {
							zoomOut(null);
						}
					}
				}
			});
		}
		// A private zone shows its placeholder and never opens a stream.
		if (isPrivate) {
			showPrivatePlaceholder();
		} else {
			initAndConnect(true);	
		}
	}
	
	/**
	 * Runs releaseStream on a new background thread for the streamer passed in. The reference is
	 * taken at call time, so a later replacement of streamView does not affect the thread; a null
	 * streamer is ignored.
	 */
	private void startStreamAsync(final CameraStreamerView streamer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (streamer != null) {
					streamer.releaseStream();
				}
			}
		}).start();
	}
	
	/**
	 * Builds a fresh stream view for the camera. muted sets the listener's audio state, and
	 * forceMJPEG makes the motion flag passed to startStream false.
	 */
	private void connectStream(boolean muted, boolean forceMJPEG) {
		if (!isPrivateZone) {
			// The old view is detached, and its stream and surface are released on background
			// threads before the new view is built.
			if (streamView != null) {
				removeView(streamView);
				startStream();
				stopStream();
			}
			final boolean hasAudio = ((FragmentTabsActivity) getContext()).hasAudioAccess();

			// Host, port, credentials, path and the secure and motion flags come from the camera
			// using the activity's audio access.
			final CameraStreamInfo streamInfo = camera.buildStreamParams(cameraManager, hasAudio);
			final CameraStreamListener streamListener =
					new DecoderStreamListener(placeholderView, loadingBar, zoomControls, this) {
						@Override
						protected void onStreamStarted() {
							// When the first frames arrive, controls become visible and any stored
							// recording countdown is restored.
							updateControls(true);
							resumeRecordingCountdown();
							if (getAudioEnabled()) {
								streamView.pause();
								setAudioEnabled(false);
							}
						}

						// A failed hardware decode releases the current stream, then on the main
						// thread removes the view and reconnects with the same muted flag and
						// forceMJPEG set to true.
						@Override
						public void onDecoderError() {
							Log.w("CameraStreamListener", "fallBack: H264 DECODER HAS FAILED, TRYING TO FALL BACK TO MJPEG");
							CameraView.this.startStream();
							CameraView.this.stopStream();
							// We force MJPEG here
							ThreadUtils.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									removeView(streamView);
									connectStream(muted, true);
								}
							});
						}
					};

			// Audio is enabled on the listener exactly when the caller did not ask for muting.
			streamListener.setAudioEnabled(!muted);

			// Playback cannot start until the view's surface exists, so startStream and play run
			// only from this callback.
			CameraStreamerView.SurfaceReadyListener surfaceReadyListener = new CameraStreamerView.SurfaceReadyListener() {
				@Override
				public void onSurfaceReady() {
					try {
						streamView.startStream(streamInfo.getHost(), streamInfo.getPort(),
								((FragmentTabsActivity) getContext()).hasAudioAccess(), streamInfo.getUser(),
								streamInfo.getPassword(), streamInfo.getPath(), streamInfo.isSecure(),
								forceMJPEG ? false : streamInfo.isMotion(), true);
						streamView.play();
					} catch (StreamException | IOException | URISyntaxException e) {
						Log.e("CameraTabletView", "start: ", e);
						// Any start failure goes through onError with no player, which shows the
						// "stream not available" placeholder.
						onError(null, 1, 0);
					}
				}
			};

			streamView = new CameraStreamerView((Activity) getContext(), surfaceReadyListener, streamListener);

			// In single layout the stream is pushed down by half the top-bar height; a dimension
			// of 48 px gives a top margin of 24 px.
			if (viewMode == CamerasTabletMultiView.LayoutMode.SINGLE) {
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,Gravity.CENTER);
				params.setMargins(0, (int)getResources().getDimension(R.dimen.height_top_bar_title_multiview_one) / 2, 0, 0);
				addView(streamView,params);
			} else {
				addView(streamView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,Gravity.CENTER));
			}
		}
	}
	
	/**
	 * The normal entry point from initAndConnect; MJPEG is forced only by the decoder-error path.
	 */
	private void connectStreamSafe(boolean muted) {
		connectStream(muted, false);
	}

	/**
	 * Inflates the placeholder once and reuses it, setting the private-zone message and logo
	 * before attaching it.
	 */
	private void showPrivatePlaceholder() {
		if (placeholderView == null) {
			placeholderView = LayoutInflater.from(getContext()).inflate(R.layout.camera_placeholder, null);
		}
		if (placeholderView != null) {
			placeholderView.findViewById(R.id.placeholderLayout).setVisibility(View.VISIBLE);
			((TextView) placeholderView.findViewById(R.id.placeholderMessage))
					.setText(R.string.Camera_Zone_Set_To_Private_Title);
			placeholderView.findViewById(R.id.placeholderMessage).setVisibility(View.VISIBLE);
			((ImageView) placeholderView.findViewById(R.id.placeholderImage)).setImageResource(R.drawable.logo_transparent);
			((ImageView) placeholderView.findViewById(R.id.placeholderImage)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(placeholderView);
		}
	}
	
	/**
	 * Prefers the cached login state; when there is no state or the camera's recording flag is
	 * null, it asks the server through checkRecordingStatus.
	 */
	private void updateStatusIcon(final Context context, Camera camera, final ImageView view) {
		
		CameraConfigs configs = ((CameraManager) ((Activity) getContext()).getApplication()).getLoginState(); 
		if (configs != null) {
			if (configs.getCamera(camera.getId()).getIsRecording() != null) {
				// Only the exact value "yes" shows the recording icon; any other non-null value
				// shows the online icon.
				if(configs.getCamera(camera.getId()).getIsRecording().equals("yes")) {
					this.camera.setRecordingIcon(getContext(), view, true);
				} else {
					view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
				}
			} else {
				checkRecordingStatus(context, camera, view);
			}
		} else {
			checkRecordingStatus(context, camera, view);
		}
	}
	
	/**
	 * Runs releaseSurface on a new background thread for the streamer captured at call time; a
	 * null streamer is ignored.
	 */
	private void stopStreamAsync(final CameraStreamerView streamer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (streamer != null) {
					streamer.releaseSurface();
				}
			}
		}).start();
	}
	
	/**
	 * controlsShown is stored first, so it reflects the request even when there is no control bar
	 * yet. During construction cameraControls is still null, so the call from initAndConnect
	 * returns after this assignment.
	 */
	private void updateControls(boolean show) {
		controlsShown = show;
		
		if (cameraControls != null && camera != null) {
			
			if (!isLocked) {
				cameraControls.setVisibility(View.VISIBLE);
			
				camera.isAvailable();
				camera.supportsPanTilt();
				boolean hasPtz = camera.supportsPanTilt();
				final boolean hasIo = camera.hasIo();
	
				// The I/O zone button is shown only when controls are requested and the camera has
				// I/O.
				if (show && hasIo) {
					cameraControls.findViewById(R.id.io).setVisibility(View.VISIBLE);
					cameraControls.findViewById(R.id.io).setClickable(true);
					cameraControls.findViewById(R.id.io).setOnClickListener(ioZoneClickListener);
					
				} else {
					cameraControls.findViewById(R.id.io).setVisibility(View.GONE);
				}
	
					// The snapshot button is enabled and clickable exactly when controls are
					// shown.
					cameraControls.findViewById(R.id.save).setEnabled(show);
					cameraControls.findViewById(R.id.save).setClickable(show);
					cameraControls.findViewById(R.id.save).setOnClickListener(this);			
	
				// Zoom buttons need shown controls, pan/tilt support and the PTZ right; otherwise
				// both are hidden.
				if (show && hasPtz && cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
					cameraControls.findViewById(R.id.zoom_in).setEnabled(true);
					cameraControls.findViewById(R.id.zoom_out).setEnabled(true);
					cameraControls.findViewById(R.id.zoom_in).setVisibility(View.VISIBLE);
					cameraControls.findViewById(R.id.zoom_out).setVisibility(View.VISIBLE);
					cameraControls.findViewById(R.id.zoom_in).setOnClickListener(this);
					cameraControls.findViewById(R.id.zoom_out).setOnClickListener(this);
				} else {
					cameraControls.findViewById(R.id.zoom_in).setVisibility(View.GONE);
					cameraControls.findViewById(R.id.zoom_out).setVisibility(View.GONE);
				}
				
				// The guard tour button is optional in the layout, and it is visible only for 360
				// cameras with the PTZ right while controls are shown.
				if(cameraControls.findViewById(R.id.guardtour_button) != null) {
					if (camera.getSupports360().equals("yes") && cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
						if (show) {
							cameraControls.findViewById(R.id.guardtour_button).setVisibility(View.VISIBLE);
						} else {
							cameraControls.findViewById(R.id.guardtour_button).setVisibility(View.GONE);
						}
					} else {
						cameraControls.findViewById(R.id.guardtour_button).setVisibility(View.GONE);
					}
				}
				refreshRecordButton();
				// controlsListener must be set before this point, because it is called without a
				// null check.
				controlsListener.onControlsChanged(show, camera);
				// An existing audio controller is unbound and bound again to the current bar;
				// otherwise a new one is created.
				if (zoomControls != null) {
					zoomControls.releaseButton();
					zoomControls.bindAudioButton(cameraControls);
				} else {
					initControllers();
				}
			}
		}
	}
	
	/**
	 * Creates the audio controller for the camera, registers this view for settings changes
	 * (onSettingsChanged), binds the bar's audio button and passes later audio state changes on to
	 * the current stream view.
	 */
	private void initControllers() {
		zoomControls = new AudioController(getContext(), camera);
		zoomControls.setToggleListener(this);
		zoomControls.bindAudioButton(cameraControls);
		AudioController.AudioStateListener stateListener = new AudioController.AudioStateListener() {
			
			@Override
			public void onStateChanged(boolean muted) {
				if (streamView != null) {
					streamView.setAudioEnabled(muted);
				}	
			}
		};
		zoomControls.setStateListener(stateListener);
	}
	
	/**
	 * Any placeholder already attached is removed first; the inflated view is reused, its image
	 * cleared and its message hidden. A new progress bar is added on each call.
	 */
	private void showLoadingPlaceholder() {

		try {
			clearPlaceholder();
			if (placeholderView == null) {
				placeholderView = LayoutInflater.from(getContext()).inflate(R.layout.camera_placeholder, null);
			}
			((ImageView) placeholderView.findViewById(R.id.placeholderImage))
					.setImageDrawable(getResources().getDrawable(android.R.color.transparent));

			placeholderView.findViewById(R.id.placeholderMessage).setVisibility(View.GONE);
			
			loadingBar = new ProgressBar(getContext());
			
			// The spinner is a fixed 50 by 50 pixel square, centered.
			FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(50, 50);
			lparams.gravity = Gravity.CENTER;
			loadingBar.setLayoutParams(lparams);
			addView(loadingBar);
			
			loadingBar.setVisibility(View.VISIBLE);
			
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			// Child order sets drawing order. With children [stream, spinner], the placeholder
			// goes in at index 1, giving [stream, placeholder, spinner]. With only [spinner], it
			// goes in at index 0, so the spinner still draws on top.
			if (getChildCount() > 1) {
				
				addView(placeholderView, 1, layoutParams);
			} else {

				addView(placeholderView, 0, layoutParams);
			}
		} catch (final Exception e) {
			LogUtils.warn("Failed to draw placeholder");
		}
	}

	/**
	 * Looks up the record button from the current bar and sets its state; nothing happens without
	 * a bar.
	 */
	private void refreshRecordButton() {
		if (cameraControls != null) {
			recordButton = (ImageButton) cameraControls.findViewById(R.id.record);

			// A recording in progress is shown when the cached login state reports recording as
			// "yes"; otherwise, unless busy, the button offers a manual recording.
			if (cameraManager.getLoginState() != null && "yes".equals(cameraManager.getLoginState().getCamera(camera.getId()).getIsRecording())){
				recordButton.setEnabled(true);
				recordButton.setClickable(true);
				recordButton.setOnClickListener(recordingClickListener);
				recordButton.setImageResource(R.drawable.record_on);
				if (statusImage != null) {
					camera.setRecordingIcon(getContext(), statusImage, true);
				}
			} else {
				// A camera that reports it is recording gets a pressed button that ignores clicks
				// and keeps its earlier listener.
				if (camera.isRecording()) {
					recordButton.setClickable(false);
					recordButton.setPressed(true);
				} else {
					recordButton.setPressed(false);
					recordButton.setClickable(true);
					recordButton.setOnClickListener(this);
					
					// During a manual countdown the button stays pressed and disabled; otherwise
					// it follows controlsShown.
					if (!recordingActive) {
						recordButton.setEnabled(controlsShown);
					} else {
						recordButton.setPressed(true);
						recordButton.setEnabled(false);
					}

					// Demo data never allows recording: the button is disabled and loses its
					// listener.
					if (((CameraManager) ((Activity) getContext()).getApplication()).dataMode == CameraListType.DEMO_CAMERAS) {
						recordButton.setEnabled(false);
						recordButton.setOnClickListener(null);
					}
				}
			}
		}
	}

	/**
	 * Hides and detaches the placeholder; errors are only logged.
	 */
	private void clearPlaceholder() {
		try {
			
			if (placeholderView != null) {
				placeholderView.findViewById(R.id.placeholderLayout).setVisibility(View.GONE);
				
				removeView(placeholderView);
			}
		} catch (final Exception e) {
			LogUtils.warn("Failed to clear placeholder");
		}
	}
	
	/**
	 * Asks the server's motrec isRecording call for the camera's state. Every result except an
	 * IsRecording value other than "no" falls back to the online icon, including non-200 codes,
	 * error handlers and exceptions thrown while building the call.
	 */
	public void checkRecordingStatus(final Context context, Camera camera, final ImageView statusView) {
		try {
			HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
			params.put("camera_id", camera.getId());
			new ServerCallTask(context, "api/motrec/", "isRecording", params, null)
			.setSuppressDialogs(true)
			.setResponseListener(new ServerCallTask.ResponseListener() {
				@Override
				public void onResponse(Response response, ResponseStatus status) {
					if (response.getCode() == 200) {
						if (status.asElement().findChild("IsRecording") != null) {
							// Any value other than "no", including "yes", shows the recording
							// icon.
							if (status.asElement().getChildValue("IsRecording").equals("no")) {
								statusView.setBackgroundDrawable(context.getResources().getDrawable(
										R.drawable.cam_online));
							} else {
								// The icon is set through this view's own camera, not the camera
								// parameter.
								CameraView.this.camera.setRecordingIcon(getContext(), statusView, true);
							}
						} else {
							statusView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
						}
					} else {
						statusView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
					}
				}
			})
			.setErrorHandler(new ServerCallTask.ErrorHandler() {
				@Override
				public boolean handle(ResponseStatus status) {
					statusView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
					return true;
				}
			}).execute();
		} catch (Exception e) {

			statusView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cam_online));
		}
	}
	
	/**
	 * If the panel is already a child of this view, it is restyled for the layout mode and brought
	 * to front, and the method returns without restarting the timer or rebinding its texts.
	 */
	public void showInfoPanel(View.OnClickListener deleteClickListener, CamerasTabletMultiView.LayoutMode modeTablet) {
		if (infoPanel != null) {
			ViewParent parent = infoPanel.getParent();

			if (parent != null && parent.equals(this)) {
				setProperSizeMultiview(modeTablet);

				infoPanel.bringToFront();
				return;
			}
		}

		// A panel that exists but is not attached here is removed before being added again.
		if (infoPanel != null) {
			removeView(infoPanel);
		}

		// The panel is inflated once; the status icon query runs only at that first inflation.
		if (infoPanel == null) {
			infoPanel =LayoutInflater.from(getContext()).inflate(R.layout.camera_view_top_panel, null);
			updateStatusIcon(getContext(), camera, (ImageView) infoPanel.findViewById(R.id.image_status_on));
		}

		if (cameraControls != null) {

			cameraControls.setVisibility(View.VISIBLE);
		}
		// Styling needs infoPanel to exist, which the block above guarantees.
		setProperSizeMultiview(modeTablet);

		addView(infoPanel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView nameView = (TextView) infoPanel.findViewById(R.id.cameraName);
		TextView infoView = (TextView) infoPanel.findViewById(R.id.cameraInfo);
		statusImage = (ImageView) infoPanel.findViewById(R.id.image_status_on);
		nameView.setText(camera.getName());
		// The size text reads 0 by 0 until the first timer tick replaces it.
		infoView.setText(getContext().getString(R.string.camera_info, 0, 0));

		infoPanel.findViewById(R.id.delete).setOnClickListener(deleteClickListener);

		// Cancelling first keeps only one info timer running, since setUpdateListener shares this
		// field.
		if (infoTimer != null) {
			infoTimer.cancel();
			infoTimer = null;
		}

		infoTimer = new Timer();
		// The TimerTask, and so its Handler, is built on the calling thread; the timer thread only
		// sends messages, and the text is changed on that handler's thread.
		infoTimer.schedule(new TimerTask() {
			private Handler infoHandler = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {

					int[] data = (int[]) msg.obj;

					if (infoPanel != null) {
						TextView infoView = (TextView) infoPanel.findViewById(R.id.cameraInfo);
						infoView.setText(getContext().getString(R.string.camera_info, data[0], data[1]));
					}
				}
			};

			@Override
			public void run() {
				// The first tick runs at once and then every 1000 ms; each tick sends the current
				// pair and resets both to zero.
				infoHandler.sendMessage(Message.obtain(infoHandler, 0, new int[] { pendingWidth / 1, pendingHeight / 1 }));

				pendingWidth = 0;
				pendingHeight = 0;
			}
		}, 0, 1000);

	}
	
	/**
	 * Stores the control bar and the loading bar supplied by the host; the light button is
	 * refreshed only if its controller already exists.
	 */
	public void setCameraControls(View viewGroup, ProgressBar loadingBar, android.support.v4.app.FragmentManager fragmentActivity, boolean isLand) {
		cameraControls = viewGroup;
		this.loadingBar = loadingBar;
		
		if (overlayControls != null) {
			overlayControls.updateLightButton();
		}
		
		this.landscape = isLand;
	}
	
	/**
	 * Has no methods; a listener is only stored and returned.
	 */
	public interface EOFListener {
	}

	public interface UpdateListener {
		void onUpdate(boolean updating);
	}
	
	public interface UpdatingControlsListener{
		void onControlsChanged(boolean controlsVisible, Camera camera);
	}
	
	/**
	 * onDragStart is called on every move outside the view, so it can fire many times in one
	 * gesture; onDragEnd fires once on the lifting finger after a drag.
	 */
	public interface DragListener {
		void onDoubleTap();
		void onDragStart(MotionEvent event);
		void onDragEnd(MotionEvent event);
	}

	/**
	 * The callback is cleared first so the configurer does not call back again. On success, the
	 * camera moves to the point saved during the fling.
	 */
	@Override
	public void onResult(boolean success) {
		ptzDragHandler.setCallback(null);
		if (success) {
			moveToCenter(viewWidth, viewHeight, lastTouchX, lastTouchY);
		}
	}

	/**
	 * Reconciles the shared tabs list with the clock. Entries with key 0 are dropped, and i--
	 * makes up for the shift after each removal. A live entry for this camera is rebased to now
	 * and schedules the expiry; for example, key 100000, time 60000 and now 130000 give remaining
	 * 30000, so the expiry runs in 30 s.
	 */
	public void resumeRecordingCountdown() {
		if (((FragmentTabsActivity) getContext()).tabs.size() > 0) {
			for (int i = 0; i < ((FragmentTabsActivity) getContext()).tabs.size(); i++) {
				if (((FragmentTabsActivity) getContext()).tabs.get(i).getTabKey() != 0) {
					if (camera.getId().equals(((FragmentTabsActivity) getContext()).tabs.get(i).getTabTitle())) {
						long currentTimeMillis = System.currentTimeMillis();
						long elapsed = currentTimeMillis - ((FragmentTabsActivity) getContext()).tabs.get(i).getTabKey();
						long remaining = ((FragmentTabsActivity) getContext()).tabs.get(i).getTabTime() - elapsed;
						if (remaining <= 0) {
							((FragmentTabsActivity) getContext()).tabs.remove(i);
							i--;
						} else {
							((FragmentTabsActivity) getContext()).tabs.get(i).setTabKey(currentTimeMillis);
							((FragmentTabsActivity) getContext()).tabs.get(i).setTabTime(remaining);

							uiHandler.removeCallbacks(recordingExpiryTask);
							uiHandler.postDelayed(recordingExpiryTask, remaining);

							if (statusImage != null) {
								camera.setRecordingIcon(getContext(), statusImage, true);
							}
							// recordButton must already have been looked up, which
							// refreshRecordButton does whenever a control bar exists.
							recordButton.setEnabled(false);
							recordButton.setClickable(false);
							recordingActive = true;

							serviceHandler.removeCallbacks(updateCamerasTask);
							serviceHandler.postDelayed(updateCamerasTask, 1000);
						}
					}
				} else {
					((FragmentTabsActivity) getContext()).tabs.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * The overlay controller is created once, with whatever control bar exists at that time.
	 */
	public void initAndConnect(final boolean muted) {
		if (overlayControls == null) {
			overlayControls = new LightButtonController(getContext(), cameraControls, isLocked, camera, landscape, CameraManager.isTablet());
		}
		overlayControls.updateLightButton();
		
		if (camera != null && camera.isAvailable()) {
			if (zoomControls == null) {
				initControllers();
			}  
		}
		// Controls stay hidden until onStreamStarted shows them.
		updateControls(false);
		showLoadingPlaceholder();
		
		// When logged in and not offline, the stream connects only after getCurrentTime answers
		// without an error; with an error, the loading placeholder stays.
		if (cameraManager.isLoggedIn() && !cameraManager.isOffline) {
			new ServerCallTask(getContext(), "api/account/", "getCurrentTime", cameraManager.getUserParams(), null)
			.setResponseListener(new ServerCallTask.ResponseListener() {
				@Override
				public void onResponse(Response response, ResponseStatus status) {
					if (!status.hasError()) {
						cameraManager.isOffline = true;
						connectStreamSafe(muted);
					}
				}
			}).execute();
		} else {
			connectStreamSafe(muted);
		}
	}

	/**
	 * Clearing cameraControls makes later updateControls calls do nothing until setCameraControls
	 * supplies a bar again.
	 */
	public void removeInfoPanel() {
		if (infoPanel != null) {
			removeView(infoPanel);
		}
		if (infoTimer != null) {
			infoTimer.cancel();
			infoTimer = null;
		}
		cameraControls = null;
	}
	
	/**
	 * Activating turns stream audio on directly. Deactivating lets the audio controller reapply
	 * its own state, or turns audio off when there is no controller.
	 */
	public void setStreamActive(boolean active) {
		if (active) {
			if (streamView != null) {
				streamView.setAudioEnabled(active);
			}
		} else {
			if (zoomControls != null) {
				zoomControls.refreshAudioState();
			} else {
				if (streamView != null) {
					streamView.setAudioEnabled(active);
				}
			}
		}
	}
	
	public void startStream() {
		// Passes the current stream view to startStreamAsync, whose thread calls releaseStream on
		// it.
		startStreamAsync(streamView);
	}
	
	public void stopStream() {
		// Passes the current stream view to stopStreamAsync, whose thread calls releaseSurface on
		// it.
		stopStreamAsync(streamView);
	}
	
	/**
	 * Controls are hidden every time, but the error placeholder appears only if a placeholder was
	 * inflated earlier. The update listener is always told that updating has stopped.
	 */
	public void showStreamError() {
		updateControls(false);
		if (placeholderView != null) {
			showLoadingPlaceholder();
			placeholderView.findViewById(R.id.placeholderMessage).setVisibility(View.VISIBLE);
			
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			
			placeholderView.findViewById(R.id.placeholderLayout).setVisibility(View.VISIBLE);
			
			((TextView) placeholderView.findViewById(R.id.placeholderMessage))
					.setText(R.string.CameraStreamNotAvailable);
			((ImageView) placeholderView.findViewById(R.id.placeholderImage)).setImageResource(R.drawable.logo_transparent);
			((ImageView) placeholderView.findViewById(R.id.placeholderImage)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
		}
		if (updateListener != null) {
			updateListener.onUpdate(false);
		}
	}
	
	/**
	 * After the user confirms the dialog, the server is asked to trigger a recording and the local
	 * 60-second countdown starts.
	 */
	public void startRecording() {
		if (camera != null) {
			new LoadingDialog(getContext().getString(R.string.Alert_RecordingStarted),
					getContext().getString(R.string.AlertText_RecordingMessage))
			.show(getContext(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
					params.put("camera_id", camera.getId());
					new ServerCallTask(getContext(), "api/motrec/", "triggerRecording", params, null).execute();

					uiHandler.removeCallbacks(recordingExpiryTask);
					// The 60000 ms delay matches the 60000L stored in the tabs entry, so the
					// scheduled expiry and the saved countdown agree.
					uiHandler.postDelayed(recordingExpiryTask, 60000);
					
					if (statusImage != null) {
						camera.setRecordingIcon(getContext(), statusImage, true);
					}
					updateRecordButton(true, recordButton, true);
					recordingActive = true;
					
					// The new entry replaces an earlier one for this camera.
					for (int i = 0; i < ((FragmentTabsActivity) getContext()).tabs.size(); i++) {
						if (camera.getId().equals(((FragmentTabsActivity) getContext()).tabs.get(i).getTabTitle())) {
							((FragmentTabsActivity) getContext()).tabs.remove(i);
							break;
						}
					}
					((FragmentTabsActivity) getContext()).tabs.add(new FragmentTabsActivity.TabItem(System.currentTimeMillis(), 60000L,
							camera.getId()));
				}
			});
		}
	}
	
	public Camera getCamera() {
		return camera;
	}
	
	public View getCameraControls() {
		return cameraControls;
	}
	
	public DragListener getDragListener() {
		return dragListener;
	}
	
	public EOFListener getEOFListener() {
		return eofListener;
	}
	
	public View getInfoPanel() {
		return infoPanel;
	}
	
	public Bitmap getStreamSnapshot() {
		return (streamView != null) ? streamView.getSnapshotFromStream() : null;
	}
	
	public UpdateListener getUpdateListener() {
		return updateListener;
	}

	/**
	 * Reapplies the last control visibility, refreshes the light button and restores any
	 * countdown, in that order, so recordButton is looked up before resumeRecordingCountdown uses
	 * it.
	 */
	public void refreshControls() {
		updateControls(controlsShown);
		if (overlayControls != null) {
			overlayControls.updateLightButton();
		}
		resumeRecordingCountdown();
	}
	/**
	 * Needs a non-null control bar and controlsListener. Every control is disabled, the light
	 * button gets its default selector image, and the record button is looked up if it has not
	 * been yet.
	 */
	public void disableControls() {
		cameraControls.findViewById(R.id.zoom_in).setEnabled(false);
		cameraControls.findViewById(R.id.zoom_out).setEnabled(false);
		cameraControls.findViewById(R.id.io).setEnabled(false);
		cameraControls.findViewById(R.id.save).setEnabled(false);
		cameraControls.findViewById(R.id.audio_control_button).setEnabled(false);
		
		cameraControls.findViewById(R.id.zoom_in).setClickable(false);
		cameraControls.findViewById(R.id.zoom_out).setClickable(false);
		cameraControls.findViewById(R.id.io).setClickable(false);
		cameraControls.findViewById(R.id.save).setClickable(false);
		cameraControls.findViewById(R.id.audio_control_button).setClickable(false);
		
		if (cameraControls.findViewById(R.id.guardtour_button) != null) {
			cameraControls.findViewById(R.id.guardtour_button).setEnabled(false);
			cameraControls.findViewById(R.id.guardtour_button).setClickable(false);
		}
		
		((ImageButton) cameraControls.findViewById(R.id.light_buttonnn)).setImageResource(R.drawable.selector_light);
		cameraControls.findViewById(R.id.light_buttonnn).setEnabled(false);
		
		if (recordButton == null) {
			recordButton = (ImageButton) cameraControls.findViewById(R.id.record);
		}
		
		recordButton.setPressed(false);
		recordButton.setEnabled(false);
		recordButton.setClickable(false);
		
		controlsListener.onControlsChanged(false, camera);
	}
	
	/**
	 * Starts CamerasService with the live-camera list label as its mode.
	 */
	@Override
	public void onSettingsChanged() {
		((FragmentTabsActivity) getContext()).startService(new Intent((FragmentTabsActivity) getContext(), CamerasService.class)
				.putExtra("mode", CameraListType.LIVE_CAMERAS.getLabel()));
	}
	
	@Override
	public void onClick(View v) {
		// record_image and record share one path: a running countdown shows the in-progress
		// notice, otherwise a new recording starts.
		switch (v.getId()) {
		case R.id.save:

			// The snapshot is null when no stream view exists.
			takeSnapshot(getStreamSnapshot());
			break;
		case R.id.zoom_in:
			zoomIn(v);
			break;
		case R.id.zoom_out:
			zoomOut(v);
			break;
		case R.id.record_image:
		case R.id.record:
			if (recordingActive) {
				showRecordingInProgress();
			} else {
				startRecording();
			}
			break;
		}
	}
	
	/**
	 * Called both by media player errors and with a null player from connectStream; returning true
	 * reports the error as handled under the OnErrorListener contract.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}

		showStreamError();
		return true;
	}

	
	/**
	 * Always returns true, so this view consumes every touch sequence.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		// When the gesture detector reports a handled event and a drag listener is set, the event
		// is treated as a double tap; otherwise it goes to scale and drag tracking.
		if (gestureDetector != null && gestureDetector.onTouchEvent(event) && dragListener != null) {
			dragListener.onDoubleTap();
		} else {
			if (scaleDetector != null) {
				scaleDetector.onTouchEvent(event);
			}

			if (event.getAction() == MotionEvent.ACTION_UP && !isScaling && !isDragging) {
			}
			if (event.getAction() == MotionEvent.ACTION_UP && isScaling) {
				isScaling = false;
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE && dragListener != null) {
				LogUtils.error("Action Move: getWidth=" + getWidth() + " getHeight= "+ getHeight());
				LogUtils.error("Action Move: eventX=" + (int) event.getX() + " eventY= "+ (int) event.getY() + " -- is contained= " + touchBounds.contains((int) event.getX(), (int) event.getY()));
				// Bounds are reset to the view's size before the check; in a 320 by 240 view, a
				// move at x = 330 lies outside and starts a drag.
				touchBounds.set(0, 0, getWidth(), getHeight()); 
				if (!touchBounds.contains((int)event.getX(), (int)event.getY())) {
					LogUtils.error("Is dragging - motherfucker - action move!");
					isDragging = true;
					dragListener.onDragStart(event);
				}
			}

			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				LogUtils.debug("ACTION_DOWN");
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				LogUtils.debug("ACTION_CANCEL");
			}
			// A drag ends only if a move left the view earlier in this gesture.
			if (event.getAction() == MotionEvent.ACTION_UP && dragListener != null && isDragging) {
				LogUtils.error("Is dragging - motherfucker - action up!");
				isDragging = false;
				dragListener.onDragEnd(event);
			}
		}
		return true;
	}
	
	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}
	
	public void setEOFListener(EOFListener listener) {
		eofListener = listener;
	}

	/**
	 * Needs a non-null infoPanel. Single layout uses the full bar height, full opacity and hides
	 * delete. Four and nine use smaller heights, 0.55 alpha (background alpha 45 of 255 on older
	 * devices) and show delete. Nine also makes delete a square as tall as the bar. Other modes
	 * change nothing.
	 */
	@SuppressLint("NewApi")
	public void setProperSizeMultiview(CamerasTabletMultiView.LayoutMode modeTablet) {
		if (modeTablet.equals(CamerasTabletMultiView.LayoutMode.SINGLE)) {

			infoPanel.findViewById(R.id.top_bar_layout).getLayoutParams().height = (int)getResources().getDimension(R.dimen.height_top_bar_title_multiview_one);
			
			if (cameraManager.isHoneycombOrNewer()) {
				infoPanel.findViewById(R.id.top_bar_layout).setAlpha(1f);
			} else {
				infoPanel.findViewById(R.id.top_bar_layout).getBackground().setAlpha(255);
			}
			
			((TextView) infoPanel.findViewById(R.id.cameraName)).setTextAppearance(getContext(),
					R.style.bar_title_style);
			((TextView) infoPanel.findViewById(R.id.cameraName)).setTypeface(CameraManager.getRobotoBold());

			((TextView) infoPanel.findViewById(R.id.cameraNameFolder)).setTextAppearance(getContext(),
					R.style.bar_subtitle_style);

			infoPanel.findViewById(R.id.delete).setVisibility(View.GONE);

		} else if (modeTablet.equals(CamerasTabletMultiView.LayoutMode.FOUR)) {

			infoPanel.findViewById(R.id.top_bar_layout).getLayoutParams().height = CameraManager.dpToPx(getContext(),
					R.dimen.height_top_bar_title_multiview_four);
			
			if (cameraManager.isHoneycombOrNewer()) {
				infoPanel.findViewById(R.id.top_bar_layout).setAlpha(0.55f);
			} else {
				infoPanel.findViewById(R.id.top_bar_layout).getBackground().setAlpha(45);
			}

			((TextView) infoPanel.findViewById(R.id.cameraName)).setTextAppearance(getContext(),
					R.style.bar_title_style_multiview_four);
			((TextView) infoPanel.findViewById(R.id.cameraName)).setTypeface(CameraManager.getRobotoBold());

			((TextView) infoPanel.findViewById(R.id.cameraNameFolder)).setTextAppearance(getContext(),
					R.style.bar_subtitle_style_multiview_four);

			infoPanel.findViewById(R.id.delete).setVisibility(View.VISIBLE);

		} else if (modeTablet.equals(CamerasTabletMultiView.LayoutMode.NINE)) {

			infoPanel.findViewById(R.id.top_bar_layout).getLayoutParams().height = CameraManager.dpToPx(getContext(),
					R.dimen.height_top_bar_title_multiview_nine);
			
			if (cameraManager.isHoneycombOrNewer()) {
				infoPanel.findViewById(R.id.top_bar_layout).setAlpha(0.55f);
			} else {
				infoPanel.findViewById(R.id.top_bar_layout).getBackground().setAlpha(45);
			}

			((TextView) infoPanel.findViewById(R.id.cameraName)).setTextAppearance(getContext(),
					R.style.bar_title_style_multiview_nine);
			((TextView) infoPanel.findViewById(R.id.cameraName)).setTypeface(CameraManager.getRobotoBold());

			((TextView) infoPanel.findViewById(R.id.cameraNameFolder)).setTextAppearance(getContext(),
					R.style.bar_subtitle_style_multiview_nine);

			infoPanel.findViewById(R.id.delete).setVisibility(View.VISIBLE);
			infoPanel.findViewById(R.id.delete).getLayoutParams().height = (int)getResources().getDimension(R.dimen.height_top_bar_title_multiview_nine);
			infoPanel.findViewById(R.id.delete).getLayoutParams().width = (int)getResources().getDimension(R.dimen.height_top_bar_title_multiview_nine);

		}
	}
	
	/**
	 * A non-null listener restarts the shared info timer, which then refreshes the size text only
	 * while a listener is set. null cancels the timer, which also stops the one started by
	 * showInfoPanel, because both use infoTimer.
	 */
	public void setUpdateListener(UpdateListener listener) {
		updateListener = listener;
		if (listener != null) {
			if (infoTimer != null) {
				infoTimer.cancel();
			}
			infoTimer = new Timer();

			infoTimer.schedule(new TimerTask() {
				private Handler infoHandler = new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						if (updateListener != null) {
							int[] data = (int[]) msg.obj;
							
							if (infoPanel != null) {
								TextView infoView = (TextView) infoPanel.findViewById(R.id.cameraInfo);
								infoView.setText(
										getContext().getString(R.string.camera_info, data[0], data[1]));
							}
						}
					}
				};

				@Override
				public void run() {
					// Each tick sends the current pair and resets it to zero, the same as the
					// timer in showInfoPanel.
					infoHandler.sendMessage(Message.obtain(infoHandler, 0,
							new int[] { pendingWidth / 1, pendingHeight / 1 }));

					pendingWidth = 0;
					pendingHeight = 0;
				}
			}, 0, 1000);
		} else {
			if (infoTimer != null) {
				infoTimer.cancel();
				infoTimer = null;
			}
		}
	}
	
	/**
	 * Must be called before updateControls or disableControls reach controlsListener.
	 */
	public void setUpdatingCameraControlsListener(UpdatingControlsListener listener) {
		controlsListener = listener;
	} 
	
}
