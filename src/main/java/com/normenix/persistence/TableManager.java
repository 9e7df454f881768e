package com.normenix.persistence;

import com.normenix.VersionUID;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * TableManager
 * 
 * This class creates and drops the tables needed by the application.
 */
public class TableManager extends DatabaseEntity {

	public TableManager() {
	}

	/**
	 * This method creates all required tables and the sequence table.
	 * 
	 * @return error message or null on success
	 */
	public String createTables() {
		return createTables(true);
	}

	/**
	 * This method creates all required tables.
	 * 
	 * @param isSuperUser true to also create the sequence table
	 * 
	 * @return error message or null on success
	 */
	public String createTables(boolean isSuperUser) {
		StringBuffer errors = null;
		Connection conn = null;
		try {
			conn = checkout();

			Log.info(xorDecode(""));

			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));

			Log.info(xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));
			executeByQueryName(conn, xorDecode(""));

			if (isSuperUser) {
				Log.info(xorDecode(""));
				/*
				 * create the sequence table
				 */
				createSequence(conn);
			}

			commit(conn);
		} catch (DBException dbe) {
			try {
				errors = new StringBuffer(xorDecode(""));
				rollback(dbe, conn, errors.toString());
			} catch (DBException dbe2) {
				errors.append(dbe2.getMessage());
			}
			Log.error(dbe);
		} catch (SQLException sqle) {
			try {
			    errors = new StringBuffer(xorDecode(""));
			    checkDB(conn, sqle);
				rollback(sqle, conn, "");
			} catch (DBException dbe2) {
				errors.append(dbe2.getMessage());
			}
			Log.error(sqle);
		} finally {
			checkin(conn);
		}
		return errors != null ? errors.toString() : null;
	}

	/**
	 * This method creates all required tables with the given suffix, including
	 * the sequence table.
	 * 
	 * @param conn
	 *            Connection to schema in which tables reside
	 * @param suffix
	 *            to append to table names
	 * @throws DBException
	 * @throws SQLException
	 */
	public void createTables(Connection conn, String suffix)
			throws DBException, SQLException {
		createTables(conn, suffix, true);
	}

	/**
	 * This method creates all required tables with the given suffix.
	 * 
	 * @param conn
	 *            Connection to schema in which tables reside
	 * @param suffix
	 *            to append to table names
	 * @param isSuperUser true to also create the sequence table
	 * 
	 * @throws DBException
	 * @throws SQLException
	 */
	public void createTables(Connection conn, String suffix, boolean isSuperUser)
			throws DBException, SQLException {

		Log.info(new StringBuffer(xorDecode("")).insert(35, suffix).toString());

		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);

		if (getPool().getDatabaseName().equals(xorDecode("")))
			executeByQueryName(conn, xorDecode(""), suffix);

		Log.info(xorDecode(""));
		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);
		executeByQueryName(conn, xorDecode(""), suffix);
	
		if (isSuperUser) {
			Log.info(xorDecode(""));
			/*
			 * create the sequence table
			 */
			createSequence(conn, suffix);
		}
	}
	
	/**
	 * This method creates all required tables for a user project.
	 * 
	 * @param suffix to append to table names
	 * @return error message or null on success
	 */
	public String createTables(String suffix) {

		StringBuffer errors = null;
		Connection conn = null;
		try {
			conn = checkout();
			createTables(conn, suffix, false);

			commit(conn);
		} catch (DBException dbe) {
			try {
				errors = new StringBuffer(xorDecode("")).insert(18,
						suffix);
				rollback(dbe, conn, errors.toString());
			} catch (DBException dbe2) {
				errors.append(dbe2.getMessage());
			}
			Log.error(dbe);
		} catch (SQLException sqle) {
			
			try {
				errors = new StringBuffer(xorDecode("")).insert(18,
						suffix);
				checkDB(conn, sqle);
				rollback(sqle, conn, "");
			} catch (DBException dbe2) {
				errors.append(dbe2.getMessage());
			}
			Log.error(sqle);
		} finally {
			checkin(conn);
		}
		return errors != null ? errors.toString() : null;
	}

	/**
	 * This method executes the named sql query.
	 * 
	 * @param conn
	 *            Connection on which the query is executed
	 * @param queryName
	 *            Name under which the query is stored
	 * @throws DBException
	 * @throws SQLException
	 */
	public void executeByQueryName(Connection conn, String queryName)
			throws DBException, SQLException {
		executeByQueryName(conn, queryName, null);
	}

	/**
	 * This method executes the named sql query.
	 * 
	 * @param conn
	 *            Connection on which the query is executed
	 * @param queryName
	 *            Name under which the query is stored
	 * @param suffix for table names
	 * @throws DBException
	 * @throws SQLException
	 */
	public void executeByQueryName(Connection conn, String queryName,
			String suffix) throws DBException, SQLException {
		executeByQueryName(conn, queryName, suffix, null);
	}
	
	/**
	 * This method executes the named sql query.
	 * 
	 * @param conn
	 *            Connection on which the query is executed
	 * @param queryName
	 *            Name under which the query is stored
	 * @param suffix for table names
	 * @param key first query parameter
	 * @throws DBException
	 * @throws SQLException
	 */
	public void executeByQueryName(Connection conn, String queryName,
			String suffix, String key) throws DBException, SQLException {

		Log.info(new StringBuffer(xorDecode("")).insert(10, queryName).toString());

		SQLProc proc = SQLFileParser.make(queryName);
		if (key != null)
			proc.setString(1, key);
		String sql = null;
		if (suffix == null) {
			sql = proc.getSqlString();
		} else {
			sql = proc.getSqlString(xorDecode(""), suffix);
		}

		Log.debug(sql);
		Statement stmt = conn.createStatement();
		try {
			stmt.executeUpdate(sql);
			StringBuffer msg = new StringBuffer(xorDecode(""));
			msg.append(queryName);
			if (suffix != null)
				msg.append(':').append(' ').append(suffix);
			msg.append('\n');
			Log.info(msg.toString());
		} catch (SQLException sqle) {
			Log.error(sql);
			throw sqle;
		} finally {
			close(stmt);
		}
	}

	/**
	 * This method executes the named sql query on its own connection and
	 * commits it.
	 * 
	 * @param queryName
	 *            Name under which the query is stored
	 * @param suffix for table names
	 * @param key first query parameter
	 */
	public static void executeByQueryName(String queryName, String suffix,
			String key) {

		Log.info(new StringBuffer(xorDecode("")).insert(10, queryName).toString());

		Connection conn = null;
		Statement stmt = null;
		String sql = null;

		try {
			conn = checkout();
			stmt = conn.createStatement();
			SQLProc proc = SQLFileParser.make(queryName);
			if (key != null)
				proc.setString(1, key);
			if (suffix == null) {
				sql = proc.getSqlString();
			} else {
				sql = proc.getSqlString(xorDecode(""), suffix);
			}
			stmt.executeUpdate(sql);
			commit(conn);

			Log.debug(sql);
			StringBuffer msg = new StringBuffer(xorDecode(""));
			msg.append(queryName);
			if (suffix != null)
				msg.append(':').append(' ').append(suffix);
			msg.append('\n');
			Log.info(msg.toString());
		} catch (DBException dbe) {
			StringBuffer msg = new StringBuffer(xorDecode(""));
			msg.append(queryName);
			if (suffix != null)
				msg.append(':').append(' ').append(suffix);
			try {
				rollback(dbe, conn, msg.toString());
			} catch (DBException dbe2) {
				msg.append(':').append(dbe2.getMessage());
			}
			Log.error(sql);
			Log.error(msg.toString(), dbe);
		} catch (SQLException se) {
			StringBuffer msg = new StringBuffer(xorDecode(""));
			msg.append(queryName);
			if (suffix != null)
				msg.append(':').append(' ').append(suffix);
			try {
				checkDB(conn, se);
				rollback(se, conn, "");
			} catch (DBException dbe2) {
				msg.append(':').append(dbe2.getMessage());
			}
			Log.error(sql);
			Log.error(msg.toString(), se);
		} finally {
			close(stmt);
			checkin(conn);
		}
	}
	
	/**
	 * This method drops any database tables with the given suffix.
	 * 
	 * @param suffix
	 *            added to table name
	 */
	public void dropTables(String suffix) {

		Log.info(new StringBuffer(xorDecode("")).insert(34, suffix).toString());

		if (getPool().getDatabaseName().equals(xorDecode("")))
			dropTableByName(new StringBuffer().append(suffix).append(xorDecode("")).toString());

		dropTableByName(new StringBuffer().append(suffix).append(xorDecode("")).toString());
		dropTableByName(new StringBuffer().append(suffix).append(xorDecode("")).toString());
		dropTableByName(new StringBuffer().append(suffix).append(xorDecode("")).toString());
		dropTableByName(new StringBuffer().append(suffix).append(xorDecode("")).toString());
		dropTableByName(new StringBuffer().append(suffix).append(xorDecode("")).toString());
		dropTableByName(new StringBuffer().append(suffix).append(xorDecode("")).toString());
		dropTableByName(new StringBuffer().append(suffix).append(xorDecode("")).toString());

		executeByQueryName(xorDecode(""), suffix, null);
	}

	/**
	 * This method drops the database tables.
	 */
	public void dropTables() {
		Log.info(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
		dropTableByName(xorDecode(""));
	}

	/**
	 * This method drops the named table.
	 */
	public void dropTableByName(String table) {

		Connection conn = null;
		Statement s = null;
		try {
			conn = checkout();
			s = conn.createStatement();
			s.executeUpdate(new StringBuffer().append(xorDecode("")).append(table).toString());
			commit(conn);
			Log.info(new StringBuffer(xorDecode("")).insert(29,table).toString());
		} catch (DBException dbe) {
			StringBuffer msg = new StringBuffer(xorDecode(""))
					.append(table).append(xorDecode(""));
			try {
				rollback(dbe, conn, msg.toString());
			} catch (DBException dbe2) {
				msg.append(' ').append(dbe2.getMessage());
			}
			Log.warn(msg.toString(), dbe);
		} catch (SQLException sqle) {
			StringBuffer msg = new StringBuffer(xorDecode(""))
					.append(table).append(xorDecode(""));
			try {
				checkDB(conn, sqle);
				rollback(sqle, conn, "");
			} catch (DBException dbe2) {
				msg.append(' ').append(dbe2.getMessage());
			}
			Log.warn(msg.toString(), sqle);
		} finally {
			close(s);
			checkin(conn);
		}
	}
	
	/**
	 * This method drops the foreign key constraints between the given tables.
	 * 
	 * @param suffix User table to drop constraints on
	 */
	public void dropFK(String suffix, String[] fkTables, String[] refTables) {

		String database = getPool().getDatabaseName();
		if (database.indexOf(xorDecode("")) != -1) {
			return;
		}
		Connection conn = null;
		if (suffix == null)
			suffix = "";
		StringBuffer msg = null;

		for (int i = 0; i < fkTables.length; i++) {
			String fkTable = new StringBuffer().append(suffix).append(
					fkTables[i]).toString();
			String refTable = new StringBuffer().append(suffix).append(
					refTables[i]).toString();
			if (database.indexOf(xorDecode("")) == -1 && refTable.endsWith(xorDecode(""))) {
				continue;
			}

			String sql;
			if (database.indexOf(xorDecode("")) != -1) {
				sql = new StringBuffer(xorDecode("")).append(refTable).append(
					xorDecode("")).append(fkTable).toString();
			} else {
				sql = new StringBuffer(xorDecode("")).append(refTable).append(
					xorDecode("")).append(fkTable).toString();
			}
			// drop foreign key constraint
			Log.info(sql);
			Statement s = null;
			try {
				conn = checkout();
				s = conn.createStatement();
				s.executeUpdate(sql);
				commit(conn);
			} catch (DBException dbe) {
				msg = new StringBuffer(xorDecode(""));
				try {
					rollback(dbe, conn, msg.toString());
				} catch (DBException dbe2) {
					msg.append(dbe2.getMessage());
				}
				Log.error(msg.toString(), dbe);
			} catch (SQLException sqle) {
				msg = new StringBuffer(xorDecode(""));
				try {
					checkDB(conn, sqle);
					rollback(sqle, conn, "");
				} catch (DBException dbe2) {
					msg.append(':').append(' ').append(dbe2.getMessage());
				}
				Log.error(sql);
				Log.error(msg.toString(), sqle);
			} finally {
				close(s);
				checkin(conn);
			}
		}
		return;
	}

	/**
	 * This method creates the table foreign key constraints
	 * 
	 * @param suffix User table to add constraints on
	 * @param fkTables tables containing foreign key
	 * @param refTables tables referenced by foreign key
	 * @param fkeys foreign keys
	 * @param pkeys primary keys referenced
	 */
	public void createFK(String suffix, String[] fkTables, String[] refTables, 
			String[] fkeys, String[] pkeys) {

		String database = getPool().getDatabaseName();
		if (database.indexOf(xorDecode("")) != -1)
			return;
		String cascade = "";
		if (DatabaseMap.getMap().cascade())
			cascade = xorDecode("");
		Connection conn = null;
		if (suffix == null)
			suffix = "";
		StringBuffer msg = null;

		for (int i = 0; i < fkTables.length; i++) {
			String fkTable = new StringBuffer().append(suffix).append(
					fkTables[i]).toString();
			String refTable = new StringBuffer().append(suffix).append(
					refTables[i]).toString();
			if (database.indexOf(xorDecode("")) == -1 && refTable.endsWith(xorDecode(""))) {
				continue;
			}
			
			String fkeyCol = fkeys[i];
			String pkeyCol = pkeys[i];
			// a column name starting with '_' gets the suffix prepended
			if (pkeyCol.length() != 0 && pkeyCol.charAt(0) == '_') {
				pkeyCol = new StringBuffer().append(suffix).append(pkeyCol).toString();
			}
			String sql = new StringBuffer(xorDecode("")).append(refTable).append(
					xorDecode("")).append(fkTable).append(xorDecode("")).append(fkeyCol)
					.append(xorDecode("")).append(pkeyCol).append(cascade)
					.toString();
			
			Log.info(sql);
			Statement s = null;
			try {
				conn = checkout();
				s = conn.createStatement();
				s.executeUpdate(sql);
				commit(conn);
			} catch (DBException dbe) {
				msg = new StringBuffer(xorDecode(""));
				try {
					rollback(dbe, conn, msg.toString());
				} catch (DBException dbe2) {
					msg.append(dbe2.getMessage());
				}
				Log.error(msg.toString(), dbe);
			} catch (SQLException sqle) {
				msg = new StringBuffer(xorDecode(""));
				try {
					checkDB(conn, sqle);
					rollback(sqle, conn, "");
				} catch (DBException dbe2) {
					msg.append(':').append(' ').append(dbe2.getMessage());
				}
				Log.error(sql);
				Log.error(msg.toString(), sqle);
			} finally {
				close(s);
				checkin(conn);
			}
		}
		return;
	}
	
	/**
	 * This method drops the sequence table.
	 * 
	 */
	public void dropSequence() {

		Connection conn = null;
		Statement s = null;
		try {
			conn = checkout();
			s = conn.createStatement();
			s.executeUpdate(xorDecode(""));
			commit(conn);
			Log.info(xorDecode(""));
		} catch (DBException dbe) {
			StringBuffer msg = new StringBuffer(xorDecode(""));
			try {
				rollback(dbe, conn, msg.toString());
			} catch (DBException dbe2) {
				msg.append(dbe2.getMessage());
			}
			Log.error(msg.toString(), dbe);
		} catch (SQLException sqle) {
			StringBuffer msg = new StringBuffer(xorDecode(""));
			try {
				checkDB(conn, sqle);
				rollback(sqle, conn, "");
			} catch (DBException dbe2) {
				msg.append(':').append(' ').append(dbe2.getMessage());
			}
			Log.error(msg.toString(), sqle);
		} finally {
			close(s);
			checkin(conn);
		}
	}
	
	/**
	 * This method creates the admin account
	 * 
	 * @param password for admin account
	 * @param email address for admin account
	 * @return error message or null on success
	 */
	public String createAdmin(String password, String email) {
		
		String msg = null;
		try {
			Person admin = new Person();
			admin.setUsername(xorDecode(""));
			admin.setGroup(Group.ADMIN);
			admin.hashPassword(password);
			admin.setFullname(xorDecode(""));
			admin.setEmail((email == null || email.trim().length() == 0) ? xorDecode(""): email);
			admin.save();
			Log.info(xorDecode(""));
		} catch (InfoException ie) {
			msg = xorDecode("");
		} catch (DBException dbe) {
			msg = xorDecode("");
			Log.warn(msg, dbe);
		} catch (RuntimeException re) {
			msg = new StringBuffer().append(xorDecode("")).append(re.getMessage()).toString();
		}
		return msg;
	}
	
	/**
	 * This method creates a project
	 * 
	 * @param key name of project
	 * @exception DBException
	 * @exception InfoException
	 */
	public void createProject(String key) throws DBException, InfoException {

		if (key == null) {
			Log.error(xorDecode(""));
			return;
		}
		new ProjectFile(key).create();
	}

	/**
	 * This method creates a project file
	 * 
	 * @param key name of project
	 * @exception DBException
	 * @exception InfoException
	 */
	public void createProjectOnly(String key) throws DBException, InfoException {

		if (key == null) {
			Log.error(xorDecode(""));
			return;
		}
		new ProjectFile(key).createProjectXml();
	}
	
	/**
	 * This method lists the names of the tables ending with the given suffix.
	 * 
	 * @param suffix of table names
	 * @exception DBException
	 */
	private List listTables(String suffix) throws DBException {

		List tables = new ArrayList();
		Connection conn = null;

		try {
		    conn = checkout();
		    if (suffix != null)
		        suffix = new StringBuffer().append('%').append(suffix).toString();
		    StringBuffer msg = null;
			DatabaseMetaData meta = conn.getMetaData();
			String schema = null;
			if (getPool().getDatabaseName().equals(xorDecode("")))
			    schema = meta.getUserName();
			    
			ResultSet rs = meta.getTables(null, schema, suffix, null);
			while (rs.next()) {
	            tables.add(rs.getString(xorDecode("")));
			}
			
			if (tables.isEmpty()) {
			    /*
			     * retry with the name pattern in upper case
			     */
			    rs = meta.getTables(null, schema, suffix.toUpperCase(), null);
				while (rs.next()) {
		            tables.add(rs.getString(xorDecode("")));
				}
			}
			rs.close();
		} catch (SQLException sqle) {
			checkDB(conn, sqle);
			StringBuffer msg = new StringBuffer(xorDecode(""));
			if (suffix != null)
				msg.append(xorDecode("")).append(suffix);
			throw new DBException(msg.toString(), sqle);
		} finally {
			checkin(conn);
		}
		return (tables);
	}
	
	/**
	 * This method appends the sql from the given sql file to the specified
	 * buffer
	 * 
	 * @param buf to append sql to
	 * @param queryName name of query
	 */
	private void appendSql(StringBuffer buf, String queryName) {
		appendSql(buf, queryName, null);
	}

	/**
	 * This method appends the sql from the given sql file to the specified
	 * buffer
	 * 
	 * @param buf to append sql to
	 * @param queryName name of query
	 * @param suffix for table names
	 */
	private void appendSql(StringBuffer buf, String queryName, String suffix) {
		try {
			SQLProc proc = SQLFileParser.make(queryName);
			String sql = null;
			if (suffix == null) {
				sql = proc.getSqlString();
			} else {
				sql = proc.getSqlString(xorDecode(""), suffix);
			}
			buf.append(sql);
			buf.append(xorDecode(""));
		} catch (DBException dbe) {
			Log.warn(dbe);
		}
	}
	
	/**
	 * This method creates the database schema from sql queries
	 * 
	 * @param suffix to append to tables
	 */
	public String createSql(String suffix) {

		Log.info(xorDecode(""));

		StringBuffer sqlbuf = new StringBuffer();

		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));

		appendSql(sqlbuf, xorDecode(""), suffix);
		appendSql(sqlbuf, xorDecode(""), suffix);
		appendSql(sqlbuf, xorDecode(""), suffix);
		appendSql(sqlbuf, xorDecode(""), suffix);
		appendSql(sqlbuf, xorDecode(""), suffix);
		appendSql(sqlbuf, xorDecode(""), suffix);

		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));
		appendSql(sqlbuf, xorDecode(""));

		appendSql(sqlbuf, xorDecode(""), suffix);
		appendSql(sqlbuf, xorDecode(""), suffix);
		appendSql(sqlbuf, xorDecode(""), suffix);

		 try {
			SQLProc proc = SQLFileParser.make(xorDecode(""));
			proc.setString(1, xorDecode(""));
			sqlbuf.append(proc.getSqlString());
			sqlbuf.append(xorDecode(""));
		} catch (DBException dbe) {
			Log.warn(dbe);
		}

		try {
			SQLProc proc = SQLFileParser.make(xorDecode(""));
			proc.setString(1, new StringBuffer().append(suffix).append(xorDecode("")).toString());
			sqlbuf.append(proc.getSqlString());
			sqlbuf.append(xorDecode(""));
			proc.setString(1, new StringBuffer().append(suffix).append(xorDecode("")).toString());
			sqlbuf.append(proc.getSqlString());
			sqlbuf.append(xorDecode(""));
			proc.setString(1, new StringBuffer().append(suffix).append(xorDecode("")).toString());
			sqlbuf.append(proc.getSqlString());
			sqlbuf.append(xorDecode(""));
		} catch (DBException dbe) {
			Log.warn(dbe);
		}

		return sqlbuf.toString();
	}
	
	/**
	 * This method creates the sequence table.
	 * 
	 */
	public void createSequence(Connection conn) throws DBException, SQLException {

		SQLProc proc = SQLFileParser.make(xorDecode(""));
		proc.setString(1, xorDecode(""));
		String sql = proc.getSqlString();

		Statement stmt = conn.createStatement();
		try {
			stmt.executeUpdate(sql);
			Log.info(xorDecode(""));
		} catch (SQLException sqle) {
			Log.error(sql, sqle);
			throw sqle;
		} finally {
			close(stmt);
		}
	}
	
	
	/**
	 * This method creates the sequence entries for the suffixed tables.
	 * 
	 * @param suffix of the user tables
	 */
	public static void createSequence(Connection conn, String suffix) throws DBException, SQLException {

		String sql = null;
		SQLProc proc = SQLFileParser.make(xorDecode(""));
				
		proc.setString(1, new StringBuffer().append(suffix).append(xorDecode("")).toString());
		sql = proc.getSqlString();
		
		Statement stmt = conn.createStatement();
		try {
			stmt.executeUpdate(sql);
			
			proc.setString(1, new StringBuffer().append(suffix).append(xorDecode("")).toString());
			sql = proc.getSqlString();
			stmt.executeUpdate(sql);
			
			proc.setString(1, new StringBuffer().append(suffix).append(xorDecode("")).toString());
			sql = proc.getSqlString();
			stmt.executeUpdate(sql);
			
			Log.info(new StringBuffer(xorDecode("")).append(suffix).append('\'').toString());
		} catch (SQLException sqle) {
			StringBuffer msg = new StringBuffer(xorDecode("")).append(suffix).append('\'');
			checkDB(conn, sqle);
			rollback(sqle, conn, sql, msg.toString());
			return;
		} finally {
			close(stmt);
		}
	}

	/**
	 * This method tests the database configuration parameters.
	 * 
	 * @return error message or null on success
	 */
	public String test(String server, String port, String accessID, String password) {

		String msg = null;
		try {
			Log.info(DBManager.doConnect(server, port, accessID, password));
		} catch (DBException dbe) {
			msg = dbe.getMessage();
			Log.error(dbe);
		}
		return msg;
	}

	/**
	 * This method tests the database configuration parameters
	 */
	public void test() throws Exception {
		System.out.println(xorDecode(""));
		String info = DBManager.getMetaData();
		System.out.println(info);
		getPool().clearPool();
	}

	/**
	 * This method returns the columns for a given table
	 * 
	 * @param table name
	 * @exception DBException
	 */
	public String[] getTableColumns(String table) throws DBException {

		List list = new ArrayList();
		Connection conn = null;

		try {
		    conn = checkout();
		    StringBuffer msg = null;
		    
			DatabaseMetaData meta = conn.getMetaData();
			String schema = null;
			if (getPool().getDatabaseName().equals(xorDecode("")))
			    schema = meta.getUserName();
			    
			ResultSet rs = meta.getColumns(null, schema, table, null);
			while (rs.next()) {
				String col = rs.getString(xorDecode(""));
				String type = rs.getString(xorDecode(""));
				int nullable = rs.getInt(xorDecode(""));
				list.add(new StringBuffer().append(col).append(' ').append(type).append(' ').
						append(nullable).toString());
			}
			
			if (list.isEmpty()) {
			    /*
			     * retry with the table name in upper case
			     */
			    rs = meta.getColumns(null, schema, table.toUpperCase(), null);
				while (rs.next()) {
					String col = rs.getString(xorDecode(""));
					String type = rs.getString(xorDecode(""));
					int nullable = rs.getInt(xorDecode(""));
					list.add(new StringBuffer().append(col).append(' ').append(type).append(' ').
							append(nullable).toString());
				}
			}
			
			rs.close();
		} catch (SQLException sqle) {
			checkDB(conn, sqle);
			throw new DBException(sqle);
		} finally {
			checkin(conn);
		}
		return list != null && !list.isEmpty() ? (String[]) list.toArray(new String[] {}) : null;
	}
	
	/**
	 * This method prints usage instructions
	 */
	public static void usage() {

		System.out.println(xorDecode(""));
		System.out.println();
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println(xorDecode(""));
		System.out.println();
		System.out.println(xorDecode(""));
	}

	/**
	 * TableManager is called from the command line to create or drop the
	 * tables.
	 * 
	 * @param args
	 *            operation followed by its arguments
	 */
	public static void main(String[] args) throws Exception {
		
		// log to console
		
		Log.getLog().setOut(System.out, xorDecode(""));
		
		final String[] ATTRIBUTE_FK_TABLES = {xorDecode(""), xorDecode(""),
				xorDecode(""), xorDecode(""), xorDecode(""), xorDecode("")};
		final String[] ATTRIBUTE_FK_ATTRIBS = {xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""), xorDecode("")};
		final String[] ATTRIBUTE_REF_TABLES = {xorDecode(""), xorDecode(""),
				xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""), xorDecode("")};
		final String[] ATTRIBUTE_REF_ATTRIBS = {xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""),
				xorDecode(""), xorDecode(""), xorDecode("")};
		final String[] OTHER_FK_TABLES = {"", "", "", "", "", ""};
		final String[] OTHER_REF_TABLES = {xorDecode(""), xorDecode(""),
				xorDecode(""), xorDecode(""), xorDecode(""), xorDecode("")};
		final String[] OTHER_FK_ATTRIBS = {xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""),
				xorDecode(""), xorDecode("")};
		final String[] OTHER_REF_ATTRIBS = {xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""),
				xorDecode(""), xorDecode("")};

		TableManager init = new TableManager();
		System.out.println();

		if (args.length == 0) {
			usage();
		} else if (args.length == 1) {
			String operation = args[0].trim().toLowerCase();
			if (operation.endsWith(xorDecode(""))) {
				System.out.println(VersionUID.version);
			} else if (operation.endsWith(xorDecode(""))) {
				long start = System.currentTimeMillis();
				init.test();
				System.out.println(new StringBuffer().append(xorDecode(""))
						.append(System.currentTimeMillis() - start).append(xorDecode(""))
						.toString());
			} else if (operation.endsWith(xorDecode(""))) {
				init.test();
				init.createTables(false);
			} else if (operation.endsWith(xorDecode(""))
				|| operation.endsWith(xorDecode(""))) {
				usage();
			} else if (operation.endsWith(xorDecode(""))) {
				System.out.println(xorDecode(""));
			} else if (operation.endsWith(xorDecode(""))) {
				System.out.println(xorDecode(""));
			} else if (operation.endsWith(xorDecode(""))) {
				System.out.println(xorDecode(""));
			} else if (operation.endsWith(xorDecode(""))) {
				System.out.println(xorDecode(""));
			} else if (operation.endsWith(xorDecode(""))) {
				System.out.println(xorDecode(""));
			} else {
			
				usage();
			}
		} else if (args.length == 2 || args.length == 3) {
			String operation = args[0].trim().toLowerCase();
			String arg = args[1].trim();

			if (operation.endsWith(xorDecode(""))) {
				init.test();
				String msg = init.createTables();
				if (msg == null) {
					String email = args.length != 3 ? null : args[2];
					init.createAdmin(arg, email);
				} else {
					System.out.println(new StringBuffer().append(xorDecode("")).append(msg).toString());
				}
			} else if (operation.endsWith(xorDecode(""))) {
				init.test();

				init.createProject(arg);
				
			} else if (operation.endsWith(xorDecode(""))) {
				init.test();
				init.createTables(arg);
				
			} else if (operation.endsWith(xorDecode(""))) {
				init.test();
				init.createProjectOnly(arg);
				
			} else if (operation.endsWith(xorDecode(""))) {
				init.test();

				if (arg.equalsIgnoreCase(xorDecode(""))) {
					List tableList = init.listTables(xorDecode(""));
					if (!tableList.isEmpty()) {
						System.out.println(xorDecode(""));
					   System.out.println(xorDecode(""));
						for (int i = 0; i < tableList.size(); i++) {
							String table = (String) tableList.get(i);
							System.out.println(new StringBuffer().append(xorDecode(""))
									.append(table.substring(0, table.length() - 6)).toString());
						}
						System.exit(1);
					}
					init.dropTables();
				} else {
					ProjectEntity.delete(arg);
				}
			} else if (operation.endsWith(xorDecode(""))) {
				init.test();

				Person.delete(arg);
			} else if (operation.endsWith(xorDecode(""))) {
				init.dropSequence();
			} else if (operation.endsWith(xorDecode(""))) {
				if (arg.equalsIgnoreCase(xorDecode(""))) {
					init.dropFK(null, ATTRIBUTE_FK_TABLES, ATTRIBUTE_REF_TABLES);
				} else {
					init.dropFK(arg, OTHER_FK_TABLES, OTHER_REF_TABLES);
				}
			} else if (operation.endsWith(xorDecode(""))) {
				if (arg.equalsIgnoreCase(xorDecode(""))) {
					init.createFK(null, ATTRIBUTE_FK_TABLES, ATTRIBUTE_REF_TABLES, ATTRIBUTE_FK_ATTRIBS, ATTRIBUTE_REF_ATTRIBS);
				} else {
					init.createFK(arg, OTHER_FK_TABLES, OTHER_REF_TABLES, OTHER_FK_ATTRIBS, OTHER_REF_ATTRIBS);
				}
			} else if (operation.endsWith(xorDecode(""))) {
				System.out.println(init.createSql(arg));
			} else if (operation.endsWith(xorDecode(""))) {
				String[] columns = init.getTableColumns(arg);
				if (columns == null || columns.length == 0) {
					System.out.println(new StringBuffer().append(xorDecode("")).append(arg).toString());
				} else {
					for (int i = 0; i < columns.length; i++) {
						String atts = columns[i];
						System.out.println(atts);
					}
				}
			} else {
				
				usage();
			}
		} else {
			usage();
		}
		System.out.println();
	}

	/**
	 * Decodes a string stored XOR-ed with a repeating five-value key.
	 */
	private static String xorDecode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 126;
					break;
				default:
					key = 11;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
	
}
