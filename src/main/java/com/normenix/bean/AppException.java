/*
 * Application exception built on NestingException, carrying an optional message and cause plus an
 * int type code. Constructors that take no type leave the code at 0.
 */
package com.normenix.bean;

import com.normenix.util.NestingException;

public
class AppException extends NestingException
{
	private int type;

	public
	AppException()
	{
	}

	public
	AppException(String message)
	{
		super(message);
	}

	public
	AppException(String message, Throwable excp)
	{
		super(message, excp);
	}

	public
	AppException(Throwable excp)
	{
		super(excp);
	}

	public
	AppException(String message, Throwable excp, int type)
	{
		super(message, excp);
		this.type = type;
	}

	public
	AppException(String message, int type)
	{
		super(message);
		this.type = type;
	}

	public
	int getType()
	{
		return(this.type);
	}
}
