/*
 * Adds width and height to the shared frame state and ties each subclass to a CodecType constant
 * through getCodec. equals and hashCode repeat the base comparison with both dimensions added, so
 * the two stay consistent. Neither constructor sets width or height; subclasses fill them.
 */
package com.media.frame.codec;

import com.media.frame.MediaFrame;

import java.util.Arrays;

/**
 * common audio/video frame
 */

public abstract class CodecFrame extends MediaFrame implements Cloneable {

	protected int width;
	protected int height;
	/**
	 * Leaves data null and all numbers zero until a subclass fills them.
	 */
	public CodecFrame() {
	}
	public CodecFrame(final byte[] data, final int index, final long timestamp) {
		this.index = index;
		this.data = data;
		this.timestamp = timestamp;
	}
	public abstract CodecType getCodec();

	public int getWidth() {
		return width;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CodecFrame other = (CodecFrame) obj;
		if (!Arrays.equals(data, other.data)) {
			return false;
		}
		if (index != other.index) {
			return false;
		}
		if (height != other.height) {
			return false;
		}
		if (timestamp != other.timestamp) {
			return false;
		}
		if (width != other.width) {
			return false;
		}
		return true;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + Arrays.hashCode(data);
		result = (prime * result) + index;
		result = (prime * result) + height;
		result = (prime * result) + (int) (timestamp ^ (timestamp >>> 32));
		result = (prime * result) + width;
		return result;
	}

	@Override
	public String toString() {
		// Uses the constant name, so an MJPEG frame prints "MJPEG" rather than the "Motion JPEG"
		// that CodecType.toString returns.
		return getCodec().name();
	}
}
