/*
 * Concurrent first-in first-out buffer that wraps each pushed CodecFrame in a new
 * EfficientVideoFrame before queuing it. next returns the wrapped frames in push order, or null
 * when the queue is empty instead of throwing; push accepts only CodecFrame instances.
 */
package com.e.c.a.b.buffer;

import com.e.c.a.b.codec.EfficientVideoFrame;
import com.media.frame.MediaFrame;
import com.media.frame.codec.CodecFrame;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WrappingFrameBuffer implements FrameBuffer {

    private Queue<EfficientVideoFrame> frames;

    public WrappingFrameBuffer() {
        frames = new ConcurrentLinkedQueue<>();
    }

    public EfficientVideoFrame pollFrame() {
        return frames.poll();
    }

    @Override
    public void push(MediaFrame frame) {
        addFrame((CodecFrame)frame);
    }

    public void addFrame(CodecFrame frame) {
        frames.add(new EfficientVideoFrame(frame));
    }

    @Override
    public MediaFrame next() {
        return pollFrame();
    }

}
