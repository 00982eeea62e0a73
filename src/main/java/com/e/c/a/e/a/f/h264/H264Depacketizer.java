/*
 * Turns RTP H.264 payloads into frames that begin with a start code. parse reads the payload's
 * first byte and handles single NAL units, STAP-A aggregates and FU-A fragments; fragments are
 * collected in a growable buffer that persists across calls until the unit ends. Every finished
 * unit except AUD and SEI goes through an SpsPpsFilter, which drops repeated parameter sets and
 * holds back other units until an SPS and a PPS are known. The SDP's parameter sets are put in
 * front of the first non-empty result, so packets must reach one instance in order.
 */
package com.e.c.a.e.a.f.h264;

import com.zenvalin.logging.Logger;
import com.media.common.util.Base642;
import com.teldalio.common.util.ByteUtils;
import com.media.streaming.rtsp.client.protocol.message.MediaParser;
import com.media.streaming.rtsp.client.protocol.sdp.FmtpParams;
import com.media.frame.MediaFrame;
import com.media.frame.codec.h264.H264Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import lombok.SneakyThrows;

/**
 * Reassembles H.264 NAL units from RTP payloads (single NAL unit, STAP-A and FU-A packets).
 */
public class H264Depacketizer extends MediaParser {

	private static final String TAG = Logger.tagOf(H264Depacketizer.class);
	
	/**
	 * Holds the unit being assembled, starting with its one-byte header; bufferPos is its length
	 * and returns to 0 once a unit is emitted or a single NAL unit replaces leftover data.
	 */
	protected byte[] buffer;
	protected int bufferPos;
	/**
	 * Set by the first call that returns frames, even when parameterFrames is null, so the
	 * parameter sets are put in front at most once.
	 */
	protected boolean firstFrameSent;
	protected MediaFrame[] parameterFrames;
	protected SpsPpsFilter parameterSetFilter;

	
	public H264Depacketizer(){
		buffer = new byte[50000];
		bufferPos = 0;
		parameterSetFilter = new SpsPpsFilter();
	}

	/**
	 * Built by reflection from the SDP of the track; missing values arrive as -1, -1 and null.
	 * The SPS and PPS of sprop-parameter-sets become the parameter frames sent ahead of the
	 * first picture, and the filter counts them as seen.
	 */
	public H264Depacketizer(int sampleRate, int bitrate, FmtpParams params) throws IOException {
		this();
		// The attribute holds comma-separated base64, one NAL unit per entry. Each entry goes to
		// the filter in order, so an SPS must come before any PPS that refers to it, or accept
		// throws.
		String parameterSets = params != null ? params.getValue("sprop-parameter-sets") : null;
		if (parameterSets != null) {
			String[] sets = parameterSets.split(",");
			parameterFrames = new MediaFrame[sets.length];
			for (int i = 0; i < sets.length; i++) {
				byte[] nalUnit = Base642.decode(sets[i].trim().getBytes());
				parameterSetFilter.accept(nalUnit);
				// parse overwrites the timestamp 0 with a packet's timestamp when it puts these
				// frames in front.
				parameterFrames[i] = makeFrame(nalUnit, 0, -1, -1);
			}
		}
	}
	
	/**
	 * Keeps a rebuilt FU-A header from carrying nri 0: 0 becomes 1, and other values pass through.
	 */
	protected int nonZeroNri(int nri){
		return nri == 0 ? 1 : nri;
	}
	
	/**
	 * Copies the unit behind the three-byte start code 0 0 1, so a 10-byte unit becomes 13 bytes.
	 */
	private MediaFrame makeFrame(byte[] nalUnit, long timestamp, int w , int h){
	    // prefix with the start code 0 0 1
	    byte[] prefixedNalUnit = new byte[3 + nalUnit.length];
	    byte[] ntc = new byte[]{0,0,1};
	    System.arraycopy(ntc, 0, prefixedNalUnit, 0, ntc.length);
	    System.arraycopy(nalUnit, 0, prefixedNalUnit, 3, nalUnit.length);

	    return new H264Frame(prefixedNalUnit, w, h, -1, timestamp);
	}
	
