/*
 * Renders video on its own thread: it pulls frames from a FrameBuffer, hands each frame's bytes to
 * a VideoDecoder, and reports connection state through StateListener. H.264 slice frames are also
 * queued in pendingFrames so their timestamps can pace output, and the render thread sleeps when
 * it runs ahead of the gap between consecutive frames. clock and baseTime hold the media time of
 * the queue head and of the first paced frame, and getLatency exposes their difference. pause,
 * resume and stop only flip volatile flags that the render loop checks on each pass.
 */
package com.e.c.a.b.d.player;

import com.zenvalin.logging.DebugLog;
import com.zenvalin.logging.Logger;
import com.media.frame.codec.CodecFrame;
import com.media.frame.codec.h264.H264Frame.NalUnitType;
import com.stream.player.PlayerControl.ConnectionState;
import com.e.c.a.camera.concurrent.ThreadUtils;
import com.e.c.a.b.buffer.FrameBuffer;
import com.e.c.a.b.codec.EfficientVideoFrame;
import com.e.c.a.b.codec.VideoDecoder;
import com.e.c.a.b.errors.EndOfStreamException;
import com.e.c.a.b.errors.NoFrameException;
import com.e.c.a.b.player.VideoPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoRenderer implements VideoPlayer {
	
    private final static String TAG = Logger.tagOf(VideoRenderer.class);
    
    /**
     * Slice frames that have been decoded but not yet timed; the head's timestamp becomes the
     * clock.
     */
    private final Queue<EfficientVideoFrame> pendingFrames;
    
    private volatile VideoDecoder decoder;
    
    private final FrameBuffer<CodecFrame, EfficientVideoFrame> frameSource;
    /**
     * running is cleared by pause and set by resume; stopped, set by stop, ends the render loop.
     * syncing is true while synchronize sleeps, which makes the loop idle in 100 ms steps.
     */
    private volatile boolean running, stopped;
    private volatile boolean syncing = false;
    
    /**
     * Media timestamps, volatile so that getLatency callers on other threads see updates made by
     * the render thread.
     */
    private volatile long baseTime, clock;
    private long frameDelay, lastFrameTime;
    private long lastTickTime;
    private long sleepTime = 0;
    /**
     * Count of consecutive failed decodes since the last success.
     */
    private int stallCount = 0;
    private final StateListener listener;
    
    public interface StateListener {
        void onState(final ConnectionState state);
    }
    
    public VideoRenderer(final VideoDecoder decoder, final FrameBuffer<CodecFrame,
            EfficientVideoFrame> frames, final StateListener stateListener) {
        this.frameSource = frames;
        this.decoder = decoder;
        pendingFrames = new ConcurrentLinkedQueue<>();
        this.listener = stateListener;
        // Starts in the running state, so frames are read as soon as start launches the thread.
        stopped = false;
        running = true;
    }
    
    /**
     * Returns the timestamp of the next queued frame without removing it, or 0 when the queue is
     * empty.
     */
    private long peekHeadTime() {
        long time = 0;
        if (pendingFrames != null) {
            final EfficientVideoFrame frame = pendingFrames.peek();
            if (frame != null) {
                time = frame.getTimestamp2();
            }
        }
        return time;
    }
    
    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onState(ConnectionState.Connecting);
                }
                // Reports Connecting, then waits 500 ms before the first read.
                ThreadUtils.sleep(500);
                // Holds the frame read in this pass, or null when none could be read.
                EfficientVideoFrame frame = null;
                try {
                    while (!stopped) {
                        if (running) {
                            if (syncing) {
                                ThreadUtils.sleep(100);
                                continue;
                            } else if (DebugLog.verboseEnabled) {
                                Logger.debug(TAG, String.format("run: videoplayer thread %s",
                                        decoder.getClass().getSimpleName()));
                            }
                            if (decoder != null) {
                                try {
                                    frame = frameSource.next();
                                } catch (NoFrameException e) {
                                    frame = null;
                                    Logger.info(TAG, "run: No frame available!");
                                }
                                // After NoFrameException frame is null, so nothing is queued or
                                // decoded.
                                if (frame != null) {
                                    // Only IDR and non-IDR slices are queued for pacing; frames
                                    // with any other or no NAL type, such as non-H.264 ones, are
                                    // decoded but never timed.
                                    if ((frame.getSliceType() != null && frame.getSliceType()
                                            == NalUnitType.IDR_SLICE)
                                            || frame.getSliceType() == NalUnitType.NON_IDR_SLICE) {
                                        pendingFrames.add(frame);
                                    }
                                    // A non-negative return from decode counts as success.
                                    if (decoder.decode(frame.getData()) >= 0) {
                                        // This worked! Reset threshold and renew state
                                        // if required.
                                        stallCount = 0;
                                        if (running) {
                                            listener.onState(ConnectionState.On);
                                        }
                                        // After a successful decode the oldest queued frame is
                                        // retired and the next one's timestamp becomes clock; e.g.
                                        // queued timestamps 1000, 1040 and 1080 give lastFrameTime
                                        // 1000, clock 1040 and frameDelay 40.
                                        lastFrameTime = pendingFrames.isEmpty() ? lastFrameTime : pendingFrames.poll().getTimestamp2();
                                        clock = peekHeadTime();
                                        frameDelay = (clock - lastFrameTime);
                                        // Pacing starts from the second tick and needs at least
                                        // two frames still queued; if the previous tick was 30 ms
                                        // ago and frameDelay is 40, sleepTime is 10 and the thread
                                        // sleeps 10 ms.
                                        if (lastTickTime > 0 && pendingFrames.size() > 1) {
                                            sleepTime = frameDelay - (System.currentTimeMillis()
                                                    - lastTickTime);
                                            if (sleepTime > 0) {
                                                // Runs on the render thread itself, so while running
                                                // it sets syncing and blocks this loop for
                                                // sleepTime.
                                                synchronize(sleepTime);
                                            }
                                        }
                                        lastTickTime = System.currentTimeMillis();
                                        // baseTime takes the first non-zero clock; while clock is
                                        // 0 it stays 0 and is tried again on the next success.
                                        if (baseTime == 0) {
                                            baseTime = clock;
                                        }
                                    } else {
                                        stallCount++;
                                        // From the fourth consecutive failure on, each failed
                                        // decode reports Connecting again until a decode succeeds.
                                        if (stallCount > 3) {
                                            // Too many failed decodes; report the stream as
                                            // connecting again.
                                            listener.onState(ConnectionState.Connecting);
                                        }
                                    }
                                } else {
                                    ThreadUtils.sleep(10);
                                }
                            } else {
                                // With no decoder the thread exits and nothing more is rendered.
                                return;
                            }
                        }
                    }
                } catch (final RuntimeException e) {
                    // Any runtime failure in the loop reports Error and ends the thread;
                    // EndOfStreamException ends it without a report.
                    listener.onState(ConnectionState.Error);
                    Logger.error(TAG, "run: decoder failed", e);
                } catch (final EndOfStreamException e) {
                
                }
            }
        }, getClass().getName() + " Thread").start();
    }
    
    @Override
    public void synchronize(final long millis) {
        // Does nothing while paused. Called from another thread, it blocks that caller for millis
        // while the render loop, seeing syncing, idles.
        if (running) {
            Logger.info(TAG, "synchronize: video: " + millis);
            syncing = true;
            ThreadUtils.sleep(millis);
            syncing = false;
        }
    }
    
    @Override
    public void stop() {
        stopped = true;
        Logger.info(TAG, "stop: video player is stopped");
    }
    
    @Override
    public void pause() {
        running = false;
        Logger.info(TAG, "pause: video player is paused");
    }
    
    @Override
    public void resume() {
        running = true;
    }
    
    @Override
    public void finish() {
    }
    
    @Override
    public long getLatency() {
        // Media time elapsed since the first paced frame; e.g. baseTime 1000 and clock 5040 give
        // 4040 ms. Before any frame is paced both are 0, so the result is 0.
        return (clock - baseTime);
    }
    
}
