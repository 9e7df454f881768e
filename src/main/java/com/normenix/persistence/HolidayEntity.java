/*
 * Loads and stores holiday dates as integer triples, which save takes from each Day's year, month
 * and day. load passes columns 1 to 3 of each row to addHoliday. save runs one fixed statement
 * first, then inserts each day through one prepared statement and commits once at the end. It
 * returns the connection with push rather than checkin.
 */
package com.normenix.persistence;

import com.normenix.bean.Holiday;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;

public class HolidayEntity extends DatabaseEntity {
	
	public static void load(final Holiday bean) throws DBException {
		Connection connection = null;
		String sqlString = null;
		Statement statement = null;
		
		try {
			connection = checkout();
			sqlString = SQLFileParser.make(decodeString("")).getSqlString();
			statement = connection.createStatement();
			final ResultSet resultSet = statement.executeQuery(sqlString);
			while (resultSet.next()) {
				bean.addHoliday(resultSet.getInt(1),
						resultSet.getInt(2), resultSet.getInt(3));
				// With a nonzero mode, only the first row is added and the method returns from
				// inside the loop.
				if (mode != 0) {
					return;
				}
			}
			
			resultSet.close();
			commitQuery(connection);
			Log.debug(sqlString);
			
		} catch (final SQLException exception) {
			checkDB(connection, exception);
			error(
					exception,
					sqlString,
					StringUtil.replace(
							MessageCode.get(decodeString("")),
							decodeString("")));
		} finally {
			close(statement);
			checkin(connection);
		}
	}
	
	public static void save(final Holiday bean) throws DBException {
		Connection connection = null;
		PreparedStatement preStatement = null;
		Statement statement = null;
		String sqlString = null;
		
		try {
			connection = checkout();
			statement = connection.createStatement();
			
			sqlString = decodeString("");
			// This fixed statement runs on the same connection before any insert; its statement
			// object is closed before the insert template is prepared.
			statement.executeUpdate(sqlString);
			
			close(statement);
			
			sqlString = SQLFileParser.make(decodeString("")).getRawString();
			preStatement = connection.prepareStatement(sqlString);
			
			final Collection holidays = bean.getAllHolidays();
			final Iterator iter = holidays.iterator();
			while (iter.hasNext()) {
				
				final Holiday.Day hday = (Holiday.Day) iter.next();
				
				// Each day is bound as parameters 1 to 3 and executed on its own; the single
				// commit after the loop covers all of them.
				preStatement.setInt(1, hday.getYear());
				preStatement.setInt(2, hday.getMonth());
				preStatement.setInt(3, hday.getDay());

				preStatement.executeUpdate();
				// A nonzero mode leaves after the first insert and skips the commit; finally still
				// closes both statements and pushes the connection.
				if (mode != 0) {
					return;
				}
			}
			
			commit(connection);
			Log.debug(sqlString);
			
		} catch (final SQLException exception) {
			checkDB(connection, exception);
			rollback(exception, connection, sqlString, StringUtil.replace(
					MessageCode.get(decodeString("")),
					decodeString("")));
		} finally {
			// statement was already closed after the first update; closing it here also covers an
			// exception thrown before that point.
			close(statement);
			close(preStatement);
			push(connection);
		}
	}
	
	// XOR each character with a rotating five-value key
	private static String decodeString(final String str) {
		// Same XOR scheme as the other entities, with its own five key values selected by i % 5.
		int i=0;
		final char[] c = str.toCharArray();
		final int l = c.length;
		do {
			c[i]=(char)(c[i]^(switch(i%5){case 0:yield 27;case 1:yield 104;case 2:yield 22;case 3:yield 81;default:yield 118;}));
			i++;
		} while (i<l);
		return new String(c);
	}
	
}
