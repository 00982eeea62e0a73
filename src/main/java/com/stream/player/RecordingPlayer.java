/*
 * Player for recorded streams: the video buffer type is chosen from the codec of the first video
 * frame, and audio goes through a timestamped buffer played by an AudioTrackPlayer. Video runs in
 * a BufferedVideoPlayer that reports playback states and is given the seek listener and a start
 * position. Each frame after the first reports the gap since the previous frame's timestamp to the
 * seek listener, and once players start both buffers are moved to the reset position. At end of
 * stream the reader is paused and the players are told to finish rather than being released.
 */
package com.stream.player;

import android.view.Surface;

import com.zenvalin.logging.DebugLog;
import com.zenvalin.logging.Logger;
import com.quavadex.stream.codec.AudioFormat;
import com.e.c.a.b.buffer.AbstractFrameBuffer;
import com.e.c.a.b.buffer.TimestampedFrameBuffer;
import com.e.c.a.b.codec.UnsupportedCodecException;
import com.e.c.a.b.codec.VideoDecoder;
import com.e.c.a.b.player.impl.AudioTrackPlayer;
import com.e.c.a.b.player.impl.BufferedVideoPlayer;
import com.media.frame.codec.CodecFrame;

public class RecordingPlayer extends StreamPlayer implements PlayerControl {

    private static final String TAG = Logger.tagOf(RecordingPlayer.class);

    /**
     * Start position handed to each new BufferedVideoPlayer; resetPosition sets it back to zero.
     */
    private volatile long position;
    /**
     * Timestamp of the previous video frame; zero means none has been seen yet.
     */
    private long lastTimestamp;
    private VideoDecoder.Codec decoderFormat;

    public RecordingPlayer(
       MediaSource source, Surface surface, SeekListener seekListener,
       EventListener eventListener, boolean autoFollowEnabled, boolean audioEnabled
    ) {
        super(source,surface, seekListener,
                 eventListener, autoFollowEnabled, audioEnabled);
    }

    @Override
    protected void startAudioPlayer(AudioFormat audioFormat) {
        Logger.info(TAG, "startAudioPlayer: audio info " + audioFormat);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (audioFormat != null) {
            // The cast relies on createAudioBuffer having made a TimestampedFrameBuffer.
            audioPlayer =
                    new AudioTrackPlayer((TimestampedFrameBuffer) audioBuffer,
                        audioFormat, audioDecoder);
        }
    }

    @Override
    public void onVideoFrame(CodecFrame frame) {
        if (frame == null)
            return;

        eventListener.onTimestamp(frame.getTimestamp());
        // Update video format info as long as it is unknown
        if (videoFormat == null) {
            this.updateVideoFormat(frame);
        }

        // Initialize the video buffer and decoder on the first frame
        if (!videoReady) {
            try {
                if (DebugLog.verboseEnabled)
                    DebugLog.verbose(String.format("Will now initialize VideoPlayer with format %s",
                            VideoDecoder.Codec.fromFrame(frame)));
                decoderFormat = VideoDecoder.Codec.fromFrame(frame);
                // The buffer type depends on the codec, which is why createVideoBuffer leaves its
                // creation to this first frame.
                videoBuffer = AbstractFrameBuffer.create(decoderFormat);
                startVideoDecoder(frame);
                videoReady = true;
                playIfReady();
            } catch (UnsupportedCodecException unse) {
                // An unsupported codec drops the frame with videoReady still false, so the next
                // frame retries the whole setup.
                return;
            }
        }

        this.queueVideoFrame(frame);

        long timestamp = frame.getTimestamp();
        // Report the time passed since the previous frame
        if (lastTimestamp > 0) {
            // Example: frames stamped 1000 then 1040 give onSeek(40); the first frame reports
            // nothing because lastTimestamp starts at zero.
            seekListener.onSeek((int) (timestamp - lastTimestamp));
        }
        lastTimestamp = timestamp;
    }

    @Override
    protected void startVideoThread() {
        if (!released) {
            Logger.debug(TAG, "startVideoThread: ");
            BufferedVideoPlayer.StateListener videoListener =
                    new BufferedVideoPlayer.StateListener() {

                @Override
                public void onStateChanged(PlayerControl.PlaybackState state) {
                    setPlaybackState(state);
                }
            };
            // The cast needs the buffer created in onVideoFrame, so this only works after the
            // first frame with a supported codec.
            this.videoPlayer = new BufferedVideoPlayer(this.videoDecoder, (AbstractFrameBuffer) videoBuffer,
                    videoListener, position, seekListener);
            this.videoPlayer.start();
        }
    }


    private void resetPosition() {

        // With position zeroed, seekBuffers moves the video buffer to its duration, for example
        // 5000 gives seekTo(5000), and the audio buffer to its own current timestamp.
        position = 0L;

        seekBuffers();
    }

    // Moves both buffers to the current playback position
    private void seekBuffers() {
        ((AbstractFrameBuffer) videoBuffer).seekTo(((AbstractFrameBuffer)
                videoBuffer).getDuration() + position);
        ((TimestampedFrameBuffer) audioBuffer)
                .seekTo(((TimestampedFrameBuffer)
                audioBuffer).getCurrentTimestamp());
    }

    /**
     * Create the buffer used for storing audio frames
     */
    @Override
    protected void createAudioBuffer() {
        audioBuffer = new TimestampedFrameBuffer();
    }

    @Override
    protected void createVideoBuffer() {
    }

    @Override
    protected synchronized void playIfReady() {
        super.playIfReady();
        if ((playersReady || !audioEnabled) && videoReady) {
            resetPosition();
        }
    }

    @Override
    public void onEnded() {
        Logger.info(TAG, "run: RECEIVED EOF! Stopping player");
        playerThread.pause();
        if(videoPlayer!=null){
            videoPlayer.finish();
        }
        if(audioPlayer!=null){
            audioPlayer.finish();
        }

    }
}
