/*
 * Contract for playback components that can be held back for a delay and report latency.
 */
package com.e.c.a.b.player;

public interface Synchronizable {
    void synchronize(long delay);
    long getLatency();
}
