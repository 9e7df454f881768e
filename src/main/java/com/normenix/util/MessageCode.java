/*
 * Builds, once at class load, a map from language keys to ResourceProperties and answers message
 * lookups from it. The static initializer picks a default key from the JVM default locale and
 * stores the common properties under it. It then adds one entry for each language from
 * Language.getList() that is not already present. get(code) reads the default entry, while
 * get(key, lang) reads the named one and falls back to the default when lang is null or unknown.
 */
package com.normenix.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class MessageCode
{
	private static String language;

	private static HashMap cache;
	
	private MessageCode()
	{
	}
	
	
	//////////////////////////////////////////////////////////////////////////////
	//static initializer
	//////////////////////////////////////////////////////////////////////////////
	
	static
	{
		cache = new HashMap(Language.getSize());
		
		ResourceProperties common = new ResourceProperties(xorDecode(""));
		
		// guess the current locale
		Locale locale = Locale.getDefault();
		
		// Any exception while probing for resources keeps the locale chosen so far.
		try
		{
			ClassLoader cl = ClassLoaderUtil.getClassLoader();

			// look for a resource named after the language
			URL file = cl.getResource(xorDecode("") + locale.getLanguage() + xorDecode(""));

			if (file == null)
			{	
				// then for one named after the language and the country
				file = cl.getResource(xorDecode("") + locale.getLanguage() + "" + locale.getCountry() + xorDecode(""));
			}
			// Neither resource exists for the default locale, so US English becomes the default.
			if (file == null)
			{
				locale = Locale.US;
			}
		}
		catch (Exception ignored)
		{
		}
		
		// the default language 
		language = locale.getLanguage();
		
		// anything but US English also carries the country
		if (!locale.equals(Locale.US))
			language += "" + locale.getCountry();

		cache.put(language, common);

		// Load other language file
		Field field = Language.getList();
		if (field != null && !field.isEmpty())
		{
			String langs[] = field.getValue();
			for (int num = 0; num < langs.length; num++)
			{
				String lang = langs[num];
				if (!cache.containsKey(lang))
				{
					String name;
					// If the list holds Locale.US's string and the default key is the bare US
					// language, the entry is re-keyed and language follows it, so get() still
					// finds the default.
					if (lang.equals(Locale.US.toString()))
					{
						if (language.equals(Locale.US.getLanguage()))
						{
							// the default properties already hold US English,
							// so they are moved under this key
							cache.put(lang, cache.remove(language));
							language = lang;
							continue;
						}
						name = lang;
					}
					else
					{
						name = lang;
					}
					// An entry with one underscore yields language and country, two underscores
					// add a variant, and the bare US language maps to the root locale.
					int p = name.indexOf('_');
					Locale l;
					if (p != -1)
					{
						int b = lang.indexOf('_', p + 1);
						if (b == -1)
							l = new Locale(name.substring(0, p), name.substring(p+1));
						else
							l = new Locale(name.substring(0, p), name.substring(p+1, b), name.substring(b+1));
					}
					else
						if (Locale.US.getLanguage().equals(name))
							l = new Locale("");
						else
							l = new Locale(name);
					
					ResourceProperties res = new ResourceProperties(xorDecode(""), null, l);
					cache.put(lang, res);
				}
			}
		}
	}

	
	//////////////////////////////////////////////////////////////////////////////
	//static methods
	//////////////////////////////////////////////////////////////////////////////	
	
	public static String get(String code)
	{
		// After the initializer, the language key always has an entry, because it is either put
		// directly or moved together with the key.
		return ((ResourceProperties)cache.get(language)).getPropertyOrSelf(code);
	}
	
	public static String get(String key, String lang)
	{
		if (lang == null)
			return get(key);
		ResourceProperties res = (ResourceProperties)cache.get(lang);
		if (res != null)
			return res.getPropertyOrSelf(key);
		else
			return get(key);
	}

	/**
	 * @see com.normenix.util.MessageCode#get
	 */
	public static Iterator iterator()
	{
		// Yields every key that get(key, lang) can resolve.
		return cache.keySet().iterator();
	}

	// XOR decoding of string constants
	private static String xorDecode(String s)
	{
		// Each char is XORed with a key picked by its index modulo 5, so the output has the same
		// length as the input.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 125;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 25;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
