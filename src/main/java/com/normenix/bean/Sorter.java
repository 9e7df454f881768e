package com.normenix.bean;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts issues by a field, ascending or descending: numbers by value, other values as text,
 * issues without a value last. The sort is stable, so that a sort by a second field stays
 * within equal values of the first.
 */
public class Sorter
{
	private static final char ASC = 'A';
	private static final char DESC = 'D';

	public static void sort(Issue[] issues, final String field, final boolean desc)
	{
		if (issues == null)
			return;
		Arrays.sort(issues, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				String v1 = ((Issue) o1).get(field);
				String v2 = ((Issue) o2).get(field);
				if (v1 == null || v2 == null)
					return v1 == null ? (v2 == null ? 0 : 1) : -1;
				int c = compareValues(v1, v2);
				return desc ? -c : c;
			}
		});
	}

	private static int compareValues(String v1, String v2)
	{
		try
		{
			// Numbers only where both values parse; "9" comes before "10", but "10" and "a"
			// compare as text, ignoring case.
			return Double.compare(Double.parseDouble(v1.trim()), Double.parseDouble(v2.trim()));
		}
		catch (NumberFormatException e)
		{
			return v1.compareToIgnoreCase(v2);
		}
	}

	public static void reverse(Issue[] issues)
	{
		for (int i = 0, j = issues.length - 1; i < j; i++, j--)
		{
			Issue issue = issues[i];
			issues[i] = issues[j];
			issues[j] = issue;
		}
	}

	public static char getDescAsChar(boolean desc)
	{
		return desc ? DESC : ASC;
	}

	public static String getDescAsString(boolean desc)
	{
		return String.valueOf(getDescAsChar(desc));
	}

	public static boolean getDescAsBoolean(String order)
	{
		// Only the first letter counts, in any case: "d" or "Desc" mean descending; null or empty
		// mean ascending.
		return order != null && order.length() > 0 && Character.toUpperCase(order.charAt(0)) == DESC;
	}
}
