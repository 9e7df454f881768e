/*
 * Reads and writes the per-project person mappings held by Assignment and Escalation objects. Each
 * load method checks out a pooled connection and fills a SQL template with the project ID. It then
 * passes each qualifying result row into the bean through put, keyed by list ID, offset list or
 * both. Each save method first runs an update keyed by project ID, then writes one row per entry
 * the bean iterates, and commits once at the end. getPersonProject collects the project IDs linked
 * to a person, and deleteProject works on a connection the caller supplies.
 */
package com.normenix.persistence;

import com.normenix.bean.Assignment;
import com.normenix.bean.Escalation;
import com.normenix.bean.FieldID;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Database transactions for assignments and escalations.
 */

public class AssignmentEntity extends DatabaseEntity {

    public static void load(Assignment a) throws DBException {
	// A null bean or a bean without a project returns silently, leaving the bean as it was.
	if (a == null || a.getProject() == null) return;

	String projectID = a.getProject().getId();

	Connection conn = null;
	Statement stmt = null;
	String sqlQuery = null;

	try {
	    conn = checkout();
	    stmt = conn.createStatement();

	    // The template is filled into a complete SQL string by SQLProc, because a plain Statement
	    // is used rather than a prepared one.
	    SQLProc p = SQLFileParser.make(decodeString(""));
	    p.setString(1, projectID);
	    sqlQuery = p.getSqlString();
	    ResultSet rs = stmt.executeQuery(sqlQuery);

	    String personID;
	    int roleID;
	    String listID;
	    int listTypeID;
	    String offsetList;
	    int inactive;
	    while (rs.next()) {
		personID = rs.getString(1);
		roleID = rs.getInt(2);
		// List ID and offset list pass through getTrimmed before the null tests below, so the
		// branch taken depends on what that call returns.
		listID = getTrimmed(rs.getString(3));
		listTypeID = rs.getInt(4);
		offsetList = getTrimmed(rs.getString(5));
		inactive = rs.getInt(6);

		if (inactive != 0) continue;  // skip inactive rows

		// Exactly one branch runs for a row with at least one key; a row where both list ID and
		// offset list are null is dropped. The field names are set again on every accepted row, so
		// the last accepted row decides them.
		if (listID != null && offsetList != null) {
		    a.setFieldName(FieldID.getName(roleID));
		    a.setField2Name(FieldID.getName(listTypeID));
		    a.put(listID, offsetList, personID);
		}
		else if (listID != null && offsetList == null) {
		    a.setFieldName(FieldID.getName(roleID));
		    a.setField2Name(null);
		    a.put(listID, personID);
		}
		else if (listID == null && offsetList != null) {
		    a.setFieldName(null);
		    a.setField2Name(FieldID.getName(listTypeID));
		    a.put(offsetList, personID);
		}
	    }//End:while~rs.next

	    rs.close();

	    // The read still ends with commitQuery before the connection goes back to the pool.
	    commitQuery(conn);
	    Log.debug(sqlQuery);
	}
	catch (SQLException e) {
	    checkDB(conn, e);
	    // sqlQuery still holds the filled template here, so the reported error names the statement
	    // that failed.
	    error(e, sqlQuery, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
	}
	finally {
	    close(stmt);
	    // The connection is checked in on success and on failure alike, after the statement is
	    // closed.
	    checkin(conn);
	}

    }//End:M~load

    public static void load(Escalation e) throws DBException {
	if (e == null || e.getProject() == null) return;

	String projectID = e.getProject().getId();

	Connection conn = null;
	Statement stmt = null;
	String sqlQuery = null;

	try {
	    conn = checkout();
	    stmt = conn.createStatement();

	    SQLProc p = SQLFileParser.make(decodeString(""));
	    p.setString(1, projectID);
	    sqlQuery = p.getSqlString();
	    ResultSet rs = stmt.executeQuery(sqlQuery);

	    String personID;
	    int roleID;
	    String listID;
	    int listTypeID;
	    String offsetList;
	    int daysAfter;
	    while (rs.next()) {
		personID = rs.getString(1);
		roleID = rs.getInt(2);
		listID = getTrimmed(rs.getString(3));
		listTypeID = rs.getInt(4);
		offsetList = getTrimmed(rs.getString(5));
		daysAfter = rs.getInt(6);

		// Unlike the assignment load, the sixth column is a day count, and a count of zero drops
		// the row instead of an inactive flag.
		if (daysAfter == 0) continue;  // rows without days after are skipped

		if (listID != null && offsetList != null) {
		    e.setFieldName(FieldID.getName(roleID));
		    e.setField2Name(FieldID.getName(listTypeID));
		    // Both keys plus the day count, with the person as the value.
		    e.put(listID, offsetList, daysAfter, personID);
		}
		else if (listID != null && offsetList == null) {
		    e.setFieldName(FieldID.getName(roleID));
		    e.setField2Name(null);
		    e.put(listID, daysAfter, personID);
		}
		else if (listID == null && offsetList != null) {
		    e.setFieldName(null);
		    e.setField2Name(FieldID.getName(listTypeID));
		    e.put(offsetList, daysAfter, personID);
		}
	    }//End:while~rs.next

	    rs.close();

	    commitQuery(conn);
	    Log.debug(sqlQuery);
	}
	catch (SQLException ex) {
	    checkDB(conn, ex);
	    error(ex, sqlQuery, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
	}
	finally {
	    close(stmt);
	    checkin(conn);
	}
    }//End:M~load

    public static void save(Assignment a) throws DBException {
	if (a == null || a.getProject() == null) return;

	String projectID = a.getProject().getId();

	Connection conn = null;
	Statement stmt = null;
	String sqlQuery = null;
	try {
	    conn = checkout();
	    stmt = conn.createStatement();

	    SQLProc p = SQLFileParser.make(decodeString(""));
	    p.setString(1, projectID);
	    sqlQuery = p.getSqlString();
	    // The decoded fragment is appended after the template is filled, so it is not subject to
	    // parameter substitution.
	    sqlQuery = sqlQuery + decodeString("");
	    stmt.executeUpdate(sqlQuery);
	    Log.debug(sqlQuery);

	    // Write one row per assignment entry
	    p = SQLFileParser.make(decodeString(""));
	    String defaultBy = a.getFieldName();
	    String defaultFor = a.getField2Name();
	    // A missing field name maps to ID 0. This ID is only written when the matching key of an
	    // entry is present; otherwise that column is set to NULL below.
	    int defaultByID = (defaultBy != null ? FieldID.getId(defaultBy) : 0);
	    int defaultForID = (defaultFor != null ? FieldID.getId(defaultFor) : 0);
	    String listID;
	    String offsetList;
	    String personID;
	    String[] results = null;
	    for (Iterator it = a.iterator(); it.hasNext(); ) {
		// Each assignment entry is a three-element String array: list ID, offset list, person ID.
		results = (String[])it.next();
		listID = results[0];
		offsetList = results[1];
		personID = results[2];

		p.setString(1, personID);
		// Example: an entry with list ID "L1" and no offset list writes defaultByID in column 2,
		// NULL in column 4, and NULL as its offset list.
		if (listID != null) p.setInt(2, defaultByID);
		else p.setNull(2);
		p.setString(3, listID);
		if (offsetList != null) p.setInt(4, defaultForID);
		else p.setNull(4);
		p.setString(5, offsetList);
		// Parameter 6 carries the day count for escalations, so assignments always write NULL
		// there.
		p.setNull(6);
		p.setString(7, projectID);

		// The same SQLProc is reused for every entry; all seven parameters are set on each pass,
		// so no value carries over from the previous entry.
		sqlQuery = p.getSqlString();
		stmt.executeUpdate(sqlQuery);
		Log.debug(sqlQuery);
	    }//End:for~iterator.hasNext

	    // The commit is reached only after the update and every entry have run; an SQLException at
	    // any step goes to rollback instead.
	    commit(conn);
	}
	catch (SQLException e) {
	    checkDB(conn, e);
	    rollback(e, conn, sqlQuery, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
	}
	finally {
	    close(stmt);
	    checkin(conn);
	}
    }//End:M~save

    public static void save(Escalation e) throws DBException {
	if (e == null || e.getProject() == null) return;

	String projectID = e.getProject().getId();

	Connection conn = null;
	Statement stmt = null;
	String sqlQuery = null;
	try {
	    conn = checkout();
	    stmt = conn.createStatement();

	    SQLProc p = SQLFileParser.make(decodeString(""));
	    p.setString(1, projectID);
	    sqlQuery = p.getSqlString();
	    sqlQuery = sqlQuery + decodeString("");
	    stmt.executeUpdate(sqlQuery);
	    Log.debug(sqlQuery);

	    // Write one row per escalation entry
	    p = SQLFileParser.make(decodeString(""));
	    String defaultBy = e.getFieldName();
	    String defaultFor = e.getField2Name();
	    int defaultByID = (defaultBy != null ? FieldID.getId(defaultBy) : 0);
	    int defaultForID = (defaultFor != null ? FieldID.getId(defaultFor) : 0);
	    String listID;
	    String offsetList;
	    String personID;
	    String daysAfter;
	    int daysAfterInt;
	    String[] results = null;
	    for (Iterator it = e.iterator(); it.hasNext(); ) {
		results = (String[])it.next();
		listID = results[0];
		offsetList = results[1];
		daysAfter = results[2];
		// Escalation entries have four elements, with the day count held as a string at index 2
		// and the person at index 3.
		personID = results[3];

		p.setString(1, personID);
		if (listID != null) p.setInt(2, defaultByID);
		else p.setNull(2);
		p.setString(3, listID);
		if (offsetList != null) p.setInt(4, defaultForID);
		else p.setNull(4);
		p.setString(5, offsetList);
		// A day count that is null or not numeric throws NumberFormatException, which the
		// SQLException handler does not catch; the finally block still closes the statement and
		// returns the connection.
		daysAfterInt = Integer.parseInt(daysAfter);
		p.setInt(6, daysAfterInt);
		p.setString(7, projectID);

		sqlQuery = p.getSqlString();
		stmt.executeUpdate(sqlQuery);
		Log.debug(sqlQuery);
	    }//End:for~iterator.hasNext

	    commit(conn);
	}
	catch (SQLException ex) {
	    checkDB(conn, ex);
	    rollback(ex, conn, sqlQuery, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
	}
	finally {
	    close(stmt);
	    checkin(conn);
	}
    }//End:M~save

    protected static void deleteProject(Connection conn, String projectID) throws DBException, SQLException {
	// The delete runs on the caller's connection, and no commit or checkin happens here, so the
	// caller owns the transaction.
	CommonEntity.deleteProject(conn, decodeString(""), projectID);
    }

    // project ids for a person
    protected static Set getPersonProject(String personID) throws DBException {

	// A null person yields null rather than an empty set.
	if (personID == null) return (null);

	// A HashSet is used, so a project linked to the person by several rows appears once.
	Set projects = new HashSet();
	
	Connection conn = null;
	Statement stmt = null;
	String sqlQuery = null;


	try {
	  conn = checkout();
	  stmt = conn.createStatement();

	  SQLProc p = SQLFileParser.make(decodeString(""));
	  p.setString(1, personID);
	  sqlQuery = p.getSqlString();

	  ResultSet rs = stmt.executeQuery(sqlQuery);

	  while (rs.next()) {
	      projects.add(rs.getString(1));
	  }

	  rs.close();


	  commitQuery(conn);
	  Log.debug(sqlQuery);

	}
	catch (SQLException ex) {
	  checkDB(conn, ex);
	  error(ex, sqlQuery, null);
	}
	finally {
	  close(stmt);
	  checkin(conn);
	}

	return (projects);

    }

    // XOR each character with a rotating five-value key
    private static String decodeString(String s) {

        // Each character is XORed with a key chosen by its index modulo 5, so positions 0, 5 and
        // 10 share a key; running the result through again restores the input.
        char[] c = s.toCharArray();
	int charLen = c.length;
	int i = 0;

	// Loop and replace characters with their final value
	do
	{
	      char ch = c[i];
	      byte key;
	      switch(i % 5)
	      {
		case 0:
		  key = 27;
		  break;

		case 1:
		  key = 46;
		  break;

		case 2:
		  key = 114;
		  break;

		case 3:
		  key = 41;
		  break;

		default:
		  key = 54;
		  break;
	       }
	       // The key is a positive byte under 128, so only the low seven bits of each character
	       // can change.
	       c[i] = (char)(ch ^ key);
	       i++;
	 } while (i < charLen);

	 return new String(c);
    }//End:M~decodeString

}//End:C~AssignmentEntity