	@SneakyThrows
	@Override
	public List<MediaFrame> parse(byte[] data, int channel, int rtpType, int rtpVersion, long timestamp, boolean meta){
		int pos = 0;
		int len = data.length;
		
		boolean ready = false;
		
		
		List<MediaFrame> frames = new ArrayList<MediaFrame>();
	
		
		// check buffer
		try{
			// Grows in 50000-byte steps until the whole packet fits after the buffered bytes; with
			// a 50000-byte buffer, bufferPos 40000 and a 15000-byte packet, the buffer grows to
			// 100000.
			while(bufferPos + len > buffer.length){
				synchronized (buffer) {
					byte[] temp = new byte[buffer.length+50000];
					
					System.arraycopy(buffer, 0, temp, 0, buffer.length);
					
					Logger.debug(TAG, "increased buffer size with 50k");
					
					buffer = temp;
				}
			}
		}catch(IndexOutOfBoundsException e){

			Logger.debug(TAG, "Read Fully: " + bufferPos + ", " + len);
			throw e;
		}
		

		
		// The first payload byte is the NAL header, holding the forbidden bit, nri and the type
		// that picks the branch below.
		int f = (data[pos] >> 7) & 0x01;
		int nri = (data[pos] >> 6) & 0x03;
		int type = (data[pos]) & 0x1f; pos++;
		len -= 1;
		
		// forbidden_zero_bit MUST be 0

		if (f != 0)
			throw new IOException("NAL Unit Octet problem, forbidden_zero_bit not 0");
		
		Logger.debug(TAG, "f: " + f + ", nri: " + nri + ", type: " + type);

		// The second byte of a FU-A is the FU header, holding the start, end and reserved bits and
		// the type of the fragmented unit.
		if (type == 28) { // FU-A
			Logger.debug(TAG, "FU-A ");
			
			int s = (data[pos] >> 7) & 0x01;
			int e = (data[pos] >> 6) & 0x01;
			int r =  (data[pos] >> 5) & 0x01;
			type = (data[pos]) & 0x1f; 
			len -= 1;
			pos++;
			
			if (r != 0)
				throw new IOException("FU header problem, reserved bit not 0");
		
			Logger.debug(TAG, "s: " + s + ", e: " + e + ", r: " + r + ", type2: " + type);
			

			
			// Only the start fragment leads to a header: the unit's header is rebuilt from that
			// type and nri and stored ahead of the fragment data.
			if (s == 1) {
				byte nalUnitHeader = (byte) type;
				nalUnitHeader |= (byte) (nonZeroNri(nri) << 6); // forbidden_zero_bit is always 0;

				buffer[bufferPos++] = (byte) nalUnitHeader;
				
				Logger.debug(TAG, "nal header: " + Integer.toBinaryString(nalUnitHeader));
			} else if (bufferPos == 0) {
				Logger.debug(TAG, "FU-A fragment without start fragment, dropped");
				return frames;
			}
			
			// Each fragment's payload after the two header bytes is appended, and the unit stays
			// buffered across calls until the end fragment sets ready.
			System.arraycopy(data, pos, buffer, bufferPos, len);
			bufferPos += len;

			if (e == 1) {
				ready = true;
			}
		} else if (type == 24){ // STAP-A
			Logger.debug(TAG, "STAP_A ");
			
			int nalSize;
			// Each aggregated unit is a 16-bit size followed by that many bytes; with 7 bytes
			// left, size 5 plus a 5-byte unit brings len to 0 and ends the loop.
			while (len > 0) 
			{
				if (len < 2)
					throw new IOException("STAP-A packet truncated, " + len + " byte(s) left for NAL size");
				nalSize = ByteUtils.toUnsignedShort(data[pos++], data[pos++]); len -= 2;
				Logger.debug(TAG, "nalSize: " + nalSize);
				
				// A size of zero, or one larger than the rest of the packet, throws instead of
				// reading past the data.
				if (nalSize <= 0 || nalSize > len)
					throw new IOException("STAP-A NAL size " + nalSize + " does not fit remaining " + len + " byte(s)");
				
				byte[] nalUnit = new byte[nalSize];
				System.arraycopy(data, pos, nalUnit, 0, nalSize);
				
				len -= nalSize; pos += nalSize;
				
				// Each aggregated unit becomes its own frame at once and never touches the shared
				// buffer.
				H264Frame.NalUnitType nal_unit_type = H264Frame.NalUnitType.fromCode((nalUnit[0] & 0x1F));
				if (nal_unit_type == H264Frame.NalUnitType.AUD){
					// ignore
				}else if(nal_unit_type == H264Frame.NalUnitType.SEI){
					Logger.debug(TAG, "  STAP_A: unit type is SEI. Ignored");
					// ignore
				}else if(parameterSetFilter.accept(nalUnit)){
					H264Frame frame = (H264Frame) makeFrame(nalUnit, timestamp, -1, -1);
					frames.add(frame);
				}

			}
		} else if (type < 24){ // 1 - 23
			// Single NAL Unit Packets ...
			Logger.debug(TAG, "SINGLE FRAME ");
			
			// is possible, that old packages were not complete, so the buffer was not empty
			if(bufferPos != 0){
				// A single NAL unit discards fragments left over from a FU-A whose end never
				// arrived.
				Logger.warn(TAG, "Unfragmented frame with offset > 0 found: "+bufferPos);
				bufferPos = 0;
			}
			
			// The packet's first byte is already the unit's header, so the whole packet is copied
			// as the unit.
			buffer[bufferPos++] = data[0];
			
			try{
				System.arraycopy(data, pos, buffer, bufferPos, len);
			}catch(IndexOutOfBoundsException e){
				throw e;
			}
			bufferPos += len;

			ready = true;
		} else {
			// Types 25 to 27 and 29 to 31 produce nothing and leave the buffer as it is.
			Logger.debug(TAG, "strange type found: " + type);
		}
		
		if (ready){
			
			// Copies exactly bufferPos bytes, so the frame does not share the reused buffer.
			byte[] frameBuffer = new byte[bufferPos];
			System.arraycopy(buffer, 0, frameBuffer, 0, bufferPos);
			
			
			H264Frame frame = null;
			
			
			// Units from a metadata stream never become frames, but the buffer is still reset
			// below.
			if(meta){
				Logger.debug(TAG, "frame is metastream, parse SEI");
			}else{
				
				H264Frame.NalUnitType nal_unit_type = H264Frame.NalUnitType.fromCode((frameBuffer[0] & 0x1F));
				
				if (nal_unit_type == H264Frame.NalUnitType.AUD){
					// ignore
				}else if(nal_unit_type == H264Frame.NalUnitType.SEI){
					// ignore
				}else if(parameterSetFilter.accept(frameBuffer)){
					frame = (H264Frame) makeFrame(frameBuffer, timestamp, -1, -1);
					frames.add(frame);
				}
			}
			
			bufferPos = 0;
		}

		// completing the frame with sps, pps
		
		if(frames.size() > 0){
			// The SDP parameter sets go in front of the first frames at indexes 0, 1 and onward,
			// with this packet's timestamp.
			if(!firstFrameSent){
				Logger.debug(TAG, "first video frame completed, precatinate parameter frames");
				
				firstFrameSent = true;
				
				if(parameterFrames != null){
					for (int i = 0; i < parameterFrames.length; i++) {
						parameterFrames[i].setTimestamp(timestamp);
						frames.add(i, parameterFrames[i]);
					}
				}
			}
		}
		
		return frames;
	}
	
	@Override
	public MediaFrame[] getTracks(){
		// Null when the SDP had no sprop-parameter-sets or when the no-argument constructor was
		// used.
		return parameterFrames;
	}
}
