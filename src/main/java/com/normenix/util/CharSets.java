package com.normenix.util;

/**
 * Defines charset name constants and byte order marks.
 *
 *
 */
public interface CharSets {

	String ISO_8859_1 = "";
	String UTF_8 = "";
	String UTF_16LE = "";

	byte[] BOM_16LE =
		new byte[] {
			(byte) 0xFF,
			(byte) 0xFE //Little-endian, UTF-16 Unicode data
	};
}
