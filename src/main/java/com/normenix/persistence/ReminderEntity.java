/*
 * Stores reminders and a timestamp for each mapping id of a reminder. load and loadAll read
 * reminder rows and share populateReminder, which fills fields in a fixed column order. save
 * writes the same fields back through one of two statements chosen by isPersisted. setTimestamp
 * and getTimestamp write and read the per-mapping timestamps, and delete runs two statements for
 * one reminder in a single transaction. Every method checks out a connection and releases it in
 * finally, with checkin for most and push for save and delete. SQL errors go to checkDB and then
 * to error or rollback together with the failing statement text.
 */
package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.Reminder;
import com.normenix.bean.ReminderEmailTemplate;
import com.normenix.mail.EmailTemplate;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ReminderEntity extends DatabaseEntity {

	/**
	 * XORs each character with this file's five-value key, restarting the key every five
	 * characters; the output keeps the input's length.
	 */
	private static String decrypt(String aString) {
		char[] chars = aString.toCharArray();
		char[] decryptKey = {96, 51, 68, 32, 74};
		for (int i = 0, k = 0, keyLength = decryptKey.length, charsLength = chars.length; i < charsLength; i++, k++) {
			if (k == keyLength)
				k = 0;
			chars[i] = (char)(chars[i] ^ decryptKey[k]);
		}

		return new String(chars);
	}

	/**
	 * Load data in the reminder from database.
	 *
	 * @param reminder
	 *            The reminder to load.
	 * @throws DBException
	 *            Problem with database connection
	 */
	public static void load(Reminder reminder) throws DBException, InfoException {
		String project = reminder.getProject();
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();
			SQLProc sql_proc = SQLFileParser.make(decrypt(""));
			sql_proc.setString(1, project);
			sql_proc.setString(2, reminder.getName());
			sql = sql_proc.getSqlString();
			ResultSet result = statement.executeQuery(sql);
			// Only the first matching row is used. With no match the reminder keeps its current
			// fields.
			if (result.next())
				populateReminder(reminder, result, 0);
			result.close();
			commitQuery(connection);
			Log.debug(sql);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			error(sqlex, sql, StringUtil.replace(MessageCode.get(decrypt("")), decrypt("")));
		}
		finally {
			close(statement);
			checkin(connection);
		}
	}

	/**
	 * Reads from column pos+1 in a fixed order: repeat interval, holiday flag, sdt, cdt, cdm,
	 * author, responsible, state, category, severity, priority, actions, then optional subject and
	 * body. With pos 0, actions is column 12 and the template is in columns 13 and 14. loadAll
	 * passes 2, which moves them to 14, 15 and 16.
	 */
	private static void populateReminder(Reminder reminder, ResultSet result, int pos) throws SQLException {
		reminder.setRepeatInterval(result.getInt(++pos));
		reminder.setRepeatHolidayFlag(result.getInt(++pos));
		reminder.setSdt(result.getString(++pos));
		reminder.setCdt(result.getString(++pos));
		reminder.setCdm(result.getString(++pos));
		reminder.setAuthor(result.getString(++pos));
		reminder.setResponsible(result.getString(++pos));
		reminder.setState(result.getString(++pos));
		reminder.setCategory(result.getString(++pos));
		reminder.setSeverity(result.getString(++pos));
		reminder.setPriority(result.getString(++pos));
		String actions = result.getString(++pos);
		// Null or blank actions leave the reminder's action list as it was.
		if (actions != null && actions.trim().length() != 0)
			reminder.setActions(StringUtil.makeList(actions, decrypt("")));
		/* Email template columns might not be found. */
		try {
			String subject = result.getString(++pos);
			String body = result.getString(++pos);
			// A template is attached when subject or body is non-empty. The sender address comes
			// from the Project instance for the reminder's project.
			if ((subject != null && subject.length() != 0) || (body != null && body.length() != 0)) {
				Project projectobj = Project.getInstance(reminder.getProject());
				reminder.setEmailTemplate(new ReminderEmailTemplate(projectobj.getEmailAddress(), subject, body));
			}
		}
		catch (SQLException ignored) {
			// A result without the two template columns throws here. The exception is logged at
			// debug level, and the fields read before it are kept.
			if (Log.doDebug())
				Log.debug(ignored.toString() + decrypt(""));
		}
	}

	public static Reminder[] loadAll() throws DBException, InfoException {
		ArrayList<Reminder> list = new ArrayList<Reminder>();
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();
			SQLProc sql_proc = SQLFileParser.make(decrypt(""));
			sql = sql_proc.getSqlString();
			ResultSet result = statement.executeQuery(sql);
			while (result.next()) {
				// Columns 1 and 2 hold name and project and are read here, so populateReminder
				// continues from column 3.
				int pos = 0;
				String name = result.getString(++pos);
				String project = result.getString(++pos);
				Reminder reminder = new Reminder(name, project);
				populateReminder(reminder, result, pos);
				list.add(reminder);
			}
			result.close();
			commitQuery(connection);
			Log.debug(sql);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			error(sqlex, sql, StringUtil.replace(MessageCode.get(decrypt("")), decrypt("")));
		}
		finally {
			close(statement);
			checkin(connection);
		}
		// Returns an empty array rather than null when no rows come back.
		return list.toArray(new Reminder[0]);
	}

	/**
	 * Save data in the reminder into the database. Data saved in all variables
	 * except the past dt.
	 *
	 * @param reminder
	 *            The reminder to save.
	 * @throws DBException
	 *            Problem with database connection
	 */
	public static void save(Reminder reminder) throws DBException, InfoException {
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();
			SQLProc sql_proc;
			// Both statements take the same sixteen parameters in the same order: fields 1 to 12,
			// subject and body at 13 and 14, then name and project at 15 and 16.
			if (reminder.isPersisted())
				sql_proc = SQLFileParser.make(decrypt(""));
			else
				sql_proc = SQLFileParser.make(decrypt(""));
			int pos = 0;
			sql_proc.setInt(++pos, reminder.getRepeatInterval());
			sql_proc.setInt(++pos, reminder.getRepeatHolidayFlag());
			sql_proc.setString(++pos, reminder.getSdt());
			sql_proc.setString(++pos, reminder.getCdt());
			sql_proc.setString(++pos, reminder.getCdm());
			sql_proc.setString(++pos, reminder.getAuthorAsString());
			sql_proc.setString(++pos, reminder.getResponsibleAsString());
			sql_proc.setString(++pos, reminder.getStateAsString());
			sql_proc.setString(++pos, reminder.getCategoryAsString());
			sql_proc.setString(++pos, reminder.getSeverityAsString());
			sql_proc.setString(++pos, reminder.getPriorityAsString());
			// The actions list is stored as one string joined with ';'.
			sql_proc.setString(++pos, StringUtil.makeString(reminder.getActions(), ';'));
			/* A default email template is stored as empty columns. */
			EmailTemplate template = reminder.getEmailTemplate();
			// A null or default template binds null to both columns. load then finds no subject or
			// body and attaches no template.
			if (template != null && !template.isDefault()) {
				sql_proc.setString(++pos, template.getSubject());
				sql_proc.setString(++pos, template.getBody());
			}
			else {
				sql_proc.setString(++pos, null);
				sql_proc.setString(++pos, null);
			}
			sql_proc.setString(++pos, reminder.getName());
			sql_proc.setString(++pos, reminder.getProject());
			sql = sql_proc.getSqlString();
			statement.executeUpdate(sql);
			commit(connection);
			Log.debug(sql);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			rollback(sqlex, connection, sql, StringUtil.replace(MessageCode.get(decrypt("")), decrypt("")));
		}
		finally {
			close(statement);
			push(connection);
		}
	}

	/**
	 * Save past dt for the reminder into the database.
	 *
	 * @param reminder
	 *            The reminder to save past dt.
	 * @throws DBException
	 *            Problem with database connection
	 */
	public static void setTimestamp(Reminder reminder, Set updatedMappings) throws DBException, InfoException {
		// A null or empty set returns before any connection is taken.
		if (updatedMappings == null)
			return;
		if (updatedMappings.isEmpty())
			return;
		String projectId = reminder.getProject();
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			SQLProc sql_proc = SQLFileParser.make(decrypt(""));
			sql_proc.setString(1, reminder.getName());
			/* Find which of the mappings are already stored. */
			Set newMappings = null; // Mapping ids returned by the query.
			// The project id goes in through getSqlString's extra arguments. SQLExpr.make then
			// folds the whole id set into the query.
			sql = sql_proc.getSqlString(decrypt(""), projectId);
			sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), updatedMappings);

			statement = connection.createStatement();
			ResultSet result = statement.executeQuery(sql);
			Log.debug(sql);
			// Ids returned by the query move from updatedMappings into newMappings. This changes
			// the caller's set, which afterwards holds only the ids the query did not return.
			while (result.next()) {
				Integer mappingId = new Integer(result.getInt(1));
				if (newMappings == null)
					newMappings = new HashSet();
				newMappings.add(mappingId);
				updatedMappings.remove(mappingId);
			}
			result.close();
			// One clock reading is taken, so every row written in this call gets the same
			// timestamp.
			long now = System.currentTimeMillis();
			if (newMappings != null) {
				if (!newMappings.isEmpty()) {
					// Ids the query found are written together in one statement built over the
					// set.
					sql_proc = SQLFileParser.make(decrypt(""));
					sql_proc.setTimestamp(1, new Timestamp(now));
					sql_proc.setString(2, reminder.getName());
					sql = sql_proc.getSqlString(decrypt(""), projectId);
					sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), newMappings);
					statement.executeUpdate(sql);
					Log.debug(sql);
				}
			}
			/* Handle the remaining mappings one by one. */
			for (Iterator iter = updatedMappings.iterator(); iter.hasNext();) {
				// Each remaining id gets its own statement with the timestamp, the id and the
				// reminder name. For example, given {1,2,3} where the query returns only 2, one
				// grouped statement covers 2 and two single statements cover 1 and 3.
				Integer mappingId = (Integer)iter.next();
				sql_proc = SQLFileParser.make(decrypt(""));
				sql_proc.setTimestamp(1, new Timestamp(now));
				sql_proc.setInt(2, mappingId.intValue());
				sql_proc.setString(3, reminder.getName());
				sql = sql_proc.getSqlString(decrypt(""), projectId);
				statement.executeUpdate(sql);
				Log.debug(sql);
			}
			// A single commit after all statements, so a failure anywhere rolls back every write
			// in this call.
			commit(connection);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			rollback(sqlex, connection, sql, StringUtil.replace(MessageCode.get(decrypt("")), decrypt("")));
		}
		finally {
			close(statement);
			checkin(connection);
		}
	}

	/**
	 * Get the reminder's past dt for each mapping id of the reminder.
	 *
	 * @param reminder
	 *            The reminder.
	 * @param mappingIds
	 *            Set of Integer mapping ids for which past dt to be read.
	 * @return Map of past dt for the mappings found in the database. The key
	 *         is Integer mapping id and value is its timestamp. Null if none
	 *         was found or no mapping ids were given.
	 * @throws DBException
	 *             Problem with database connection
	 */
	public static Map getTimestamp(Reminder reminder, Set mappingIds) throws DBException, InfoException {
		// Returns null, not an empty map, for null or empty input, and also when no rows match.
		if (mappingIds == null || mappingIds.isEmpty())
			return null;
		String projectId = reminder.getProject();
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		Map mappings = null;
		try {
			connection = checkout();
			SQLProc sql_proc = SQLFileParser.make(decrypt(""));
			sql_proc.setString(1, reminder.getName());
			sql = sql_proc.getSqlString(decrypt(""), projectId);
			sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), mappingIds);

			statement = connection.createStatement();
			ResultSet result = statement.executeQuery(sql);
			while (result.next()) {
				Integer mappingId = new Integer(result.getInt(1));
				if (mappings == null)
					mappings = new HashMap();
				// Column 1 is the mapping id and column 2 its timestamp. If an id repeats, the
				// last row wins.
				mappings.put(mappingId, result.getTimestamp(2));
			}
			result.close();
			commitQuery(connection);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			rollback(sqlex, connection, sql, StringUtil.replace(MessageCode.get(decrypt("")), decrypt("")));
		}
		finally {
			close(statement);
			checkin(connection);
		}
		return mappings;
	}

	/**
	 * Delete the reminder.
	 *
	 * @param reminder
	 *            The reminder to delete.
	 * @throws DBException
	 *             Problem with database connection
	 */
	public static void delete(Reminder reminder) throws DBException {
		// Delegates to the id-based overload using the reminder's project and name.
		delete(reminder.getProject(), reminder.getName());
	}

	/**
	 * Delete the reminder.
	 *
	 * @param projectId
	 *            The reminder's project.
	 * @param reminderId
	 *            The reminder to delete.
	 * @throws DBException
	 *             Problem with database connection
	 */
	public static void delete(String projectId, String reminderId) throws DBException {
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();
			SQLProc sql_proc = SQLFileParser.make(decrypt(""));
			sql_proc.setString(1, projectId);
			sql_proc.setString(2, reminderId);
			sql = sql_proc.getSqlString();
			// The first statement is keyed by project and reminder id, the second by reminder id
			// in the project-specific form. Both are committed together, after the second.
			statement.executeUpdate(sql);
			sql_proc = SQLFileParser.make(decrypt(""));
			sql_proc.setString(1, reminderId);
			sql = sql_proc.getSqlString(decrypt(""), projectId);
			statement.executeUpdate(sql);
			commit(connection);
			// Only the second statement's text reaches the debug log.
			Log.debug(sql);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			rollback(sqlex, connection, sql, StringUtil.replace(MessageCode.get(decrypt("")), reminderId));
		}
		finally {
			close(statement);
			push(connection);
		}
	}

	/**
	 * Runs on the caller's connection; nothing is committed here.
	 */
	protected static void deleteProject(Connection connection, String project) throws DBException, SQLException {
		CommonEntity.deleteProject(connection, decrypt(""), project);
	}
}
