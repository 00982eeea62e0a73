/*
 * RTCP goodbye packet: the sender's SSRC, type fixed to GOODBYE, plus a reason text.
 */
package com.media.streaming.rtsp.client.protocol.rtcp.packet;

import com.media.streaming.rtsp.client.protocol.rtcp.RtcpPacketType;

public class ByePacket extends RtcpPacket {
    private final String reason;
    public ByePacket(int ssrc, String reason) {super(RtcpPacketType.GOODBYE,ssrc);this.reason=reason;}
}
