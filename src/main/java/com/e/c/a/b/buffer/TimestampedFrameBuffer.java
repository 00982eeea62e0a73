package com.e.c.a.b.buffer;

import com.zenvalin.logging.Logger;
import com.e.c.a.b.errors.EndOfStreamException;
import com.e.c.a.b.errors.NoFrameException;
import com.media.frame.MediaFrame;
import com.media.frame.video.VideoFrame;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stores frames in order of their timestamps and keeps an index from
 * timestamp to position for seeking.
 */
public class TimestampedFrameBuffer implements FrameBuffer{

	private static final String logTag = Logger.tagOf(TimestampedFrameBuffer.class);

	/**
	 * Timestamps here are strictly increasing, because addFrame only appends frames newer than the
	 * last one.
	 */
	private final Vector<VideoFrame> frames = new Vector<>();
	/**
	 * Maps each stored timestamp to that frame's position in frames, so floorEntry gives a seek
	 * position.
	 */
	private final ConcurrentSkipListMap<Long, Integer> indexByTimestamp = new ConcurrentSkipListMap<>();
	/**
	 * Position of the next frame to read. It may equal frames.size() when every frame has been
	 * read.
	 */
	private int currentIndex = 0;
	private boolean ended = false;

	private long firstTimestamp;
	private long currentTimestamp;

	/**
	 * Advances only when a frame is returned, so a NoFrameException call can be retried at the
	 * same position.
	 */
	public VideoFrame nextFrame() throws EndOfStreamException, NoFrameException {
		if (currentIndex < frames.size()) {
			return frames.get(currentIndex++);
		}

		// Past the last frame: the stream has ended if marked so,
		// otherwise more frames have simply not been received yet.
		if (ended) {
			throw new EndOfStreamException();
		}
		throw new NoFrameException();
	}

	/**
	 * Sets the position from which frames are read. The position is that of
	 * the frame with the greatest timestamp not after the given one.
	 *
	 * @param timestamp Time for which we're playing
	 */
	public void seekTo(long timestamp) {
		Logger.debug(logTag, "setTimestamp() called with: timestamp = [" + timestamp + "]");
		// A timestamp of zero or less rewinds to the first frame.
		if (timestamp > 0) {
			//Find greatest timestamp that is less than or equal to timestamp
			Map.Entry<Long, Integer> entry = indexByTimestamp.floorEntry(timestamp);
			if (entry != null) {
				currentIndex = entry.getValue();
				currentTimestamp = frames.get(currentIndex).getTimestamp();

				Logger.debug(logTag, "setTimestamp: FOUND TIMESTAMP: " + currentTimestamp);
			} else {
				// No frame is at or before the timestamp, so the position stays where it was.
				Logger.debug(logTag, "setTimestamp: Entry is null");
			}
		} else {
			currentIndex = 0;
		}

		Logger.debug(logTag, "setTimestamp: Current index is " + currentIndex);
	}

	/**
	 * Adds a new frame to the frame buffer, to be sequenced only if it is not redundant
	 * @param frame Frame to be added to buffer
	 */
	public void addFrame(VideoFrame frame) {

		// Zero means unset. A frame stamped 0 leaves it unset, so the next frame's timestamp is
		// taken instead.
		if (firstTimestamp == 0) {
			firstTimestamp = frame.getTimestamp();
			Logger.debug(logTag, "push: First timestamp:" + firstTimestamp);
		}

		//Only add frame if it is NOT redundant
		if (frames.size() == 0 ||  //If there are no frames
				(frames.lastElement().getTimestamp() < frame.getTimestamp())) { //OR the frame is not redundant (not old)
			frames.add(frame);
			indexByTimestamp.put(frame.getTimestamp() , frames.size() - 1);
		}
	}

	@Override
	public void push(MediaFrame frame) {
		// A frame that is not a VideoFrame throws ClassCastException.
		addFrame((VideoFrame)frame);
	}

	public long getCurrentTimestamp() {
		return currentTimestamp;
	}

	/**
	 * Returns false only while no frame has been buffered. The audio thread polls this before it
	 * starts playing.
	 */
	public boolean isReady() {
		if (frames.size() == 0) {
			Logger.debug(logTag, "NO FRAMES");
			return false;
		} else {
			Logger.debug(logTag, "GOT FRAMES");
			if (currentTimestamp == 0) {
				return true;
			} else return currentTimestamp >= firstTimestamp // Current position is greater than the beginning
					|| currentTimestamp <= frames.lastElement().getTimestamp(); // Current position is less than the end
		}
	}

	@Override
	public MediaFrame next() throws EndOfStreamException, NoFrameException {
		return nextFrame();
	}

	@Override
	public String toString() {
		String frameList = "";
		for (int i = 0; i < frames.size(); i++) {
			frameList += "Index: " + i + " Timestamp: " + frames.get(i).getTimestamp() + ",\n";
		}
		return "FrameBuffer{" +
				"mFrames=" + frameList +
				", _currentIndex=" + currentIndex +
				'}';
	}
}
