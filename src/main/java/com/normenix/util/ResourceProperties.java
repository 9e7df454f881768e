package com.normenix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Wraps properties loaded through PropertyLoader.
 */
public class ResourceProperties
{
	private Properties properties;

	/**
	 * @param pathname No Locale use
	 */
	public ResourceProperties(String pathname)
	{
		this(pathname, null);
	}

	/**
	 * @param pathname Common one
	 * @param localePathname Locale one
	 */
	public ResourceProperties(String pathname, String localePathname)
	{
		this(pathname, localePathname, null);
	}

	/**
	 * @param pathname Common one
	 * @param localePathname Locale one
	 * @param locale Locale specified
	 */
	public ResourceProperties(String pathname, String localePathname, Locale locale)
	{
		try
		{
			properties = PropertyLoader.getProperties(pathname, locale, Env.getCharset());
			if (localePathname != null)
			{
				Properties common = PropertyLoader.getProperties(localePathname, Env.getCharset());
				if (properties == null || common == null || common.isEmpty())
					return ;

				// a.putAll(b) merge b into a and b's item always beat a's
				properties.putAll(common);
			}
		}
		catch (MissingResourceException e)
		{
		}
	}

	public String getPropertyOrSelf(String key)
	{
    	String message;
    	if (properties == null || key == null)
    	{
    		message = null;
    	}
		else
		{
			String value = properties.getProperty(key);
			// the key itself is used when no value is defined
			message = value == null || value.length() == 0 ? key : value;
		}

    	return message;
	}

	public String getProperty(String key)
	{
    	String message;
    	if (properties == null || key == null)
    	{
    		message = null;
    	}
		else
		{
			message = properties.getProperty(key);
		}

    	return message;
	}

	public void remove(String key)
	{
		properties.remove(key);
	}

	public void put(String key, String value)
	{
		properties.put(key, value);
	}
}
