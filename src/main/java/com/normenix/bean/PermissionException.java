/*
 * Checked exception with one constructor that takes no message and one that takes a message.
 */
package com.normenix.bean;

public class PermissionException extends Exception {

	public PermissionException() {
		super();
	}
	
	public PermissionException(String msg) {
		super(msg);
	}
}
