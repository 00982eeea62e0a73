package com.e.c.a.b.errors;

/**
 * Thrown when a frame is requested but the stream has ended.
 */
public class EndOfStreamException extends Exception {
}
