/*
 * Callbacks that receive position timestamps and the time gaps between frames.
 */
package com.stream.player;

public interface SeekListener {
    void onProgress(int progress);
    void onSeek(int skipSec);
    void onPosition(long timestamp);
}
