/*
 * Android view that shows a camera stream from the streaming player. It keeps a black container
 * centred in itself, holding a TextureView on API 14 and later or a SurfaceView before that, plus
 * a flash overlay used for snapshots on the TextureView path. When the surface becomes available,
 * surfaceReady is set and readyCallback fires; startStream should follow, since the player is
 * built around the current surface. Each startStream releases any previous player and builds a
 * live or recording URL and player. Video dimensions reported back through onVideoInfo resize the
 * container to the frame's aspect ratio, and onSizeChanged repeats that for the latest frame.
 */
package com.zenvalin.streaming.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenvalin.streamurl.StreamUrlBuilder;
import com.stream.player.PlayerBuilder;
import com.stream.player.PlayerControl;
import com.stream.player.SeekListener;
import com.quavadex.error.StreamException;
import com.quavadex.stream.codec.AudioFormat;
import com.e.c.a.b.codec.Dimensions;
import com.e.c.a.b.player.impl.RecordingSink;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Le CameraStreamerView fait l'interface entre l'app Android et le player (la
 * librairie de streaming).
 * 
 */
public class CameraStreamerView extends RelativeLayout implements PlayerControl.FormatListener {

	private final Activity activity;
	private PlayerControl player;
	private TextureView textureView;
	private SurfaceView surfaceView;
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private Dimensions lastFrame;
	/**
	 * Set from surface callbacks and startStream and read in play, which needs both before it
	 * starts playback.
	 */
	private volatile boolean surfaceReady = false;
	private volatile boolean streamStarted = false;
	private RelativeLayout container;
	private FrameLayout flashOverlay;
	private static final int defaultFlashColor = Color.argb(100, 255, 255, 255);

	public static interface SurfaceReadyListener {
		public void onSurfaceReady();
	}

	private SurfaceReadyListener readyCallback;
	private PlayerControl.EventListener playerListener;

	/**
	 * Guards the assignment of surface and surfaceReady in the surface callbacks; readyCallback is
	 * invoked while the lock is held.
	 */
	private Object surfaceLock = new Object();

	private boolean flashWhenSnapshot = true;

	/**
	 * CameraStreamerView constructeur
	 * 
	 * @param activity
	 * @param surfaceReadyCallback
	 * @param listener
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public CameraStreamerView(final Activity activity, final SurfaceReadyListener surfaceReadyCallback,
			PlayerControl.EventListener listener) {
		// Builds the black, centred container first, because initSurface adds the video view and
		// overlay into it.
		super(activity);
		this.activity = activity;

		container = new RelativeLayout(this.activity);
		container.setBackgroundColor(this.getResources().getColor(android.R.color.black));
		LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		containerLayoutParams.addRule(CENTER_HORIZONTAL);
		containerLayoutParams.addRule(CENTER_VERTICAL);
		addView(container, containerLayoutParams);

		// Starts hidden; getSnapshotFromStream shows it briefly as a flash.
		flashOverlay = new FrameLayout(activity);
		flashOverlay.setBackgroundColor(defaultFlashColor);
		flashOverlay.setVisibility(GONE);

		this.readyCallback = surfaceReadyCallback;
		this.playerListener = listener;
		initSurface();
	}

	/**
	 * Result holder for computeScaledSize, in pixels.
	 */
	class ViewSize {
		public int width;
		public int height;

	}

	public void setFlashColor(int color) {
		flashOverlay.setBackgroundColor(color);
	}

	/**
	 * setFlashWhenSnapshot
	 * 
	 * @param flash
	 */
	public void setFlashWhenSnapshot(boolean flash) {
		flashWhenSnapshot = flash;
	}

	/**
	 * computeScaledSize
	 * 
	 * @param width
	 * @param height
	 * @return ViewSize
	 */
	private ViewSize computeScaledSize(int width, int height) {
		// Fits the frame inside this view while keeping its aspect ratio: full view width first,
		// then full height if that is too tall. Example: view 1080x1920 with frame 1280x720 gives
		// ratio 1.777…, width 1080, height floor(1080 × 0.5625) = 607.
		ViewSize viewSize = new ViewSize();
		final int viewerWidth = this.getWidth();
		final int viewerHeight = this.getHeight();
		final double frameRatio = (double) width / height;
		viewSize.width = viewerWidth;
		viewSize.height = (int) Math.floor(viewSize.width * (1d / frameRatio));
		// Example: view 1920x1000 with a 1280x720 frame first gives 1920x1080; 1080 exceeds 1000,
		// so the height becomes 1000 and the width floor(1000 × 1.777…) = 1777.
		if (viewSize.height > viewerHeight) {
			viewSize.height = viewerHeight;
			viewSize.width = (int) Math.floor(viewSize.height * frameRatio);
		}

		return viewSize;
	}

