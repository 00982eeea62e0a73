/*
 * Checked IOException carrying a reason, thrown when MjpegFrame rejects or cannot walk JPEG bytes.
 */
package com.media.frame.codec.mjpeg;

import java.io.IOException;

public class JpegFormatException extends IOException {

	public JpegFormatException(final String reason) {
		super(reason);
	}
}
