package com.normenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import java.util.Map;

/**
 * <p><code>PropertyLoader</code> loads properties into <code>java.util.Properties</code>.</p>
 * <p/>
 * Class to manage loading a properties file. You can load a file by specifying
 * the resource path to the file similar to the way ResourceBundle works. You must have the
 * file in the classpath.<p>
 * <p/>
 * NOTE : keys and values are read through a ResourceBundle and values are trimmed.
 */
public class PropertyLoader
{
	public static ResourceBundle getBundle(String resourcePath)
	{
		return ResourceBundle.getBundle(resourcePath);
	}


	public static ResourceBundle getBundle(String resourcePath, Locale locale)
	{
		ResourceBundle resBundle = null;

		if (locale == null)
			resBundle = ResourceBundle.getBundle(resourcePath);
		else
			resBundle = ResourceBundle.getBundle(resourcePath, locale);

		return resBundle;
	}

	/**
	 * Use the specified resourcePath to generate the stream for access to the file.
	 *
	 * @param resourcePath
	 * @return Properties
	 */
	public static Properties getProperties(String resourcePath)
	{
		return getProperties(resourcePath, (Locale) null, (String)null);
	}


	public static Properties getProperties(String resourcePath, String charset)
	{
		return getProperties(resourcePath, (Locale) null, charset);
	}

	public static Properties getProperties(String resourcePath, Locale locale)
	{
		return getProperties(resourcePath, locale, (String)null);
	}

	/**
	 * Use the specified resourcePath to generate the stream for access to the file.
	 *
	 * It will check the BOM in key of the property; if a key carries one,
	 * the charset it names is used instead of <code>charset</code> and that key is skipped.
	 *
	 * @param resourcePath
	 * @param locale Locale to be used
	 * @param charset Character set which properties file use
	 * @return Properties
	 */
	public static Properties getProperties(String resourcePath, Locale locale, String charset)
	{
		ResourceBundle  res = getBundle(resourcePath, locale);
		Properties properties = new Properties();

		{
			String bom = null;
			for (Enumeration keys = res.getKeys(); keys.hasMoreElements();)
			{
				String key = (String)keys.nextElement();
				// detect a byte order mark in the key
				String currentEncoding = ByteOrderMark.getBOMEncoding(key);
				if (currentEncoding != null)
				{
					bom = key;
					charset = currentEncoding;
					break;
				}
			}

			for ( Enumeration e = res.getKeys(); e.hasMoreElements();)
			{
				String next = (String) e.nextElement();
				if ((bom == null || !bom.equals(next)))
				{
					String key = (String) res.getString(next).trim();

					if ( charset != null)
					{
						try
						{
							key = new String(key.getBytes(xorDecode("")), charset);
						}
						catch (Exception e2) {}
					}
					properties.setProperty(next, key);
				}
			}


			java.lang.reflect.Field sc;
			try
			{
				 // clear the static SoftCache of the bundle's superclass
				 sc = res.getClass().getSuperclass().getDeclaredField(xorDecode(""));
				 sc.setAccessible(true);
				 Map softCache = (Map)sc.get(null);
				 softCache.clear();
				 sc.setAccessible(false);
			}
			// without locale and charset, fall back to reading the resource directly
			catch (Throwable e)
			{
				if (locale == null && charset == null)
				{
					InputStream stream = null;

					try
					{
						stream = ClassLoaderUtil.getClassLoader().getResourceAsStream(resourcePath + xorDecode(""));
						// no such file: keep what the bundle gave
						if (stream == null)
							return properties;
						properties.clear();
						properties.load(stream);

						for (Enumeration e1 = properties.propertyNames(); e1.hasMoreElements();)
						{

							String key = (String) e1.nextElement();
							String value = properties.getProperty(key);
							if (value != null)
								properties.setProperty(key, value.trim());
						}

					}
					catch (IOException ignored)
					{
					}
					finally
					{
						try
						{
							if (stream != null)
							stream.close();
						}
						catch (IOException ignored)
						{
						}
					}
				}
			}


		}

		return properties;
	}

	public static void main(String[] arg) throws Exception
	{
		Properties P = PropertyLoader.getProperties(xorDecode(""));
		for (Enumeration e = P.propertyNames(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			String value = P.getProperty(key);
			System.out.println(key + "" + value);
		}
		Thread.sleep(20000);
		System.out.println(xorDecode(""));

		Properties P1 = PropertyLoader.getProperties(xorDecode(""));

		for (Enumeration e = P1.propertyNames(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			String value = P1.getProperty(key);
			System.out.println(key + "" + value);
		}
	}

	// XOR decoding of string constants
	private static String xorDecode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 99;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 75;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
