package com.e.c.a.b.player.impl;

/**
 * Time span of the recording being played, in epoch milliseconds. The span runs from the start
 * time to the end of the recording; while the recording is still open its end is the current
 * time. A multipart source reports the length of the span as the seek bar maximum.
 */
public class RecordingSink {

    private final long endTime;
    private final long startTime;

    /**
     * @param endTime   end of the recording, or 0 while it is still being recorded
     * @param startTime start of the recording
     */
    public RecordingSink(long endTime, long startTime) {
        this.endTime = endTime;
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The latest time of the recording: its end, or now while it is open.
     */
    public long getCurrentTime() {
        return endTime > 0 ? endTime : System.currentTimeMillis();
    }
}
