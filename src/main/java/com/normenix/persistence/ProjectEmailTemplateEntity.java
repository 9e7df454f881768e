/*
 * Stores a project's email templates. load reads every row returned for the project id and
 * attaches each one to the Project as a ProjectEmailTemplate. save writes one template's subject,
 * body, attachment flag and usage, and delete removes the template for a given usage. Each method
 * checks out a connection, builds its statement from a named procedure through SQLFileParser,
 * binds parameters by position, runs it and commits, then closes the statement and checks the
 * connection back in from a finally block. SQL errors go to checkDB and then to error for the read
 * or rollback for writes, with a message that carries the project id.
 */
package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.ProjectEmailTemplate;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ProjectEmailTemplateEntity extends DatabaseEntity {

	/**
	 * XORs each character with a five-value key and restarts the key every five characters, so a
	 * seven-character input uses key positions 0 to 4, then 0 and 1. The output has the input's
	 * length, and applying it twice returns the input.
	 */
	private static String decrypt(String aString) {
		char[] chars = aString.toCharArray();
		char[] decryptKey = {100, 100, 97, 13, 16};
		for (int i = 0, k = 0, keyLength = decryptKey.length, charsLength = chars.length; i < charsLength; i++, k++) {
			if (k == keyLength)
				k = 0;
			chars[i] = (char)(chars[i] ^ decryptKey[k]);
		}

		return new String(chars);
	}

	public static void load(Project project) throws DBException {
		String projectName = project.getId();
		// A null or empty project id loads nothing and never checks out a connection.
		if (projectName == null || projectName.length() == 0)
			return;

		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();
			SQLProc sql_proc = SQLFileParser.make(decrypt(""));
			sql_proc.setString(1, projectName);
			sql = sql_proc.getSqlString();
			ResultSet result = statement.executeQuery(sql);
			Log.debug(sql);
			// Each row becomes one template. Columns 1 and 2 go to the constructor, 3 is the
			// attachment flag as an integer and 4 is the usage. setFromDb(true) makes a later save
			// pick the stored-template statement.
			while (result.next()) {
				ProjectEmailTemplate template = new ProjectEmailTemplate(project, result.getString(1), result.getString(2));
				int int_flag = result.getInt(3);
				// The stored integer counts as true only when it is 1, and it can only turn the
				// flag on. A flag that is already true stays true.
				if (!template.getAttachmentFlag())
					template.setAttachmentFlag(int_flag == 1);
				template.setUsage(result.getInt(4));
				template.setFromDb(true);
				project.setEmailTemplate(template);
			}
			result.close();
			commitQuery(connection);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			error(sqlex, sql, StringUtil.replace(MessageCode.get(decrypt("")), projectName));
		}
		finally {
			close(statement);
			checkin(connection);
		}
	}

	public static void save(ProjectEmailTemplate template) throws DBException {
		Project project = template.getProject();
		// A template without a project is skipped without error.
		if (project == null)
			return;
		String projectId = project.getId();
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();
			// isFromDb picks one of two procedures. Both take the same five parameters in the same
			// order, with the project id last.
			SQLProc sql_proc = SQLFileParser.make(template.isFromDb() ? decrypt("") : decrypt(""));
			sql_proc.setString(1, template.getSubject());
			sql_proc.setString(2, template.getBody());
			// Stored as 1 or 0, which matches load's test for the value 1.
			sql_proc.setInt(3, template.getAttachmentFlag() ? 1 : 0);
			sql_proc.setInt(4, template.getUsage());
			sql_proc.setString(5, projectId);
			sql = sql_proc.getSqlString();
			statement.executeUpdate(sql);
			// Set before commit, so the next save of this object uses the stored-template
			// statement.
			template.setFromDb(true);
			commit(connection);
			Log.debug(sql);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			rollback(sqlex, connection, sql, StringUtil.replace(MessageCode.get(decrypt("")), projectId));
		}
		finally {
			close(statement);
			checkin(connection);
		}
	}

	public static void delete(ProjectEmailTemplate template) throws DBException {
		Project project = template.getProject();
		if (project == null)
			return;
		String projectId = project.getId();
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();
			SQLProc sql_proc = SQLFileParser.make(decrypt(""));
			// The row is chosen by usage and project id only. Subject and body play no part.
			sql_proc.setInt(1, template.getUsage());
			sql_proc.setString(2, projectId);
			sql = sql_proc.getSqlString();
			statement.executeUpdate(sql);
			commit(connection);
			Log.debug(sql);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			// The message gets two substitutions: first the project id, then a second placeholder
			// filled with one of two texts, depending on whether usage is 1.
			rollback(sqlex, connection, sql, StringUtil.replace(StringUtil.replace(MessageCode.get(decrypt("")), projectId), decrypt(""), template.getUsage() == 1 ? decrypt("") : decrypt("")));
		}
		finally {
			close(statement);
			checkin(connection);
		}
	}

	/**
	 * Runs on the caller's connection; it neither checks out a connection nor commits here.
	 */
	protected static void deleteProject(Connection connection, String project) throws DBException, SQLException {
		CommonEntity.deleteProject(connection, decrypt(""), project);
	}
}
