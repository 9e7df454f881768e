/*
 * Replaces most of the part before '@' in an address whose last '.' follows the '@' and ends in a
 * 2- or 3-character suffix; null and every other input come back unchanged.
 */
package com.normenix.util;

public class MaskingUtil {
	
	public static String maskEmail(String address) {
		if (address != null) {
			int atIndex = address.indexOf('@');
			if (atIndex != -1) {
				int dotIndex = address.lastIndexOf('.');
				if (dotIndex > atIndex) {
					int domainLastNameLength = address.length() - 1 - dotIndex;
					if (domainLastNameLength == 3 || domainLastNameLength == 2) {
						if (atIndex > 1) {
							address = "" + address.charAt(0) + decode("") + address.substring(atIndex);
						} else if (atIndex == 1) {
							address = decode("") + address.substring(atIndex);
						}
					}
				}
			}
		}
		return address;
	}
	
	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String enc_string) {
		char c[] = enc_string.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 18;
					break;
				case 1:
					key = 111;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 24;
					break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c);
	}
}
