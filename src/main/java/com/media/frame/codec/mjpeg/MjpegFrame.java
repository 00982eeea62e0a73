/*
 * Validates a JPEG image held as a frame and reads its size. Construction rejects bytes without a
 * leading FF D8 or an FF D9 near the end, then takes height, width and the first component's
 * sampling byte from the first SOF0 or SOF2 segment. parseHeader walks segment by segment; if it
 * throws, scanHeaderFallback searches byte by byte instead. A width above 2048 or height above
 * 1536 is logged and both are reset to zero.
 */
package com.media.frame.codec.mjpeg;

import com.teldalio.common.util.ByteUtils;
import com.media.frame.codec.CodecFrame;
import com.media.frame.codec.CodecType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MjpegFrame extends CodecFrame {

    private static final Logger LOG = LoggerFactory.getLogger(MjpegFrame.class);

    private byte samplingInfo;
    private byte[] header = new byte[]{};

    public MjpegFrame() {
    }

    public MjpegFrame(final byte[] data, final long timestamp) throws JpegFormatException {
        this(data, -1, timestamp);
    }

    public MjpegFrame(final byte[] data, final int frameIndex, final long timestamp) throws JpegFormatException {
        super(data, frameIndex, timestamp);
        if (!ByteUtils.matchesAt(data, 0, new byte[]{(byte) 0xFF, (byte) 0xD8})) {
            throw new JpegFormatException("This is not a JPEG frame, starts with: " + Integer.toHexString(data[0]) + " " + Integer.toHexString(data[1]));
        }
        if (!hasEndMarker()) {
            if (data.length > 15) {
                throw new JpegFormatException("This is not a JPEG frame, ends with: " + ByteUtils.toHex(data, data.length - 15, 15));
            }
            throw new JpegFormatException("This is not a JPEG frame, ends with: " + ByteUtils.toHex(data));
        }
        parseHeader();
    }

    @Override
    public CodecType getCodec() {
        return CodecType.MJPEG;
    }

    /**
     * Quick check that finds an FFD9 end marker in the last 50 bytes, skipping
     * COM, APPn and 00/01 markers that may follow it.
     *
     * @return true if the end marker was found, false otherwise
     */
    private boolean hasEndMarker() {
        // Offsets 2 to max-1 test pairs from the final two bytes back to 49 bytes before the end;
        // data of 4 bytes or fewer skips the loop and fails.
        final int max = Math.min(50, data.length - 2);
        for (int offset = 2; offset < max; offset++) {
            if (data[data.length - offset] == (byte) 0xFF) {
                final byte nextByte = data[data.length - offset + 1];
                if (nextByte == (byte) 0xD9) {
                    return true;
                } else if (nextByte != (byte) 0xFE
                           && (nextByte < (byte) 0xE0 || nextByte > (byte) 0xEF)
                           && nextByte != (byte) 0x00
                           && nextByte != (byte) 0x01) {
                    // Any other byte after FF ends the search; as signed values E0 to EF are -32
                    // to -17, and only they fall inside that range check.
                    return false;
                }
            }
        }
        return false;
    }

    private void parseHeader() {
        boolean foundStart = false;
        try {
            // Starts after the two-byte FF D8; each segment must begin with FF, within the first
            // 1600 bytes.
            int cursor = 2;
            while (cursor < 1600 && !foundStart) {
                if (data[cursor] == (byte) 0xFF) {
                    switch (data[cursor + 1]) {
                        case (byte) 0xC2:
                        case (byte) 0xC0:
                            // After the marker come two length bytes and one precision byte, so
                            // height sits at offsets 5-6 and width at 7-8.
                            height = ByteUtils.toUnsignedShort(data[cursor + 5], data[cursor + 6]);
                            width = ByteUtils.toUnsignedShort(data[cursor + 7], data[cursor + 8]);
                            foundStart = true;
                            if (width < 0 || width > 2048 || height < 0 || height > 1536) {
                                LOG.warn("parsed incorrect width or height: " + width + "" + height + "\n" + ByteUtils.toHex(data, 0, 256));
                                width = height = 0;
                            }
                            // Offset 11 is the first component's sampling-factor byte, after the
                            // component count at 9 and its id at 10.
                            samplingInfo = data[cursor + 11];
                    }
                    final int atomLength = ByteUtils.toUnsignedShort(data[cursor + 2], data[cursor + 3]);
                    if (atomLength <= 0) {
                        throw new JpegFormatException("an atom length cannot be negative");
                    }
                    // The length counts its own two bytes but not the marker, so FF E0 00 10 at
                    // cursor 2 moves cursor to 20.
                    cursor += 2 + atomLength;
                } else {
                    throw new JpegFormatException("unexpected byte in header");
                }
            }
        } catch (final Exception e) {
            // Any failure, including reads past the end of short data, lands here; a loop ending
            // at 1600 without an SOF instead leaves width and height at zero.
            LOG.warn("error while scanning header with new method", e);
            scanHeaderFallback();
        }
    }

    private void scanHeaderFallback() {
        byte b, prevB;
        int i;

        i = 2;
        prevB = data[i++];
        while (i <= 1600) {
            // Pairing each byte with the previous one finds FF C0 or FF C2 at any position.
            b = data[i++];
            if (prevB == (byte) 0xFF) {
                if (b == (byte) 0xC2 || b == (byte) 0xC0) {
                    // i now points 5 bytes past FF, the same offsets parseHeader uses;
                    // samplingInfo is not set here.
                    i += 3;
                    height = ByteUtils.toUnsignedShort(data[i++], data[i++]);
                    width = ByteUtils.toUnsignedShort(data[i++], data[i]);
                    if (width < 0 || width > 2048 || height < 0 || height > 1536) {
                        LOG.warn("parsed incorrect width or height: " + width + "" + height + "\n" + ByteUtils.toHex(data, 0, 256));
                        width = height = 0;
                    }
                    return;
                } else if (b == (byte) 0xC4) {
                    // Reaching FF C4 first ends the scan with no size read.
                    return;
                }
            }
            prevB = b;
        }
    }
}
