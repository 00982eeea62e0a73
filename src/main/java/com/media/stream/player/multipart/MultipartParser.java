/*
 * Reads a multipart stream one part at a time and turns each part body into a frame, a string or
 * raw bytes. readNextObject parses the header block and finds the body length, either from a
 * length header or by scanning to the next boundary line. growBuffer or skipToBoundary then fills
 * the shared buffer, and buildObject copies the body out of it and converts it by MIME type. State
 * lasts across parts: the buffer is reused, the first length header name found is remembered, a
 * part with no length switches later parts to boundary scanning, and H.264 SPS/PPS units are
 * gathered until the video size is known.
 */
package com.media.stream.player.multipart;

import com.zenvalin.logging.Logger;
import com.media.common.util.Base642;
import com.teldalio.common.util.ByteUtils;
import com.media.frame.codec.h264.H264Frame;
import com.media.frame.codec.mjpeg.JpegFormatException;
import com.media.frame.codec.mjpeg.MjpegFrame;
import com.media.stream.io.StreamReader;
import com.e.c.a.b.alaw.AlawFrame;
import com.media.player.engine.video.codec.h264.H264Config;
import com.e.c.a.b.errors.FrameException;
import com.talmefen.header.ContentTypeInfo;
import com.talmefen.header.ContentTypeParser;
import com.talmefen.header.MimeType;
import com.talmefen.header.RtspHeaders;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MultipartParser extends StreamReader {

	private static final String TAG = Logger.tagOf(MultipartParser.class);
	/**
	 * Header names tried in this order when looking for a body length.
	 */
	private static final String[] LENGTH_HEADERS = new String[]{"content-length",
			"datalen"};
	private final String boundaryMarker;
	private final boolean blocking;
	private boolean useContentLength;
	/**
	 * Size of the last body read by its length header; skipToBoundary uses it to shrink an
	 * oversized buffer.
	 */
	private int lastPartLength;
	private byte[] buffer;
	private RtspHeaders headers;
	private String lengthHeader;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private H264Config videoFormat;
	private List<H264Frame> spsFrames = new ArrayList<H264Frame>();
	private List<H264Frame> ppsFrames = new ArrayList<H264Frame>();

	public MultipartParser(InputStream stream, String boundary) throws IOException {
		this(stream, boundary, true);
	}

	public MultipartParser(InputStream stream, String boundary, boolean blocking)
		throws IOException {
		super(stream);
		if (boundary == null) {
			throw new IOException(" boundary has not been set");
		} else {
			this.boundaryMarker = "--" + boundary;
			this.blocking = blocking;
			this.useContentLength = true;
			this.lastPartLength = -1;
		}
	}

	/**
	 * A content-type parse failure is logged and raised as FrameException.
	 */
	private ContentTypeInfo parseContentType(RtspHeaders headers) {
		try {
			ContentTypeInfo contentTypeInfo = new ContentTypeInfo(MimeType.OCTET);

			try {
				contentTypeInfo = ContentTypeParser.parseContentType(headers, true);
				return contentTypeInfo;
			} catch (IOException e) {
				Logger.error(TAG, "getContentType: Error parsing content type", e);
				throw new FrameException(e.toString());
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private Object buildObject(RtspHeaders headers, int length, long currentTimestamp) {
		Object object = null;
		// The content type is parsed before the length check, so a bad header fails even for an
		// empty body.
		ContentTypeInfo contentTypeInfo = this.parseContentType(headers);
		if (length < 1) {
			return null;
		} else {
			byte[] body = readBody(headers, length);
			switch (contentTypeInfo.getMimeType()) {
				case TEXT:
					Logger.debug(TAG,
						String.format("createObject: Got TEXT frame, %d bytes", body.length));
					String charset = contentTypeInfo.getParameter("charset");

					try {
						// Only the charset "UTF-8", in any letter case, decodes as UTF-8.
						// Anything else, including no charset, is read as US-ASCII.
						if (charset != null && charset.equalsIgnoreCase("UTF-8")) {
							object = new String(body, "UTF-8");
						} else {
							object = new String(body, "US-ASCII");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						object = body;
					}
					break;
				case OCTET:

					object = body;
					break;
				case JPEG:
					Logger.debug(TAG,
						String.format("createObject: Gor MJPEG: %d. bytes", body.length));
					try {
						// Falls back to the part's computed time when it has no Timestamp header.
						String timestamp = headers.hasHeader("Timestamp") ? headers.getValue("Timestamp") : String.valueOf(currentTimestamp);
						object = new MjpegFrame(body, Long.parseLong(timestamp));
					} catch (JpegFormatException e) {
						Logger.error(TAG, "createObject: there was an error building the MJPEG frame", e);
						object = body;
					}
					break;
				case G711_PCM_ALAW:
					Logger.debug(TAG, String.format("createObject: Got G711 frame, %d bytes", body.length));
					object = new AlawFrame(body, -1, currentTimestamp, 0, 0);
					break;
				case G711_PCM_ULAW:
					object = body;
					break;
				case H264:
					// The frame is built first with the sizes known so far, which are -1 until an
					// SPS/PPS pair has been seen.
					H264Frame frame = new H264Frame(body, videoWidth, videoHeight, -1, currentTimestamp);
					object = frame;
					Logger.debug(TAG, String.format("createObject: Got H264 frame, %d bytes", body.length));
					// the video size is taken from the first SPS/PPS pair
					if (spsFrames.size() == 0 || ppsFrames.size() == 0) {
						collectNalUnit(frame, currentTimestamp);
						if (spsFrames.size() > 0 && ppsFrames.size() > 0 && videoWidth == -1) {
							// Only the first complete pair sets the size, because videoWidth stays
							// at -1 until then. The current frame is then rebuilt with that size.
							videoFormat = new H264Config(0, spsFrames, ppsFrames);
							Logger.info(TAG, String.format("createObject: Video Format is %d, %d", videoFormat.getWidth(), videoFormat.getHeight()));
							videoWidth = videoFormat.getWidth();
							videoHeight = videoFormat.getHeight();
							frame = new H264Frame(body, videoWidth, videoHeight, -1, currentTimestamp);
							object = frame;
						}
					}
					break;
				default:
					Logger.warn(TAG, String.format("createObject: Unknown mime type! %s", contentTypeInfo.getMimeType()));
					object = body;
			}

			return object;
		}
	}

	private void growBuffer(int bytes) {
		// An existing buffer is reused only if it holds at least the body and is no more than
		// three times its size. For example, a 9000-byte buffer serves any body from 3000 to 9000
		// bytes.
		if (buffer != null && buffer.length >= bytes && buffer.length <= (long) bytes * 3) {
			reader.readFully(this.buffer, 0, bytes);
			return;
		}

		// the buffer grows with the data actually received, up to the announced length
		int target = (int) ((double) bytes * 1.2D);
		// Example: 20000 bytes gives a target of 24000. The buffer starts at 9000, grows to 18000
		// and then to 24000, and is read in chunks of 9000, 9000 and 2000.
		byte[] grown = new byte[Math.min(target, 9000)];
		int read = 0;
		while (read < bytes) {
			if (read == grown.length) {
				byte[] larger = new byte[(int) Math.min((long) grown.length * 2, (long) target)];
				System.arraycopy(grown, 0, larger, 0, read);
				grown = larger;
			}
			// Each read fills at most the free room, so the array doubles only when it is full.
			int chunk = Math.min(bytes - read, grown.length - read);
			reader.readFully(grown, read, chunk);
			read += chunk;
		}
		this.buffer = grown;
	}

	private void collectNalUnit(H264Frame frame, long currentTimestamp) {
		if (frame != null) {
			H264Frame.NalUnitType unitType = frame.getNalUnit();
			if (unitType == H264Frame.NalUnitType.SPS) {
				spsFrames.add(frame);
			} else if (unitType == H264Frame.NalUnitType.PPS) {
				ppsFrames.add(frame);
			}
		}
	}

	/**
	 * The first header name that matches is kept in lengthHeader, and later parts are checked only
	 * for that name. -1 means no length was found.
	 */
	private int parseContentLength(RtspHeaders headers) {
		if (lengthHeader == null) {
			for (int i = 0; i < LENGTH_HEADERS.length; ++i) {
				String value = headers.getValue(LENGTH_HEADERS[i]);
				if (value != null) {
					lengthHeader = LENGTH_HEADERS[i];
					return Integer.parseInt(value.trim());
				}
			}
		} else if (headers.hasHeader(this.lengthHeader)) {
			return Integer.parseInt(this.headers.getValue(this.lengthHeader).trim());
		}

		return -1;
	}

	// reads lines into the buffer until one starts with the boundary marker, and returns the
	// length read before it
	private int skipToBoundary() {
		try {
			byte[] boundaryBytes = boundaryMarker.getBytes("US-ASCII");
			// A buffer more than three times the last length is replaced. For example,
			// lastPartLength 1000 and a 9000-byte buffer give a new 1200-byte buffer.
			if (buffer == null) {
				buffer = new byte[9000];
			} else if (lastPartLength > 0
				&& buffer.length > lastPartLength * 3) {
				buffer = new byte[(int) (1.2 * (double) lastPartLength)];
			}

			boolean finished = false;
			boolean useTimeout = false;
			long start = 0L;
			byte[] length = null;
			int offset = 0;

			while (!finished) {
				if (reader.available() == 0) {
					// A non-blocking parser gives up only before a part starts (readNextObject); a
					// started body is read on to the boundary, as growBuffer reads one with a length.
					useTimeout = true;
					start = System.currentTimeMillis();
				}

				if (useTimeout) {
					long elapsed = System.currentTimeMillis() - start;
					useTimeout = false;
				}

				length = reader.readLineBytes();
				// The marker matches only at the start of a line.
				boolean isMatch = boundaryBytes != null && ByteUtils.matchesAt(length,
					0, boundaryBytes);
				if (isMatch) {
					finished = true;
				} else if (length.length + offset > this.buffer.length) {
					// The buffer grows to exactly the bytes held so far plus this line. Past
					// 1,000,000 bytes the part is given up with FrameException.
					byte[] bytes = new byte[offset + length.length];
					if (bytes.length > 1000000) {
						throw new FrameException("Could not find the boundary in the next 1000000 bytes");
					}

					System.arraycopy(this.buffer, 0, bytes, 0, this.buffer.length);
					this.buffer = bytes;
				}
				if (!finished) {
					// The boundary line itself is never copied, so the buffer ends with the body.
					System.arraycopy(length, 0, this.buffer, offset, length.length);
					offset += length.length;
				}
			}

			// The line break before the marker belongs to the boundary, not to the body.
			if (offset > 0 && buffer[offset - 1] == '\n') offset--;
			// Together with the check above, this strips a trailing LF, CR or CRLF.
			if (offset > 0 && buffer[offset - 1] == '\r') offset--;
			return offset;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public Object readNextObject() throws IOException {
		try {
			try {
				Object object = null;

				// skip empty lines before the part headers
				String line = null;
				// A blocking parser waits for a line. A non-blocking one stops as soon as no bytes
				// are available, which leaves line null or empty and returns null.
				while (this.blocking || reader.available() != 0) {
					line = reader.readLine();
					if (line == null || line.length() != 0) {
						break;
					}
				}

				if (line != null && line.length() != 0) {
					long currentTimestamp = 0L;
					this.headers = new RtspHeaders();
					String previousLine = "";

					// a line starting with a tab continues the previous header
					while (true) {
						if (!line.startsWith("\t")) {
							this.headers.addLine(line);
						} else {
							// The continuation is joined to the previous line without a space and
							// parsed again.
							line = previousLine + line.trim();
							this.headers.parseLine(line, true);
						}
						String newLine = this.reader.readLine();
						// An empty line or end of stream ends the header block.
						if (newLine == null || newLine.length() <= 0) {
							break;
						}

						previousLine = line;
						line = newLine;
					}

					int contentLength;
					if (this.useContentLength) {
						contentLength = this.parseContentLength(this.headers);
					} else {
						contentLength = -1;
					}

					if (currentTimestamp == 0L) {
						currentTimestamp = System.currentTimeMillis();
					}

					// A numeric timestamp header replaces the wall-clock time set just above.
					if (this.headers.hasHeader("timestamp")) {
						try {
							currentTimestamp = Long.parseLong(this.headers.getValue("timestamp").trim());
						} catch (NumberFormatException e) {
							Logger.error(TAG, "getNextObject: Error Parsing timestamp - Number format exception", e);
							// A timestamp that is not a number makes this call return null after
							// skipping the body.
							if (contentLength > 0) {
								this.growBuffer(contentLength);
							} else if (contentLength < 0) {
								this.skipToBoundary();
							}
							return object;
						}
					}

					if (contentLength == 0) {
						// An empty part is skipped by reading the next part in the same call.
						return this.readNextObject();
					} else if (contentLength < 0) {
						// From here on, length headers are ignored for every later part, and each
						// body is read up to the next boundary instead.
						this.useContentLength = false;
						object = this.buildObject(this.headers, this.skipToBoundary(), currentTimestamp);
						return object;
					} else {
						this.growBuffer(contentLength);
						// Recorded only here, so boundary-scanned parts don't change the buffer
						// shrink size.
						this.lastPartLength = contentLength;
						object = this.buildObject(this.headers, contentLength, currentTimestamp);
						return object;
					}
				} else {
					return object;
				}
			} catch (EOFException e) {
				// End of stream passes through without closing the reader; other I/O errors close
				// it first.
				throw e;
			} catch (IOException e) {
				this.close();
				throw e;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The body is the first length bytes of the shared buffer, so this must run right after
	 * growBuffer or skipToBoundary fills it. Only the exact value "base64", after trimming, is
	 * decoded.
	 */
	protected byte[] readBody(RtspHeaders headers, int length) {
		byte[] body = new byte[length];
		System.arraycopy(this.buffer, 0, body, 0, length);
		String contentTransferEncoding = headers.getValue("Content-Transfer-Encoding");
		return contentTransferEncoding != null && "base64".equals(contentTransferEncoding.trim()) ? Base642.decode(body) : body;
	}

	public void close() {
		Logger.info(TAG, "disconnect: Disconnecting multipartParser");
		try {
			this.reader.close();
		} catch (IOException | IllegalStateException e) {
			// A close from another thread while a read is blocked fails in the HTTP library's
			// timeout with IllegalStateException; the stream is being dropped either way.
			Logger.error(TAG, "disconnect: exception when disconnecting", e);
		}

	}

	public RtspHeaders getHeaders() {
		return this.headers;
	}

	/**
	 * The unchecked cast lets any throwable, checked ones included, leave a method that doesn't
	 * declare it, unwrapped. The RuntimeException return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}
}
