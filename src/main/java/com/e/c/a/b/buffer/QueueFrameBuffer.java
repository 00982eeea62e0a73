/*
 * Unbounded first-in first-out frame buffer backed by a concurrent queue, so producer and consumer
 * threads can differ. next returns null on an empty queue instead of throwing, and push accepts
 * only VideoFrame instances.
 */
package com.e.c.a.b.buffer;

import com.media.frame.MediaFrame;
import com.media.frame.video.VideoFrame;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueFrameBuffer implements FrameBuffer {

    private Queue<VideoFrame> frames;

    public QueueFrameBuffer() {
        frames = new ConcurrentLinkedQueue<>();
    }

    public VideoFrame pollFrame() {
        return frames.poll();
    }

    public void addFrame(VideoFrame frame) {
        frames.add(frame);
    }

    @Override
    public void push(MediaFrame frame) {
        addFrame((VideoFrame)frame);
    }

    @Override
    public MediaFrame next() {
        return pollFrame();
    }

}
