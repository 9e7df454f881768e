/*
 * Looks each key up first among the Java system properties, then among the settings loaded from
 * the "system" resource in UTF-8. The loaded settings are read once and cached.
 */
package com.normenix.util;

import java.util.MissingResourceException;
import java.util.Properties;

/**
 * The system's settings, read once from the resource <code>system.properties</code>
 * through {@link PropertyLoader}; a Java system property of the same name takes precedence.
 */
public class SystemProperties
{
	private static final String RESOURCE = "system";

	private static Properties properties;

	private static synchronized Properties getProperties()
	{
		if (properties == null)
		{
			try
			{
				properties = PropertyLoader.getProperties(RESOURCE, "UTF-8");
			}
			catch (MissingResourceException e)
			{
				// When the resource is missing, the empty set is cached, so loading is not tried
				// again.
				properties = new Properties();
			}
		}
		return properties;
	}

	public static String getProperty(String key)
	{
		String value = System.getProperties().getProperty(key);
		return value != null ? value : getProperties().getProperty(key);
	}

	public static Boolean getPropertyAsBooleanOrNull(String key)
	{
		String value = getProperty(key);
		// A missing or blank value gives null. Any other value is true only when it reads "true"
		// in any letter case, so "yes" gives false.
		return value == null || value.trim().length() == 0 ? null : Boolean.valueOf(value.trim());
	}

	public static boolean getPropertyAsBoolean(String key, boolean defaultValue)
	{
		Boolean value = getPropertyAsBooleanOrNull(key);
		return value == null ? defaultValue : value.booleanValue();
	}

	public static int getPropertyAsInteger(String key, int defaultValue)
	{
		try
		{
			// A missing key throws a NullPointerException and non-numeric text a
			// NumberFormatException, and both give the default. For example, " 42 " gives 42.
			return Integer.parseInt(getProperty(key).trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}
}
