package com.normenix.bean;

import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The links between issues: how many linked issues are shown, how many of a linked issue's
 * first fields describe it, and the sorted collections that hold the links.
 */
public class Crosslink
{
	/** Linked issues shown at most. */
	public static final int ROWS = 10;

	/** Fields that describe a linked issue: its first five. */
	public static final int COLS = 5;

	/**
	 * Natural ordering: keys must be non-null and comparable with one another.
	 */
	public static SortedMap createSortedMap()
	{
		return new TreeMap();
	}

	/**
	 * Natural ordering: elements must be non-null and comparable with one another.
	 */
	public static SortedSet createSortedSet()
	{
		return new TreeSet();
	}
}
