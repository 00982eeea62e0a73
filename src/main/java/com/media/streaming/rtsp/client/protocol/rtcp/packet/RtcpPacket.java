/*
 * Base RTCP packet holding only its packet type and SSRC, both set once at construction.
 */
package com.media.streaming.rtsp.client.protocol.rtcp.packet;

import com.media.streaming.rtsp.client.protocol.rtcp.RtcpPacketType;

public class RtcpPacket {
    private final RtcpPacketType type;
    private final int  ssrc;

    public  RtcpPacket(RtcpPacketType type, int ssrc) {this.type=type;this.ssrc=ssrc;}
}
