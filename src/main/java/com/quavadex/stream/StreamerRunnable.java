/*
 * Runs a frame-reading loop on its own thread. run() marks all three connection states Connecting,
 * seeks the MediaSource and reports the start timestamp, then reads frames until stopped and hands
 * each one to every registered StreamListener according to its type. Audio, video and overall
 * stream states are tracked separately, and each change is reported to the single EventListener
 * through its own callback. Other threads control the loop only through the volatile running and
 * paused flags, set by pause(), resume() and close(). EOF ends the loop with EOF state and
 * onEnded; any other read failure ends it with all three states set to Error.
 */
package com.quavadex.stream;

import com.zenvalin.logging.DebugLog;
import com.zenvalin.logging.Logger;
import com.media.frame.MediaFrame;
import com.media.frame.codec.CodecFrame;
import com.media.frame.video.VideoFrame;
import com.teldalio.common.util.ByteUtils;
import com.stream.player.MediaSource;
import com.stream.player.PlayerControl;
import com.stream.player.PlayerControl.ConnectionState;
import com.stream.player.PlayerControl.ErrorType;
import com.quavadex.error.StreamException;
import com.e.c.a.b.errors.FrameException;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Reads frames from a media source and dispatches them to the registered listeners.
 */
public class StreamerRunnable implements Runnable {
    private static final String TAG = Logger.tagOf(StreamerRunnable.class);

    /** keeps the main loop running while true **/
    private volatile boolean running = true;

    /** the current state of the stream connection **/
    private volatile ConnectionState streamState = ConnectionState.Off;
    /**
     * Audio and video states change independently of streamState; each moves to On when the first
     * frame of its kind arrives.
     */
    private volatile ConnectionState audioState = ConnectionState.Off;
    private volatile ConnectionState videoState = ConnectionState.Off;

    /**
     * This is the listener that is informed of state changes and errors of this stream.
     */
    private volatile PlayerControl.EventListener listener;

    /**these are objects that should be informed of frame changes **/
    private List<StreamListener> listeners = new ArrayList<>();

    /**
     * Starts true, but run() clears it on entry; while it is true the loop reads no frames.
     */
    private volatile boolean paused = true;

    private volatile MediaSource frameSource;

    /**
     * The listener is called on every state change without a null check, so it must not be null.
     */
    public StreamerRunnable(MediaSource video, PlayerControl.EventListener listener) {
        this.frameSource = video;
        this.listener = listener;
    }

    /**
     * Listeners are called in the order they were added, on the thread running run().
     */
    private void notifyTimestamp(long timestamp) {
        for(StreamListener streamListener : listeners) {
            streamListener.onTimestamp(timestamp);
        }
    }

    private void notifyAudioFrame(VideoFrame videoFrame) {
        for (StreamListener stream : listeners) {
            stream.onAudioFrame(videoFrame);
        }
    }

    private void notifyVideoFrame(CodecFrame videoFrame) {
        for (StreamListener stream : listeners) {
            stream.onVideoFrame(videoFrame);
        }
    }

    /** sets the audio state and updates listeners as needed **/
    private synchronized void setAudioState(ConnectionState newState) {
        // A repeated or null state is ignored, so the listener hears each transition once;
        // audioState itself is never null because it starts at Off and only takes non-null values.
        if (!audioState.equals(newState) && newState != null) {
            audioState = newState;
            // Audio changes go to onConnectionStateChanged, while video and stream changes use
            // other callbacks.
            listener.onConnectionStateChanged(newState);
        }
    }

    /** sets the video state and updates listeners as needed **/
    private synchronized void setVideoState(ConnectionState newState) {
        if (!videoState.equals(newState) && newState != null) {
            videoState = newState;
            // Video changes are reported through onStateStarted.
            listener.onStateStarted(newState);
        }
    }

    /** Called when the frame source is depleted and indicates EOF  **/
    private void notifyEnded() {
        for (StreamListener stream : listeners) {
            stream.onEnded();
        }
    }

    public synchronized void pause() {
        this.paused = true;
        // Only the stream state becomes Paused; audio and video states keep their last values.
        setStreamState(ConnectionState.Paused);
        Logger.info(TAG, "pause: streamer thread is paused");
    }

    /**
     * Add a new {@link StreamListener} to the current runnable.
     */
    public void addListener(StreamListener streamListener) {
        if (streamListener != null) {
            listeners.add(streamListener);
        }
    }

    /** Updates this stream status and notifies listeners as needed **/
    public synchronized void setStreamState(ConnectionState newState) {
        // Same guard as the audio and video setters; the log line is written only for a real
        // change.
        if (!streamState.equals(newState) && newState != null) {
            if (DebugLog.verboseEnabled) {
                DebugLog.verbose("new streamState: " + newState.toString());
            }
            streamState = newState;
            // Stream changes are reported through onStateEnded.
            listener.onStateEnded(newState);
        }
    }

    public void resume() {
        // Only clears the flag; the stream state stays Paused until the next audio or video frame
        // sets it back to On.
        this.paused = false;
    }

    /** Gets the current status of this stream **/
    public synchronized ConnectionState getStreamState() {
        return streamState;
    }

    public synchronized void close() {
        Logger.info(TAG, "close: Closing StreamerRunnable");
        // The loop sees this at its next check, so a frame already being read finishes first; the
        // source is then closed.
        running = false;
        if (frameSource != null) {
            frameSource.close();
        }
    }

