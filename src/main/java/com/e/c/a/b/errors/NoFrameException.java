package com.e.c.a.b.errors;

/**
 * Thrown when a frame is requested but none is available yet.
 */
public class NoFrameException extends Exception {
}
