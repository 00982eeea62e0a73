package com.media.player.engine.video.codec.h264.parser;

import java.io.IOException;

/**
 * Reads the picture size from an H.264 sequence parameter set (ITU-T H.264, 7.3.2.1.1). The input
 * is the NAL unit behind a three-byte start code, so the NAL header is at byte 3 and the SPS
 * payload starts at byte 4. Emulation prevention bytes (00 00 03) are skipped.
 */
public class SpsReader {

    private final byte[] data;
    private int bytePos;
    private int bitPos;
    private int zeroCount;
    private int width;
    private int height;

    public SpsReader(byte[] startcodeNal) throws IOException {
        this.data = startcodeNal;
        this.bytePos = 4;
        parse();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void parse() throws IOException {
        int profileIdc = readBits(8);
        readBits(8); // constraint flags and reserved bits
        readBits(8); // level_idc
        readUe(); // seq_parameter_set_id

        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
                || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
                || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134
                || profileIdc == 135) {
            chromaFormatIdc = readUe();
            if (chromaFormatIdc == 3) {
                separateColourPlane = readBits(1) == 1;
            }
            readUe(); // bit_depth_luma_minus8
            readUe(); // bit_depth_chroma_minus8
            readBits(1); // qpprime_y_zero_transform_bypass_flag
            if (readBits(1) == 1) { // seq_scaling_matrix_present_flag
                int lists = chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    if (readBits(1) == 1) {
                        skipScalingList(i < 6 ? 16 : 64);
                    }
                }
            }
        }

        readUe(); // log2_max_frame_num_minus4
        int picOrderCntType = readUe();
        if (picOrderCntType == 0) {
            readUe(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            readBits(1); // delta_pic_order_always_zero_flag
            readSe(); // offset_for_non_ref_pic
            readSe(); // offset_for_top_to_bottom_field
            int cycle = readUe();
            for (int i = 0; i < cycle; i++) {
                readSe(); // offset_for_ref_frame
            }
        }
        readUe(); // max_num_ref_frames
        readBits(1); // gaps_in_frame_num_value_allowed_flag
        int widthInMbs = readUe() + 1;
        int heightInMapUnits = readUe() + 1;
        int frameMbsOnly = readBits(1);
        if (frameMbsOnly == 0) {
            readBits(1); // mb_adaptive_frame_field_flag
        }
        readBits(1); // direct_8x8_inference_flag

        int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
        if (readBits(1) == 1) { // frame_cropping_flag
            cropLeft = readUe();
            cropRight = readUe();
            cropTop = readUe();
            cropBottom = readUe();
        }

        // Crop offsets count chroma samples: two luma samples per unit in each subsampled
        // direction, and two lines per unit vertically for field coding.
        int cropUnitX = 1;
        int cropUnitY = 2 - frameMbsOnly;
        if (chromaFormatIdc != 0 && !separateColourPlane) {
            cropUnitX = chromaFormatIdc == 3 ? 1 : 2;
            cropUnitY *= chromaFormatIdc == 1 ? 2 : 1;
        }
        width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
        height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
    }

    private void skipScalingList(int size) throws IOException {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                nextScale = (lastScale + readSe() + 256) % 256;
            }
            lastScale = nextScale == 0 ? lastScale : nextScale;
        }
    }

    private int readBit() throws IOException {
        if (bytePos >= data.length) {
            throw new IOException("SPS ended after " + bytePos + " bytes");
        }
        if (bitPos == 0 && zeroCount >= 2 && data[bytePos] == 3) {
            // emulation prevention byte
            bytePos++;
            zeroCount = 0;
            if (bytePos >= data.length) {
                throw new IOException("SPS ended after " + bytePos + " bytes");
            }
        }
        int bit = (data[bytePos] >> (7 - bitPos)) & 1;
        bitPos++;
        if (bitPos == 8) {
            zeroCount = data[bytePos] == 0 ? zeroCount + 1 : 0;
            bitPos = 0;
            bytePos++;
        }
        return bit;
    }

    private int readBits(int count) throws IOException {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 1) | readBit();
        }
        return value;
    }

    /**
     * Unsigned Exp-Golomb code.
     */
    private int readUe() throws IOException {
        int leadingZeros = 0;
        while (readBit() == 0) {
            leadingZeros++;
            if (leadingZeros > 31) {
                throw new IOException("invalid Exp-Golomb code in SPS");
            }
        }
        return (int) ((1L << leadingZeros) - 1 + readBits(leadingZeros));
    }

    /**
     * Signed Exp-Golomb code: 1, 2, 3, 4 map to 1, -1, 2, -2.
     */
    private int readSe() throws IOException {
        int code = readUe();
        return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
    }
}
