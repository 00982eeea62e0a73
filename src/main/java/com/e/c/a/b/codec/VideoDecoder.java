package com.e.c.a.b.codec;

import android.view.Surface;

import com.media.frame.codec.CodecFrame;
import com.media.frame.MediaFrame;
import com.media.frame.codec.h264.H264Frame;
import com.media.frame.codec.mjpeg.MjpegFrame;
import com.media.player.engine.video.codec.h264.H264Decoder;
import com.media.stream.player.core.codec.mjpeg.SurfaceRenderer;

import java.io.IOException;

/**
 * An object that processes video codec data.
 *
 * @param <E> the type of {@link CodecFrame} associated
 * @see CodecFrame
 */
public abstract class VideoDecoder<E extends CodecFrame> {
    
    /**
     * setSize only assigns these fields.
     */
    protected int width;
    protected int height;
    
    /**
     * Creates a new {@link VideoDecoder}.
     *
     * @param codec   the codec
     * @param width   the expected video width
     * @param height  the expected video height
     * @param surface the {@link Surface} to bind the decoder to
     * @return the {@link VideoDecoder}
     * @throws UnsupportedCodecException thrown if encoding and or the specified format is not
     *                                   supported
     * @throws IOException               exception thrown if decoder could not be
     *                                   initialized/bound to {@link Surface}
     */
    public static VideoDecoder create(final Codec codec, final int width, final int height, final Surface surface)
            throws UnsupportedCodecException, IOException {
        // MPEG4 and UNKNOWN have no implementation here and throw UnsupportedCodecException. The
        // MJPEG renderer gets black as its background colour.
        VideoDecoder decoder;
        
        switch (codec) {
            case MJPEG:
                decoder = new SurfaceRenderer(surface, android.graphics.Color.BLACK, width, height);
                break;
            
            case H264:
                decoder = new H264Decoder(surface, width, height);
                break;
            
            default:
                throw new UnsupportedCodecException();
        }
        
        return decoder;
    }
    
    /**
     * Allocates the necessary buffers and/or rendering surfaces to decode video data.
     */
    public abstract void start();
    
    /**
     * Decodes and renders the desired video codec data. If initialization has not been performed
     * with
     * {@link #start()}, a renderer will fail or throw an exception.
     *
     * @param data the encoded frame data
     * @return an undetermined value
     */
    public abstract int decode(final byte[] data);
    
    /**
     * Sets the expected size of the video frame.
     *
     * @param width  the expected video width
     * @param height the expected video height
     */
    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * Releases or stops the decoder and cleans up any resources/buffers that have been allocated.
     */
    public abstract void stop();
    
    /**
     * Defines a collection of codecs/formats that a decoder should be able to handle/decipher.
     *
     * @see VideoDecoder
     */
    public enum Codec {
        /**
         * fromFrame never returns MPEG4; any frame that is neither MJPEG nor H.264 maps to
         * UNKNOWN.
         */
        H264,
        MJPEG,
        MPEG4,
        UNKNOWN;
        
        /**
         * Gets the codec associated with a {@link MediaFrame}.
         *
         * @param frame the frame
         * @return the codec associated
         */
        public static Codec fromFrame(MediaFrame frame) {
            return frame instanceof MjpegFrame ? Codec.MJPEG : frame instanceof H264Frame
                    ? Codec.H264 : Codec.UNKNOWN;
        }
        
    }
}
