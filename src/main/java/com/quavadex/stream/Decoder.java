package com.quavadex.stream;

import com.quavadex.stream.codec.UnsupportedFormatException;

import java.util.List;

public interface Decoder {
    /**
     * Release resources allocated for this decoder
     */
    void release();

    /**
     * Prepare the decoder for decoding
     */
    void start() throws UnsupportedFormatException;

    /**
     * Decodes one input buffer; the result may hold zero or more output frames.
     */
    List<byte[]> decode(byte[] bytes) throws UnsupportedFormatException;

    /**
     * Lifecycle state of a decoder
     */
    enum DecoderState {
        Off,
        Ready,
        Error
    }

    /**
     * Reports the lifecycle state listed above.
     */
    DecoderState getState();

    void flush();
}
