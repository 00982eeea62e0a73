package com.teldalio.common.util;

/**
 * Byte helpers for the stream parsers. Multi-byte values are big-endian (network order).
 */
public class ByteUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * True when data holds every byte of pattern starting at offset. An empty pattern always
	 * matches.
	 */
	public static boolean matchesAt(byte[] data, int offset, byte[] pattern) {
		if (offset < 0 || offset + pattern.length > data.length) {
			return false;
		}
		for (int i = 0; i < pattern.length; i++) {
			if (data[offset + i] != pattern[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hex dump of length bytes from offset, two digits per byte separated by spaces. It stops at
	 * the end of data, so a shorter array gives a shorter dump.
	 */
	public static String toHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		int end = Math.min(data.length, offset + length);
		for (int i = offset; i < end; i++) {
			if (i > offset) {
				sb.append(' ');
			}
			sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]).append(HEX_DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String toHex(byte[] data) {
		return toHex(data, 0, data.length);
	}

	/**
	 * Unsigned 16-bit value of a high and a low byte, 0 to 65535.
	 */
	public static int toUnsignedShort(byte high, byte low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	public static int readUnsignedShort(byte[] data, int offset) {
		return toUnsignedShort(data[offset], data[offset + 1]);
	}

	/**
	 * Signed 32-bit value of the four bytes at offset.
	 */
	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	/**
	 * Value of all bytes of data, first byte most significant; more than four bytes keep only
	 * the last four.
	 */
	public static int toInt(byte[] data) {
		int value = 0;
		for (byte b : data) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
