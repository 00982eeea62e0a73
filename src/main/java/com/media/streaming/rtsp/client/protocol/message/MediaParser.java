/*
 * Abstract base for parsers that turn a span of received bytes, with its sequence number and
 * timestamp, into media frames for one track.
 */
package com.media.streaming.rtsp.client.protocol.message;

import com.media.frame.MediaFrame;
import java.io.IOException;
import java.util.List;

public abstract class MediaParser {

	protected int streamId;
	protected int trackId;

	public abstract List<MediaFrame> parse(byte[] data, int offset, int length, int seqnum, long timeUs, boolean isRtp) throws IOException;
	public abstract MediaFrame[] getTracks();

	public int getTrackId() {
		return trackId;
	}

}
