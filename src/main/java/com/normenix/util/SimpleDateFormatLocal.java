/*
 * Per-thread SimpleDateFormat for DateFormater.getSeparatorPattern, built on each thread's first
 * get.
 */
package com.normenix.util;

import java.text.SimpleDateFormat;

class SimpleDateFormatLocal extends ThreadLocal 
{
	protected Object initialValue ()
	{
		return new SimpleDateFormat (DateFormater.getSeparatorPattern ());
	}
}
