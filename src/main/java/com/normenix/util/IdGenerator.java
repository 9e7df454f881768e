package com.normenix.util;

/**
 * IdGenerator generates numeric string ids.
 * An id is formed from the System.currentTimeMillis() string
 * value concatenated with a counter value between zero and
 * 999,999.
 */
public class IdGenerator {
	private static int counter = 0;

	/**
	 * This function returns a unique instanceId by capturing
	 * the current time in milliseconds and appending a count
	 * value that is incremented with each invocation. When the
	 * count passes 999,999 it is re-initialized to 0.
	 * @return String instanceId.
	 */
	public final static String getId() {
		return getIdAsStringBuffer(0).toString();
	}

	/**
	 * This function returns a unique instanceId by capturing
	 * the current time in milliseconds and appending a count
	 * value that is incremented with each invocation. When the
	 * count passes 999,999 it is re-initialized to 0.
	 * @param extraCapacity additional initial capacity of the buffer.
	 * @return StringBuffer instanceId.
	 */
	public final static StringBuffer getIdAsStringBuffer(int extraCapacity) {
		long count;
		synchronized(cachedClass != null ? cachedClass : (cachedClass = loadClass(decodeString("")))) {
			if (counter > 999999) {
				counter = 0;
			}
			count = counter++;
		}
		return new StringBuffer(19 + extraCapacity).
				append(System.currentTimeMillis()).
				append(count);
	}
	
	/**
	 * Class used as the counter lock, loaded lazily by name.
	 */
	static Class cachedClass = null;
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
	private static String decodeString (String s) {
		char[] chars = s.toCharArray();
		int len = chars.length;
		int i = 0;
		do {
			switch (i % 5) {
				case 0 : chars[i] ^= 115;
					break;
				case 1 : chars[i] ^= 118;
					break;
				case 2 : chars[i] ^= 126;
					break;
				case 3 : chars[i] ^= 101;
					break;
				default : chars[i] ^= 78;
					break;
			}
			i++;
		} while (i < len);
		return new String(chars);
	}	
}
