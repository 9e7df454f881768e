package com.normenix.bean;

/**
 * The names of the issue fields that every project has.
 */
public interface Schema
{
	String STATE = "state";

	/** The fields that each trail of an issue carries: category, severity and priority. */
	String[] TRAIL_FIELDS = {"category", "severity", "priority"};

	/**
	 * The same names as the matching entries of TRAIL_FIELDS.
	 */
	String SEVERITY = "severity";

	String PRIORITY = "priority";
}
