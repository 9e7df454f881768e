/*
 * Exception that MailBox raises for configuration, connection and read failures; its constructors
 * pass an optional message and nested cause to NestingException.
 */
package com.normenix.mail;

import com.normenix.util.NestingException;

public class MailException extends NestingException {
	public MailException() {
	}
	
	public MailException(String message) {
		super(message);
	}
	
	public MailException(Throwable cause) {
		super(cause);
	}
	
	public MailException(String message, Throwable cause) {
		super(message, cause);
	}
}
