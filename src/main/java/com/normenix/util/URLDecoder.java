package com.normenix.util;

import java.io.UnsupportedEncodingException;

/**
 * URL decoding in the given encoding, or in UTF-8 where none is given.
 */
public class URLDecoder
{
	public static String decode(String text)
	{
		try
		{
			// Every JVM supports UTF-8, so this exception is not expected here.
			return decode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String text, String encoding) throws UnsupportedEncodingException
	{
		// '+' decodes to a space. A malformed % escape throws IllegalArgumentException.
		return java.net.URLDecoder.decode(text, encoding);
	}
}
