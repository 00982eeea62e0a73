/*
 * Checked exception for stream failures. Each constructor takes an ErrorCode naming the kind of
 * failure, and two of them also take the IOException or EOFException behind it.
 */
package com.quavadex.error;

import java.io.EOFException;
import java.io.IOException;

public class StreamException extends Exception {

    public StreamException(ErrorCode errorCode) {
        super();
    }

    public StreamException(ErrorCode errorCode, IOException e) {

    }

    public StreamException(ErrorCode errorCode, EOFException e) {

    }

    /**
     * Categories of stream failure that are passed to the constructors.
     */
    public enum ErrorCode {
        UNAUTHORIZED,
        NOT_OK,
        UNAVAILABLE,
        READ_ERROR,
        UNEXPECTED_RETURN,
        INVALID_URL,
        UNSUPPORTED,
        NO_AUDIO_AVAILABLE,
        NO_SUPPORTED_AUDIO_FORMAT,
        ERROR_RETURN,
        MEMORY_ERROR,
        INVALID_VALUE,
        NO_METASTREAM,
        LOW_BANDWIDTH_ERROR
    }
}
