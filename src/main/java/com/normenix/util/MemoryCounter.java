/*
 * At class load, computes a heap budget by dividing the JVM's maximum memory by a configurable
 * divisor. getMemory reports current heap figures after requesting garbage collection.
 */
package com.normenix.util;

public class MemoryCounter {
	private static long heapMaxSize;

	static {
		// The property acts as a divisor: the default 10 gives one tenth of maxMemory, so
		// 1,000,000,000 bytes yields 100,000,000.
		int heapMaxSizePercentage = SystemProperties.getPropertyAsInteger(decode(""), 10);
		try {
			heapMaxSize = Runtime.getRuntime().maxMemory() / heapMaxSizePercentage;
		} catch (Throwable th) {
			// If maxMemory throws, a fixed 256,000,000 bytes is divided instead, which gives
			// 25,600,000 with the default divisor.
			heapMaxSize = (256 * 1000000) / heapMaxSizePercentage;
		}
	}

	public static long getHeapMaxSize() {
		return heapMaxSize;
	}
	
	/**
	 * Requests GC first so the figures are less inflated by garbage; the results are {max, total,
	 * used}, where used is total minus free.
	 */
	public static long[] getMemory () {
		Runtime myRuntime = Runtime.getRuntime();
		myRuntime.gc();
		long[] results = {myRuntime.maxMemory(), myRuntime.totalMemory(), myRuntime.totalMemory() - myRuntime.freeMemory()};
		return results;
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String enc_string) {
		char c[] = enc_string.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 73;
					break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c);
	}
}
