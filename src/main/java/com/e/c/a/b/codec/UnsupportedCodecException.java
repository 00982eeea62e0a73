package com.e.c.a.b.codec;

/**
 * Represents an exception produced when the type of codec/decoder associated
 * with a {@link com.e.c.a.b.codec.VideoDecoder} is not supported.
 *
 * @see com.e.c.a.b.codec.VideoDecoder
 */
public class UnsupportedCodecException extends Exception {

}
