/*
 * Base for frames described by a VideoCodec rather than a CodecType, storing width and height
 * beside the inherited fields and printing the codec constant name.
 */
package com.media.frame.video;

import com.media.frame.MediaFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public abstract class VideoFrame extends MediaFrame {

	private static final Logger LOG = LoggerFactory.getLogger(VideoFrame.class);

	/**
	 * frame height
	 */
	protected int height;
	/**
	 * frame width
	 */
	protected int width;

	/**
	 * Sets the inherited fields directly; equals and hashCode come from MediaFrame and ignore
	 * width and height.
	 */
	public VideoFrame(final byte[] rawData, final int frameIndex, final long time, final int width, final int height) {
		this.data = rawData;
		this.index = frameIndex;
		this.timestamp = time;
		this.height = height;
		this.width = width;
	}

	public abstract VideoCodec getCodec();

	@Override
	public String toString() {
		return getCodec().name();
	}
}
