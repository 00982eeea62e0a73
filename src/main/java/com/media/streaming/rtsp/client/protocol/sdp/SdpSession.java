/*
 * Parses an SDP description into an ordered list of lines. Lines before the first "m=" line stay
 * session-level SdpLines. From there on, each "m=" line and the lines after it, up to the next
 * "m=", form one SdpMediaBlock. findAttribute searches the session lines and the media lines
 * themselves by prefix, but not the attributes inside blocks. getMediaBlocks returns the blocks in
 * order.
 */
package com.media.streaming.rtsp.client.protocol.sdp;

import static com.zenvalin.logging.Logger.debug;
import static com.zenvalin.logging.Logger.tagOf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SdpSession {
	private static final String TAG = tagOf(SdpSession.class);

	List<SdpLine> entries;

	public SdpSession(String sdp) {
		debug(TAG,"addsdp: "+sdp);
		entries = new ArrayList<>();
		// Splits on newline only, so CRLF text keeps a trailing "\r" on each line. The list is
		// copied into an ArrayList so subList views can be taken from it.
		List<String> lines = new ArrayList<>(toList(sdp.split("[\n]")));
		for (int i=0; i<lines.size(); i++) {
			String line = lines.get(i);
			if (line.startsWith("m=")) {
				parseLines(lines.subList(i,lines.size()));
				break;
			} else addRootLine(line);
		}

	}
	private List<String> toList(String[] arr) {
		List<String> list = new ArrayList<>();
		for (int i=0; i<arr.length; i++) list.add(arr[i]);
		return list;
	}
	// Splits the lines into media blocks, each starting at an "m=" line
	private void parseLines(List<String> lines) {
		// Example: [m=video, a=x, m=audio, a=y] adds block [m=video, a=x], then recurses on
		// [m=audio, a=y]; no further "m=" is found, so that whole rest becomes the last block.
		// Each further media section adds one nested call.
		if (lines.size() == 1) {
			addBlock(lines);
		} else {
			for (int i=1; i<lines.size(); i++) {
				if (lines.get(i).startsWith("m=")) {
					addBlock(lines.subList(0,i));
					parseLines(lines.subList(i,lines.size()));
					return;
				}
			}
			addBlock(lines);
		}
	}
	private void addRootLine(String line) {
		debug(TAG,"addrootpara: "+line);
		SdpLine attr = new SdpLine(line);
		entries.add(attr);
	}
			private void addBlock(List<String> blockLines) {
				debug(TAG,"addblock: "+blockLines);
				// The block copies each string into its own SdpLine, so the subList view is not
				// kept.
				SdpMediaBlock block = new SdpMediaBlock(blockLines);
				entries.add(block);
			}


	public SdpLine findAttribute(String key) {
		Iterator<SdpLine> iter = entries.iterator();
		SdpLine attr;
		String lkey = key.toLowerCase(Locale.US);
		while (iter.hasNext()) {
			attr = iter.next();
			if (attr.getLowerValue().startsWith(lkey)) return attr;
		}
		return null;
	}
	public List<SdpMediaBlock> getMediaBlocks() {
		Iterator<SdpLine> iter = entries.iterator();
		SdpLine attr;
		List<SdpMediaBlock> ret = new ArrayList<>();
		while (iter.hasNext()) {
			attr=iter.next();
			if (attr instanceof SdpMediaBlock) ret.add((SdpMediaBlock)attr);
		}
		return ret;
	}


	public String toString() {
		String ret = "";
		for (int i=0; i<entries.size(); i++) {
			if (i>0) ret += "\n";
			ret += entries.get(i).toString();
		}
		return ret;
	}

}
