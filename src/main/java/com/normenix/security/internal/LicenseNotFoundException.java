package com.normenix.security.internal;

/**
 * This exception is thrown when the license file is not present.
 */

public class LicenseNotFoundException extends Exception {
	private final static String EMPTY = "";

	public LicenseNotFoundException (String msg) {
		super (msg);
	}

	public LicenseNotFoundException () {
		super (xorDecode (EMPTY));
	}

	// Decodes a string by XOR-ing each character with a rotating five-value key.
	private static String xorDecode (String cipherText) {
		final int key = 5;
		final char chars[] = cipherText.toCharArray();
		final int length = chars.length;

		int code = 0;
		do {
			char dum = chars[code];
			switch (code % key) {
				case 0 : dum ^= ']'; break;
				case 1 : dum ^= '['; break;
				case 2 : dum ^= 'U'; break;
				case 3 : dum ^= '\006'; break;
				default : dum ^= '}';
			}
			chars[code] = dum;
			code++;
		} while (code < length);

		return new String (chars);
	}
}