	/**
	 * onSizeChanged
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		Log.i("CameraStreamerView", String.format("onSizeChanged: %d, %d", w, h));

		reapplyFrameSize();
	}

	public void reapplyFrameSize() {
		if (lastFrame != null) {
			applyFrameSize(lastFrame);
		}
	}

	/**
	 * applyFrameSize
	 * 
	 * @param frame
	 */
	private void applyFrameSize(Dimensions frame) {
		// The size is computed on the calling thread from the view's current dimensions, then
		// applied on the UI thread.
		final ViewSize size = computeScaledSize(frame.getWidth(), frame.getHeight());

		// Player and layout updates go through runOnUiThread so that they run on the UI thread
		// whichever thread delivered the frame size.
		activity.runOnUiThread(new Runnable() {

			public void run() {

				if (player != null) {
					player.setVideoSize(size.width, size.height);
				}

				ViewGroup.LayoutParams params = container.getLayoutParams();
				params.width = size.width;
				params.height = size.height;
				container.setLayoutParams(params);
			}
		});
	}

	/**
	 * initSurface
	 */
	private void initSurface() {
		// API 14 is where TextureView became available; older devices use a SurfaceView and get no
		// snapshot or flash support.
		if (Build.VERSION.SDK_INT >= 14) {
			initTextureView();
		} else {
			initSurfaceView();
		}
	}

	/**
	 * supportsTextureView
	 * 
	 * @return boolean
	 */
	private boolean supportsTextureView() {
		return Build.VERSION.SDK_INT >= 14;
	}

