package com.media.common.util;

import android.util.Base64;

/**
 * Decodes base64 part bodies.
 */
public class Base642 {

	public static byte[] decode(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
