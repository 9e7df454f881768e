/*
 * Static helpers that treat String arrays as small sets and sequences: removing entries,
 * intersecting, ordering a set by a preferred order, concatenating, copying and comparing. The
 * methods keep no state, and several return an input array itself when there is nothing to change,
 * so callers must not assume a fresh array.
 */
package com.normenix.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains the *Array* transformation methods.
 *
 *
 */
public class ArrayUtil {

	/**
	 * The work runs in two passes. First, List.remove drops one exact match for each toRemove
	 * entry. Then every remaining element that StringUtil.equalsIgnoreCase matches to any toRemove
	 * entry is dropped, and that entry is overwritten with the element's spelling, which changes
	 * the caller's toRemove array.
	 */
	public static String[] remove(String[] strings, String[] toRemove) {
		if (strings != null && toRemove != null && toRemove.length != 0) {
			List tmp = new ArrayList(strings.length);
			for (int i = 0; i < strings.length; i++) {
				tmp.add(strings[i]);
			}
			for (int i = 0; i < toRemove.length; i++) {
				tmp.remove(toRemove[i]);
			}

			for (Iterator it = tmp.iterator(); it.hasNext(); ) {
				String str1 = (String)it.next();
				for (int j = 0; j < toRemove.length; j++) {
					if (StringUtil.equalsIgnoreCase(str1, toRemove[j])) {
						it.remove();
						toRemove[j] = str1;
						break; // for j (toRemove)
					}
				} // for j
			} // for it (tmp)

			strings = (String[]) tmp.toArray(new String[0]);
		}
		return strings;
	}

	public static String[] remove(String[] strings, String toRemove) {
		if (strings != null && toRemove != null) {

			List da = new ArrayList(strings.length);
			boolean found = false;
			for (int i = 0; i < strings.length; i++) {
				String str = strings[i];
				if (StringUtil.equalsIgnoreCase(toRemove, str)) {
					found = true;
				} else {
					da.add(str);
				}
			}
			// A new array is built only when a match was found; otherwise the same strings array
			// is returned.
			if (found) {
				strings = (String[])da.toArray(new String[0]);
			}
		}
		return strings;
	}

	/**
	 * A null side returns the other array unchanged, not an empty result. The result keeps the
	 * order of strings1 and adds an element once for each equal entry in strings2, so {a} and
	 * {a,a} give {a,a}.
	 */
	public static String[] common(String[] strings1, String[] strings2) {
		if (strings1 == null) {
			return strings2;
		} else if (strings2 == null) {
			return strings1;
		} else {
			List tmp = new ArrayList(strings1.length);
			for (int i1 = 0; i1 < strings1.length; i1++) {
				String str1 = strings1[i1];
				for (int i2 = 0; i2 < strings2.length; i2++) {
					String str2 = strings2[i2];
					if (StringUtil.equals(str1, str2)) {
						tmp.add(str1);
					}
				}
			}
			return (String[]) tmp.toArray(new String[0]);
		}
	}

	/**
	 * defOrder entries come first, in their given order; with verify false they are kept even if
	 * set lacks them. The remaining set entries are appended, sorted by the default-locale
	 * Collator.
	 */
	public static String[] sort(Set set, String[] defOrder, boolean verify) {
		if (set != null) {
			List tmp = new ArrayList();
			List set2 = new ArrayList(set.size());
			set2.addAll(set);

			if (defOrder != null) {
				for (int i = 0; i < defOrder.length; i++) {
					String str1 = defOrder[i];
					if (str1 != null && (verify == false || set2.contains(str1))) {
						tmp.add(str1);
						set2.remove(str1);
					}
				}
			}

			if (!set2.isEmpty()) {
		   		Collections.sort(set2, Collator.getInstance());
		   		tmp.addAll(set2);
			}

			return (String[]) tmp.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * When one side is null or empty, the other array itself is returned, not a copy.
	 */
	public static String[] add(String[] arr1, String[] arr2) {
		if (arr1 == null || arr1.length == 0) {
			return arr2;
		} else if (arr2 == null || arr2.length == 0) {
			return arr1;
		} else {
			String[] tmp = new String[arr1.length + arr2.length];
			System.arraycopy(arr1, 0, tmp, 0, arr1.length);
			System.arraycopy(arr2, 0, tmp, arr1.length, arr2.length);
			return tmp;
		}
	}

	public static String[] clone(String[] attrs) {
		if (attrs == null || attrs.length == 0) {
			return attrs;
		} else {
			String[] clone = new String[attrs.length];
			System.arraycopy(attrs, 0, clone, 0, attrs.length);
			return clone;
		}
	}

	/**
	 * Null or empty input gives null, not an empty list.
	 */
	public static List toList(String[] arr) {
		if (arr == null || arr.length == 0) {
			return null;
		} else {
			List list = new ArrayList(arr.length);
			for (int i = 0; i < arr.length; i++) {
				list.add(arr[i]);
			}
			return list;
		}
	}

	public static boolean equals(String[] arr1, String[] arr2) {
		if (arr1 == null && arr2 == null) {
			return true;
		} else if (arr1 != null && arr2 != null && arr1.length == arr2.length) {
			for (int i = 0; i < arr1.length; i++) {
				if (StringUtil.equals(arr1[i], arr2[i]) == false) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The match uses String.equals, so it is case-sensitive, and a null str is never found even if
	 * arr holds null.
	 */
	public static boolean contains(String[] arr, String str) {
		if (arr == null || str == null) {
			return false;
		}
		for (int i = 0; i < arr.length; i++) {
			if (str.equals(arr[i])) {
				return true;
			}
		}
		return false;
	}
}
