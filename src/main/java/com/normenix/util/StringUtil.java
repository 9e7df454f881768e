package com.normenix.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * String helpers: replacing, splitting into and joining from arrays, lists and sets.
 * The default list separator is ';'. Splitting null gives no items, joining no items null.
 */
public class StringUtil
{
	public static final char SEPARATOR = ';';

	/** The placeholder that replace(text, value) fills in a message. */
	public static final String PLACEHOLDER = "{0}";

	public static boolean stateFlag;

	/**
	 * Two nulls count as equal.
	 */
	public static boolean equals(String s1, String s2)
	{
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public static boolean equalsIgnoreCase(String s1, String s2)
	{
		return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
	}

	/** Escapes backslashes, quotes and line breaks so that the text fits in a script string. */
	public static String escape(String text)
	{
		if (text == null)
			return null;
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				// For example, it's becomes it\'s. Other control characters such as a tab pass
				// unchanged.
				case '\\': case '\'': case '"': buf.append('\\').append(c); break;
				case '\n': buf.append("\\n"); break;
				case '\r': buf.append("\\r"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Null gives false, since the NullPointerException is caught. Surrounding blanks and a sign
	 * are allowed. "1.5" and values beyond the long range give false.
	 */
	public static boolean isNumber(String text)
	{
		try
		{
			Long.parseLong(text.trim());
			return true;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * Null throws the same exception as unparsable text, so callers catch one type.
	 */
	public static int toInt(String text) throws NumberFormatException
	{
		if (text == null)
			throw new NumberFormatException();
		return Integer.parseInt(text.trim());
	}

	public static String truncate(String text, int length)
	{
		// A negative length throws StringIndexOutOfBoundsException.
		return text == null || text.length() <= length ? text : text.substring(0, length);
	}

	/** Replaces the placeholder {0} in a message by the value. */
	public static String replace(String text, String value)
	{
		return replace(text, PLACEHOLDER, value);
	}

	/** Replaces every occurrence of <code>from</code> in the text by <code>to</code>. */
	public static String replace(String text, String from, String to)
	{
		// An empty from would match at every position without advancing, so the text comes back
		// unchanged.
		if (text == null || from == null || from.length() == 0)
			return text;
		if (to == null)
			to = "";
		StringBuffer buf = new StringBuffer(text.length());
		int start = 0;
		// The search resumes after each match, so matches never overlap and the inserted text is
		// not searched. replace("aaa", "aa", "b") gives "ba".
		for (int pos; (pos = text.indexOf(from, start)) != -1; start = pos + from.length())
			buf.append(text, start, pos).append(to);
		return buf.append(text.substring(start)).toString();
	}

	public static String[] makeArray(String text)
	{
		return makeArray(text, SEPARATOR);
	}

	public static String[] makeArray(String text, char separator)
	{
		return makeArray(text, String.valueOf(separator));
	}

	/** Splits the text at any of the separator characters; the items are trimmed, empty ones left out. */
	public static String[] makeArray(String text, String separators)
	{
		return (String[]) makeList(text, separators).toArray(new String[0]);
	}

	public static List makeList(String text)
	{
		return makeList(text, String.valueOf(SEPARATOR));
	}

	public static List makeList(String text, String separators)
	{
		List list = new ArrayList();
		if (text == null)
			return list;
		// Each character of separators splits, and a run of them counts as one. "a;; b ;" gives
		// [a, b].
		for (StringTokenizer st = new StringTokenizer(text, separators); st.hasMoreTokens();)
		{
			String item = st.nextToken().trim();
			if (item.length() > 0)
				list.add(item);
		}
		return list;
	}

	public static Set makeSet(String text, char separator)
	{
		return makeSet(text, String.valueOf(separator));
	}

	public static Set makeSet(String text, String separators)
	{
		// Duplicates are dropped, and items keep the order they were first seen in.
		return new LinkedHashSet(makeList(text, separators));
	}

	/** Splits the text into its lines, without the line ends. */
	public static String[] makeLines(String text)
	{
		// The limit -1 keeps trailing empty lines, so "a\n" gives ["a", ""]. "\r\n" comes first in
		// the pattern so it counts as one line end.
		return text == null ? new String[0] : text.split("\r\n|\r|\n", -1);
	}

	public static InputStream makeInputStream(String text)
	{
		try
		{
			// Chars above 0xFF become '?'. Null text throws NullPointerException.
			return new ByteArrayInputStream(text.getBytes("ISO-8859-1"));
		}
		catch (UnsupportedEncodingException e)
		{
			return new ByteArrayInputStream(text.getBytes());
		}
	}

	public static String makeString(String[] items)
	{
		return makeString(items, SEPARATOR);
	}

	public static String makeString(String[] items, char separator)
	{
		return makeString(items, String.valueOf(separator));
	}

	/** Joins the items; null where there are none. */
	public static String makeString(String[] items, String separator)
	{
		// A null item is joined as the text "null".
		if (items == null || items.length == 0)
			return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
				buf.append(separator);
			buf.append(items[i]);
		}
		return buf.toString();
	}

	public static String makeString(List items)
	{
		return makeString(items, SEPARATOR);
	}

	/** Joins the items; null where there are none. */
	public static String makeString(Collection items, char separator)
	{
		if (items == null || items.isEmpty())
			return null;
		StringBuffer buf = new StringBuffer();
		for (Iterator i = items.iterator(); i.hasNext();)
		{
			buf.append(i.next());
			if (i.hasNext())
				buf.append(separator);
		}
		return buf.toString();
	}

	public static String makeString(List items, char separator)
	{
		// The cast selects the Collection join. Without it, this call would select this method
		// again and recurse.
		return makeString((Collection) items, separator);
	}

	public static String makeString(Set items, char separator)
	{
		return makeString((Collection) items, separator);
	}

	/**
	 * Splits the text in two: the first part takes at most <code>maxBytes</code> bytes in
	 * the given encoding, the second the rest (null when all of it fits). With
	 * <code>atWord</code> the cut is made after the last space of the first part, where it has one.
	 */
	public static String[] splitUTF8(String text, int maxBytes, String encoding, boolean atWord)
	{
		if (text == null)
			return new String[] {null, null};
		int bytes = 0;
		int end = 0;
		for (; end < text.length(); end++)
		{
			int n;
			try
			{
				// The length is measured one char at a time, in the given encoding.
				n = text.substring(end, end + 1).getBytes(encoding).length;
			}
			catch (UnsupportedEncodingException e)
			{
				// An unknown encoding is measured as UTF-8.
				n = String.valueOf(text.charAt(end)).getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
			}
			// In UTF-8, "héllo" with maxBytes 3 takes h (1 byte) and é (2 bytes). The cut falls
			// before the first l, giving "hé" and "llo".
			if (bytes + n > maxBytes)
				break;
			bytes += n;
		}
		// Everything fits, so the second part is null.
		if (end == text.length())
			return new String[] {text, null};
		if (atWord)
		{
			// The cut goes after the space, which ends the first part. "ab cd" with maxBytes 4
			// gives "ab " and "cd". A space at index 0 is not used, as it would leave the first
			// part almost empty.
			int space = text.lastIndexOf(' ', end - 1);
			if (space > 0)
				end = space + 1;
		}
		return new String[] {text.substring(0, end), text.substring(end)};
	}
}
