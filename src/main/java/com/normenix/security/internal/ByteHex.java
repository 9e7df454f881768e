package com.normenix.security.internal;

/**
 * Converts a string of hex digits into the bytes it stands for.
 */
public final class ByteHex {
	public static byte[] convert (String hex) {
		// Two digits make one byte, and an odd last digit is dropped. "ff" parses to 255 and is
		// cast to -1.
		byte[] bytes = new byte[hex.length () / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt (hex.substring (2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
