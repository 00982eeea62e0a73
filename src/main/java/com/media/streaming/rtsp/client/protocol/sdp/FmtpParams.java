/*
 * Parses an SDP format-parameters value into keys and values. The constructor strips a leading
 * "a=fmtp" prefix, splits the rest on semicolons and stores each pair with its key lowercased;
 * getValue lowercases too, so lookups ignore case.
 */
package com.media.streaming.rtsp.client.protocol.sdp;

import static com.zenvalin.logging.Logger.tagOf;

import com.teldalio.common.util.LruMultiMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FmtpParams {
	private static final String TAG = tagOf(FmtpParams.class);

	LruMultiMap<String,String> params;

	public FmtpParams(String value) {
		params = new LruMultiMap<String,String>(30, 10);

		// Everything up to the first space is dropped, so "a=fmtp:96 mode=1" becomes " mode=1";
		// with no space the text becomes empty and no pair is stored.
		if (value.startsWith("a=fmtp")) value = value.indexOf(" ") < 0 ? "" : value.substring(value.indexOf(" "));

		String[] kvpairs = value.split(";");
		for (String kvpair:kvpairs) {
			kvpair = kvpair.trim();
			int sep = kvpair.indexOf("=");
			// Pieces without "=" are skipped; the value keeps everything after the first "=", so
			// "a=b=c" gives key "a" and value "b=c".
			if (sep < 0) continue;
			put(kvpair.substring(0,sep),kvpair.substring(sep+1));
		}
	}

	public Set<Map.Entry<String,List<String>>> getEntries() {return params.entrySet();}

	/**
	 * First value of the key, or null. The key is lowercased, as put stores it.
	 */
	public String getValue(String Key) {
		List<String> values = params.get(Key.toLowerCase());
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}

	public void put(String Key, String Value)  {params.put(Key.toLowerCase(),Value);}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		Set<Map.Entry<String,List<String>>> entries = getEntries();
		for (Map.Entry<String,List<String>> entry:entries) {
			for (String val:entry.getValue()) sb.append(entry.getKey()).append(": ").append(val).append("\r\n");
		}
		return sb.toString();
	}
}
