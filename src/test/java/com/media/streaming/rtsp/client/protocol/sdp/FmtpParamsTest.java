package com.media.streaming.rtsp.client.protocol.sdp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A camera's SDP, parsed as the RTSP connection reads a video block's fmtp line. */
@RunWith(RobolectricTestRunner.class)
public class FmtpParamsTest {

    @Test
    public void fmtpLineEndingInSemicolonGivesItsValues() {
        SdpSession sdp = new SdpSession("v=0\r\ns=Camera\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;profile-level-id=42001f;\r\na=control:track1\r\n");
        SdpLine fmtp = sdp.getMediaBlocks().get(0).findAttribute("a=fmtp");

        FmtpParams params = new FmtpParams(fmtp.getValue());

        assertEquals("1", params.getValue("packetization-mode"));
        assertEquals("42001f", params.getValue("profile-level-id"));
    }
}
