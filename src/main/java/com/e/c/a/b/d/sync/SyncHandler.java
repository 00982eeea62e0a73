/*
 * Keeps an audio and a video Synchronizable aligned by repeatedly comparing their reported
 * latencies and holding back whichever runs ahead. start only clears the stop flag; the loop
 * itself runs in run, which returns at once unless both players are set, and stop ends it after
 * the current sleep.
 */
package com.e.c.a.b.d.sync;

import com.zenvalin.logging.Logger;
import com.e.c.a.camera.concurrent.ThreadUtils;
import com.e.c.a.b.player.PlaybackTask;
import com.e.c.a.b.player.Synchronizable;

/**
 * Synchronization handler between audio and video.
 */
public class SyncHandler implements PlaybackTask {

    private static final String TAG = Logger.tagOf(SyncHandler.class);

    private final Synchronizable video;
    private final Synchronizable audio;

    private volatile boolean stopped;

    public SyncHandler(Synchronizable video, Synchronizable audio) {
        this.video = video;
        this.audio = audio;
    }

    private boolean canSync() {
        return audio != null && video != null;
    }

    @Override
    public void stop() {
        Logger.info(TAG, "stop: Stopping sync handler");
        stopped = true;
    }

    @Override
    public void start() {

        Logger.info(TAG, "start: Stopping sync handler");
        stopped = false;
    }

    @Override
    public boolean isRunning() {
        return !stopped;
    }

    @Override
    public void run() {
        if (canSync()) {
            while (!stopped) {
                // A positive diff means audio is ahead; gaps within 100 ms either way are left
                // alone. E.g. audio 1300 and video 1000 give diff 300, so audio is held back 300
                // ms.
                long diff = audio.getLatency() - video.getLatency();

                Logger.debug(TAG, String.format("run: %d audio: %d video: %d", diff, audio.getLatency(),
                        video.getLatency()));

                if (diff > 100) {
                    audio.synchronize(diff);
                } else if (diff < -100) {
                    video.synchronize(-diff);
                }
                // Sleeps for the size of the gap, at least 50 ms, so a correction has time to take
                // effect before the next check.
                ThreadUtils.sleep(Math.max(Math.abs(diff), 50));
            }
        }
    }
}
