package com.quavadex.stream.codec;

/**
 * Base class for audio formats created with a zero sample rate and no channels.
 */

public abstract class AudioFormatBase extends AudioFormat {
    /**
     * The fields in AudioFormat are final, so the stored rate and channel count here are always 0.
     */
    protected AudioFormatBase() {
        super(0, 0);
    }
}
