/*
 * Holds a Statement after an SQLException whose lower-cased message contains a particular marker,
 * and reruns SQL on it after a short random pause. The constructor rethrows the original exception
 * when the message is null or lacks the marker, so building an instance also serves as the check.
 * When the check passes it logs a warning. Callers then retry through retryQuery or retryUpdate on
 * the same statement.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DeadLock {

	private static final String lockMarker = "";
	private static final String retryMarker = "";
	private static final int retryDelayMillis = 200;

	private Statement statement;

	public DeadLock(String message, SQLException e,
		Statement statement) throws SQLException {

		String lowerMessage = e.getMessage();
		if(lowerMessage == null) {
			throw e;
		}
		else {
			lowerMessage = lowerMessage.toLowerCase();
		}
		if(lowerMessage.indexOf(decode("")) == -1) {
			throw e;
		}
		else {
			this.statement = statement;
		}
		if(message == null) {
			Log.warn(decode(""));
			return;
		}
		else {
			// A caller's message is extended with ": " and a fixed suffix before it is logged.
			message = message + ':'
				+ ' ' + decode("");
		}
		Log.warn(message);
		return;
	}

	public ResultSet retryQuery(String sql)
		throws SQLException {

		pauseBeforeRetry();

		return statement.executeQuery(sql);
	}

	public int retryUpdate(String sql)
		throws SQLException {

		pauseBeforeRetry();

		return statement.executeUpdate(sql);
	}

	public int retryUpdate(String sql, String dependent)
		throws SQLException {

		pauseBeforeRetry();

		statement.executeUpdate(sql);
		// Both statements run, but only the second one's update count is returned.
		return statement.executeUpdate(dependent);
	}

	private void pauseBeforeRetry() {
		try {
			// The factor ranges over [0.5, 1.5), so the pause lasts from 100 up to, but not
			// including, 300 milliseconds. An interruption only cuts the pause short, and catching
			// InterruptedException clears the thread's interrupt flag.
			Thread.sleep((long) (
				retryDelayMillis * (0.5 + Math.random())));
		}
		catch(InterruptedException e) {
		}
	}

	// ------------------------------------------------------------------------

	// XORs each character with a repeating five-value key
	private static String decode(String s) {
		char[] ca = s.toCharArray();
		final int length = ca.length;
		boolean flag = length > 1;
		for(int i = 0; ; ) {
			if(flag) {
				if(i < length) {
					flag = false;
					continue;
				}
				else {
					return new String(ca);
				}
			}
			else {
				// Example: index 4 (4 % 5 == 4) is XORed with 32.
				ca[i] ^= ((i % 5) == 0) ? 116 : ((i % 5) == 3) ? 13 : ((i % 5) == 1) ? 64 : ((i % 5) == 2) ? 92 : 32;
				i++;
				flag = true;
			}
		}
	}

}
