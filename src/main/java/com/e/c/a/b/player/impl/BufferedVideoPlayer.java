/*
 * Plays video from an AbstractFrameBuffer by feeding frames to a VideoDecoder on its own thread,
 * pacing output by the gaps between frame timestamps. start runs fixed stages: report Buffering,
 * wait until the buffer is above its threshold, let the buffer load frames into the decoder,
 * decode without pacing the frames to skip after a seek, then run the playback loop. The control
 * methods only change volatile flags read by that thread, and state changes go to an optional
 * StateListener. A small queue links the decoder's latest output to its source frame.
 */
package com.e.c.a.b.player.impl;

import com.zenvalin.logging.Logger;
import com.e.c.a.b.buffer.AbstractFrameBuffer;
import com.e.c.a.b.codec.EfficientVideoFrame;
import com.e.c.a.b.codec.VideoDecoder;
import com.e.c.a.b.errors.EndOfStreamException;
import com.e.c.a.b.errors.NoFrameException;
import com.e.c.a.b.player.VideoPlayer;
import com.e.c.a.camera.concurrent.ThreadUtils;
import com.stream.player.PlayerControl;
import com.stream.player.SeekListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Video player reading its frames from a frame buffer.
 *
 */
public class BufferedVideoPlayer implements VideoPlayer {

    private static final String logTag = Logger.tagOf(BufferedVideoPlayer.class);
    /**
     * Controls both the wait for buffering and the end-of-stream drain loop.
     */
    private volatile boolean buffering = true;
    private volatile boolean endRequested = false;
    /**
     * Created on the playback thread in start, so it is null until then; holds frames sent to the
     * decoder but not yet matched to output.
     */
    private Queue<EfficientVideoFrame> frameQueue;
    private volatile boolean stopped;
    private volatile boolean playing;
    private volatile VideoDecoder decoder;
    private AbstractFrameBuffer frameBuffer;
    private StateListener stateListener;
    private long bufferThreshold;
    private SeekListener frameTimer;
    /**
     * Wall-clock time of the last decoded output; zero until the first output, which turns pacing
     * off.
     */
    private volatile long lastFrameTime;
    /**
     * Buffer index of the frame expected to be shown next; start sets it to the current index plus
     * the seek offset.
     */
    private volatile int frameCount;

    private EfficientVideoFrame currentFrame;
    private long firstTimestamp;
    private long currentTimestamp;
    private volatile long startTimestamp;

    public BufferedVideoPlayer(VideoDecoder decoder, AbstractFrameBuffer frameBuffer,
                               StateListener stateListener, long bufferThreshold,
                               SeekListener frameTimer) {
        this.decoder = decoder;
        this.frameBuffer = frameBuffer;
        this.stateListener = stateListener;
        this.bufferThreshold = bufferThreshold;
        this.frameTimer = frameTimer;
        // Starting as playing lets the loop run as soon as it is reached.
        this.playing = true;
    }

    private int sendFrame(byte[] data) {
        if (decoder == null) {
            return -1;
        }
        // A negative result means no output; pacing, queue advance, timestamps and the Playing
        // notice happen only for results of zero or more.
        int result = decoder.decode(data);
        if (result >= 0) {

            // Wait out the rest of the gap between this frame and the previous one
            if (lastFrameTime > 0 && frameCount > 0) {
                // Frames at 1000 and 1040 give a 40 ms gap; if 15 ms have passed since the last
                // output it sleeps 25 ms and reports 40 ms of progress. Progress is reported only
                // when a sleep happened.
                long secondaryFrameTime = frameBuffer.frameAt(frameCount).getTimestamp2();
                long primaryFrameTime = frameBuffer.frameAt(frameCount - 1).getTimestamp2();
                long correctFrameDuration = secondaryFrameTime - primaryFrameTime;
                long timeSinceLastFrame = System.currentTimeMillis() - lastFrameTime;
                long scheduleBy = correctFrameDuration - timeSinceLastFrame;
                if (scheduleBy > 0) {
                    ThreadUtils.sleep(scheduleBy);
                    frameTimer.onProgress((int) correctFrameDuration);
                }
            }

            // Removing the head leaves the next queued frame as the one just shown; a single entry
            // is kept and reused.
            if (frameQueue.size() > 1) {
                frameQueue.poll();
                currentFrame = frameQueue.peek();
            } else {
                currentFrame = frameQueue.peek();
            }

            // Frame data that is null returns -1, which also ends the drain loop at end of stream.
            if (currentFrame.getData() == null) {
                return -1;
            }

            currentTimestamp = currentFrame.getTimestamp2();

            // Zero means unset, so the first nonzero timestamp becomes the base for getLatency.
            if (firstTimestamp == 0) {
                firstTimestamp = currentTimestamp;
            }
            lastFrameTime = System.currentTimeMillis();
            if (playing) {
                notifyState(PlayerControl.PlaybackState.Playing);
            }
            frameCount++;
        }
        return result;
    }

