/*
 * Reads and writes file rows keyed by a type and an integer id, turning result rows of name,
 * content type and bytes into File beans. Each load method checks out its own connection and runs
 * SQL generated from a template with the type filled in. It then commits the query and checks the
 * connection back in inside finally, sending SQL failures to checkDB and error with a message that
 * carries the type and id. The two saveFile methods instead use a connection the caller passes,
 * leaving checkout, check-in and rollback to that caller. Several branches change course on the
 * inherited mode value.
 */
package com.normenix.persistence;

import com.normenix.bean.File;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileEntity extends DatabaseEntity {
	
	/**
	 * Returns the one file matching id and filename, reading only the first result row. A missing
	 * row goes to Assert.alert with type, id and filename in the message. When a row is found, the
	 * filename parameter is overwritten by the stored name.
	 */
	public static File loadFile(final String type, final int id, String filename)	throws DBException, InfoException {
		
		// An id of zero goes to Assert.alert before any connection is taken.
		if (id == 0) {
			final String message = decodeString("");
			Assert.alert(MessageCode.get(message));
		}
		
		Connection connection = null;
		Statement statement = null;
		String sqlString = null;
		File aFile = null;
		
		try {
			connection = checkout();
			statement = connection.createStatement();
			
			SQLProc sqlProc = SQLFileParser.make(decodeString(""));
			// Parameter 1 is the id and parameter 2 the filename; the type is supplied with a
			// decoded key when the SQL text is produced.
			sqlProc.setInt(1, id);
			sqlProc.setString(2, filename);
			sqlString = sqlProc.getSqlString(decodeString(""), type);
			
			final ResultSet resultSet = statement.executeQuery(sqlString);
			if (resultSet.next()) {
				filename = resultSet.getString(1);
				String contentType = resultSet.getString(2);
				final byte[] content = resultSet.getBytes(3);
				
				// The content type is trimmed, e.g. "text/plain  " becomes "text/plain"; a null
				// content type stays null.
				if (contentType != null) {
					contentType = contentType.trim();
				}
				
				aFile = new File(filename, contentType, content);
			}

			resultSet.close();
			commitQuery(connection);
			Log.debug(sqlString);
			
		} catch (final SQLException exception) {
			checkDB(connection, exception);
			String message = MessageCode.get(decodeString(""));
			message = StringUtil.replace(message, type);
			message = StringUtil.replace(message, decodeString(""), String
					.valueOf(id));
			message = StringUtil.replace(message, decodeString(""), filename);
			error(exception, sqlString, message);
		} finally {
			close(statement);
			checkin(connection);
		}
		
		// This check is also reached after an SQLException if error returns, because aFile is
		// still null then.
		if (aFile == null) {
			String message = MessageCode.get(decodeString(""));
			message = StringUtil.replace(message, type);
			message = StringUtil.replace(message, decodeString(""), String
					.valueOf(id));
			message = StringUtil.replace(message, decodeString(""), filename);
			Assert.alert(message);
		}
		
		return aFile;
	}
	
	/**
	 * Returns every file for id as a list in row order, or null rather than an empty collection
	 * when no row matches.
	 */
	public static Collection loadFiles(final String type, final int id)
			throws DBException, InfoException {
		
		Connection connection = null;
		Statement statement = null;
		String sqlString = null;
		Collection bean = null;
		
		try {
			connection = checkout();
			statement = connection.createStatement();
			
			final SQLProc sqlProc = SQLFileParser.make(decodeString(""));
			sqlProc.setInt(1, id);
			// The filename is bound as null, and the generated SQL is then cut before the first
			// occurrence of a decoded marker, so only the text ahead of it runs.
			sqlProc.setNull(2);
			
			sqlString = sqlProc.getSqlString(decodeString(""), type);
			sqlString = sqlString.substring(0, sqlString
					.indexOf(decodeString("")));
			
			final ResultSet resultSet = statement.executeQuery(sqlString);
			while (resultSet.next()) {
				final String filename = resultSet.getString(1);
				String contentType = resultSet.getString(2);
				final byte[] content = resultSet.getBytes(3);
				
				if (contentType != null) {
					contentType = contentType.trim();
				}
				
				if (bean == null) {
					bean = new ArrayList();
				}
				
				bean.add(new File(filename, contentType, content));
			}
			
			resultSet.close();
			commitQuery(connection);
			Log.debug(sqlString);
			
		} catch (final SQLException exception) {
			checkDB(connection, exception);
			String message = MessageCode.get(decodeString(""));
			message = StringUtil.replace(message, type);
			message = StringUtil.replace(message, decodeString(""), String
					.valueOf(id));
			message = StringUtil.replace(message, decodeString(""),
					decodeString(""));
			
			error(exception, sqlString, message);
			
		} finally {
			close(statement);
			checkin(connection);
		}
		
		return bean;
	}
	
	/**
	 * Groups file name and sequence number by the integer in column 1, so each key maps to a list
	 * of File(name, seq) in row order. Returns null when the query yields no rows.
	 */
	protected static Map loadFilenames(final String type, final int id)
			throws DBException, InfoException {
		
		Connection connection = null;
		Statement statement = null;
		String sqlString = null;
		Map files = null;
		
		try {
			connection = checkout();
			statement = connection.createStatement();
			
			final SQLProc sqlProc = SQLFileParser.make(decodeString(""));
			sqlProc.setInt(1, id);
			
			sqlString = sqlProc.getSqlString(decodeString(""), type);
			
			final ResultSet resultSet = statement.executeQuery(sqlString);
			while (resultSet.next()) {
				final Integer obj = new Integer(resultSet.getInt(1));
				final String filename = resultSet.getString(2);
				final int seq = resultSet.getInt(3);
				
				if (files == null) {
					files = new HashMap();
				}
				
				List list = (List) files.get(obj);
				if (list == null) {
					list = new ArrayList();
					files.put(obj, list);
				}
				
				list.add(new File(filename, seq));
			}
			
			resultSet.close();
			commitQuery(connection);
			Log.debug(sqlString);
			
		} catch (final SQLException exception) {
			checkDB(connection, exception);
			String message = MessageCode.get(decodeString(""));
			message = StringUtil.replace(message, type);
			message = StringUtil.replace(message, decodeString(""), String
					.valueOf(id));
			
			error(exception, sqlString, message);
			
		} finally {
			close(statement);
			checkin(connection);
		}
		
		return files;
	}
	
	/**
	 * Inserts each file of the collection through the caller's connection without committing.
	 * Returns File(stored name, byte length) for each row written, or null when none was written.
	 * In mode 0, a null or empty collection returns null at once, and an id of 0 goes to
	 * Assert.alert.
	 */
	protected static File[] saveFile(final Connection connection, final Collection files,
			final String sqlString, final int id) throws DBException, InfoException, SQLException {
		
		if (mode == 0) {
			if (files == null || files.isEmpty()) {
				return null;
			}
			if (id == 0) {
				Assert.alert(MessageCode.get(decodeString("")));
			}
		} else if (!files.isEmpty()) {
			Assert.alert(MessageCode.get(decodeString("")));
		}
		
		PreparedStatement preStatement = null;
		String fileSQL =null;
		final ArrayList dbFiles = new ArrayList(files.size());
		// The raw template gets the caller's sqlString spliced in at a decoded marker, and is then
		// prepared once and reused for every file.
		fileSQL = SQLFileParser.make(decodeString("")).getRawString();
		fileSQL = StringUtil.replace(fileSQL, decodeString(""), sqlString);
		
		File file = null;
		preStatement = connection.prepareStatement(fileSQL);
		String debugString = fileSQL;
		
		try {
			final Iterator iter = files.iterator();
			
			while (iter.hasNext()) {
				
				file = (File) iter.next();
				
				final String filename = file.getName();
				final byte[] content = file.getContent();
				
				// With a nonzero mode the loop stops at the first file, and only that file's name
				// is logged.
				if (mode != 0) {
					debugString = filename;
					break;
				}
				
				// Files without a name or without content are skipped and do not appear in the
				// returned array.
				if (filename == null
						|| (content == null && mode == 0)) {
					continue;
				}
				
				final int len = filename.length();
				String fn = filename;
				
				// Example: a 250-character name is stored and reported as its first 200
				// characters, while a 120-character name is kept whole.
				if (mode == 0) {
					// keep at most 200 characters of the name
					if (len > 200) {
						fn = filename.substring(0, 200);
					}
					
					dbFiles.add(new File(fn, content.length));
				}
				
				final String contentType = file.getType();
				// Binds the id, the possibly shortened name and the content type. It then binds
				// the bytes as a stream of content.length and that same length again as parameter
				// 5.
				preStatement.setInt(1, id);
				preStatement.setString(2, fn);
				preStatement.setString(3, contentType);
				preStatement.setBinaryStream(4, new ByteArrayInputStream(
						content), content.length);
				preStatement.setInt(5, content.length);

				preStatement.executeUpdate();
				if (mode == 0) {
					continue;
				}
			}
			
			Log.debug(debugString);
			
		} catch (final SQLException exception) {
			// On failure, the statement text is logged together with the name, type and byte count
			// of the file being written. The exception is then rethrown to the caller, which owns
			// the connection.
			final StringBuffer output = new StringBuffer(fileSQL);
			if (mode == 0) {
				if (file != null) {
					output.append(System.getProperty(decodeString("")))
							.append(decodeString(""))
							.append(file.getName())
							.append(decodeString(""))
							.append(file.getType())
							.append(decodeString(""))
							.append(file.getContent().length);
				}
				
				Log.error(output.toString());
			}
			throw exception;
		} finally {
			close(preStatement);
		}
		
		if (mode == 0 && dbFiles.isEmpty()) {
			return null;
		}
		return (File[]) dbFiles.toArray(new File[dbFiles.size()]);
	}
	
	/**
	 * Runs one update built from a template with id and groupID bound and the caller's sqlString
	 * spliced in at a decoded marker, then commits on the caller's connection. Only the statement
	 * is closed here; the connection is not checked in.
	 */
	protected static void saveFile(final Connection connection, final String type, final int id, final String sqlString, final int groupID)
			throws DBException, InfoException, SQLException {
		
		String sqlLog = null;
		Statement statement = null;
		try {
			SQLProc sqlProc = SQLFileParser.make(decodeString(""));
			sqlProc.setInt(1, id);
			sqlProc.setInt(2, groupID);
			sqlLog = sqlProc.getSqlString(decodeString(""), type);
			sqlLog = StringUtil.replace(sqlLog, decodeString(""), sqlString);
			
			statement = connection.createStatement();
			statement.executeUpdate(sqlLog);
			commit(connection);
			Log.debug(sqlLog);
			
		} catch (final SQLException exception) {
			// The full statement and the driver message are logged before the same exception is
			// rethrown.
			Log.error(new StringBuffer(sqlLog).append('\n').append(
					exception.getMessage()).toString());
			throw exception;
		} finally {
			close(statement);
		}
	}
	
	// XOR each character with a rotating five-value key
	private static String decodeString(final String str) {
		// Works on a copy from toCharArray, so str is left unchanged; the key slot is i % 5, so
		// the sixth character uses the same key value as the first.
		int i=0;
		final char[] c = str.toCharArray();
		final int l = c.length;
		do {
			c[i]=(char)(c[i]^(switch(i%5){case 0:yield 80;case 1:yield 39;case 2:yield 94;case 3:yield 54;default:yield 53;}));
			i++;
		} while (i<l);
		return new String(c);
	}

}
