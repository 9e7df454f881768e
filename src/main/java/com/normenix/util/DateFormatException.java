package com.normenix.util;

/**
 <p><b>Subject</b>: To be thrown when data format is incorrect
 */

public class DateFormatException extends InfoException
{
	public DateFormatException(String message)
	{
		super(message);
	}
}
