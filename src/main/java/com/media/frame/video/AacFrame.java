package com.media.frame.video;

/**
 * One AAC access unit. It extends VideoFrame like the other audio frames, so the streamer routes
 * it as audio. Audio has no frame index or picture size, so those stay -1, 0 and 0.
 */
public class AacFrame extends VideoFrame {

	private final int clockRate;
	private final int trackId;
	private final int streamId;

	public AacFrame(byte[] data, int clockRate, long timestamp, int trackId, int streamId) {
		super(data, -1, timestamp, 0, 0);
		this.clockRate = clockRate;
		this.trackId = trackId;
		this.streamId = streamId;
	}

	@Override
	public VideoCodec getCodec() {
		return VideoCodec.AAC_LC;
	}
}
