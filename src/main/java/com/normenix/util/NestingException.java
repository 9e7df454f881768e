package com.normenix.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * One can use this class as a super class for all his exceptions.
 * It enables a developer to add an exception into another exception
 * and to get the messages of all nested exceptions.
 */

public class NestingException extends Exception
{
	private Throwable cause;
	
	//////////////////////////////////////////////////////////////////////////////
	//final static data
	//////////////////////////////////////////////////////////////////////////////

	private static final String lineSeparator = System.getProperty(xorDecode(""));

	private static final String causeSeparator = lineSeparator + xorDecode("") + lineSeparator;

	private static final String messageSeparator = lineSeparator + xorDecode("");


	public NestingException()
	{
		super();
	}

	public NestingException(String message)
	{
		super(message);
	}

	public NestingException(Throwable cause)
	{
		try
		{
			initCause(cause);
		}
		catch (NoSuchMethodError ignored)
		{
			// keep the cause ourselves where initCause is not available
			this.cause = cause;	
		}
	}

	public NestingException(String message, Throwable cause)
	{
		super(message);
		try
		{
			initCause(cause);
		}
		catch (NoSuchMethodError ignored)
		{
			// keep the cause ourselves where initCause is not available
			this.cause = cause;	
		}
	}

	public Throwable getCause()
	{
		try
		{
			return super.getCause();
		}
		catch (NoSuchMethodError ignored)
		{
			return cause;
		}
	}
	
	public void printStackTrace()
	{
		printStackTrace(System.err);
	}
	
	public void printStackTrace(PrintStream ps)
	{
		printStackTrace(new PrintWriter(ps));
	}
	
	public void printStackTrace(PrintWriter pw)
	{
		if (cause == null)
			super.printStackTrace(pw);
		else
		{
			pw.print(super.toString());
			pw.print(causeSeparator);
			cause.printStackTrace(pw);
		}
		
		pw.flush();
	}

	
	/**
	 * get all exception message in this exception and 
	 * all exception nested inside this exception
	 * all exception messages are separated by a line separator
	 * @return null if no any exception message
	 */
	public String getAllMessages()
	{
		StringBuffer sBuf = null;
	     for (Throwable thrown = this; 
		      thrown != null; 
		      thrown = causeOf(thrown))
		{
			String message = thrown.getMessage();
	    	if (message != null)
			{
				//the first message needs no separator
				if (sBuf == null)
					sBuf = new StringBuffer();
				else
					sBuf.append(messageSeparator);

				sBuf.append(message);
			}
       	}
		
	  return sBuf == null ? null : sBuf.toString();
	}


	/**
     * Get cause exception in a safe way, also where getCause is not available
	 */
	private Throwable causeOf(Throwable e)
	{
		try
 		{
 	   		return e.getCause();
		}
		catch (NoSuchMethodError ignored)
		{
			if (e instanceof NestingException)
				return ((NestingException)e).cause;
			else
				return null;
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
					key = 48;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 84;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 20;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
