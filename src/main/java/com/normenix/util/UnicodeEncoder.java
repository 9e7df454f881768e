package com.normenix.util;

public class UnicodeEncoder 
{
	private static StringBuffer surrogateBuffer = new StringBuffer (2);

	// Used for identification of surrogates
	private static final char HIGH_SURROGATE_START = '\uD800';
	private static final char HIGH_SURROGATE_END = '\uDBFF';
	private static final char LOW_SURROGATE_START = '\uDC00';
	private static final char LOW_SURROGATE_END = '\uDFFF';

	/*
  Used for calculating the (32-bit) Unicode codepoint value of surrogate pairs.

  Every UTF-16 surrogate pair can be converted to a 32 bit Unicode encoding using
  the following algorithm:
   unicode = ((high - 0xD800) << 10) + (low - 0xDC00) + SURROGATE_OFFSET
  where
   high is the high surrogate (0xD800 - 0xDBFF)
   low is the low surrogate (0xDC00 - 0xDFFF)
	 */
	private static final int SURROGATE_OFFSET = 0x10000;

	public static synchronized String encode (String asciiData) 
	{
		UnicodeEncoder.surrogateBuffer.setLength (0);
		StringBuffer unicode = new StringBuffer ();
		int unicodeValue;
		char asciiChars [] = asciiData.toCharArray ();
		for (int i = 0; i < asciiChars.length; i ++) 
		{
			// Evaluate whether the current character is an ASCII character
			if (asciiChars [i] <= 0x7F) 
			{
				unicode.append (asciiChars [i]);
				continue;
			} 
			else 
			{
				// Placeholder until the code point of this character is known
				unicodeValue = Integer.MIN_VALUE;
			}

			// Surrogates are collected until a pair is complete, any other character is its own code point
			if (UnicodeEncoder.isLowSurrogate(asciiChars [i]) || UnicodeEncoder.isHighSurrogate (asciiChars [i]))
				UnicodeEncoder.surrogateBuffer.append (asciiChars [i]);
			else
				unicodeValue = asciiChars [i];

			if (UnicodeEncoder.surrogateBuffer.length () > 1) 
			{
				// Remove all - usally 2 - characters
				unicodeValue =  UnicodeEncoder.toCodePoint(UnicodeEncoder.surrogateBuffer.charAt(0),UnicodeEncoder.surrogateBuffer.charAt(1));
				UnicodeEncoder.surrogateBuffer.setLength (0);
			}

			// Check whether we currently are not processing an Unicode surrogate pair.
			// Only if it is alright to process, we process this character.
			if (UnicodeEncoder.surrogateBuffer.length () == 0) 
			{
				unicode.append (UnicodeEncoder.encode (unicodeValue));
			}
		} // Processing the whole buffer

		return unicode.toString ();
	} 

	public static String encode (int codepoint) 
	{
		// Build the \\uXXXX escape for the code point
		StringBuffer additional = new StringBuffer (10);
		additional.append (Integer.toHexString (codepoint));

		while (additional.length () < 4) 
		{
			additional.insert (0, '0');
		}
		additional.insert (0, 'u').insert (0, '\\');
		return additional.toString ();
	}

	/**
	 * Decide whether this is a high (first) UTF surrogate character or not.
	 * @param ch The character to be examined
	 * @return true if this is a UTF 16 high (first) surrogate
	 * 
	 */
	private static boolean isHighSurrogate (char ch) {
		return ((ch >= HIGH_SURROGATE_START) && (ch <= HIGH_SURROGATE_END));
	} 

	/**
	 * Decide whether this is a low (second) UTF surrogate character or not.
	 * @param ch The character to be examined
	 * @return true if this is an UTF 16 low (second) surrogate character
	 * 
	 */
	private static boolean isLowSurrogate (char ch) 
	{
		return ((ch >= LOW_SURROGATE_START) && (ch <= LOW_SURROGATE_END));
	} 

	/**
	 * Return the UCS-4 value of the specified UTF-16 surrogate pair.
	 * @param hi The UTF-16 high surrogate character
	 * @param low The UTF-16 low surrogate character
	 * 
	 * 
	 */
	private static int toCodePoint (char hi, char low) 
	{
		return ((hi - HIGH_SURROGATE_START) << 10) + (low - LOW_SURROGATE_START) + SURROGATE_OFFSET;
	}
}
