package com.normenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * This class wraps a set of Properties so that keys
 * are returned (via <code>propertyNames()</code>)
 * in the order first inserted.<p/>
 *
 * In all other respects, this class behaves as
 * the Properties object.
 */
public class OrderedProperties
   extends Properties
{
   private final LinkedHashSet orderedKeys =
      new LinkedHashSet();
   
   // no args constructor
   public OrderedProperties()
   {
      super();
   }

   /**
    * Returns an ordered list of property keys.
    */
   public Enumeration propertyNames()
   {
      return Collections.enumeration(orderedKeys);
   }
   
   public Object put(Object key, Object value)
   {
      if (!orderedKeys.contains(key))
         orderedKeys.add(key);
      
      return super.put(key, value);
   }
   
   public Object remove(Object key)
   {
      orderedKeys.remove(key);
      return super.remove(key);
   }

	/**
	 *  Reloads the properties from the specified <code>baseName</code> resource; all values will be trimmed.
	 *  Properties loaded before are cleared.
	 *
	 * If <code>charset</code> is supplied, it will convert properties content
	 * to Java internal unicode string. A key carrying a byte order mark
	 * overrides the <code>charset</code> and is removed.
	 *
	 * @exception IOException If error occurs when loading properties
	 *
	 * @param baseName Base name of the resource.
	 * @param charset Character set of current properties file.
	 *
	 * @see #load(InputStream)
	 */
	public void load(String baseName, String charset) throws IOException
	{
		InputStream stream = null;

		try
		{
			stream = ClassLoaderUtil.getClassLoader().getResourceAsStream(baseName + xorDecode(""));
			if ( stream == null)
				throw new MissingResourceException(xorDecode("") + baseName, null, null);
			clear();
			orderedKeys.clear();
			load(stream);

			String bom = null;
			for (Enumeration e = propertyNames(); e.hasMoreElements();)
			{
				String key = (String)e.nextElement();
				String currentEncoding = ByteOrderMark.getBOMEncoding(key);
				if (currentEncoding != null)
				{
					bom = key;
					charset = currentEncoding;
					break;
				}
			}
			if (bom != null)
				remove(bom);


			for (Enumeration e = propertyNames(); e.hasMoreElements();)
			{

				String key = (String) e.nextElement();
				String value = getProperty(key);
				if (value == null)
					continue;
				value = value.trim();
				if (charset != null)
				{
					try
					{
						value = new String(value.getBytes(xorDecode("")), charset);
					}
					catch (Exception ignored)
					{
					}
				}

				// put the trimmed value without touching the key order
				super.put(key, value);
			}


		}
		finally
		{
			if (stream != null)
			{
			try
			{
				 stream.close();
			 }
			catch (IOException ignored)
			{
			}
		 }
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
					key = 121;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
