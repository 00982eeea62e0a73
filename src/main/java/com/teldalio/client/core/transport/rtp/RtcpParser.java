/*
 * Walks a compound RTCP datagram from header to header using each packet's length field, and turns
 * BYE packets into objects while skipping every other type. Any exception, such as reading past
 * the end of a truncated buffer, is logged and the packets found so far are returned.
 */
package com.teldalio.client.core.transport.rtp;

import com.zenvalin.logging.Logger;
import com.teldalio.common.util.ByteUtils;
import com.media.streaming.rtsp.client.protocol.rtcp.RtcpPacketType;
import com.media.streaming.rtsp.client.protocol.rtcp.packet.ByePacket;
import com.media.streaming.rtsp.client.protocol.rtcp.packet.RtcpPacket;

import java.util.ArrayList;
import java.util.List;

public class RtcpParser 
{
	private static final String logTag = Logger.tagOf(RtcpParser.class);

	public static List<RtcpPacket> parse(byte[] payload)
	{
		List<RtcpPacket> packets = new ArrayList<RtcpPacket>();
		int offset = 0;
		try{
			
			while (offset < payload.length)
			{
				// Start new offset at the RTCP packet header
				int packetType = (payload[offset+1] & 0xFF);	// byte 1 - packet type
				RtcpPacketType type = RtcpPacketType.fromCode(packetType);

				int headerLen = ByteUtils.readUnsignedShort(payload, offset+2);  // bytes 2-3 - length

				// A length field of 1 gives (1+1)*4 = 8 bytes; adding this to offset lands on the
				// next packet's header.
				headerLen = (headerLen+1)*4;   // length is in 32bit segments - (len+1)*4 = packet length in bytes

				int sender = ByteUtils.readInt(payload, offset+4);   // bytes 4-7 - first four bytes

				switch (type)
				{
					case GOODBYE:
						String sourceString = null;
						// A reason is read only when the packet is longer than 8 bytes: one length
						// byte at offset 8, then that many bytes.
						if (headerLen > 8) 
						{
							int length = payload[offset+8] & 0xFF;
							sourceString = new String(payload, offset+9, length);
						}
						packets.add(new ByePacket(sender, sourceString));
						break;

					default:
						break;

				}

				offset += headerLen;
			}

		}
		catch (Exception e)
		{
			Logger.error(logTag, "Can't parce RTCP packet: " + ByteUtils.toHex(payload));
		}

		return packets;
	}

}
