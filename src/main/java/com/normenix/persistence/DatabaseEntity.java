/*
 * Static helpers used by persistence subclasses to borrow connections from one pool chosen when
 * the class loads, commit or roll back work, turn SQL failures into DBException, and close
 * statements. update shows the expected order: check out a connection, run the statement, and
 * commit. On SQLException it calls checkDB and then rollback. In finally it closes the statement
 * and checks the connection back in. Commits and rollbacks are skipped when the pool reports
 * container pooling or the connection is in auto-commit mode.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
	This is only a utility class used by sub-classes. Clients shouldn't need
	to access it.
*/
public class DatabaseEntity {

	// ------------------------------------------------------------------------

	// the default connection pool
	private static ConnectionPool pool;

	public static int mode;
	
	static {
		// Set once at class load and shared by every subclass through the static helpers below.
		pool = ConnectionPool.getPool(decode(""));
	}

	// ------------------------------------------------------------------------

	protected static ConnectionPool getPool() {
		return pool;
	}

	protected static Connection checkout() throws DBException {
		return pool.checkout();
	}

	/**
	 * Null is ignored, so a finally block can call this even when checkout failed.
	 */
	protected static void checkin(Connection conn) {
		if(conn != null) {
			pool.checkin(conn);
		}
	}

	protected static void push(Connection conn) {
		if(conn != null) {
			pool.push(conn);
		}
	}

	/**
	 * In JDBC auto-commit mode each statement is already committed on its own, so an explicit
	 * commit is only issued when auto-commit is off.
	 */
	protected static void commit(Connection conn) throws SQLException {
		if(conn != null && !pool.isContainerPooling()) {
			if(!conn.getAutoCommit()) {
				conn.commit();
			}
		}
	}

	/**
	 * Follows exactly the same conditions as commit.
	 */
	protected static void commitQuery(Connection conn) throws SQLException {
		if(conn != null && !pool.isContainerPooling()) {
			if(!conn.getAutoCommit()) {
				conn.commit();
			}
		}
	}

	/**
	 * The string passed here becomes the exception message; the log string handed on is null.
	 */
	protected static void rollback(Exception e, Connection conn,
		String logStr) throws DBException {

		rollback(e, conn, null, logStr);
	}

	/**
	 * Always ends by throwing DBException. A DBException given as e is rethrown unchanged and the
	 * rollback note is dropped; any other exception is wrapped, and a null or blank stdMsg is
	 * replaced by e.toString().
	 */
	protected static void rollback(Exception e, Connection conn,
		String logStr, String stdMsg) throws DBException {

		if(logStr != null) {
			Log.error(logStr);
		}

		String rollbackMsg = null;

		if(conn == null) {
			Log.error(decode(""));
		}
		else {
			try {
				if(!pool.isContainerPooling()) {
					if(!conn.getAutoCommit()) {
						conn.rollback();
						rollbackMsg = decode("");
					}
				}
			}
			catch(SQLException re) {
				// A failing rollback does not hide the original error; its driver message is kept
				// and appended to the thrown message.
				rollbackMsg = decode("") + re.getMessage() + "";
			}
		}

		if(!(e instanceof DBException)) {
			if(stdMsg != null) {
				if(stdMsg.trim().length() == 0) {
					stdMsg = e.toString();
				}
			}
			else {
				stdMsg = e.toString();
			}
			if(rollbackMsg != null) {
				stdMsg = stdMsg + rollbackMsg;
			}
			throw new DBException(stdMsg, e);
		}

		throw (DBException) e;
	}

	/**
	 * Always throws: a DBException passes through unchanged, and anything else is wrapped with
	 * code 1002.
	 */
	protected static void error(Exception e, String logStr,
		String stdMsg) throws DBException {

		if(logStr != null) {
			Log.error(logStr);
		}
		if(e instanceof DBException) {
			throw (DBException) e;
		}
		throw new DBException(stdMsg, e, 1002);
	}

	protected static void checkDB(Connection conn, SQLException e)
		throws DBException {

		ConnectionError.check(conn, e);
	}

	// ------------------------------------------------------------------------

	protected static void close(Statement stmt) {
		// Close failures are swallowed so cleanup in finally cannot replace the exception already
		// in flight.
		if(stmt != null) {
			try {
				stmt.close();
			}
			catch(SQLException e) {}
		}
	}

	/**
	 * Runs an update whose parameters are the given strings, in a connection of its own, and
	 * answers the number of rows changed.
	 */
	protected static int update(String sql, String[] params) throws DBException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = checkout();
			stmt = conn.prepareStatement(sql);
			// JDBC parameter indexes start at 1, so params[0] binds the first placeholder; every
			// value is bound as a string.
			for(int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			int count = stmt.executeUpdate();
			commit(conn);
			Log.debug(sql);
			return count;
		}
		catch(SQLException e) {
			checkDB(conn, e);
			// rollback always throws, so the caller receives a DBException that carries the driver
			// message, with the SQL logged.
			rollback(e, conn, sql, e.getMessage());
			return 0;
		}
		finally {
			close(stmt);
			checkin(conn);
		}
	}

	/**
	 * Trims only when the last character is a space, so " ab " becomes "ab" but " ab" is left
	 * unchanged. Empty input ends as null, because lastIndexOf returns -1, which equals length -
	 * 1.
	 */
	protected static String getTrimmed(String s) {
		if(s != null && s.lastIndexOf(' ') == (s.length()-1)) {
			s = s.trim();
		}
		if(s != null && s.length() == 0) {
			s = null;
		}
		return s;
	}

	// ------------------------------------------------------------------------
	
	// XORs each character with a repeating five-value key
	private static String decode(String s) {
		char[] ca = s.toCharArray();
		final int length = ca.length;
		boolean flag = length > 1;
		// The flag alternates between a bounds check and one XOR step, so the characters are
		// changed once each, in index order.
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
				// Example: the character at index 7 (7 % 5 == 2) is XORed with 89.
				ca[i] ^= ((i % 5) == 0) ? 76 : ((i % 5) == 3) ? 62 : ((i % 5) == 1) ? 112 : ((i % 5) == 2) ? 89 : 83;
				i++;
				flag = true;
			}
		}
	}

}