    /**
     * Decodes frames without showing them, so that playback can start
     * at the frame that was sought.
     *
     * @param offset Frames to skip
     */
    private void skipFrames(int offset) {
        // A frame counts toward the offset only once the decoder returns a positive result; it is
        // then taken back off the queue.
        while (!stopped && offset > 0) {
            try {
                EfficientVideoFrame frame;
                frame = frameBuffer.takeNextFrame();
                int r = decoder.decode(frame.getData());
                frameQueue.add(frame);
                if (r > 0) {
                    frameQueue.poll();
                    offset--;
                }
            } catch (EndOfStreamException e1) {
                Logger.error(logTag, e1.getClass().getSimpleName());
                // At end of stream, decode(null) drains the decoder; skipping stops once it yields
                // no more output.
                int r = decoder.decode(null);
                if (r > 0) {
                    offset--;
                    frameCount++;
                } else {
                    break;
                }
            } catch (NoFrameException e1) {
                // An empty buffer is retried at once, without a sleep.
                Logger.error(logTag, "skipFrames: ", e1);
            }
        }
    }

    private void notifyState(PlayerControl.PlaybackState state) {
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    private void waitForBuffer() {
        // Reports Buffering every 50 ms while the buffer is below the threshold.
        while (buffering && !stopped && frameBuffer.needsBuffering(bufferThreshold)) {
            notifyState(PlayerControl.PlaybackState.Buffering);
            ThreadUtils.sleep(50);
        }
    }

    private void playFrames() {
        while (!stopped) {
            if (!playing) {
                ThreadUtils.sleep(100);
                continue;
            }

            Logger.debug(logTag, "run: buffered video player thread running");
            try {
                if (decoder != null) {
                    EfficientVideoFrame nextFrame = frameBuffer.takeNextFrame();
                    // Zero means unset, so only the first frame taken sets the start timestamp.
                    if (startTimestamp == 0) startTimestamp = nextFrame.getTimestamp2();
                    frameQueue.add(nextFrame);
                    sendFrame(nextFrame.getData());
                } else {
                    return;
                }
            } catch (EndOfStreamException exc) {

                // Flush queue
                int result = 0;
                // Keeps sending null to drain the decoder until it yields no output; each drained
                // frame is still paced and announced.
                while (result >= 0 && buffering) {
                    Logger.debug(logTag, "playFrames: SENDING LAST FRAMES");
                    result = sendFrame(null);
                }
                stop();
            } catch (NoFrameException exc) {
                // An empty buffer after finish is treated as the end: pause reports Paused, then
                // stop ends the loop. Otherwise the loop reports Buffering and retries in 50 ms.
                if (endRequested) {
                    Logger.info(logTag, "playFrames: Stopping due to end of video");
                    pause();
                    stop();
                }
                notifyState(PlayerControl.PlaybackState.Buffering);
                ThreadUtils.sleep(50);
            }
        }

        if (stopped) {
            // The thread in start reports Off again in its finally block.
            notifyState(PlayerControl.PlaybackState.Off);
        }
    }

    @Override
    public void start() {
        endRequested = false;
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyState(PlayerControl.PlaybackState.Buffering);
                // A fixed 500 ms delay before the first buffer check.
                ThreadUtils.sleep(500);
                try {
                    waitForBuffer();
                    // The queue is created before loadFrames, skipFrames and playFrames, which all
                    // use it.
                    frameQueue = new ConcurrentLinkedQueue<>();

                    // Checking stop between stages lets a stop during a long stage end the thread
                    // early.
                    if (stopped) {
                        return;
                    }

                    frameBuffer.loadFrames(decoder);

                    if (stopped) {
                        return;
                    }

                    int offset = frameBuffer.getOffset();
                    // A seek that leaves index 10 and offset 3 gives 13, the frame expected first
                    // after skipping.
                    frameCount = frameBuffer.getCurrentIndex() + offset;
                    Logger.debug(logTag, "run: " + frameCount + "  " + offset);
                    if (offset > 0) {
                        skipFrames(offset);
                    }

                    if (stopped) {
                        return;
                    }

                    playFrames();
                } catch (IllegalStateException exc) {
                    Logger.error(logTag, exc.toString());
                }
                finally {
                    // Off is reported however the thread ends, including early returns and
                    // IllegalStateException.
                    notifyState(PlayerControl.PlaybackState.Off);
                }
            }
        }, this.getClass().getName() + " Thread").start();
    }

    @Override
    public void synchronize(long millis) {
        // Blocks the caller for millis while the loop idles; unlike the audio player, it always
        // sets playing back to true afterwards, even if it was paused.
        playing = false;
        ThreadUtils.sleep(millis);
        playing = true;
    }

    @Override
    public void stop() {
        // The loops see this at their next check; the decoder is not released here.
        stopped = true;
    }

    @Override
    public void pause() {
        playing = false;
        // Paused is reported on the caller's thread right away; the loop idles from its next
        // iteration.
        notifyState(PlayerControl.PlaybackState.Paused);
    }

    @Override
    public void resume() {
        playing = true;
    }

    @Override
    public void finish() {
        // Takes effect only when the buffer next runs empty.
        endRequested = true;
    }

    @Override
    public long getLatency() {
        // Span of shown frame timestamps; a first frame at 2000 and a current one at 5000 give
        // 3000.
        return currentTimestamp - firstTimestamp;
    }

    public interface StateListener {
        /**
         * Called from the playback thread, and from the caller's thread for pause.
         */
        void onStateChanged(PlayerControl.PlaybackState state);
    }

}
