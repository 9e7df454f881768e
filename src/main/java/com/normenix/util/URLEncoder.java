package com.normenix.util;

import java.io.UnsupportedEncodingException;

/**
 * URL encoding in the given encoding, or in UTF-8 where none is given.
 */
public class URLEncoder
{
	public static String encode(String text)
	{
		try
		{
			// Every JVM supports UTF-8, so this exception is not expected here.
			return encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String encode(String text, String encoding) throws UnsupportedEncodingException
	{
		// A space becomes '+', and a literal '+' becomes "%2B".
		return java.net.URLEncoder.encode(text, encoding);
	}
}
