package com.e.c.a.b.codec;

import com.media.frame.codec.CodecFrame;
import com.media.frame.codec.CodecType;
import com.media.frame.codec.h264.H264Frame;
import com.media.frame.codec.h264.H264Frame.NalUnitType;

import java.util.Arrays;

/**
 * Represents an optimized frame/packet of video.
 * <p>
 * Frames of this type are simple and highly efficient transport vehicles for video between the
 * networking thread and the renderer
 */
public class EfficientVideoFrame extends CodecFrame {
    
    private NalUnitType sliceType;
    private byte[] data2;
    /**
     * Held apart from the superclass timestamp; the renderer paces by getTimestamp2().
     */
    private long timestamp2;
    
    private CodecType type = CodecType
            .UNKNOWN;
    
    
    /**
     * Creates a new optimized frame from a {@link CodecFrame}.
     *
     * @param frame the frame
     */
    public EfficientVideoFrame(CodecFrame frame) {
        // Non-H.264 frames get a null slice type, so the renderer decodes them without queuing
        // them for pacing.
        NalUnitType nal = (frame instanceof H264Frame ? ((H264Frame) frame).getNalUnit() : null);
        this.type = frame.getCodec();
        this.sliceType = nal;
        this.timestamp2 = frame.getTimestamp();
        this.data2 = frame.getData();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getData() {
        return this.data2;
    }
    
    /**
     * Always reports {@link CodecType#UNKNOWN}.
     */
    @Override
    public CodecType getCodec() {
        return CodecType.UNKNOWN;
    }
    
    /**
     * Gets the timestamp of the frame.
     *
     * @return the timestamp
     */
    public long getTimestamp2() {
        return timestamp2;
    }
    
    /**
     * Gets the slice type for this frame.
     *
     * @return the slice type
     */
    public NalUnitType getSliceType() {
        return sliceType;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("EfficientVideoFrame{");
        // Prints the full payload, which can be large for video frames.
        builder.append("data=").append(Arrays.toString(data2));
        builder.append(", type=").append(sliceType);
        builder.append(", timestamp=").append(timestamp2);
        builder.append('}');
        return builder.toString();
    }
}
