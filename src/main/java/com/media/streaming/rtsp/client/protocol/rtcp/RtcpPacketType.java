/*
 * RTCP packet types with their numeric codes, 200 to 204. fromCode maps a code back to its
 * constant through a map filled once when the enum loads, and returns null for any other code.
 */
package com.media.streaming.rtsp.client.protocol.rtcp;

import java.util.HashMap;

public enum RtcpPacketType {
	SENDER_REPORT(200),
    RECEIVER_REPORT(201),
    SOURCE_DESCRIPTION(202),
    GOODBYE(203),
    APPLICATION_DEFINED(204);

	private static HashMap<Integer,RtcpPacketType> CODE_MAP = new HashMap<Integer,com.media.streaming.rtsp.client.protocol.rtcp.RtcpPacketType>();
	static {for (RtcpPacketType type:RtcpPacketType.values()) {CODE_MAP.put(type.getCode(),type);}}

	public static RtcpPacketType fromCode(int code) {return RtcpPacketType.CODE_MAP.get(code);}

	private RtcpPacketType(int code) {this.code = code;}

	private final int code;

	public int getCode() {return code;}
}
