/*
 * One SDP line kept as given plus a lowercase copy, made once with the US locale, which prefix and
 * substring searches compare against.
 */
package com.media.streaming.rtsp.client.protocol.sdp;

import java.util.Locale;

public class SdpLine {

	String value;
	String lowerValue;

	public SdpLine(String value) {
		this.value = value;
		lowerValue = value.toLowerCase(Locale.US);
	}

	public String getValue() { return value; }
	public String getLowerValue() { return lowerValue; }

	public String toString() { return value; }
}
