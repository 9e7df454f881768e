package com.normenix.util;

/**
 * Utility class that contains the methods for manipulating booleans.
 *
 *
 */

public class BooleanUtil {

	/**
	 * Checks if a string is true. Returns false if string is null.
	 *
	 * @return the boolean value of the parameter string 'b'
	 */
	public static boolean isTrue(String b) {
		if (b != null && b.length() == 4) {
			char[] arr = b.toCharArray();
			return (
				(arr[0] == 'T' || arr[0] == 't')
					&& (arr[1] == 'R' || arr[1] == 'r')
					&& (arr[2] == 'U' || arr[2] == 'u')
					&& (arr[3] == 'E' || arr[3] == 'e'));
		}
		return false;
	}

	/**
	 * Checks if a string is false. Returns false if string is null.
	 * 
	 * @return boolean
	 */
	public static boolean isFalse(String b) {
		if (b != null && b.length() == 5) {
			char[] arr = b.toCharArray();
			return (
				(arr[0] == 'F' || arr[0] == 'f')
					&& (arr[1] == 'A' || arr[1] == 'a')
					&& (arr[2] == 'L' || arr[2] == 'l')
					&& (arr[3] == 'S' || arr[3] == 's')
					&& (arr[4] == 'E' || arr[4] == 'e'));
		}
		return false;
	}

	/**
	 * Checks if a string is valued null.
	 *
	 * @return true if the string value is null.
	 */
	public static boolean isNull(String b) {
		if (b == null || b.length() == 0) {
			return true;
		} else if (b.length() == 4) {
			char[] arr = b.toCharArray();
			return (
				(arr[0] == 'N' || arr[0] == 'n')
					&& (arr[1] == 'U' || arr[1] == 'u')
					&& (arr[2] == 'L' || arr[2] == 'l')
					&& (arr[3] == 'L' || arr[3] == 'l'));
		}
		return false;
	}

	/**
	 * Returns a Boolean value from a boolean string.
	 * The input string should be 'true' or 'null' or 'false'.
	 *
	 * @param b boolean string value
	 * @return a Boolean object.
	 */
	public static Boolean getBooleanOrNull(String b) {
		return isNull(b) ? null : new Boolean(isTrue(b));
	}

	/**
	 * Returns the boolean value of the default value passed in if the
	 * string value is null or the boolean value of the string value.
	 * 
	 * @param b the string to parse
	 * @param defaultValue the default boolean value 
	 * @return the boolean value.
	 */
	public static boolean getBoolean(String b, boolean defaultValue) {
		if (b != null) {
			return defaultValue ? !isFalse(b.trim()) : isTrue(b.trim());
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns the boolean value of the string flag. String should be 'N' or
	 * 'Y'. Else the default boolean value is returned.
	 */
	public static boolean getFlagAsBoolean(String flag, boolean defaultValue) {
		if (flag != null) {
			return defaultValue
				? (flag.indexOf('N') != 0 && flag.indexOf('n') != 0)
				: (flag.indexOf('Y') == 0 || flag.indexOf('y') == 0);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns the boolean value of the string flag. String should be 'D' or
	 * 'A' (or 'N' or 'Y'). Else the default boolean value is returned.
	 * 
	 * @return boolean
	 */
	public static boolean getStatusAsBoolean(String flag, boolean defaultValue) {
		if (flag != null) {
			return defaultValue
				? (flag.indexOf('D') != 0
					&& flag.indexOf('d') != 0
					&& flag.indexOf('N') != 0
					&& flag.indexOf('n') != 0)
				: (flag.indexOf('A') == 0
					|| flag.indexOf('a') == 0
					|| flag.indexOf('Y') == 0
					|| flag.indexOf('y') == 0);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Get a status flag (one char between 'A' and 'D' as String.
	 */
	public static String getStatusAsString(boolean status) {
		return status ? 
			Character.toString('A') : Character.toString('D');
	}

	/**
	 * Get a boolean flag as String (one char between 'Y' and 'N' as String.
	 * 
	 * @return String
	 */
	public static String getFlagAsString(boolean flag) {
		return flag ? 
			Character.toString('Y') : Character.toString('N');
	}
}
