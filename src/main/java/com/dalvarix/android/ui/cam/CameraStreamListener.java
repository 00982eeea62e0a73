/*
 * Translates player events into view and audio updates, posting each piece of UI work to the main
 * thread through ThreadUtils. When the On connection state ends, the video and overlay views are
 * hidden, the audio state is refreshed and the subclass's onStreamStarted hook runs; reaching On
 * also shows the audio button. Stream errors are mapped onto MediaPlayer error codes and passed to
 * the supplied OnErrorListener.
 */
package com.dalvarix.android.ui.cam;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.dalvarix.android.utilities.AudioController;
import com.welrozo.android.framework.cache.LogUtils;
import com.stream.player.PlayerControl;
import com.e.c.a.camera.concurrent.ThreadUtils;

public abstract class CameraStreamListener implements PlayerControl.EventListener {
    private final View videoView;
    private final View overlayView;
    /**
     * May be null; the On handlers check it before use.
     */
    private final AudioController audioLogic;
    private final MediaPlayer.OnErrorListener errorListener;
    private boolean audioEnabled;

    public CameraStreamListener(View videoView, View overlayView, AudioController audioLogic, MediaPlayer.OnErrorListener errorListener) {
        this.videoView = videoView;
        this.overlayView = overlayView;
        this.audioLogic = audioLogic;
        this.errorListener = errorListener;
    }

    /**
     * Called on the main thread after the views are hidden and audio is refreshed, each time an On
     * state ends.
     */
    protected abstract void onStreamStarted();

    @Override
    public void onStateStarted(PlayerControl.ConnectionState state) {}

    @Override
    public void onStateEnded(final PlayerControl.ConnectionState state) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case On:
                        videoView.setVisibility(View.GONE);
                        overlayView.setVisibility(View.GONE);
                        if (audioLogic != null) {
                            audioLogic.refreshAudioState();
                        }
                        onStreamStarted();
                        break;
                    // EOF is only logged; no view or listener is touched.
                    case EOF:
                        Log.i(CameraStreamListener.class.getSimpleName(), "run: EOF RECEIVED!!!");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onTimestamp(long timestamp) {

    }

    @Override
    public void onError(final PlayerControl.ErrorType type) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case TIMEOUT:
                        LogUtils.warn(String.format("Got error from stream: %s", type));
                        // The listener receives null as the MediaPlayer, so it can rely only on
                        // the what and extra codes; TIMEOUT becomes MEDIA_ERROR_SERVER_DIED with
                        // extra MEDIA_ERROR_TIMED_OUT.
                        errorListener.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
                        break;
                    case UNEXPECTED_EOF:
                    case UNKNOWN:
                        LogUtils.warn(String.format("Got error from stream: %s", type));
                        // UNEXPECTED_EOF and UNKNOWN both become MEDIA_ERROR_UNKNOWN with extra
                        // MEDIA_ERROR_IO.
                        errorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                        break;
                    default:
                        // Any other type, decoder errors included, is only logged and
                        // errorListener is not called.
                        Log.w(CameraStreamListener.class.getSimpleName(), "run: ERROR IN DECODER!!!");
                }
            }
        });
    }

    @Override
    public void onPlaybackStateChanged(PlayerControl.PlaybackState state) {

    }

    @Override
    public void onConnectionStateChanged(PlayerControl.ConnectionState newState) {
        // Only the transition to On does anything; other connection states are ignored.
        if (newState == PlayerControl.ConnectionState.On) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (audioLogic != null) {
                        audioLogic.showAudioButton();
                    } else {
                        // A missing audio controller is reported as a non-fatal exception instead
                        // of crashing.
                        com.crashlytics.android.Crashlytics.logException(new Exception("Null pointer on AudioLogicManager"));
                    }
                }
            });
        }
    }

    /**
     * The flag is only stored here; nothing in this class reads it.
     */
    public boolean getAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }
}
