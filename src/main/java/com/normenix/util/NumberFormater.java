/*
 * Converts number strings between a display form and a storage form using two per-thread
 * NumberFormat instances. ui2db parses with the parser and re-formats with the formatter, and
 * db2ui does the reverse. Both return their input unchanged when parsing or formatting throws.
 * cleanupThreadLocals releases both thread-local instances.
 */
package com.normenix.util;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * <p>Number conversion from one to another</p>
 */
public class NumberFormater
{
	private static final String emptyPrefix = "";
	private static final String emptySuffix = "";
	private static final DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);
	private static final Locale locale = Env.getLocale();
	/**
	 * Read once at class load from the Env locale.
	 */
	private static final char decimalSeparator = new DecimalFormatSymbols(locale).getDecimalSeparator();

	/**
	 * NumberFormat instances are not thread-safe, so each thread gets its own.
	 */
	private static final ThreadLocal parserHolder = new NumberFormatLocal();
	private static final ThreadLocal formatterHolder = new DecimalFormatLocal();


	private static NumberFormat getFormatter()
	{
		return (NumberFormat)formatterHolder.get();
	}

	private static NumberFormat getParser()
	{
		return (NumberFormat)parserHolder.get();
	}

	
	public static String ui2db(String ui)
	{
		// Null or blank input such as "  " gives null, and otherwise ui is kept trimmed.
		if (ui == null || (ui = ui.trim()).length() == 0)
			return null;
		
		try
		{
			Number num = getParser().parse(ui);
			return getFormatter().format(num);
		}
		catch (Exception e)
		{
			// Unparseable text is returned trimmed but not converted.
			return ui;
		}
	}

	public static String db2ui(String db)
	{
		if (db != null)
		{
			try
			{
				Number num = getFormatter().parse(db);
				return getParser().format(num);
			}
			catch (Exception e)
			{
				return db;
			}
		}
		else
			return db;
	}

	public static char getDecimalSeparator()
	{
		return decimalSeparator;
	}

	public static void cleanupThreadLocals()
	{
		// Cleanup failures are ignored.
		try
		{
			ThreadUtil.cleanupThreadLocals(new ThreadLocal[]{parserHolder, formatterHolder});
		}
		catch (Exception ignored)
		{
		}
	}

	static Locale getLocale()
	{
		return locale;
	}

	static DecimalFormatSymbols getSymbols()
	{
		return usSymbols;
	}

}
