package com.normenix.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes a URI parameter: as URL encoding, but a space is %20, not '+'.
 * An unknown or missing encoding falls back to UTF-8.
 */
public class URIParameterEncoder
{
	public static String encode(String text, String encoding)
	{
		// The encoder writes a space as '+' and a literal '+' as "%2B". Replacing '+' afterwards
		// therefore touches only spaces.
		return StringUtil.replace(java.net.URLEncoder.encode(text, charset(encoding)), "+", "%20");
	}

	public static String decode(String text, String encoding)
	{
		// '+' becomes "%2B" first so it decodes as a plus, not a space. "a+b%20c" gives "a+b c".
		return java.net.URLDecoder.decode(StringUtil.replace(text, "+", "%2B"), charset(encoding));
	}

	private static Charset charset(String encoding)
	{
		try
		{
			// Null, illegal and unsupported names all fall back to UTF-8.
			return Charset.forName(encoding);
		}
		catch (RuntimeException e)
		{
			return StandardCharsets.UTF_8;
		}
	}
}
