/*
 * Carries a frame's width and height through the inherited dimensions type.
 */
package com.media.stream.player.core.codec.mjpeg;

import com.e.c.a.b.codec.Dimensions;

public class FrameSize extends Dimensions {
	public FrameSize(int width, int height) {
		super(width, height);
	}

}
