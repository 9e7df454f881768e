/*
 * Copies maps and collections so that nested String arrays, Field objects, sets, lists and maps
 * get fresh containers, recursing through clone for each nested container. It also offers
 * null-tolerant equality and any-overlap tests. The copy turns shallow as soon as a String or an
 * unrecognised element type is met: the whole source is then copied by reference and the loop
 * stops.
 */
package com.normenix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 <p><b>Subject</b>: Utility class to operate on Collection and Map objects
 *
 */
public class CollectionUtil
{
	/**
		Clear target and clone objects from source.
	*/

	public static void clone(Map source, Map target)
	{
		target.clear();

		for (Object key: source.keySet()) {
			Object o = source.get(key);

			if (o == null){
				continue;
			}

			// A String value switches to a shallow copy. putAll overwrites any deep copies already
			// stored for earlier keys with the original objects, and it also brings back the null
			// values the loop skipped.
			if (o instanceof String) {
				target.putAll(source);
				return;
			} else if (o instanceof String[]) {
				target.put(key, ArrayUtil.clone((String[]) o));
			} else if (o instanceof Field) {
				target.put(key, ((Field) o).clone());
			} else if (o instanceof Set) {
				Set newSet = new HashSet(((Set) o).size());
				CollectionUtil.clone((Set) o, newSet);
				target.put(key, newSet);
			} else if (o instanceof List) {
				List newList = new ArrayList(((List) o).size());
				CollectionUtil.clone((List) o, newList);
				target.put(key, newList);
			} else if (o instanceof Map) {
				Map newMap = new HashMap(((Map) o).size());
				CollectionUtil.clone((Map) o, newMap);
				target.put(key, newMap);
			} else {
				target.putAll(source);
				return;
			}

		}
	}

	/**
		Clear target and clone objects from source.
	*/

	public static void clone(Collection source, Collection target){
		target.clear();

		for (Iterator i = source.iterator(); i.hasNext();)
		{
			Object o = i.next();

			if (o == null) {
				continue;
			}else if (o instanceof String){
				// Unlike the map version, target is cleared first here. Deep copies added on
				// earlier iterations are discarded before every source element, nulls included, is
				// added by reference.
				target.clear();
				target.addAll(source);
				break;
			}else if (o instanceof String[]){
				target.add(ArrayUtil.clone((String[]) o));
			}else if (o instanceof Field){
				target.add(((Field) o).clone());
			}else if (o instanceof Set){
				Set newSet = new HashSet(((Set) o).size());
				clone((Set) o, newSet);
				target.add(newSet);
			}else if (o instanceof List){
				List newList = new ArrayList(((List) o).size());
				clone((List) o, newList);
				target.add(newList);
			}else if (o instanceof Map){
				Map newMap = new HashMap(((Map) o).size());
				clone((Map) o, newMap);
				target.add(newMap);
			}else{
				target.clear();
				target.addAll(source);
				return;
			}
		}
	}

	public static boolean equals(Collection a, Collection b){
		return (a == null) ? (b == null):(a.equals(b));
	}

	public static boolean equals(Map a, Map b){
		return (a == null) ? (b == null):(a.equals(b));
	}

	/**
	 * True when at least one element of l is in c; either argument null, or an empty l, gives
	 * false.
	 */
	public static boolean containsOne(Collection c, Collection l){
		if (c == null || l == null) {
			return false;
		}
		for (Iterator i = l.iterator(); i.hasNext();){
			if (c.contains(i.next())) {
				return true;
			}
		}

		return false;
	}

	public static boolean containsOne(Map c, Collection l){
		if (c == null || l == null) {
			return false;
		}
		for (Iterator i = l.iterator(); i.hasNext();){
			if (c.containsKey(i.next())) {
				return true;
			}
		}

		return false;
	}

}
