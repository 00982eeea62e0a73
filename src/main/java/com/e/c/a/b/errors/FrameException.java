/*
 * Checked exception whose only state is the message given to its constructor.
 */
package com.e.c.a.b.errors;

public class FrameException extends Exception {
    public FrameException(String message) {
        super(message);
    }
}
