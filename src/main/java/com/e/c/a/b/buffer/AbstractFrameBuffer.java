package com.e.c.a.b.buffer;

import com.zenvalin.logging.Logger;
import com.e.c.a.b.codec.EfficientVideoFrame;
import com.e.c.a.b.codec.UnsupportedCodecException;
import com.e.c.a.b.codec.VideoDecoder;
import com.media.player.engine.video.codec.h264.H264FrameQueue;
import com.media.stream.player.core.codec.mjpeg.FrameQueue;
import com.e.c.a.b.errors.EndOfStreamException;
import com.e.c.a.b.errors.NoFrameException;
import com.media.frame.MediaFrame;
import com.media.frame.codec.CodecFrame;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Thread-safe frame buffer used for play and pause operations on video playback. It keeps
 * an index from timestamp to frame position for seeking.
 */
public abstract class AbstractFrameBuffer<E extends CodecFrame> implements FrameBuffer {

    private static final String logTag = Logger.tagOf(AbstractFrameBuffer.class);

    /**
     * Filled by subclasses. Positions must follow timestamp order, because countFramesBetween
     * stops at the first frame past its range.
     */
    protected final Vector<EfficientVideoFrame> frames = new Vector<>();
    protected final ConcurrentSkipListMap<Long, Integer> indexByTimestamp = new ConcurrentSkipListMap<>();
    private boolean seekable = false;
    private int currentIndex = 0;
    /**
     * Number of frames from the seek entry up to the requested timestamp. It is set only by
     * seekTo.
     */
    protected int offset;
    private volatile boolean finished = false;

    protected long currentTimestamp;
    protected long duration;

    /**
     * @param seekable Whether seeking by timestamp is supported
     */
    public AbstractFrameBuffer(boolean seekable) {
        this.seekable = seekable;
    }

    /**
     * Counts frames with from <= timestamp < to. For example, with frames at 0, 40, 80 and 120,
     * from=40 and to=100 gives 2.
     */
    private int countFramesBetween(long from, long to) {
        int offset = 0;
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).getTimestamp2() >= from) {
                if (frames.get(i).getTimestamp2() < to)
                    offset++;
                else
                    break;
            }
        }
        return offset;
    }

    /**
     * Only H264 and MJPEG have buffers. Any other codec throws UnsupportedCodecException.
     */
    public static AbstractFrameBuffer create(VideoDecoder.Codec codec) throws UnsupportedCodecException {
        AbstractFrameBuffer frameBuffer;
        switch (codec) {
            case H264:
                frameBuffer = new H264FrameQueue();
                break;
            case MJPEG:
                frameBuffer = new FrameQueue();
                break;
            default:
                throw new UnsupportedCodecException();
        }

        return frameBuffer;
    }

    /**
     * Takes the frame at the current index
     *
     * @return Frame that is pulled
     * @throws EndOfStreamException when frames can no longer be retrieved
     * @throws NoFrameException When video is still going but an end of stream event has not happened
     */
    public synchronized EfficientVideoFrame takeNextFrame() throws EndOfStreamException, NoFrameException {
        EfficientVideoFrame frame;
        try {
            frame = frames.get(currentIndex++);
        } catch (ArrayIndexOutOfBoundsException exc) {
            Logger.error(logTag, "Not enough frames");
            if (finished)
                throw new EndOfStreamException();

            currentIndex--;
            throw new NoFrameException();
        }
        return frame;
    }

    /**
     * Get frame at index
     * @param index Index
     * @return Frame at the specified index, or the last frame if the index is out of range
     */
    public synchronized EfficientVideoFrame frameAt(int index) {
        EfficientVideoFrame frame;
        try {
            frame = frames.get(index);
        } catch (ArrayIndexOutOfBoundsException exc) {
            frame = frames.size() > 0 ? frames.get(frames.size() - 1) : null;
        }
        return frame;
    }

    /**
     * Sets the position from which frames are read. The position is that of the
     * frame with the greatest timestamp not after the given one; the number of
     * frames between it and the given timestamp is kept as the offset.
     * <p>
     * If the stream is not seekable, the position is reset instead.
     *
     * @param timestamp Time for which we're playing
     */
    public synchronized void seekTo(long timestamp) {
        Logger.debug(logTag, "setTimestamp() called with: timestamp = [" + timestamp + "]");
        if (timestamp > 0) {
            // When not seekable, currentTimestamp and offset are cleared but currentIndex is left
            // unchanged.
            if (seekable) {
                // Find greatest timestamp that is less than or equal to timestamp
                Map.Entry<Long, Integer> entry = indexByTimestamp.floorEntry(timestamp);
                if (entry != null) {
                    currentIndex = entry.getValue();
                    Logger.debug(logTag, "setTimestamp: FOUND TIMESTAMP: " + currentTimestamp);
                    // The offset includes the entry's own frame. For example, with the entry at 80
                    // on index 2, frames at 80, 120 and 160, and a seek to 150, the offset is 2
                    // and currentTimestamp becomes frames[4]'s timestamp.
                    offset = countFramesBetween(entry.getKey(), timestamp);
                    // Past the last frame, the last frame's timestamp is used.
                    currentTimestamp = frameAt(currentIndex + offset).getTimestamp2();
                } else {
                    // No entry is at or before the timestamp, so the position is kept and nothing
                    // is skipped.
                    offset = 0;
                }
            } else {
                currentTimestamp = 0;
                offset = 0;
            }
        } else {
            currentIndex = 0;
            offset = 0;
        }
    }

    @Override
    public void push(MediaFrame frame) {
        // The cast to E is unchecked. At runtime only the CodecFrame bound is enforced.
        push((E)frame);
    }

    /**
     * Push a frame to the queue.
     * @param frame Pass frame to this
     */
    public abstract void push(E frame);

    /**
     * Loads frames to frame buffer
     * @param decoder Decoder that performs operations on frames
     */
    public abstract void loadFrames(VideoDecoder<E> decoder);

    /**
     * @return number of frames to skip since the last seek
     */
    public int getOffset() {
        return offset;
    }

    /**
     * BufferedVideoPlayer waits before playback for as long as this returns true.
     */
    public abstract boolean needsBuffering(long bufferThreshold);

    public long getDuration() {
        return duration;
    }

    @Override
    public EfficientVideoFrame next() throws EndOfStreamException, NoFrameException {
        return takeNextFrame();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public String toString() {
        String frameList = "";
        for (int i = 0; i < frames.size(); i++) {
            frameList += frames.get(i).getTimestamp2() + "--" + frames.get(i).getSliceType() + ",\n";
        }
        return "FrameBuffer{" +
                "mFrames=" + frameList +
                ", mCurrentIndex=" + currentIndex +
                '}';
    }
}
