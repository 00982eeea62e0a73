package com.quavadex.error;

import java.io.IOException;

/**
 * An IOException subtype, so it passes through any catch of IOException.
 */
public class StreamIoException extends IOException {
    /**
     * Wraps the given throwable as the cause of this exception.
     *
     * @param e a throwable that has caused this exception to be thrown
     */
    public StreamIoException(Throwable e) {
        super(e);
    }

    public StreamIoException(String message) {
        super(message);
    }

    public StreamIoException() {

    }
}
