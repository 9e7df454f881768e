package com.normenix.bean;

import com.normenix.util.SystemProperties;

/**
 * The colour and image that mark an issue in lists, by the value of its priority, as the
 * system settings <code>color.VALUE</code> and <code>image.VALUE</code> give them; none where
 * no setting is made.
 */
public class ColorMap
{
	private static final ColorMap instance = new ColorMap();

	public static ColorMap getInstance()
	{
		return instance;
	}

	public String getColor(Issue issue)
	{
		return lookup("color.", issue);
	}

	public String getImage(Issue issue)
	{
		return lookup("image.", issue);
	}

	private static String lookup(String prefix, Issue issue)
	{
		String value = issue.get(Schema.PRIORITY);
		// A priority of "1" reads color.1 or image.1. An issue without a priority gets neither.
		return value == null ? null : SystemProperties.getProperty(prefix + value);
	}
}
