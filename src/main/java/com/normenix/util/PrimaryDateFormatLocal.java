/*
 * Per-thread SimpleDateFormat for DateFormater.getTimePattern, as SimpleDateFormat is not
 * thread-safe.
 */
package com.normenix.util;

import java.text.SimpleDateFormat;

class PrimaryDateFormatLocal extends ThreadLocal 
{
	@Override
	protected Object initialValue()
	{
		return new SimpleDateFormat (DateFormater.getTimePattern ());
	}
}
