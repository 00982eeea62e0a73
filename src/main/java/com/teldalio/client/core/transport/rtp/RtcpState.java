/*
 * Watches RTCP traffic for a BYE. Each update parses the data through RtcpParser, and once any BYE
 * is seen isGoodbye stays true; the count given at construction is returned unchanged.
 */
package com.teldalio.client.core.transport.rtp;

import com.media.streaming.rtsp.client.protocol.rtcp.packet.ByePacket;
import com.media.streaming.rtsp.client.protocol.rtcp.packet.RtcpPacket;

public class RtcpState 
{

	private boolean goodbye;
	private int count;

	public RtcpState(int initialReceiverReportCount)
	{
		this.count = initialReceiverReportCount;
		this.goodbye = false;
	}

	public void update(byte[] packet)
	{
		for (RtcpPacket rtcp : RtcpParser.parse(packet))
		{
			if (rtcp instanceof ByePacket)
			{
				this.goodbye = true;
			}
		}

	}
	
	public boolean isGoodbye() { return goodbye; }
	public int getCount() { return count; }

	

}
