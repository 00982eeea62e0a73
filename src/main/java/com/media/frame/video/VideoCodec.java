/*
 * Enumerates codecs by a fourcc byte array, an alternate fourcc and a suffix, and indexes the
 * constants by lowercase fourcc and suffix text when the class loads.
 */
package com.media.frame.video;

import java.util.HashMap;
import java.util.Locale;

public enum VideoCodec {
	g726_16(new byte[]{}, ""),
	g726_24(new byte[]{}, ""),
	g726_32(new byte[]{}, ""),
	g726_40(new byte[]{}, ""),
	G711_PCM_ULAW("ulaw".getBytes(), ""),
	G711_PCM_ALAW("alaw".getBytes(), "PCMA"),
	AAC_LC("aacl".getBytes(), "".getBytes(), ""),
	mp4a("".getBytes(), "");

	private static HashMap<String, VideoCodec> BY_FOURCC;

	private static HashMap<String, VideoCodec> BY_SUFFIX;
	static {
		BY_FOURCC = new HashMap<String, VideoCodec>();
		for (final VideoCodec codec : VideoCodec.values()) {
			// Keys repeat and each put replaces the earlier one, so the empty fourcc shared by the
			// g726 constants and mp4a ends up mapped to mp4a, declared last.
			BY_FOURCC.put(new String(codec.getFourcc()).toLowerCase(Locale.US), codec);
		}

		BY_SUFFIX = new HashMap<String, VideoCodec>();
		for (final VideoCodec codec : VideoCodec.values()) {
			BY_SUFFIX.put(new String(codec.getSuffix()).toLowerCase(Locale.US), codec);
		}
	}
	private byte[] fourcc;
	private final byte[] altFourcc;
	private String suffix;

	VideoCodec(final byte[] fourcc, final String suffix) {
		this.fourcc = fourcc;
		// The two-argument form uses the same array for both fourccs.
		this.altFourcc = fourcc;
		this.suffix = suffix;
	}

	VideoCodec(final byte[] data, final byte[] altFourcc, final String suffix) {
		this.fourcc = data;
		this.altFourcc = altFourcc;
		this.suffix = suffix;
	}

	public byte[] getFourcc() {
		return fourcc;
	}

	public String getSuffix() {
		return suffix;
	}
}
