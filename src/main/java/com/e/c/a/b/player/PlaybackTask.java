package com.e.c.a.b.player;

/**
 * Defines a basic playback task for audio and video.
 *
 */
public interface PlaybackTask extends Runnable {

    /**
     * A Runnable that is controlled through start and stop and reports whether it is running.
     */
    void start();
    void stop();
    boolean isRunning();

}
