/*
 * Builds date and time patterns once, in the static initializer, from values read through
 * SystemProperties, then hands out per-thread DateFormat instances for formatting and parsing. The
 * base pattern is checked by constructing a SimpleDateFormat and is replaced by a fallback when
 * missing or invalid. It is then inspected for field order and separator to derive the date
 * pattern, and the full, millisecond and time patterns all begin with it. Each DateFormat sits in
 * its own ThreadLocal because DateFormat is not safe for concurrent use, and pooled threads should
 * call cleanupThreadLocals before being reused.
 */
package com.normenix.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 <p><b>Subject</b>: DateFormatter to enforce thread safe
 */

public class DateFormater
{
	/**
	 * Set at the end of the static initializer and appended by DateParser to its error messages.
	 */
	public static String DATE_FORMAT;

	private final static String emptyValue = "";
	private final static String emptyText = "";

	private final static String systemPattern1;
	private final static String systemPattern2;

	private static String basePattern;
	private static String fullPattern;
	private static String millisPattern;
	private static String timePattern;
	private static String separatorPattern;
	private static String datePattern;
	private static String dateSeparator;

	static{
		//locale info
		systemPattern1 = SystemProperties.getProperty(decodeText(""));
		systemPattern2 = SystemProperties.getProperty(decodeText(""));

		basePattern = SystemProperties.getProperty(decodeText(""));

		fullPattern = null;
		millisPattern = null;
		timePattern = null;
		separatorPattern = decodeText("");
		datePattern = null;
		dateSeparator = null;

		//init date format

		if (basePattern != null)
		{
			try
			{
				// An invalid pattern makes the SimpleDateFormat constructor throw
				// IllegalArgumentException; the catch nulls basePattern so the fallback below
				// replaces it.
				new SimpleDateFormat(basePattern + decodeText(""));
			}
			catch (RuntimeException sdfe)
			{
				basePattern = null;
			}
		}

		if (basePattern == null)
		{
			basePattern = decodeText("");
		}
		else
		{
			// the upper-cased copy only serves to detect field order and separator
			String upperPattern = basePattern.toUpperCase();

			char f = upperPattern.charAt(0);
			char t = upperPattern.charAt(upperPattern.length() - 1);
			// Field order is read from the first and last letters only. For example, yyyy/MM/dd
			// upper-cases to start with Y and end with D, picking the first branch, while a
			// pattern matching none of the three pairs leaves datePattern null.
			if ((f == 'Y') && (t == 'D'))
			{
				datePattern = decodeText("");
			}
			else if ((f == 'D') && (t == 'Y'))
			{
				datePattern = decodeText("");
			}
			else if ((f == 'M') && (t == 'Y'))
			{
				datePattern = decodeText("");
			}

			// the first separator found wins
			int dayIndex = upperPattern.indexOf('/');
			if (dayIndex != -1) {
				dateSeparator = emptyValue;
			}else{
				dayIndex = upperPattern.indexOf('.');
				if (dayIndex != -1){
					dateSeparator = emptyValue;
				}else{
					dayIndex = upperPattern.indexOf('-');
					if (dayIndex != -1){
						dateSeparator = emptyValue;
					}else{
						dateSeparator = " ";
					}
				}
			}
		}

		// Reached for the fallback base pattern and for unmatched field orders; it also overrides
		// any separator found above.
		if (datePattern == null){
			datePattern = decodeText("");
			dateSeparator = "";
		}

		fullPattern = basePattern + decodeText("");
		millisPattern = basePattern + decodeText("");
		timePattern = basePattern + decodeText("");

		DATE_FORMAT = basePattern + decodeText("");
	}

	static String getTimePattern()
	{
		return timePattern;
	}

	static String getMillisPattern()
	{
		return millisPattern;
	}

	static String getFullPattern()
	{
		return fullPattern;
	}

	static String getBasePattern()
	{
		return basePattern;
	}

	static String getSystemPattern2()
	{
		return systemPattern2;
	}