	/**
	 * initTextureView
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void initTextureView() {
		textureView = new TextureView(activity);
		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_HORIZONTAL);
		params.addRule(CENTER_VERTICAL);
		container.addView(textureView, params);
		LayoutParams overlayParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_HORIZONTAL);
		params.addRule(CENTER_VERTICAL);
		// Added after the TextureView, so it is drawn on top of the video.
		container.addView(flashOverlay, overlayParams);

		textureView.setVisibility(VISIBLE);

		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
				Log.d("CameraStreamerView", "onSurfaceTextureAvailable: AVAILABLE!");

				// Wraps the SurfaceTexture in a Surface that the player will render into, then
				// signals the app that startStream can now proceed.
				synchronized (surfaceLock) {
					surfaceTexture = st;
					surface = new Surface(surfaceTexture);
					surfaceReady = true;
					readyCallback.onSurfaceReady();
				}
			}

			public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
				Log.d("CameraStreamerView", "onSurfaceTextureSizeChanged size=" + w + "x" + h + ", st=" + st);

			}

			public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
				Log.d("CameraStreamerView", "onSurfaceTextureDestroyed st=" + st);
				// Returning false keeps the SurfaceTexture alive after the view detaches;
				// TextureView then leaves its release to the app.
				return false;
			}

			public void onSurfaceTextureUpdated(SurfaceTexture st) {
			}
		});
	}

	/**
	 * initSurfaceView
	 */
	private void initSurfaceView() {
		surfaceView = new SurfaceView(activity);
		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_HORIZONTAL);
		params.addRule(CENTER_VERTICAL);
		container.addView(surfaceView, params);

		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) {

			}

			public void surfaceCreated(SurfaceHolder sh) {
				Log.d("CameraStreamerView", "onSurfaceTextureAvailable: AVAILABLE!");

				synchronized (surfaceLock) {
					// The SurfaceView path takes the holder's own Surface rather than creating
					// one.
					surface = surfaceView.getHolder().getSurface();
					surfaceReady = true;
					readyCallback.onSurfaceReady();
				}
			}

			public void surfaceDestroyed(SurfaceHolder sh) {

			}
		});
	}

	/**
	 * releasePlayer
	 */
	public void releasePlayer() {
		// Stops playback before releasing the player, then clears the field so that play and the
		// other controls do nothing until the next startStream.
		if (this.player != null) {
			releaseStream();
			this.player.release();
			this.player = null;
		}

	}

	/**
	 * onAudioInfo
	 */
	@Override
	public void onAudioInfo(AudioFormat format) {

	}

	/**
	 * onVideoInfo
	 */
	@Override
	public void onVideoInfo(Dimensions dimensions) {
		// Stored so that onSizeChanged and reapplyFrameSize can resize again after a layout
		// change.
		lastFrame = dimensions;
		applyFrameSize(lastFrame);

	}

	/**
	 * startStream
	 * 
	 * @param ipAddress
	 * @param args
	 * @param useSsl
	 * @param useLowServedSourceIfNotFound
	 * @param cam
	 * @param bandwidth
	 * @param withAudio
	 * @param tunnel
	 * @param recorder
	 * @param transcoderOffset
	 * @param seekable
	 * @param seekListener
	 * @throws StreamException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public void startStream(String ipAddress, String args, boolean useSsl,
			String useLowServedSourceIfNotFound, String cam, String bandwidth, boolean withAudio, boolean tunnel,
			RecordingSink recorder, long transcoderOffset, boolean seekable, SeekListener seekListener)
			throws StreamException, IOException, URISyntaxException {

		// Any player from an earlier call is stopped and released before the new one is built.
		releasePlayer();

		String streamUrl = StreamUrlBuilder.buildRecordingUrl(ipAddress, args, useSsl,
				useLowServedSourceIfNotFound, cam, bandwidth, transcoderOffset, withAudio, tunnel, seekable);

		// Recording mode: audio is on, frames go to the given recorder, seeks are reported to
		// seekListener, and the useSsl flag also selects low latency.
		player = new PlayerBuilder(surface).setRecordingMode().setUrl(streamUrl).setRecorder(recorder)
				.setLowLatency(useSsl).setAudioEnabled(true).setEventListener(playerListener)
				.setSeekListener(seekListener).setFormatListener(this).build();

		streamStarted = true;
	}

	/**
	 * startStream
	 * 
	 * @param ipAddress
	 * @param args
	 * @param useSsl
	 * @param useLowServedSourceIfNotFound
	 * @param cam
	 * @param bandwidth
	 * @param withAudio
	 * @param tunnel
	 * @param seekable
	 * @throws StreamException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public void startStream(String ipAddress, String args, boolean useSsl,
			String useLowServedSourceIfNotFound, String cam, String bandwidth, boolean withAudio, boolean tunnel,
			boolean seekable) throws StreamException, IOException, URISyntaxException {
		releasePlayer();

		String streamUrl = StreamUrlBuilder.buildLiveUrl(ipAddress, args, useSsl,
				useLowServedSourceIfNotFound, cam, bandwidth, withAudio, tunnel, seekable);
		// Live mode differs from recording mode by having audio off and no recorder or seek
		// listener.
		player = new PlayerBuilder(surface).setLiveMode().setUrl(streamUrl).setLowLatency(useSsl).setAudioEnabled(false)
				.setEventListener(playerListener).setFormatListener(this).build();

		streamStarted = true;

	}

	/**
	 * setAudioEnabled
	 * 
	 * @param audioEnabled
	 */
	public void setAudioEnabled(boolean audioEnabled) {
		if (player != null) {
			player.mute(audioEnabled);
		}
	}

	/**
	 * isTextureViewSupported
	 * 
	 * @return boolean
	 */
	public boolean isTextureViewSupported() {
		return supportsTextureView();
	}

	/**
	 * pause du streaming
	 */
	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	/**
	 * stop du streaming
	 */
	public void stop() {
		if (player != null) {
			player.resume();
		}

	}

	/**
	 * play du stream
	 */
	public void play() {
		// Does nothing until the surface exists and a stream has been started.
		if (surfaceReady && streamStarted && player != null) {
			player.play();
		}
	}

	/**
	 * releaseStream
	 */
	public void releaseStream() {
		// Leaves the player object allocated; releasePlayer calls this and then frees the player.
		if (player != null) {
			player.pause();
			player.stop();
		}
	}

	/**
	 * releaseSurface
	 */
	public void releaseSurface() {
		releasePlayer();
		// Frees the player first so that it no longer renders into the Surface being released.
		if (Build.VERSION.SDK_INT >= 14) {
			if (surface != null) {
				surface.release();
			}
		}
	}

	/**
	 * getSnapshotFromStream
	 * 
	 * @return Bitmap
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public Bitmap getSnapshotFromStream() {
		Bitmap bitmap = null;
		if (textureView != null) {
			// The flash only plays while the player is On or Paused and flashing is enabled; the
			// bitmap is read from the TextureView whatever the player's state.
			if (player != null && (player.getState() == PlayerControl.ConnectionState.On
					|| player.getState() == PlayerControl.ConnectionState.Paused) && flashWhenSnapshot) {
				flashOverlay.setVisibility(VISIBLE);
				AlphaAnimation anim = new AlphaAnimation(1, 0);
				anim.setDuration(50);
				anim.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {

					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationEnd(Animation animation) {
						flashOverlay.setVisibility(GONE);
					}
				});

				flashOverlay.startAnimation(anim);
			}

			// Copies the current TextureView content; on the SurfaceView path the method returns
			// null.
			bitmap = textureView.getBitmap();
		}

		return bitmap;
	}

}
