/*
 * Abstract base holding a frame's raw bytes, timestamp and index, with equality over all three; it
 * has no constructor, so subclasses assign the protected fields directly.
 */
package com.media.frame;

import java.util.Arrays;

/**
 * common audio/video frame
 */
public abstract class MediaFrame {

	protected byte[] data;
	protected long timestamp;
	protected int index;

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * frame data size
	 */
	public int getSize() {
		// Requires data to have been set by a subclass, since nothing here assigns it.
		return data.length;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means frames of different subclasses are never equal, even with
		// identical bytes.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MediaFrame other = (MediaFrame) obj;
		if (index != other.index) {
			return false;
		}
		if (timestamp != other.timestamp) {
			return false;
		}
		if (!Arrays.equals(data, other.data)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(data);
		result = prime * result + index;
		// Folds the 64-bit timestamp into 32 bits by XOR of its halves, e.g. 0x100000002 gives 1 ^
		// 2 = 3.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

}
