/*
 * Empty class that audio formats extend; it declares no members.
 */
package com.quavadex.stream;

public class StreamHelper {
}
