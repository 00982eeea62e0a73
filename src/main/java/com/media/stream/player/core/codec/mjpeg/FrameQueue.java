package com.media.stream.player.core.codec.mjpeg;

import com.zenvalin.logging.Logger;
import com.media.frame.codec.mjpeg.MjpegFrame;
import com.e.c.a.b.buffer.AbstractFrameBuffer;
import com.e.c.a.b.codec.EfficientVideoFrame;
import com.e.c.a.b.codec.VideoDecoder;

public class FrameQueue extends AbstractFrameBuffer<MjpegFrame> {

	private final static String TAG = Logger.tagOf(FrameQueue.class);

	public FrameQueue() {
		super(false);
	}

	@Override
	public void push(MjpegFrame frame) {
		final long newFrameTimeStamp = frame.getTimestamp();

		// not doing any timing for frames; only frames newer than the last
		// queued one are kept
		if (frames.size() == 0
				|| frames.lastElement().getTimestamp2() < newFrameTimeStamp) {
			// A frame whose timestamp equals or precedes the last queued one is dropped, so
			// duplicates never enter.
			frames.add(new EfficientVideoFrame(frame));
		}
	}

	@Override
	public boolean needsBuffering(long playTime) {
		if (frames.size() == 0) {
			Logger.debug(TAG, "NO FRAMES");
		} else if (frames.size() > 1) {
			// Buffering ends once more than one frame waits. An empty queue also logs.
			return false;
		}
		return true;
	}

	@Override
	public void loadFrames(VideoDecoder<MjpegFrame> decoder) {

	}

}
