/*
 * Live-stream player that builds its video buffer and decoder lazily from the first video frame,
 * then hands both to a VideoRenderer whose states become connection states. Audio frames go into a
 * plain queue buffer played by an AudioPlayer. Each video frame is reported as a timestamp, used
 * to learn the video format while that is unknown, and then queued. At end of stream the player is
 * stopped and released.
 */
package com.stream.player;

import android.view.Surface;

import com.zenvalin.logging.DebugLog;
import com.zenvalin.logging.Logger;
import com.quavadex.stream.codec.AudioFormat;
import com.e.c.a.b.buffer.QueueFrameBuffer;
import com.e.c.a.b.buffer.WrappingFrameBuffer;
import com.e.c.a.b.codec.VideoDecoder;
import com.e.c.a.b.d.player.AudioPlayer;
import com.e.c.a.b.d.player.VideoRenderer;
import com.media.frame.codec.CodecFrame;

public class LivePlayer extends StreamPlayer {

    private static final String TAG = Logger.tagOf(LivePlayer.class);


    /**
     * Passes null as the seek listener, so the inherited onTimestamp forwards no positions in live
     * mode.
     */
    public LivePlayer(MediaSource source, Surface surface, EventListener eventListener, boolean syncEnabled, boolean audioEnabled) {
        super(source, surface, null, eventListener, syncEnabled, audioEnabled);
    }

    @Override
    protected void startAudioPlayer(AudioFormat audioFormat) {
        Logger.info(TAG, "startAudioPlayer: audio info " + audioFormat);
        // Any previous player is released before it is replaced; a null format creates no new one.
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (audioFormat != null) {
            audioPlayer =
                    new AudioPlayer(
                            audioBuffer, audioFormat, audioDecoder);
        }
    }

    @Override
    public void onVideoFrame(CodecFrame frame) {
        if (frame == null)
            return;
        // The buffer must exist before playIfReady below, because startVideoThread casts it to
        // WrappingFrameBuffer and gives it to the renderer.
        if (videoBuffer == null) {
            createVideoBuffer();
        }
        eventListener.onTimestamp(frame.getTimestamp());
        // Update video format info as long as it is unknown
        if (videoFormat == null) {
            this.updateVideoFormat(frame);
        }

        // Initialize the video decoder on the first frame
        if (!videoReady) {
            if (DebugLog.verboseEnabled)
                DebugLog.verbose(String.format("Will now initialize VideoPlayer with format %s",
                        VideoDecoder.Codec.fromFrame(frame)));
            startVideoDecoder(frame);
            // Set before playIfReady, whose start condition needs videoReady; later frames skip
            // this block.
            videoReady = true;
            playIfReady();
        }

        // The first frame is queued only after the renderer has been started.
        this.queueVideoFrame(frame);

    }

    @Override
    protected void startVideoThread() {
        if (!released) {
            Logger.debug(TAG, "startVideoThread: ");
            VideoRenderer.StateListener videoListener =
                    new VideoRenderer.StateListener() {

                @Override
                public void onState(ConnectionState state) {
                    // Every renderer state is mirrored as the connection state, and the listener
                    // hears of it only when it changes.
                    setConnectionState(state);
                    if (state == ConnectionState.Error) {
                        eventListener.onError(ErrorType.DECODER_ERROR);
                    }
                }
            };
            this.videoPlayer = new VideoRenderer(this.videoDecoder, (WrappingFrameBuffer) videoBuffer,
                    videoListener);
            this.videoPlayer.start();
        }
    }

    /**
     * Create the buffer used for storing audio frames
     */
    @Override
    protected void createAudioBuffer() {
        audioBuffer = new QueueFrameBuffer();
    }

    @Override
    protected void createVideoBuffer() {
        videoBuffer = new WrappingFrameBuffer();
    }

    @Override
    public void onEnded() {
        eventListener.onError(ErrorType.UNEXPECTED_EOF);
        // After release the released flag blocks startVideoThread and startAudioThread, so this
        // player's threads cannot be started again.
        stop();
        release();
    }


}
