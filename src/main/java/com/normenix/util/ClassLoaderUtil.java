package com.normenix.util;

/**
 * Utility class for obtaining a class loader.
 *
 */

public class ClassLoaderUtil {

	/**
	 * Retrieve the context ClassLoader of the current thread.
	 */
	public static ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}
}
