/*
 * Writes a project's theme, its logo and CSS, with one statement keyed by the project id. It
 * follows the checkout, bind, execute and commit steps used by the other entities. On SQL failure
 * the transaction is rolled back with a message naming the project, and the statement and
 * connection are released in the finally block.
 */
package com.normenix.persistence;

import com.normenix.bean.ProjectTheme;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ProjectThemeEntity extends DatabaseEntity {

	/**
	 * Uses the same cyclic XOR as the other entities, but with its own five-value key.
	 */
	private static String decrypt(String aString) {
		char[] chars = aString.toCharArray();
		char[] decryptKey = {46, 19, 112, 41, 88};
		for (int i = 0, k = 0, keyLength = decryptKey.length, charsLength = chars.length; i < charsLength; i++, k++) {
			if (k == keyLength)
				k = 0;
			chars[i] = (char)(chars[i] ^ decryptKey[k]);
		}

		return new String(chars);
	}

	public static void save(ProjectTheme theme) throws DBException {
		String project = theme.getProject();
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();
			SQLProc sql_proc = SQLFileParser.make(decrypt(""));
			sql_proc.setString(1, theme.getLogo());
			sql_proc.setString(2, theme.getCss());
			// The project id is bound last, after logo and CSS.
			sql_proc.setString(3, project);
			sql = sql_proc.getSqlString();
			statement.executeUpdate(sql);
			commit(connection);
			Log.debug(sql);
		}
		catch (SQLException sqlex) {
			checkDB(connection, sqlex);
			rollback(sqlex, connection, sql, StringUtil.replace(MessageCode.get(decrypt("")), project));
		}
		finally {
			close(statement);
			checkin(connection);
		}
	}
}
