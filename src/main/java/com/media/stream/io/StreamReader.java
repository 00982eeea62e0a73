package com.media.stream.io;

import com.talmefen.io.RtspInputStream;

import java.io.InputStream;

/**
 * Base for parsers that read a text-and-binary stream: lines, fixed-length bodies and raw lines
 * come from the reader.
 */
public class StreamReader {

	protected final RtspInputStream reader;

	public StreamReader(InputStream stream) {
		this.reader = new RtspInputStream(stream);
	}
}
