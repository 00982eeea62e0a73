package com.dalvarix.android.ui.cam;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import com.dalvarix.android.model.CameraStreamInfo;
import com.dalvarix.android.model.RecordingInterval;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.utilities.AudioController;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.LightButtonController;
import com.dalvarix.android.utilities.PermissionManager;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.http.Response;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;
import com.reporting.core.ReportContext;
import com.quavadex.error.StreamException;
import com.e.c.a.b.player.impl.RecordingSink;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

public class CameraPhoneView extends CameraControlsView implements MediaPlayer.OnErrorListener,
        View.OnClickListener, View.OnTouchListener, ThreeSixtyConfigurer.ResultCallback {

    Handler handler = new Handler();
    /**
     * The latest show or hide fade; showControls and hideControlsAnimated replace it, and
     * cancelAnimations cancels it.
     */
    protected Animation fadeAnimation;

    // Nombres de códec de vídeo
    private final String videoCodec = "H264";
    private final String mpejCodec = "MPEJ";
    /**
     * Both stamps are reset to zero on every bind; lastShowTime gets a System.nanoTime value only
     * when playback starts without the server time check.
     */
    private long lastHideTime;
    private long lastShowTime;
    //Gesturas
    private GestureDetector gestureDetector;
    /**
     * Created together with gestureDetector only when setupGestures finds PTZ allowed at
     * construction, so both stay null otherwise; onTouchEvent repeats the same checks before
     * touching them.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * True from onScaleBegin until the next ACTION_UP seen by onTouchEvent.
     */
    private boolean isScaling = false;
    private boolean gestureInProgress = false;
    /**
     * Holds the portrait zoom buttons; only bindLandscapeControls sets it, so it is null after
     * bindControls alone.
     */
    private View secondaryControls;
    // Controles
    private boolean controlsVisible = false;
    /**
     * The current streamer child; startPlayback removes and releases the previous one before
     * adding a new one, so at most one is attached at a time.
     */
    private CameraStreamerView player;
    /**
     * True for recorded footage: the surface callback then builds the stream from mediaSettings,
     * the PTZ arrows are hidden and setControlsVisible leaves the overlay untouched.
     */
    private boolean recordingMode = false;
    /**
     * Fixed at construction; in playback the private-zone placeholder is shown, and the stream is
     * paused with audio off as soon as it starts.
     */
    private boolean isPlayback = false;
    private EOFListener eofListener;
    /**
     * Inflated on first need and reused for the loading, private-zone and error states.
     */
    private View placeholderView;
    /**
     * Reused rectangle of this view's own size; a move outside it counts as a drag.
     */
    private Rect touchBounds = new Rect();
    private boolean isDragging = false;
    private DragListener dragListener;
    private SeekBarListener seekbarController;
    private UpdateListener updateListener;
    /**
     * The overlay currently bound; every button lookup in setControlsVisible goes through it, so
     * rebinding switches all wiring to the new views.
     */
    public View cameraControls;
    private ImageButton recordButton;
    private ImageButton landscapeRecordButton;
    /**
     * Runs resetStateTask when a manual recording window ends; pending posts are removed before
     * each new one so only one end is scheduled.
     */
    private Handler seekHandler = new Handler();
    /**
     * Posts updateCamerasTask one second after a recording starts or ends, removing any pending
     * post first so bursts give a single refresh.
     */
    private Handler updateHandler = new Handler();
    /**
     * Asks CamerasService, in "update_cameras" mode, to refresh the camera list; the context must
     * be a FragmentTabsActivity or the cast throws.
     */
    private Runnable updateCamerasTask = new Runnable() {
        @Override
        public void run() {
            ((FragmentTabsActivity) getContext()).startService(new Intent((FragmentTabsActivity) getContext(),
                    CamerasService.class)
                    .putExtra("mode", "update_cameras"));
        }
    };
    private ImageView statusViewTop;
    private ImageView statusViewBottom;
    /**
     * Ends the manual recording window: restores both record buttons and status icons, clears
     * isRecordingActive, schedules a list refresh and settles this camera's TabItem.
     */
    private Runnable resetStateTask = new Runnable() {
        public void run() {
            if (recordButton != null) {
                updateRecordButton(false, recordButton, false);
            }
            if (landscapeRecordButton != null) {
                updateRecordButton(false, landscapeRecordButton, false);
            }
            // Clearing the flag lets the next record tap start a new recording instead of showing
            // the in-progress message.
            isRecordingActive = false;

            // RESTAURAR ICONO DE ESTADO
            if (statusViewTop != null) {
                // Both status icons go back to the online drawable, undoing the recording icons
                // set by startRecording or restoreRecordingState.
                statusViewTop.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.cam_online));
            }
            if (statusViewBottom != null) {
                statusViewBottom.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.cam_online));
            }
            if (updateHandler != null) {
                updateHandler.removeCallbacks(updateCamerasTask);
                // The refresh is delayed one second, and an earlier pending refresh is dropped so
                // only one request goes out.
                updateHandler.postDelayed(updateCamerasTask, 1000);
            }

            // Only tabs whose title equals this camera's id are touched; others keep their own
            // countdown.
            if (((FragmentTabsActivity) getContext()).tabs.size() > 0) {

                for (int i = 0; i < ((FragmentTabsActivity) getContext()).tabs.size(); i++) {

                    if (camera.getId().equals(
                            ((FragmentTabsActivity) getContext()).tabs.get(i).getTabTitle())) {

                        long currentTime = System.currentTimeMillis();
                        // Elapsed time since the item's stamp; e.g. an item stamped at 10,000 ms
                        // and read at 40,000 ms has run 30,000 ms.
                        long runningTime =
                                currentTime - ((FragmentTabsActivity) getContext()).tabs.get(
                                        i).getTabKey();

                        // With a 60,000 ms budget and 30,000 ms run, 30,000 ms remain; the item is
                        // re-stamped at 40,000 with 30,000 left, and at zero or less it is
                        // removed.
                        long remainingTime =
                                ((FragmentTabsActivity) getContext()).tabs.get(i).getTabTime() - runningTime;
                        if (remainingTime <= 0) {
                            ((FragmentTabsActivity) getContext()).tabs.remove(i);
                        } else {
                            ((FragmentTabsActivity) getContext()).tabs.get(i).setTabKey(
                                    currentTime);

                            ((FragmentTabsActivity) getContext()).tabs.get(i).setTabTime(
                                    remainingTime);
                        }
                    }
                }
            }
        }
    };
    // OCULTAR CONTROLES
    private Handler hideHandler = new Handler();
    /**
     * Set at construction; gates gesture setup and the PTZ branch of onTouchEvent.
     */
    private boolean allowPtz;
    /**
     * The overlay stays this long after showing, or after the last touch, before hideTask fades
     * it.
     */
    private final int hideDelayMs = 3000;
    /**
     * Moves to HIDING first because hideControlsAnimated only runs its fade-out in that state.
     */
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            viewState = ViewState.HIDING;
            hideControlsAnimated();
        }
    };
    /**
     * True while a manual recording window runs; onClick then shows the in-progress message
     * instead of starting another recording.
     */
    private boolean isRecordingActive;
    /**
     * Overlay fade state, normally HIDE to SHOWING to SHOWN to HIDING and back, set by the
     * animation listeners and hideTask.
     */
    private ViewState viewState;
    public UpdatingCameraControlsListener updatingControlsListener;
    public ProgressBar progressBar;
    /**
     * Set by setStreamSource and read only in recording mode, where mediaSettings.buildStream uses
     * it with the camera.
     */
    public int cameraIndex;
    public RecordingInterval mediaSettings;
    /**
     * Built once in startCamera for an available camera; onError reads it to report whether audio
     * can be recorded.
     */
    public AudioController audioController;
    public LightButtonController lightButtonController;

    /**
     * setupGestures runs here and reads the account rights and data mode, so cameraManager from
     * the superclass must be usable at construction.
     */
    public CameraPhoneView(Context context, boolean allowAudio, boolean allowPtz, boolean isPlayback,
                           PermissionManager permissionManager) {
        super(context, permissionManager);
        this.allowPtz = allowPtz;
        this.isPlayback = isPlayback;
        setupGestures(context, allowAudio, isPlayback);
        isRecordingActive = false;
        viewState = ViewState.HIDE;
        audioController = null;
        lightButtonController = null;
    }

    /**
     * Re-centers a pan/tilt camera on a touched point by sending the view size and point to the
     * server; it does nothing unless controls are visible and the camera supports pan and tilt.
     */
    private void moveCameraToCenter(int width, int height, int x, int y) {
        if (controlsVisible && camera != null && camera.supportsPanTilt()) {
            // The user params are copied so the per-call keys don't end up in cameraManager's own
            // map.
            HashMap<String, String> params = new HashMap<>(
                    cameraManager.getUserParams());
            params.put("camera_id", camera.getId());

            // Values go as decimal strings; a fling ending at (300, 200) on a 1080x720 view sends
            // width 1080, height 720, x 300, y 200.
            params.put("width", "" + width);
            params.put("height", "" + height);
            params.put("x", "" + x);
            params.put("y", "" + y);

            ServerCallTask task = new ServerCallTask(getContext(), "api/ptz/", "moveToCenter", params, null);
            // Server dialogs are suppressed, so the toast is the only feedback and a failed move
            // shows nothing.
            task.setSuppressDialogs(true).execute();
            Toast.makeText(getContext(),
                    getResources().getString(R.string.moving_camera),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saved at fling time so onResult, which arrives later from the 360 check, can re-center on
     * the same point.
     */
    int viewWidth;
    int viewHeight;
    int touchX;
    int touchY;

    /**
     * Created by setCamera only for 360-capable cameras when the account has PTZ_RIGHT; while
     * null, flings on such cameras do nothing.
     */
    private ThreeSixtyConfigurer ptzController;

    /**
     * Configura los gestos de movimiento de cámara y, en modo playback, muestra
     * el aviso de zona privada.
     */
    private void setupGestures(Context context, boolean allowAudio, boolean isPlayback) {
        // Keeps the display on while this view is shown, and draws a black unpadded frame behind
        // the stream.
        setKeepScreenOn(true);
        setBackgroundResource(R.color.black);
        setPadding(0, 0, 0, 0);

        // Gestures exist only when PTZ is allowed, the app isn't in demo data mode and the account
        // has PTZ_RIGHT; later touches see null detectors otherwise.
        if (allowPtz
                && ((CameraManager) ((Activity) getContext()).getApplication()).dataMode != CameraListType.DEMO_CAMERAS
                && cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {

                            if (camera != null && camera.supportsZoom()) {
                                // Three zoomOut steps per double tap give a larger step back than
                                // a single pinch, which sends one.
                                zoomOut(null);
                                zoomOut(null);
                                zoomOut(null);
                                Toast.makeText(
                                        getContext(),
                                        getResources().getString(
                                                R.string.zooming_out),
                                        Toast.LENGTH_SHORT).show();

                            }
                            return true;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            if (camera != null) {
                                // 360 cameras go through ptzController's video mode check first
                                // and re-center only when onResult reports success; other cameras
                                // re-center at once.
                                if (camera.getSupports360().equals("yes")
                                        && cameraManager.getAccountInfo().getAccountRights()
                                        .hasRight(UserRight.PTZ_RIGHT)) {

                                        // The size and the fling's end point are stored before the
                                        // async check, because the view may change by the time
                                        // onResult runs.
                                        viewWidth = getWidth();
                                        viewHeight = getHeight();
                                        touchX = (int) e2.getX();
                                        touchY = (int) e2.getY();

                                        if (ptzController != null) {
                                            ptzController
                                                    .setCallback(CameraPhoneView.this);
                                            ptzController
                                                    .load360VideoMode();
                                        }

                                } else {

                                    // The fling's end point, not its start, is the target.
                                    moveCameraToCenter(getWidth(), getHeight(), (int) e2.getX(), (int) e2.getY());
                                }
                            }
                            // The superclass returns false, so a fling does not count as handled
                            // in onTouchEvent and starts no drag.
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }
                    });

            scaleDetector = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        // Direction of the latest scale step; onScaleEnd sends one zoom step based
                        // on it, so a last factor of 1.2 zooms in and 0.8 zooms out however long
                        // the pinch lasts.
                        private boolean zoomIn = false;

                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            zoomIn = detector.getScaleFactor() > 1f;
                            return true;
                        }

                        @Override
                        public boolean onScaleBegin(
                                ScaleGestureDetector detector) {
                            // Marks the pinch so onTouchEvent can clear it on the next ACTION_UP.
                            isScaling = true;
                            return super.onScaleBegin(detector);
                        }

                        @Override
                        public void onScaleEnd(
                                ScaleGestureDetector detector) {
                            super.onScaleEnd(detector);

                            // The zoom request and toast are sent only at the end of the pinch,
                            // not per scale step.
                            if (camera != null && camera.supportsZoom()) {
                                if (zoomIn) {
                                    zoomIn(null);
                                    Toast.makeText(
                                            getContext(),
                                            getResources().getString(
                                                    R.string.zooming_in),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    zoomOut(null);
                                    Toast.makeText(
                                            getContext(),
                                            getResources().getString(
                                                    R.string.zooming_out),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
        // Playback starts behind the private-zone placeholder and drops click and touch listeners
        // set on this view.
        if (isPlayback) {
            showPrivateZonePlaceholder();
            setOnTouchListener(null);
            setOnClickListener(null);

        }
    }

    /**
     * Attaches the portrait overlay and cancels any running fade first, so an animation started on
     * earlier views can't finish on the new ones.
     */
    public void bindControls(View controls, boolean streamLandscape, ProgressBar bar) {
        this.cameraControls = controls;
        this.landscape = streamLandscape;
        this.progressBar = bar;
        cancelAnimations();
        lastShowTime = lastHideTime = 0l;
    }


    /**
     * The record button passed here is stored as the landscape one; the portrait record button is
     * looked up again in setControlsVisible.
     */
    public void bindLandscapeControls(ImageButton recordButton, View secondaryController,
                                      final View controls, boolean streamLandscape, ProgressBar bar, ImageView topStatusView,
                                      ImageView bottomStatusView) {
        this.secondaryControls = secondaryController;
        this.cameraControls = controls;
        this.landscape = streamLandscape;
        this.landscapeRecordButton = recordButton;
        this.progressBar = bar;
        this.statusViewTop = topStatusView;
        this.statusViewBottom = bottomStatusView;

        cancelAnimations();
        lastShowTime = lastHideTime = 0l;
    }

    /**
     * Creates ptzController only for 360-capable cameras with PTZ_RIGHT; getSupports360 is
     * compared with "yes" and must not return null.
     */
    public void setCamera(Camera camera, boolean recordingMode) {
        this.camera = camera;
        this.recordingMode = recordingMode;

        if (camera.getSupports360().equals("yes")
                && cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {

            ptzController = new ThreeSixtyConfigurer(getContext(),
                    (CameraManager) ((Activity) getContext()).getApplication(), camera, false);

        }
    }

    /**
     * Swaps camera and mode but leaves ptzController as it was.
     */
    public void updateCamera(Camera camera, boolean recordingMode) {
        this.camera = camera;
        this.recordingMode = recordingMode;
    }

    /**
     * Shows the arrows panel only when the camera pans or zooms, the account has PTZ_RIGHT and the
     * view isn't showing footage; inside it, the pan and pinch layouts are hidden per missing
     * capability.
     */
    private void updatePtzArrows() {
        // The arrows view must exist in the bound overlay; without it nothing changes.
        if (camera != null && cameraManager != null && cameraControls.findViewById(R.id.arrows) != null) {
            boolean canPan = camera.supportsPanTilt();
            boolean canZoom = camera.supportsZoom();

            boolean isAllowed = (canPan || canZoom)
                    && cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT);

            if (!isAllowed || recordingMode) {
                cameraControls.findViewById(R.id.arrows).setVisibility(
                        View.GONE);
            } else {
                cameraControls.findViewById(R.id.arrows).setVisibility(
                        View.VISIBLE);

                if (!canPan) {
                    cameraControls.findViewById(R.id.arrows_layout)
                            .setVisibility(View.GONE);
                }
                if (!canZoom) {
                    cameraControls.findViewById(R.id.pinch_layout)
                            .setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * The button shows a recording in progress when the login state (the status configs) reports
     * "yes" IsRecording for this camera id, and getCamera must then find it. A busy camera gets a
     * non-clickable button with the icon for the current orientation; any other camera offers a
     * manual recording.
     */
    private void updateRecordButton(ImageButton button) {
        if (button != null) {
            boolean isRecordingAllowed = false;
            if (cameraManager.getLoginState() != null) {
                // Is the camera recording now?
                if ("yes".equals(cameraManager.getLoginState().getCamera(camera.getId()).getIsRecording())) {
                    // Despite the name, true means the camera is recording now, and the button
                    // then shows and handles that state.
                    isRecordingAllowed = true;
                }
            }
            if (isRecordingAllowed) {
                button.setEnabled(true);
                button.setClickable(true);
                button.setOnClickListener(recordingClickListener);
                // Draws the button in its active-recording look through the three-argument
                // overload.
                updateRecordButton(true, button, false);

            } else {
                // A camera already recording by itself gets a button that ignores taps, with the
                // icon chosen by orientation.
                if (camera.isRecording()) {
                    button.setClickable(false);
                    if (landscape) {
                        button.setImageResource(R.drawable.record_bg);
                    } else {
                        button.setImageResource(R.drawable.record);
                    }

                } else {
                    // Taps then reach onClick, which starts a recording or shows the in-progress
                    // message.
                    button.setOnClickListener(this);
                    // During an active window the enabled state is left alone, so the disabled
                    // state set by restoreRecordingState survives rewiring.
                    if (!isRecordingActive) {
                        button.setEnabled(controlsVisible);
                    }

                }

            }
        }
    }

    /**
     * Only used in recording mode; both values feed mediaSettings.buildStream when the surface is
     * ready.
     */
    public void setStreamSource(RecordingInterval timeline, int cameraIdx) {
        this.mediaSettings = timeline;
        this.cameraIndex = cameraIdx;
    }

    //PTZ CALLBACK
    @Override
    public void onResult(boolean result) {
        // The callback is cleared first so each fling sets it again; on success the camera
        // re-centers on the point saved in onFling.
        ptzController.setCallback(null);
        if (result) {
            moveCameraToCenter(viewWidth, viewHeight, touchX, touchY);
        }
    }

    /**
     * Replaces the streamer child with a new one; the stream itself is opened later in
     * onSurfaceReady, so this method returns before any network work.
     */
    private void startPlayback(final boolean playback) {

        // Removing and releasing the old player first keeps only one stream open and one player in
        // the layout.
        if (player != null) {
            removeView(player);
            player.releaseStream();
        }


        // The listener receives the placeholder, progress bar and audio controller so it can
        // update them as the stream changes state.
        CameraStreamListener listener = new CameraStreamListener(placeholderView, this.progressBar, audioController, this) {

            @Override
            protected void onStreamStarted() {
                // Controls are rewired first and restoreRecordingState runs after, so a running
                // window can disable the record buttons that rewiring just enabled.
                setControlsVisible(true);
                restoreRecordingState();
                if (isPlayback) {
                    // Playback shows the first frame paused with audio off.
                    player.pause();
                    //NO AUDIO
                    setAudioEnabled(false);
                }
            }
        };

        // Audio starts disabled for playback streams and enabled otherwise.
        listener.setAudioEnabled(!playback);

        CameraStreamerView.SurfaceReadyListener surfaceReadyListener = new CameraStreamerView.SurfaceReadyListener() {
            @Override
            public void onSurfaceReady() {

                // The host activity decides audio access; the cast requires a FragmentTabsActivity
                // context.
                final boolean audioAccess = ((FragmentTabsActivity) getContext()).hasAudioAccess();
                // Footage is built from the timeline and camera index; without mediaSettings the
                // view falls back to the live stream even in recording mode.
                if (recordingMode && mediaSettings != null) {
                    CameraStreamInfo streamInfo = mediaSettings
                            .buildStream(cameraManager, camera, cameraIndex, audioAccess);
                    if ("release".equals("release")) {
                        // Stream details are stored in ReportContext under fixed keys, with
                        // Footage true and the timeline's start time.
                        ReportContext.set("Camera", streamInfo.getPath());
                        ReportContext.set("h264", streamInfo.isMotion());
                        ReportContext.set("audioEnabled", streamInfo.isAudioEnabled());
                        ReportContext.set("audioRequest", audioAccess);
                        ReportContext.set("Footage", true);
                        ReportContext.set("timestamp", mediaSettings.getStartMillis());
                        ReportContext.set("HighBandwidth", streamInfo.isSecure());
                    }

                    try {
                        // The sink is given the timeline's end first, then its start.
                        RecordingSink sink = new RecordingSink(mediaSettings.getEndMillis(), mediaSettings.getStartMillis());
                        player.startStream(streamInfo.getHost(), streamInfo.getPort(),
                                ((FragmentTabsActivity) getContext()).hasAudioAccess(), streamInfo.getUser(),
                                streamInfo.getPassword(), streamInfo.getPath(), streamInfo.isSecure(),
                                streamInfo.isMotion(), sink, streamInfo.getTimeout(), true, seekbarController);
                    } catch (StreamException | IOException | URISyntaxException e) {
                        Log.e("CameraPhoneView", "start: ", e);
                        // A failed start goes through the same onError path as a player error,
                        // with MEDIA_ERROR_UNKNOWN and a null player argument.
                        onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }

                } else {
                    // Live streams take host, credentials and path from the camera itself, with no
                    // timeline or sink.
                    CameraStreamInfo streamInfo = camera
                            .buildStreamParams(cameraManager,
                                    ((FragmentTabsActivity) getContext())
                                            .hasAudioAccess());
                    if ("release".equals("release")) {
                        ReportContext.set("Camera", streamInfo.getPath());
                        ReportContext.set("h264", streamInfo.isMotion());
                        ReportContext.set("audioEnabled", streamInfo.isAudioEnabled());
                        ReportContext.set("audioRequest", ((FragmentTabsActivity) getContext())
                                .hasAudioAccess());
                        ReportContext.set("Footage", false);
                        ReportContext.set("HighBandwidth", streamInfo.isSecure());
                    }
                    try {
                        player.startStream(streamInfo.getHost(), streamInfo.getPort(),
                                ((FragmentTabsActivity) getContext()).hasAudioAccess(), streamInfo.getUser(),
                                streamInfo.getPassword(), streamInfo.getPath(), streamInfo.isSecure(),
                                streamInfo.isMotion(), true);
                    } catch (StreamException | IOException | URISyntaxException e) {
                        Log.e("CameraPhoneView", "start: ", e);
                        onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }

                player.play();
            }
        };

        // The surface and stream listeners are handed over here; onSurfaceReady fires only after
        // the player is attached below.
        player = new CameraStreamerView((Activity) getContext(), surfaceReadyListener, listener);
        // Without TextureView support the save button, which takes a snapshot in onClick, is
        // hidden.
        if (!player.isTextureViewSupported()) {
            if (cameraControls != null) {
                cameraControls.findViewById(R.id.save).setVisibility(View.GONE);
            }
        }

        // The player fills the frame and is centered, so the stream scales to this view's size.
        addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Shown after the player is added so it sits above the stream until the stream starts.
        showPlaceholder();
    }

    /**
     * Shows the private-zone message and logo, inserting the placeholder at index 0 behind later
     * children.
     */
    private void showPrivateZonePlaceholder() {
        if (placeholderView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            placeholderView = inflater.inflate(R.layout.camera_placeholder, null);
        }
        if (placeholderView != null) {
            placeholderView.findViewById(R.id.placeholderLayout).setVisibility(View.VISIBLE);
            ((TextView) placeholderView.findViewById(R.id.placeholderMessage)).setText(R.string.Camera_Zone_Set_To_Private_Title);
            placeholderView.findViewById(R.id.placeholderMessage).setVisibility(View.VISIBLE);
            ((ImageView) placeholderView.findViewById(R.id.placeholderImage)).setImageResource(R.drawable.logo_transparent);
            ((ImageView) placeholderView.findViewById(R.id.placeholderImage)).setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(placeholderView, 0);
        }
    }

    /**
     * Entry point after binding: refreshes the light button, disables the controls, builds the
     * audio controller once and starts playback, either directly or after a server time check.
     */
    public void startCamera(final boolean playback, boolean allowAudio) {
        // The light controller is built once with the current overlay and refreshed on each start.
        if (lightButtonController == null) {
            lightButtonController = new LightButtonController(getContext(), cameraControls, recordingMode, camera, landscape, false);
        }
        lightButtonController.updateLightButton();
        // Controls stay disabled until onStreamStarted enables them.
        setControlsVisible(false);

        // Only an available camera gets an audio controller, and only the first start builds one.
        if (camera != null && camera.isAvailable() && audioController == null) {

            audioController = new AudioController(getContext(), camera, allowAudio, allowPtz);

            AudioController.AudioStateListener stateListener = new AudioController.AudioStateListener() {
                @Override
                public void onStateChanged(boolean muteAudio) {
                    if (player != null) {
                        Log.i("CameraPhoneView", "shouldMuteAudio: Muting audio");
                        player.setAudioEnabled(muteAudio);
                    }
                }
            };
            // The audio button is bound now and again on every setControlsVisible, since the
            // overlay may be rebound.
            audioController.bindAudioButton(cameraControls);
            audioController.setStateListener(stateListener);


        }

        showPlaceholder();

        // When logged in and online, playback waits for a getCurrentTime reply without error; an
        // error reply means playback never starts from this call.
        if (cameraManager.isLoggedIn() && !cameraManager.isOffline) {
            ServerCallTask task = new ServerCallTask(getContext(), "api/account/", "getCurrentTime",
                    cameraManager.getUserParams(), null);
            task.setResponseListener(new ServerCallTask.ResponseListener() {

                @Override
                public void onResponse(Response response, ResponseStatus status) {
                    if (!status.hasError()) {
                        cameraManager.isOffline = true;
                        startPlayback(playback);
                    }
                }
            });
            task.execute();
        } else {
            // The stamp is taken only on this direct path.
            lastShowTime = System.nanoTime();
            startPlayback(playback);
        }
    }

    /**
     * From HIDE or HIDING starts a 200 ms fade-in; when already SHOWN or SHOWING it only restarts
     * the hide timer.
     */
    public void showControls() {
        if (viewState == ViewState.HIDE || viewState == ViewState.HIDING) {
            fadeAnimation = new AlphaAnimation(0f, 1f);
            fadeAnimation.setDuration(200);
            fadeAnimation.setStartOffset(0);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only landscape marks SHOWN and schedules the auto-hide; in portrait
                    // viewState stays SHOWING after the fade.
                    if (landscape) {
                        viewState = ViewState.SHOWN;
                        cameraControls.setVisibility(View.VISIBLE);
                        hideHandler.postDelayed(hideTask, hideDelayMs);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // SHOWING is set when the fade starts, so a second call during the fade
                    // restarts the timer instead of fading again.
                    viewState = ViewState.SHOWING;
                }
            });
            if (viewState == ViewState.HIDING) {
                fadeAnimation.cancel();
            }
            cameraControls.startAnimation(fadeAnimation);
        } else {
            hideHandler.removeCallbacks(hideTask);
            // Removing then posting gives one pending hide, 3000 ms after the latest call.
            hideHandler.postDelayed(hideTask, hideDelayMs);
        }
    }

    /**
     * Ignored while a window is running; otherwise the dialog asks first, and only the confirm
     * callback sends triggerRecording and starts the 60000 ms local window.
     */
    public void startRecording() {

        if (camera != null && !isRecordingActive) {
            LoadingDialog d = new LoadingDialog(
                    getContext().getString(R.string.Alert_RecordingStarted),
                    getContext().getString(R.string.AlertText_RecordingMessage));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    HashMap<String, String> params = new HashMap<>(
                            cameraManager.getUserParams());
                    params.put("camera_id", camera.getId());
                    // The server task runs without a response listener, so the local window starts
                    // whether or not the request succeeds.
                    ServerCallTask task = new ServerCallTask(getContext(),
                            "api/motrec/", "triggerRecording", params, null);
                    task.execute();

                    seekHandler.removeCallbacks(resetStateTask);
                    // resetStateTask ends the local window after 60000 ms; an earlier pending end
                    // is dropped first.
                    seekHandler.postDelayed(resetStateTask, 60000L);
                    // The top status icon takes the true variant and the bottom one the false
                    // variant, matching restoreRecordingState.
                    camera.setRecordingIcon(getContext(), statusViewTop, true);
                    camera.setRecordingIcon(getContext(), statusViewBottom,
                            false);
                    updateHandler.removeCallbacks(updateCamerasTask);
                    updateHandler.postDelayed(updateCamerasTask,
                            1000);

                    // Both buttons switch to the recording look when present; either can be null
                    // depending on which bind ran.
                    if (recordButton != null) {
                        updateRecordButton(true, recordButton, false);
                    }
                    if (landscapeRecordButton != null) {
                        updateRecordButton(true,
                                landscapeRecordButton, false);
                    }
                    isRecordingActive = true;
                    // A TabItem with the same 60000 ms window is recorded under the camera id, so
                    // restoreRecordingState in a later view can resume the countdown. It replaces
                    // an earlier entry for this camera.
                    for (int i = 0; i < ((FragmentTabsActivity) getContext()).tabs
                            .size(); i++) {
                        if (camera.getId().equals(
                                ((FragmentTabsActivity) getContext()).tabs.get(i)
                                        .getTabTitle())) {
                            ((FragmentTabsActivity) getContext()).tabs.remove(i);
                            // Only the first item for this camera is removed before the new one is
                            // added.
                            break;
                        }
                    }
                    ((FragmentTabsActivity) getContext()).tabs
                            .add(new FragmentTabsActivity.TabItem(System
                                    .currentTimeMillis(), 60000L, camera
                                    .getId()));
                }
            };
            d.show(getContext(), listener);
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

    /**
     * Returns null when no player exists; otherwise whatever the player gives for the current
     * frame.
     */
    public Bitmap getStreamSnapshot() {
        Bitmap bmp = null;
        if (player != null) {
            bmp = player.getSnapshotFromStream();
        }
        return bmp;
    }

    public UpdateListener getUpdateListener() {
        return updateListener;
    }

    /**
     * Runs only in HIDING: an 800 ms fade-out that, in landscape, ends in HIDE with the overlay
     * and arrows gone.
     */
    public void hideControlsAnimated() {
        if (viewState == ViewState.HIDING) {
            fadeAnimation = new AlphaAnimation(1f, 0f);
            fadeAnimation.setDuration(800);
            fadeAnimation.setStartOffset(0);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (landscape) {
                        // Pending hides are dropped so a late hideTask can't start a second fade
                        // after HIDE.
                        hideHandler.removeCallbacks(hideTask);
                        viewState = ViewState.HIDE;
                        cameraControls.setVisibility(View.GONE);
                        hideHandler.removeCallbacks(hideTask);
                        cameraControls.findViewById(R.id.arrows)
                                .setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
            cameraControls.startAnimation(fadeAnimation);
        }

    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    public void play() {
        if (player != null) {
            player.pause();
        }
    }

    public void pause() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Save takes a snapshot of the current frame; both record ids share the same logic.
        if (id == R.id.save) {
            takeSnapshot(getStreamSnapshot());
        } else if (id == R.id.record || id == R.id.record_image) {
            // A second tap during the 60-second window shows the in-progress message instead of
            // sending another request.
            if (isRecordingActive) {
                showRecordingInProgress();
            } else {
                startRecording();
            }
        }
    }

    /**
     * Replaces the stream with the unavailable message, disables controls, hides progress and
     * tells the updateListener; returning true marks the error handled for MediaPlayer.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (player != null) {
            removeView(player);
        }
        if (placeholderView != null) {
            // The placeholder is updated only if it was inflated earlier.
            placeholderView.findViewById(R.id.placeholderLayout).setVisibility(View.VISIBLE);
            ((TextView) placeholderView.findViewById(R.id.placeholderMessage)).setText(R.string.CameraStreamNotAvailable);
            ((ImageView) placeholderView.findViewById(R.id.placeholderImage)).setImageResource(R.drawable.logo_transparent);
            ((ImageView) placeholderView.findViewById(R.id.placeholderImage)).setScaleType(ImageView.ScaleType.FIT_CENTER);
            placeholderView.findViewById(R.id.placeholderMessage).setVisibility(View.VISIBLE);
        }
        setControlsVisible(false);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (updateListener != null) {
            // Without an audio controller, canRecordAudio is reported as false.
            updateListener.onStreamError(true, audioController == null ? false : audioController.canRecordAudio());
        }

        return true;
    }

    /**
     * Handles the zoom buttons: a zoom step fires once on ACTION_DOWN, and returning true claims
     * the gesture so ACTION_UP arrives to clear the pressed state.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The pressed state is set even when the camera can't zoom or the account lacks
            // PTZ_RIGHT; only the zoom request is skipped.
            if (camera.supportsZoom()
                    && cameraManager.getAccountInfo().getAccountRights()
                    .hasRight(UserRight.PTZ_RIGHT)) {

                int id = view.getId();
                if (id == R.id.zoom_in) {
                    zoomIn(view);
                    Toast.makeText(
                            getContext(),
                            getResources().getString(R.string.zooming_in),
                            Toast.LENGTH_SHORT).show();

                } else if (id == R.id.zoom_in_landscape) {
                    zoomIn(view);
                    Toast.makeText(
                            getContext(),
                            getResources().getString(R.string.zooming_in),
                            Toast.LENGTH_SHORT).show();
                    // Landscape buttons also restart the overlay's hide timer so it stays up while
                    // zooming.
                    scheduleHide();
                } else if (id == R.id.zoom_out) {
                    zoomOut(view);
                    Toast.makeText(
                            getContext(),
                            getResources().getString(R.string.zooming_out),
                            Toast.LENGTH_SHORT).show();
                } else if (id == R.id.zoom_out_landscape) {
                    zoomOut(view);
                    Toast.makeText(
                            getContext(),
                            getResources().getString(R.string.zooming_out),
                            Toast.LENGTH_SHORT).show();
                    scheduleHide();
                }
            }

            view.setPressed(true);
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.setPressed(false);
        }
        return false;
    }

    /**
     * Feeds gestures to the detectors when PTZ is permitted, tracks drags outside the view, and on
     * every ACTION_UP restarts the landscape hide timer; it consumes every event so the whole
     * gesture arrives.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (allowPtz) {
            if (((CameraManager) ((Activity) getContext()).getApplication()).dataMode != CameraListType.DEMO_CAMERAS
                    && cameraManager.getAccountInfo().getAccountRights()
                    .hasRight(UserRight.PTZ_RIGHT)) {

                // A handled gesture with a drag listener starts a drag and returns before the
                // scale detector sees the event.
                boolean gestureHandled = gestureDetector.onTouchEvent(event);

                if (gestureHandled && dragListener != null) {
                    dragListener.onDragStart();
                    return true;
                }
                scaleDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isScaling && !isDragging) {
                    }
                }
                // The pinch flag clears on the first ACTION_UP after a scale began.
                if (event.getAction() == MotionEvent.ACTION_UP && isScaling) {
                    isScaling = false;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        && dragListener != null) {
                    // A move counts as a drag only outside the view's bounds, e.g. y = -10 on a
                    // 720-pixel-high view.
                    touchBounds.set(0, 0, getWidth(), getHeight());
                    if (!touchBounds.contains((int) event.getX(),
                            (int) event.getY())) {
                        isDragging = true;
                        dragListener.onDragMove(event);
                    }
                }
                // The drag ends on ACTION_UP only if a move outside the bounds started it.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && dragListener != null && isDragging) {
                    isDragging = false;
                    dragListener.onDragEnd(event);
                }
            }
        }
        // Every ACTION_UP, PTZ or not, shows the landscape overlay or restarts its timer.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            scheduleHide();
        }
        return true;
    }

    /**
     * Releases only the player's surface; stopPlayback releases the stream.
     */
    public void pausePlayer() {
        if (player != null) {
            player.releaseSurface();
        }
    }

    /**
     * Landscape only: drops the pending hide and calls showControls, which fades in from a hidden
     * state or restarts the 3000 ms timer.
     */
    public void scheduleHide() {
        if (landscape) {
            if (hideHandler != null) {
                hideHandler.removeCallbacks(hideTask);
                showControls();
            }
        }
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setEOFListener(EOFListener eofListener) {
        this.eofListener = eofListener;
    }

    public void setSeekbarController(SeekBarListener seekbarController) {
        this.seekbarController = seekbarController;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void setUpdatingCameraControlsListener(UpdatingCameraControlsListener listener) {
        this.updatingControlsListener = listener;
    }

    /**
     * Rewires the bound overlay for the current camera and orientation; the flag alone is stored
     * when controls or camera are missing or the view shows footage.
     */
    public void setControlsVisible(boolean visible) {
        this.controlsVisible = visible;

        if (cameraControls != null && camera != null && !recordingMode) {
            // The container is made visible in every case; the argument only decides which buttons
            // inside are shown and enabled.
            cameraControls.setVisibility(View.VISIBLE);
            camera.isAvailable();
            boolean hasZoom = camera.supportsZoom();
            boolean hasIo = camera.hasIo();
            if (landscape) {
                if (visible) {
                    // In landscape, becoming visible refreshes the arrows and starts the fade-in
                    // with its auto-hide.
                    updatePtzArrows();
                    showControls();
                }
                if (cameraControls.findViewById(R.id.zoom_in_landscape) != null
                        && cameraControls.findViewById(R.id.zoom_out_landscape) != null) {

                    // With zoom and PTZ_RIGHT the landscape zoom buttons are shown when visible;
                    // otherwise both are hidden.
                    if (hasZoom && cameraManager.getAccountInfo().getAccountRights().hasRight(UserRight.PTZ_RIGHT)) {
                        if (visible && hasZoom) {
                            cameraControls.findViewById(R.id.zoom_in_landscape).setVisibility(View.VISIBLE);
                            cameraControls.findViewById(R.id.zoom_out_landscape).setVisibility(View.VISIBLE);
                        }
                    } else {
                        cameraControls.findViewById(R.id.zoom_in_landscape).setVisibility(View.GONE);
                        cameraControls.findViewById(R.id.zoom_out_landscape).setVisibility(View.GONE);
                    }
                }

                // The landscape record button is refreshed on each call, which may change its
                // listener and enabled state.
                updateRecordButton(landscapeRecordButton);

                if (cameraControls.findViewById(R.id.zoom_in_landscape) != null) {
                    cameraControls.findViewById(R.id.zoom_in_landscape).setEnabled(
                            visible && hasZoom);

                    // Touches go to onTouch, which sends the zoom request on ACTION_DOWN.
                    cameraControls.findViewById(R.id.zoom_in_landscape)
                            .setOnTouchListener(this);
                }
                if (cameraControls.findViewById(R.id.zoom_out_landscape) != null) {
                    cameraControls.findViewById(R.id.zoom_out_landscape)
                            .setEnabled(visible && hasZoom);
                    cameraControls.findViewById(R.id.zoom_out_landscape).setOnTouchListener(this);
                }

                if (cameraControls.findViewById(R.id.io_landscape) != null) {
                    if (visible && hasIo) {
                        cameraControls.findViewById(R.id.io_landscape).setVisibility(View.VISIBLE);
                    } else {
                        cameraControls.findViewById(R.id.io_landscape).setVisibility(View.GONE);
                    }
                    cameraControls.findViewById(R.id.io_landscape).setOnClickListener(
                            ioZoneClickListener);
                }

                if (cameraControls.findViewById(R.id.save) != null) {
                    // The save listener is set only for cameras not recording by themselves.
                    if (!camera.isRecording() ) {
                        cameraControls.findViewById(R.id.save).setOnClickListener(this);
                    }
                }

                if (cameraControls.findViewById(R.id.guardtour_button_landscape) != null){

                    // The landscape 360 button follows visibility only for 360 cameras with
                    // PTZ_RIGHT; other cameras get it hidden.
                    if (camera.getSupports360().equals("yes") && cameraManager.getAccountInfo()
                            .getAccountRights().hasRight(UserRight.PTZ_RIGHT)){

                        if (visible) {
                            // MOSTRAR BOTON D 360
                            cameraControls
                                    .findViewById(R.id.guardtour_button_landscape)
                                    .setVisibility(View.VISIBLE);
                        } else {
                            // OCULTAR BOTON D 360
                            cameraControls
                                    .findViewById(R.id.guardtour_button_landscape)
                                    .setVisibility(View.GONE);
                        }
                    }else{
                        // OCULTAR BOTON D 360
                        cameraControls
                                .findViewById(R.id.guardtour_button_landscape).
                                setVisibility(View.GONE);
                    }
                }
            } else {
                // The portrait record button is looked up again on each call, so it tracks the
                // bound overlay.
                recordButton = (ImageButton)cameraControls
                        .findViewById(R.id.record);
                updateRecordButton(recordButton);

                // Portrait zoom buttons live in the secondary controls, which only
                // bindLandscapeControls sets.
                if (secondaryControls != null) {
                    if (secondaryControls.findViewById(R.id.zoom_in) != null) {
                        secondaryControls
                                .findViewById(R.id.zoom_in)
                                .setEnabled(visible && hasZoom);

                        secondaryControls.findViewById(R.id.zoom_in)
                                .setOnTouchListener(this);
                    }
                    if (secondaryControls
                            .findViewById(R.id.zoom_out) != null) {
                        secondaryControls
                                .findViewById(R.id.zoom_out)
                                .setEnabled(visible && hasZoom);

                        secondaryControls.findViewById(R.id.zoom_out)
                                .setOnTouchListener(this);
                    }


                }
                if (cameraControls.findViewById(R.id.io) != null) {
                    if (visible && hasIo) {
                        cameraControls.findViewById(R.id.io).setVisibility(View.VISIBLE);
                    } else {
                        cameraControls.findViewById(R.id.io).setVisibility(View.GONE);
                    }
                    cameraControls.findViewById(R.id.io).setOnClickListener(ioZoneClickListener);
                }

                if (cameraControls.findViewById(R.id.save) != null) {
                    if (!camera.isRecording() ) {
                        cameraControls.findViewById(R.id.save).setOnClickListener(this);
                    }
                }

                if (cameraControls
                        .findViewById(R.id.guardtour_button) != null){

                    // In portrait, a 360 camera with PTZ_RIGHT shows or hides the button with
                    // visibility; other cameras get it disabled rather than hidden.
                    if (camera.getSupports360().equals("yes") && cameraManager.getAccountInfo()
                            .getAccountRights().hasRight(UserRight.PTZ_RIGHT)){

                        if (visible) {
                            // MOSTRAR BOTON D 360
                            cameraControls
                                    .findViewById(R.id.guardtour_button)
                                    .setVisibility(View.VISIBLE);
                        } else {
                            // OCULTAR BOTON D 360
                            cameraControls
                                    .findViewById(R.id.guardtour_button)
                                    .setVisibility(View.GONE);
                        }
                    }else{

                        // DESACTIVAR BOTON D 360
                        cameraControls
                                .findViewById(R.id.guardtour_button)
                                .setEnabled(
                                        false);
                    }
                }
            }
            // Helpers are rebound on each call so they act on the overlay bound now.
            if (this.audioController != null) {
                audioController.bindAudioButton(cameraControls);
            }
            if (this.lightButtonController != null) {
                lightButtonController.rebind(cameraControls, landscape);
            }
            // Demo data mode disables both record buttons and removes their listeners, after
            // updateRecordButton may have set them.
            if (((CameraManager) ((Activity) getContext()).getApplication()).dataMode == CameraListType.DEMO_CAMERAS) {
                // DEMO
                if (recordButton != null) {
                    recordButton.setEnabled(false);
                    recordButton.setOnClickListener(null);
                }
                if (landscapeRecordButton != null) {
                    landscapeRecordButton.setEnabled(false);
                    landscapeRecordButton
                            .setOnClickListener(null);
                }
            }
            // Listeners learn the new visibility only after all rewiring is done.
            if (updatingControlsListener != null) {
                updatingControlsListener.onControlsChanged(visible);
            }
        }
    }

    /**
     * Shows the loading state: hides the message, shows the progress bar and adds the placeholder
     * above existing children.
     */
    private void showPlaceholder() {
        try {
            if (placeholderView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                placeholderView = inflater.inflate(R.layout.camera_placeholder, null);
            }

            // progressBar must be bound; if it is null, or the placeholder already has a parent,
            // the exception is caught and only a warning is logged.
            placeholderView.findViewById(R.id.placeholderMessage).setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // With two or more children it goes on top; with only the player it is inserted at
            // index 1, also above it.
            if (getChildCount() > 1) {
                addView(placeholderView);
            } else {
                addView(placeholderView, 1);
            }
        } catch (Exception ex) {
            LogUtils.warn("Failed to draw placeholder");
        }
    }

    /**
     * Stops the running fade, drops a pending hide and clears the overlay's animation, so
     * rebinding starts from a still overlay.
     */
    private void cancelAnimations() {
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
        if (hideHandler != null) {
            hideHandler.removeCallbacks(hideTask);
        }
        if (cameraControls != null) {
            cameraControls.clearAnimation();
            cameraControls.setAnimation(null);
            cameraControls.invalidate();
        }
    }

    /**
     * Resumes this camera's manual recording window from its TabItem: if time remains it re-stamps
     * the item, schedules resetStateTask for the rest and disables both buttons; expired items are
     * removed.
     */
    public void restoreRecordingState() {
        try {
            if (((FragmentTabsActivity) getContext()).tabs.size() > 0) {

                for (int i = 0; i < ((FragmentTabsActivity) getContext()).tabs.size(); i++) {

                    // Items with a zero key are removed whatever their camera.
                    if (((FragmentTabsActivity) getContext()).tabs.get(i).getTabKey() != 0) {
                        if (camera.getId().equals(
                                ((FragmentTabsActivity) getContext()).tabs.get(i).getTabTitle())) {

                            long currentTime = System.currentTimeMillis();

                            long runningTime = currentTime
                                    - (((FragmentTabsActivity) getContext()).tabs.get(i)
                                    .getTabKey());

                            long remainingTime = ((FragmentTabsActivity) getContext()).tabs
                                    .get(i).getTabTime()
                                    - runningTime;
                            // E.g. 60000 ms budget, stamped 50,000 ms ago: 10,000 ms remain, and
                            // resetStateTask fires after 10,000 ms.
                            if (remainingTime <= 0) {
                                ((FragmentTabsActivity) getContext()).tabs.remove(i);
                            } else {
                                ((FragmentTabsActivity) getContext()).tabs.get(i)
                                        .setTabKey(currentTime);

                                ((FragmentTabsActivity) getContext()).tabs.get(i)
                                        .setTabTime(remainingTime);

                                seekHandler.removeCallbacks(resetStateTask);
                                seekHandler.postDelayed(resetStateTask,
                                        remainingTime);
                                camera.setRecordingIcon(getContext(),
                                        statusViewTop, true);
                                camera.setRecordingIcon(getContext(),
                                        statusViewBottom, false);
                                if (recordButton != null) {
                                    // Buttons are shown pressed and disabled so no second
                                    // recording starts during the window.
                                    recordButton.setPressed(true);
                                    recordButton.setEnabled(false);
                                }
                                if (landscapeRecordButton != null) {
                                    landscapeRecordButton
                                            .setPressed(true);
                                    landscapeRecordButton
                                            .setEnabled(false);
                                }
                                isRecordingActive = true;
                            }
                        }

                    } else {
                        ((FragmentTabsActivity) getContext()).tabs.remove(i);

                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases the stream if a player exists; release errors are logged and not rethrown.
     */
    public void stopPlayback() {

        try {
            if (player != null) {
                player.releaseStream();
            }
        }catch (Exception e){
            Log.e("CameraPhoneView", "stopPlayback: EXCEPTION STOPPING PLAYER", e );
        }
    }

    /**
     * Fade states of the control overlay, used only by viewState.
     */
    public enum ViewState {
        SHOWN(1), SHOWING(2), HIDING(3), HIDE(4);

        ViewState(int value) {
        }
    }

    /**
     * onDragStart fires for a gesture the detector reports handled, onDragMove for moves outside
     * the view, onDragEnd on the ACTION_UP that ends such a drag.
     */
    public interface DragListener {
        void onDragEnd(MotionEvent e);

        void onDragMove(MotionEvent e);

        void onDragStart();
    }

    public interface EOFListener {

    }

    /**
     * Called from onError with showPlaceholder true and whether the audio controller can record
     * audio, false when there is none.
     */
    public interface UpdateListener {
        void onStreamError(boolean showPlaceholder, boolean canRecordAudio);
    }

    /**
     * Called at the end of each setControlsVisible that passes its null and mode checks, with the
     * requested visibility.
     */
    public interface UpdatingCameraControlsListener {

        void onControlsChanged(boolean isVisible);
    }

}