    @Override
    public void run() {
        // Both flags are reset here, so a close() or pause() made before the thread starts is
        // undone.
        running = true;
        paused = false;

        Logger.debug(TAG, "STARTED STREAMING THREAD");

        boolean errorCaught = false;

        if (DebugLog.debugEnabled) {
            DebugLog.debug("Created connection!");
            DebugLog.debug("Starting to play...");
        }

        //connect to the streaming source.
        try {
            // Audio, video and stream each report Connecting, in that order, before the source is
            // touched.
            setAudioState(ConnectionState.Connecting);
            setVideoState(ConnectionState.Connecting);
            setStreamState(ConnectionState.Connecting);

            // The seek is the only step before the loop that can fail; on failure run() returns
            // without entering the loop.
            frameSource.seek(1000.0);
        } catch (IOException | TimeoutException e) {
            // The source is closed and the error is typed as TIMEOUT or UNKNOWN; only the stream
            // state becomes Error, while audio and video stay Connecting.
            frameSource.close();
            Logger.error(TAG, "Couldn't get video frame " + e.toString());
            listener.onError((e instanceof TimeoutException) ? ErrorType.TIMEOUT : ErrorType.UNKNOWN);

            setStreamState(ConnectionState.Error);
            return;
        }

        // Sent once, after the seek and before any frame is read.
        notifyTimestamp(frameSource.getTimestamp());

        while (running) {

            if (!paused) {
                Logger.debug(TAG, "run: main thread running");
                MediaFrame nextFrame = null;

                try {
                    System.currentTimeMillis();
                    nextFrame = frameSource.readFrame();
                    // VideoFrame instances are handled as audio here and passed to onAudioFrame,
                    // while CodecFrame is handled as video.
                    if (nextFrame instanceof VideoFrame) {
                        // this is audio.
                        if (DebugLog.verboseEnabled) {
                            StringBuilder logOutput = new StringBuilder();
                            // The log shows at most the first 10 bytes in hex; for a 4-byte frame
                            // it shows all 4.
                            logOutput.append(String.format("Received %d byte(s) AUDIO frame: %s", nextFrame.getSize(),
                                    ByteUtils.toHex(nextFrame.getData(), 0, Math.min(10, nextFrame.getData().length))));

                            DebugLog.debug(logOutput.toString());
                        }
                        // States go On before the frame is delivered, so listeners see On first;
                        // after the first frame these calls change nothing.
                        setAudioState(ConnectionState.On);
                        setStreamState(ConnectionState.On);

                            notifyAudioFrame((VideoFrame) nextFrame);
                    } else if (nextFrame instanceof CodecFrame) {

                        // this is video. Mark as playing.
                        if (DebugLog.verboseEnabled) {
                            StringBuilder logOutput = new StringBuilder();
                            logOutput.append(String.format("Received %d byte(s) VIDEO frame: %s", nextFrame.getSize(),
                                    ByteUtils.toHex(nextFrame.getData(), 0, Math.min(10, nextFrame.getData().length))));
                            DebugLog.debug(logOutput.toString());
                        }

                        // Video state and stream state become On before delivery, as for audio.
                        setVideoState(ConnectionState.On);
                        setStreamState(ConnectionState.On);
                        notifyVideoFrame((CodecFrame) nextFrame);
                    } else {
                        // Null frames and frames of other types are only logged; no state changes
                        // and the loop reads again.
                        if (nextFrame != null) {
                            // IT's SOMETHING ELSE...
                            if (DebugLog.verboseEnabled) {
                                DebugLog.debug("Received " + nextFrame.getSize() + " byte(s) UNEXPECTED-TYPE frame: "
                                        + ByteUtils.toHex(nextFrame.getData(), 0,
                                        Math.min(10, nextFrame.getData().length)));
                                DebugLog.debug("  Type is: " + nextFrame.getClass());
                            }
                        }

                        if (nextFrame == null) {
                            if (DebugLog.verboseEnabled) {
                                DebugLog.debug("Received null frame");
                            }
                        }
                    }
                } catch (EOFException e) {
                    Logger.info(TAG, "run: RECEIVED EOF!");

                    // Ending this way leaves errorCaught false, so the Error states below are not
                    // set; listeners get EOF state and then onEnded.
                    running = false;
                    setStreamState(ConnectionState.EOF);
                    notifyEnded();
                } catch (FrameException | StreamException | IOException | IllegalStateException e) {
                    if (DebugLog.errorEnabled) {
                        DebugLog.error("EXCEPTION: " + e.toString());
                    }
                    // Any of these failures stops the loop at once through break, whatever the
                    // value of running.
                    errorCaught = true;
                    break;
                }
            }
        }


        // Reached after close(), EOF or a failure; only a failure sets all three states to Error,
        // in audio, video, stream order.
        if (errorCaught) {
            setAudioState(ConnectionState.Error);
            setVideoState(ConnectionState.Error);
            setStreamState(ConnectionState.Error);
        }
    }

    /**
     * Callbacks run on the streamer thread once per frame read, so slow work here delays the next
     * read.
     */
    public interface StreamListener {
        void onTimestamp(long time);
        void onAudioFrame(VideoFrame videoFrame);
        void onVideoFrame(CodecFrame codecFrame);
        void onEnded();
    }
}
