/*
 * Decodes each JPEG body into a bitmap and draws it, scaled to keep its aspect ratio and centred,
 * onto a surface it locks for each frame. The constructor stores the surface size in the inherited
 * width and height, and computeDrawRect reads them to place the image. Every call to decode fills
 * the canvas with the background colour first, so any area the image doesn't cover shows that
 * colour. stop releases the surface, and start does nothing.
 */
package com.media.stream.player.core.codec.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;

import com.zenvalin.logging.Logger;
import com.media.frame.codec.mjpeg.MjpegFrame;
import com.e.c.a.b.codec.VideoDecoder;

import java.io.ByteArrayInputStream;

/**
 * Draws each JPEG onto the surface. Returns 0 when a frame was posted and -1 when no canvas could
 * be locked or the JPEG could not be decoded.
 */
public class SurfaceRenderer extends VideoDecoder<MjpegFrame> {

	private static final String TAG = Logger.tagOf(SurfaceRenderer.class);

	private final Surface surface;
	private final int backgroundColor;
	private final int width2;
	private final int height2;

	public SurfaceRenderer(Surface surface, int backgroundColor, int width,
			int height) {
		this.surface = surface;
		this.backgroundColor = backgroundColor;
		this.width2 = width;
		this.height2 = height;

		// These inherited fields are the ones computeDrawRect reads, so the draw area follows the
		// size given here.
		this.width = width2;
		this.height = height2;
	}

	@Override
	public void stop() {
		// The surface is released only on API level 14 and later; on older levels stop leaves it
		// alone.
		if (Build.VERSION.SDK_INT >= 14) {
			surface.release();
		}
	}

	@Override
	public void start() {
	}

	// fits the source aspect ratio into the surface, centred
	private Rect computeDrawRect(int sourceWidth, int sourceHeight) {
		Rect rect = new Rect();

		// Example: a 640x480 source on a 1000x500 surface gives ratio 1.333, newW 1000 and newH
		// 750. That is taller than 500, so newH becomes 500 and newW 666. Then left is 167 and top
		// is 0, and the padded rect is (162, 0, 838, 500).
		float ratio = (float) sourceWidth / (float) (sourceHeight);
		int newW = width;
		int newH = (int) (newW / ratio);
		if (newH > height) {
			newH = height;
			newW = (int) (newH * ratio);
		}
		int left = (width / 2) - (newW / 2);
		int top = (height / 2) - (newH / 2);

		final int PADDING = 5;
		rect.set(left - PADDING, top, left + newW + PADDING, top + newH);

		return rect;
	}

	@Override
	public int decode(byte[] jpegData) {
		Canvas c = null;
		ByteArrayInputStream in = new ByteArrayInputStream(jpegData);
		// The bitmap is decoded before any canvas is locked, so a bad JPEG returns -1 without
		// touching the surface.
		Bitmap sourceBmp = BitmapFactory.decodeStream(in);
		if (sourceBmp == null) {
			Logger.error(TAG, "decode: Bitmap could not be decoded!");
			return -1;
		}

		// An invalid surface leaves c null, and the call then logs and returns -1.
		if (surface.isValid()) {
			c = surface.lockCanvas(null);
		}

		Rect srcRect = new Rect();
		srcRect.set(0, 0, sourceBmp.getWidth(), sourceBmp.getHeight());
		Rect rect = computeDrawRect(sourceBmp.getWidth(), sourceBmp.getHeight());

		if (c != null) {
			c.drawColor(backgroundColor);
			// A null source rect draws the whole bitmap, scaled into the computed rect.
			c.drawBitmap(sourceBmp, null, rect, null);
			surface.unlockCanvasAndPost(c);
			return 0;
		} else {
			Logger.error(TAG, "decode: Canvas was null!");
			return -1;
		}
	}
}
