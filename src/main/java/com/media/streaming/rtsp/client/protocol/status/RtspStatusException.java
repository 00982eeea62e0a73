/*
 * IOException carrying the RTSP status behind a failure; the one-argument constructor uses that
 * status's reason phrase as its message.
 */
package com.media.streaming.rtsp.client.protocol.status;

import java.io.IOException;

public class RtspStatusException extends IOException {
	private final RtspStatus status;

	public RtspStatusException(RtspStatus status) {
		this(status,status.getReason());
	}

	public RtspStatusException(RtspStatus status, String message) {
		super(message);
		this.status = status;
	}
}
