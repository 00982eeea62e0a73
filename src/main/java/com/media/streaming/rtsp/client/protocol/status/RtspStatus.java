/*
 * RTSP status codes with their reason phrases. fromCode looks a numeric code up in a map built
 * once when the enum loads, and returns null for codes not listed, such as 302. The reason text is
 * the default message of RtspStatusException.
 */
package com.media.streaming.rtsp.client.protocol.status;

import java.util.HashMap;

public enum RtspStatus {
	OK(200,"OK"),
	BAD_REQUEST(400,"Bad Request"),
	UNAUTHORIZED(401,"Unauthorized"),
	NOT_FOUND(404,"Not Found"),
	GONE(410,"Gone"),
	SESSION_NOT_FOUND(454,"Session Not Found"),
	METHOD_NOT_VALID(455,"Method Not Valid in This State"),
	HEADER_NOT_VALID(456,"Header Field Not Valid for Resource"),
	INVALID_RANGE(457,"Invalid Range"),
	UNSUPPORTED_TRANSPORT(461,"Unsupported Transport"),
	SERVER_ERROR(500,"Error"),
	NOT_IMPLEMENTED(501,"Method not implemented"),
	END_OF_STREAM(701,"End of stream");


	private static HashMap<Integer,RtspStatus> CODE_MAP = new HashMap<Integer,RtspStatus>();
	static {for (RtspStatus type:RtspStatus.values()) {CODE_MAP.put(type.getCode(),type);}}

	public static RtspStatus fromCode(int code) {return RtspStatus.CODE_MAP.get(code);}

	private RtspStatus(int code, String reason) {this.code = code;this.reason = reason;}

	private int code;
	private String reason;

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}
}
