/*
 * An SDP media section. Its "m=" line is the block's own value, and each following line becomes an
 * attribute SdpLine. The media type is chosen once from that line's prefix. Both lookups lowercase
 * the key, scan attributes in order and return the first match or null.
 */
package com.media.streaming.rtsp.client.protocol.sdp;

import static com.zenvalin.logging.Logger.tagOf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SdpMediaBlock extends SdpLine {
    private static final String TAG = tagOf(SdpMediaBlock.class);

	public enum MediaType { SDP_MEDIA_DESCR_VIDEO, SDP_MEDIA_DESCR_AUDIO, SDP_MEDIA_DESCR_METADATA, SDP_MEDIA_DESCR_UNKNOWN }

	List<SdpLine> attributes;
	MediaType mediaType;

	public SdpMediaBlock(List<String> fields) {
		// fields must hold at least one line, and the first is taken as the media line.
		super(fields.get(0));
		attributes = new ArrayList<>();
		if (fields.size() > 1) {
			for (int i=1; i<fields.size(); i++) {
				addAttribute(fields.get(i));
			}
		}
		// Compared on the lowercase copy, so "m=Audio 0 RTP/AVP 0" gives AUDIO, while
		// "m=application ..." gives UNKNOWN.
		if (lowerValue.startsWith("m=video")) mediaType = MediaType.SDP_MEDIA_DESCR_VIDEO;
		else if (lowerValue.startsWith("m=audio")) mediaType = MediaType.SDP_MEDIA_DESCR_AUDIO;
		else if (lowerValue.startsWith("m=metadata")) mediaType = MediaType.SDP_MEDIA_DESCR_METADATA;
		else mediaType = MediaType.SDP_MEDIA_DESCR_UNKNOWN;

	}

	public void addAttribute(String value) {
		attributes.add(new SdpLine(value));
	}

	public SdpLine findAttribute(String key) {

		Iterator<SdpLine> iter = attributes.iterator();
		SdpLine attr;
		String lkey = key.toLowerCase(Locale.US);
		while (iter.hasNext()) {
			attr = iter.next();
			// Prefix match: key "a=rtpmap" finds "a=rtpmap:96 H264/90000".
			if (attr.getLowerValue().startsWith(lkey)) return attr;
		}
		return null;
	}

	public SdpLine findAttributeContaining(String key) {

		Iterator<SdpLine> iter = attributes.iterator();
		SdpLine attr;
		String lkey = key.toLowerCase(Locale.US);
		while (iter.hasNext()) {
			attr = iter.next();
			// Substring match anywhere in the line, not only at its start.
			if (attr.getLowerValue().contains(lkey)) return attr;
		}
		return null;
	}

	public String toString() {
		String ret = value;
		for (int i=0; i<attributes.size(); i++) {
			ret += "\n    "+attributes.get(i).toString();
		}
		return ret;
	}


}
