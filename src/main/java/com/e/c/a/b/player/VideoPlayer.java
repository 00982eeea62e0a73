/*
 * Lifecycle control contract for video playback that also supports Synchronizable delay and
 * latency.
 */
package com.e.c.a.b.player;

public interface VideoPlayer extends  Synchronizable {
    void start();
    void stop();
    void pause();
    void resume();
    void finish();
}
