/*
 * Decides which NAL units may pass. It records SPS and PPS ids read with an Exp-Golomb BitReader
 * and lets each new id through once. Other units pass only after at least one SPS id and one PPS
 * id are known. A PPS naming an unrecorded SPS id makes accept throw, so SPS units have to be fed
 * first.
 */
package com.e.c.a.e.a.f.h264;

import com.media.frame.codec.h264.H264Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpsPpsFilter {

	private List<Integer> spsIds;
	private List<Integer> ppsIds;
	private int offset;

	public SpsPpsFilter() {
		spsIds = new ArrayList<>();
		ppsIds = new ArrayList<>();
	}

	private boolean handleSps(byte[] nal) {
		// Skips the NAL header, profile_idc, constraint flags and level_idc to reach
		// seq_parameter_set_id.
		BitReader reader = new BitReader(nal, offset + 4);
		int id = reader.readExpGolomb();
		if (!spsIds.contains(id)) {
			spsIds.add(id);
			return true;
		} else
			return false;
	}

	private boolean handlePps(byte[] nal) throws IOException {
		// pic_parameter_set_id follows the one-byte header directly, then comes the id of the SPS
		// it uses.
		BitReader reader = new BitReader(nal, offset + 1);
		int id = reader.readExpGolomb();
		int spsId = reader.readExpGolomb();
		if (!spsIds.contains(spsId))
			throw new IOException("Non-existing SPS referenced..");
		if (!ppsIds.contains(id)) {
			ppsIds.add(id);
			return true;
		} else
			return false;
	}
	
	
	public boolean accept(byte[] rbsp) throws IOException{
		boolean result = false;
		H264Frame.NalUnitType nalType = H264Frame.NalUnitType.fromCode(rbsp[offset] & 0x1F);
		// Units other than parameter sets pass once both id lists are non-empty; before that they
		// return false, as do parameter sets whose id was already seen.
		if (nalType != H264Frame.NalUnitType.SPS && nalType != H264Frame.NalUnitType.PPS && !spsIds.isEmpty() && !ppsIds.isEmpty()) {
			result = true;
		} else {
			if (nalType == H264Frame.NalUnitType.SPS) {
				result = handleSps(rbsp);
			} else if (nalType == H264Frame.NalUnitType.PPS) {
				result = handlePps(rbsp);
			}
		}
		return result;
	}
	
	
	/**
	 * Reads bits most significant first, keeping one byte ahead in nextByte; the constructor needs
	 * at least two bytes from off.
	 */
	class BitReader
	{
		private int currentByte;
		private int nextByte;
		int bitIndex;

		private byte[] data; // bitStream
		int bytePos = 0;
		protected int bitCount;
		
		
		public BitReader(byte[] buffer, int off){
			this.data = buffer;
			this.bytePos = off;
			
			this.currentByte = this.data[bytePos++] & 0xFF;
			this.nextByte = this.data[bytePos++] & 0xFF;
		}
	        
		
		private int readBit(){
			int nextBit = -1;
			// After the eighth bit of currentByte, the lookahead byte moves in and one more byte
			// is read from data.
			if (bitIndex == 8){
				loadNextByte();
				if (currentByte == -1) // eof
					return nextBit;
				
			} 
			
			nextBit = (currentByte >> (7- bitIndex)) & 1;
			
			bitIndex++;
			bitCount++;
			
			return nextBit;
		}
		
		
		/**
		 * Returns a long value representing the next numBits in the stream,
		 * most significant bit first.
		 */
		private long readBits(int numBits){
			
			if(numBits > 64){
				throw new IllegalArgumentException("Can not read more then 64 bit");
			}
			
			long value = 0;
			
			for(int i = 0; i < numBits; i++){
				// shift previous bits and append next one
				value = (value << 1) | this.readBit();
			}
			
			return value;
		}
		
		private void loadNextByte(){
			this.currentByte = nextByte;
			this.nextByte = data[bytePos++] & 0xFF;
			
			this.bitIndex = 0;
		}

		/**
		 * Decodes ue(v). For the bits 0 0 1 0 1 there are 2 leading zeros and the next two bits
		 * give 1, so the value is 3 + 1 = 4; a lone 1 bit gives 0.
		 */
		private int readExpGolomb() {
			// count leading zeros
			int zeros = 0;
			while (readBit() == 0)
				zeros++;
			
			// exp golomb decoding
			int expGolomb = 0; // initialize to 0
			if (zeros > 0){ 
				expGolomb = (int) ((1 << zeros) - 1 + this.readBits(zeros)); // (2^bits - 1) + following bits 
			}
			
			return expGolomb;
		}
	}
}
