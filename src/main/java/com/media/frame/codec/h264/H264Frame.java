/*
 * Wraps H.264 bytes as a CodecFrame whose NAL unit type is parsed once at construction and whose
 * key-frame flag comes from the caller, defaulting to false.
 */
package com.media.frame.codec.h264;

import com.media.frame.codec.CodecFrame;
import com.media.frame.codec.CodecType;

import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unused")
public class H264Frame extends CodecFrame {

    public static enum NalUnitType {
        NON_IDR_SLICE(1),
        IDR_SLICE(5),
        SEI(6),
        SPS(7),
        PPS(8),
        AUD(9);

        private static final Map<Integer, NalUnitType> BY_CODE;

        static {
            BY_CODE = new TreeMap<Integer, NalUnitType>();
            for (final NalUnitType type : values()) {
                BY_CODE.put(type.code, type);
            }
        }

        /**
         * Returns null for any code outside the six listed, such as 2, 3 or 4.
         */
        public static NalUnitType fromCode(final int nalUnit) {
            return BY_CODE.containsKey(nalUnit) ? BY_CODE.get(nalUnit) : null;
        }

        private int code;

        NalUnitType(final int code) {
            this.code = code;
        }
    }

    public static NalUnitType parseNalUnitType(final byte[] data) {
        // nal_unit_type is the low five bits of the byte at index 3 when the data starts with a 00
        // 00 01 start code, e.g. 0x65 & 0x1F = 5, IDR_SLICE; three bytes or fewer give null.
        return data.length > 3 ? NalUnitType.fromCode(data[3] & 0x1F) : null;
    }

    /**
     * This initializer runs after super(...) has stored data, so it reads the constructor's array;
     * a null array throws here.
     */
    private NalUnitType nalUnit = parseNalUnitType(data);
    private boolean keyFrame;

    public H264Frame(final byte[] data, final int height, final int width, final int index, final long timestamp) {
        this(data, height, width, index, timestamp, false);
    }

    public H264Frame(final byte[] data, final int height, final int width, final int index, final long timestamp, final boolean keyFrame) {
        super(data, index, timestamp);
        this.keyFrame = keyFrame;
        this.width = height;
        this.height = width;
    }

    @Override
    public CodecType getCodec() {
        return CodecType.H264;
    }

    public NalUnitType getNalUnit() {
        return nalUnit;
    }
}
