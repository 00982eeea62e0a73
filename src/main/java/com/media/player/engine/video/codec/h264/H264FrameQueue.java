/*
 * Buffers incoming H.264 frames for playback, keeping SPS and PPS frames in their own lists and
 * all other frames in the base buffer's list. push records the first timestamp and appends other
 * frames only in rising timestamp order, indexing IDR slices. needsBuffering holds playback until
 * at least one SPS, one PPS and enough frames exist.
 */
package com.media.player.engine.video.codec.h264;

import com.zenvalin.logging.Logger;
import com.e.c.a.b.buffer.AbstractFrameBuffer;
import com.e.c.a.b.codec.EfficientVideoFrame;
import com.e.c.a.b.codec.VideoDecoder;
import com.media.frame.codec.h264.H264Frame;

import java.util.Iterator;
import java.util.Vector;

public class H264FrameQueue extends AbstractFrameBuffer<H264Frame> {
    private static final String TAG = Logger.tagOf(H264FrameQueue.class);
    private final Vector<EfficientVideoFrame> sps = new Vector();
    private final Vector<EfficientVideoFrame> pps = new Vector();

    public H264FrameQueue() {
        super(true);
    }

    @Override
    public synchronized void push(H264Frame frame) {
        long timestamp = frame.getTimestamp();
        H264Frame.NalUnitType type = frame.getNalUnit();
        // duration holds the first nonzero timestamp seen. A frame stamped 0 leaves it at 0, so a
        // later frame sets it.
        if (this.duration == 0L) {
            this.duration = timestamp;
            Logger.debug(TAG, "push: First timestamp:" + this.duration);
        }

        if (type == H264Frame.NalUnitType.SPS) {
            this.sps.add(new EfficientVideoFrame(frame));
        } else if (type == H264Frame.NalUnitType.PPS) {
            this.pps.add(new EfficientVideoFrame(frame));
        } else if (this.frames.size() == 0 || this.frames.lastElement().getTimestamp2() < timestamp) {
            this.frames.add(new EfficientVideoFrame(frame));
            if (type == H264Frame.NalUnitType.IDR_SLICE) {
                // Maps an IDR timestamp to its position in frames; for example, the third kept
                // frame maps to index 2.
                this.indexByTimestamp.put(timestamp, this.frames.size() - 1);
            }
        }

    }

    @Override
    public void loadFrames(VideoDecoder<H264Frame> decoder) {
        // Every SPS is decoded before any PPS; a null decoder means nothing is sent.
        if (decoder != null) {
            Iterator iterator = this.getSps().iterator();

            while (iterator.hasNext()) {
                EfficientVideoFrame frame = (EfficientVideoFrame) iterator.next();
                decoder.decode(frame.getData());
            }

            iterator = this.getPps().iterator();

            while (iterator.hasNext()) {
                EfficientVideoFrame frame = (EfficientVideoFrame) iterator.next();
                decoder.decode(frame.getData());
            }
        }

    }

    @Override
    public boolean needsBuffering(long timecode) {
        return this.getSpsCount() == 0 || this.getPpsCount() == 0 || !this.hasEnoughFrames(timecode);
    }

    public boolean hasEnoughFrames(long playTime) {
        boolean result = false;
        if (this.frames.size() == 0) {
            result = false;
            Logger.debug(TAG, "NO FRAMES");
        } else if (playTime == 0L) {
            // At playTime 0, more than 5 frames, so at least 6, count as enough.
            result = this.frames.size() > 5;
        } else {
            // The buffered span is the last timestamp minus the first, minus 300, and it must lie
            // beyond playTime. With first 1000 and last 2500 the span is 1200, which is enough for
            // playTime 1000 but not for 1300.
            boolean isNewerThanPlayTime = this.frames.lastElement().getTimestamp2() - this.duration - 300L <= playTime;
            result = !isNewerThanPlayTime;
        }

        return result;
    }

    public Vector<EfficientVideoFrame> getSps() {
        return this.sps;
    }

    public Vector<EfficientVideoFrame> getPps() {
        return this.pps;
    }

    public int getSpsCount() {
        return this.sps.size();
    }

    public int getPpsCount() {
        return this.pps.size();
    }
}
