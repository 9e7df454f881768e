/*
 * Loads the language list once at class load into an OrderedProperties, trying a second resource
 * when the first raises MissingResourceException. Names and values are copied into parallel arrays
 * and wrapped in a Field. Empty properties or any other exception leave languages null. getSize
 * never reports less than 1, so Label can size its map from it.
 */
package com.normenix.util;

import java.util.Enumeration;
import java.util.MissingResourceException;

public class Language {
	private static Field languages = null;
	
	static {
		try {
			OrderedProperties languageProperties = new OrderedProperties();
			try {
				languageProperties.load(decode(""), Env.getCharset());				
			} catch (MissingResourceException mre) {
				languageProperties.load(decode(""), Env.getCharset());
			}	
			
			String[] langNames = null;
			String[] langValues = null;
			// With no entries, no Field is created and getList() returns null.
			if (!languageProperties.isEmpty()) {
				int size = languageProperties.size();
				langNames = new String[size];
				langValues = new String[size];
				Enumeration propertyNames = languageProperties.propertyNames();
				// Arrays are sized from size(), and i advances once per enumerated name, so names
				// and values stay index-aligned in enumeration order.
				for (int i = 0; propertyNames.hasMoreElements(); ++i) {
					String langName = (String) propertyNames.nextElement();
					langNames[i] = langName;
					langValues[i] = languageProperties.getProperty(langName);
				}
				languages = new Field(null, langNames, langValues);
			}
		} catch (Exception ex) {}
	}
	
	public static int getSize() {
		// Returns 1 when there is no list, matching the single default Label that Label always
		// registers.
		return (languages == null || languages.isEmpty()) ? 1 : languages.getValue().length;
	}
	
	public static Field getList() {
		return languages;
	}
	
	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String enc_string) {
		char c[] = enc_string.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 101;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 32;
					break;
				case 3:
					key = 88;
					break;
				default:
					key = 122;
					break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c);
	}
}
