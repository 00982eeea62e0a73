package com.media.frame.codec;

import java.util.HashMap;
import java.util.Locale;

/**
 * a list of video codecs
 *
 */
@SuppressWarnings("unused")
public enum CodecType {
	UNKNOWN("unknown", "unknown", "Unknown codec", ""),
	MPEG4("", "", "MPEG 4", ""),
	MJPEG("jpeg", "jpeg", "Motion JPEG", "JPEG"),
	H264("", "", "", "");
	/**
	 * A mapping of the lowercase audio/video format name to the video format enum
	 * constant.
	 */
	private static final HashMap<String, CodecType> BY_SHORT_NAME = new HashMap<String, CodecType>();
	/**
	 * A mapping of the lowercase fourcc name to the video format enum constant.
	 */
	private static final HashMap<String, CodecType> BY_FOURCC = new HashMap<String, CodecType>();
	static {
		for (final CodecType codecType : values()) {
			BY_SHORT_NAME.put(codecType.getShortName().toLowerCase(Locale.US), codecType);
		}
		for (final CodecType codecType : values()) {
			BY_FOURCC.put(codecType.getFourcc().toLowerCase(Locale.US), codecType);
		}
	}
	private String shortName;
	private String fourcc;

	/**
	 * for human
	 */
	private String description;

	private String suffix;

	CodecType(final String shortName, final String fourcc, final String description, final String suffix) {
		this.shortName = shortName;
		this.fourcc = fourcc;
		this.description = description;
		this.suffix = suffix;
	}

	public String getShortName() {
		return shortName;
	}

	public String getFourcc() {
		return fourcc;
	}


	@Override
	public String toString() {
		return description;
	}
}
