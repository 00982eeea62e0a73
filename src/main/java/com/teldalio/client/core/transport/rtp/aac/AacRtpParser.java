/*
 * Depacketizes AAC audio carried in RTP with AU headers. parse reads the 16-bit AU-headers length,
 * pulls the first AU size and index out of the header bits with readBits, and wraps the rest of
 * the payload as one AacFrame. The field widths come from the fmtp values given to the
 * constructor, and only a packet holding exactly one access unit is accepted.
 */
package com.teldalio.client.core.transport.rtp.aac;

import com.zenvalin.logging.Logger;
import com.teldalio.common.util.ByteUtils;
import com.quavadex.stream.codec.aac.AacAudioInfo;
import com.media.streaming.rtsp.client.protocol.message.MediaParser;
import com.media.streaming.rtsp.client.protocol.sdp.FmtpParams;
import com.media.frame.MediaFrame;
import com.media.frame.video.AacFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AacRtpParser extends MediaParser 
{
	private static final String logTag = Logger.tagOf(AacRtpParser.class);
	
	/**
	 * Bit widths of the size and index fields in an AU header; a width of 0 reads as the value 0.
	 */
	protected int sizeLength;
	protected int indexLength;
	protected AacAudioInfo headerConfig;
	protected int clockRate;
	

	/**
	 * Built by reflection from the SDP of the track: sampleRate is the RTP clock rate, and the
	 * fmtp sizelength and indexlength give the AU header layout. Missing values arrive as -1, -1
	 * and null; a missing length stays 0.
	 */
	public AacRtpParser(int sampleRate, int bitrate, FmtpParams params)
	{
		this.clockRate = sampleRate;
		String size = params != null ? params.getValue("sizelength") : null;
		String index = params != null ? params.getValue("indexlength") : null;
		if (size != null) this.sizeLength = Integer.parseInt(size.trim());
		if (index != null) this.indexLength = Integer.parseInt(index.trim());
		this.headerConfig = new AacAudioInfo();
	}

	/**
	 * Bits are counted from the most significant bit as 0. For example, byte 0xB4 (10110100) with
	 * startBit 2 and length 3 is shifted right by 3 to 10110, then masked with 7, giving 110,
	 * which is 6.
	 */
	private int extractBits(byte b, int startBit, int bitLength)
	{
		
		int num = b;
		if (num < 0) num += 256;

		if (startBit + bitLength > 8)
		{
			Logger.error(logTag, "startBit: "+startBit+" + bitLenght: "+ bitLength+" is greater than byte size");
		}
		return (num >> (8 - startBit - bitLength)) & ((int)Math.pow(2, bitLength) - 1);
	}
	
	
	/**
	 * Finds the value of the bit position
	 * @param bytes Bytes we'll be looking through
	 * @param bitOffset BitOffset from the start of the byte array
	 * @param bitLength Bit length of value we want to return
	 * @return Integer representation of the bits
	 */
	private int readBits(byte[] bytes, int bitOffset, int bitLength)
	{
		if (bitLength > 16) Logger.error(logTag, "getBitValue does not support bitLenght value greater than 16");
		if (bitLength <= 0) return 0;
		
		int startByte = (int) Math.floor(((float)bitOffset)/8);
		// end is the byte holding the bit just past the field, so a field ending exactly on a byte
		// boundary takes the multi-byte path, where a leftover length of 0 adds nothing.
		int end = (int) Math.floor( ((float)bitOffset+bitLength) / 8);
		if (startByte == end) 
		{
			return extractBits(bytes[startByte], bitOffset % 8, bitLength);
		}
		else
		{
			int value = 0;
			int startBitOffset = bitOffset % 8;
			// With sizeLength 13 and header bytes 0x01 0x08, the first byte gives 1 and leaves 5
			// bits. value then becomes (1 << 5) plus the top 5 bits of 0x08, which are 1, so the
			// size is 33.
			for (int i = startByte; i < bytes.length; i++)
			{
				if (i == startByte)
				{
					value += extractBits(bytes[i], startBitOffset, 8 - startBitOffset);
					bitLength -= (8 - startBitOffset);
				}
				else if (bitLength <= 8)
				{
					value = (value << bitLength) + extractBits(bytes[i], 0, bitLength);
					break;
				}
				else
				{
					int translatedByte = bytes[i] < 0 ? bytes[i] + 256 : bytes[i];
					value = (value << 8) + translatedByte;
					bitLength -= 8;
				}
			}

			return value;
		}
	}

	
	// ================================================================================
	// Public Interface
	// ================================================================================

	public AacAudioInfo getHeaderConfig(){ return headerConfig;}


	@Override
	public List<MediaFrame> parse(byte[] rtpPayload, int offset, int length, int channel, long timestamp, boolean isLastRtpOfSequence) throws IOException 
	{
		List<MediaFrame> audioFrames = new ArrayList<MediaFrame>();
		
		Logger.debug(logTag, "RTP payload size: " + rtpPayload.length);
		if (rtpPayload.length < 2)
		{
			throw new IOException("RTP payload too short for AU headers length: " + rtpPayload.length);
		}
		// The AU-headers length in bits is rounded up to whole bytes, so 16 bits is 2 bytes and
		// the audio starts at offset 4. The array is read from index 0 to its end.
		int auHeadersLengthInBits = ByteUtils.toUnsignedShort(rtpPayload[0], rtpPayload[1]);
		Logger.debug(logTag, "AU_headers_lenght: " + auHeadersLengthInBits);
		int headersLenghtInBytes  = (int) Math.ceil( auHeadersLengthInBits / 8f);
		if (headersLenghtInBytes > rtpPayload.length - 2)
		{
			throw new IOException("AU headers length " + headersLenghtInBytes + " exceeds RTP payload size " + rtpPayload.length);
		}
		// The widths are checked against the header section so that every bit readBits reads lies
		// inside the copied header bytes.
		if (sizeLength < 0 || indexLength < 0 || sizeLength + indexLength > headersLenghtInBytes * 8)
		{
			throw new IOException("AU headers length " + auHeadersLengthInBits + " too short for sizeLength " + sizeLength + " and indexLength " + indexLength);
		}
		byte[] headers = new byte[headersLenghtInBytes];
		System.arraycopy(rtpPayload, 2, headers, 0, headers.length);
		int AUsize1 = readBits(headers, 0, sizeLength);
		int AUindex1 = readBits(headers, sizeLength, indexLength);
		Logger.debug(logTag, "AUsize1: "+ AUsize1 + " AUindex1: "+ AUindex1);
		
		int payloadOffset = 2 + headersLenghtInBytes;
		Logger.debug(logTag, "headersLenghtInBytes: "+ headersLenghtInBytes);
		Logger.debug(logTag, "payloadOffset: "+ payloadOffset);
		int payloadLength = rtpPayload.length - payloadOffset;
		
		// The first AU must fill the rest of the payload exactly: a size of 33 after 2 header
		// bytes needs a 37-byte payload, and anything else throws.
		if (AUsize1 != payloadLength)
		{
			throw new IOException("More than one AU unit present in RTP packet. This functionality is not implemented.");
		}
		byte[] payload = new byte[payloadLength];
		System.arraycopy(rtpPayload, payloadOffset, payload, 0, payload.length);
		
		//////////// Now we have AAC frame in `payload`/////
		
		try {
			// trackId and streamId are inherited from MediaParser; if the frame fails to build,
			// the error is logged and an empty list is returned.
			audioFrames.add(new AacFrame(payload, this.clockRate, timestamp, trackId, streamId));
		} catch (Exception e) {
			Logger.error(logTag, "Error while parsing frame", e);
		}

		return audioFrames;
	}


	@Override
	public MediaFrame[] getTracks() {
		return null;
	}

}
