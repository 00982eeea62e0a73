package com.quavadex.stream.codec;

/**
 * Thrown when an audio format is not supported or not valid.
 */

public class UnsupportedFormatException extends Exception {

    /**
     * Fixed message; the exception carries no detail of which format failed.
     */
    public UnsupportedFormatException() {
        super("Audio format is not valid");
    }
}