	static String getSystemPattern1()
	{
		return systemPattern1;
	}

	static String getSeparatorPattern()
	{
		return separatorPattern;
	}

	public static String getDatePattern()
	{
		return datePattern;
	}

	public static String getDateSeparator()
	{
		return dateSeparator;
	}

	private static final ThreadLocal hmsFormat  = new PrimaryDateFormatLocal();
	private static final ThreadLocal hmFormat  = new SecondaryDateFormatLocal();
	private static final ThreadLocal hFormat = new TertiaryDateFormatLocal();
	private static final ThreadLocal ymdFormat = new QuaternaryDateFormatLocal();
	private static final ThreadLocal defaultFormat  = new ConfiguredDateTimeFormatLocal();
	private static final ThreadLocal millisFormat = new ConfiguredDateFormatLocal();
	private static final ThreadLocal rfc822Format = new SimpleDateFormatLocal();

	public static DateFormat getDefault()
	{
		return (DateFormat) defaultFormat.get();
	}

	public static DateFormat getHMS()
	{
		return (DateFormat) hmsFormat.get();
	}

	public static DateFormat getHM()
	{
		return (DateFormat) hmFormat.get();
	}

	public static DateFormat getH()
	{
		return (DateFormat) hFormat.get();
	}

	public static DateFormat getYMD()
	{
		return (DateFormat) ymdFormat.get();
	}

	public static DateFormat getRFC822()
	{
		return (DateFormat) rfc822Format.get();
	}

	public static String format(String date)
	{
		if (date == null)
		{
			return date;
		}

		try
		{
			if (date.endsWith(decodeText(""))) {
				// Timestamp.valueOf accepts only JDBC escape text of the form yyyy-[m]m-[d]d
				// hh:mm:ss[.f...] and throws IllegalArgumentException otherwise. The catch then
				// returns the input unchanged, so unparseable text is passed through rather than
				// rejected.
				return ((DateFormat) millisFormat.get()).format(Timestamp.valueOf(date));
			}else{
				return ((DateFormat) defaultFormat.get()).format(Timestamp.valueOf(date));
			}
		}catch (Exception e){
			return date;
		}
	}

	public static String formatEdit(String date){
		if (date == null) {
			return date;
		}
		try{
			return formatEdit(Timestamp.valueOf(date));
		}catch (Exception e){
			return date;
		}
	}

	public static String formatEdit(Date date){
		String dateText = ((DateFormat) hmsFormat.get()).format(date);
		if (dateText.endsWith(decodeText(""))) {
			// Drops the six trailing characters whenever the formatted text ends with that suffix.
			dateText = dateText.substring(0, dateText.length() - 6);
		}
		return dateText;
	}

	/**
	 * Call this method before working thread re-cycled by working thread pool
	 */

	public static void cleanupThreadLocals()
	{
		try
		{
			// All seven holders are passed, and any exception from the cleanup is ignored.
			ThreadUtil.cleanupThreadLocals(new ThreadLocal[]{
				defaultFormat, millisFormat, hmsFormat, hmFormat, hFormat, ymdFormat, rfc822Format
			});
		}
		catch (Exception e)
		{
		}
	}

	public static void main(String param[])
	{
		String dateText = decodeText("");
		System.out.println(formatEdit(dateText));
	}

	/**
	 * XORs each character with a five-character key chosen by position modulo 5; applying it twice
	 * restores the input.
	 */
	private static String decodeText(String value) {
		char[] a = value.toCharArray();
		int len = a.length;
		int i = 0;

		// the first character is always touched, even for an empty value
		do {
			char b = a[i];
			switch (i % 5) {
				case 0: b = (char) (b ^ 'W'); break;
				case 1: b = (char) (b ^ '`'); break;
				case 2: b = (char) (b ^ ':'); break;
				case 3: b = (char) (b ^ ' '); break;
				default: b = (char) (b ^ 'X'); break;
			}
			a[i]= b;
			i++;
		} while (i < len);

		return new String(a);
	}
}
