/*
 * Shared delete helpers that fill a caller-supplied SQL template with a project or person ID and
 * run it on the caller's connection. The statement is closed in a finally block, while committing
 * and releasing the connection are left to the caller.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Common entity methods
 */

public class CommonEntity extends DatabaseEntity {

  protected static void deleteProject(Connection conn, String query, String projectID) throws DBException, SQLException {

    // A null project ID is a no-op.
    if (projectID == null) return;

    SQLProc p = SQLFileParser.make(query);
    p.setString(1, projectID);
    String sqlQuery = p.getSqlString();
    Statement stmt = conn.createStatement();
    try {
      stmt.executeUpdate(sqlQuery);
      Log.debug(sqlQuery);
    }
    finally {
      close(stmt);
    }
  }

  protected static void deletePerson(Connection conn, String query, int personID) throws DBException, SQLException {
    deletePerson(conn, query, personID, null);
  }
 
  protected static void deletePerson(Connection conn, String query, int personID, String query2) throws DBException, SQLException {

    // A person ID of 0 is treated as no person, and nothing runs.
    if (personID == 0) return;

    String sqlQuery;

    SQLProc p = SQLFileParser.make(query);
    p.setInt(1, personID);

    // Without a second query, the filled template is used as it is. Otherwise query2 is passed to
    // getSqlString with a decoded argument to build the final SQL.
    if (query2 == null) {
      sqlQuery = p.getSqlString();
    }
    else {
      sqlQuery = p.getSqlString(decodeString(""), query2);
    }

    Statement stmt = conn.createStatement();
    try {
      stmt.executeUpdate(sqlQuery);
      Log.debug(sqlQuery);
    }
    finally {
      close(stmt);
    }
  }

    // XOR each character with a rotating five-value key
    private static String decodeString(String s) {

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
		  key = 16;
		  break;

		case 1:
		  key = 38;
		  break;

		case 2:
		  key = 48;
		  break;

		case 3:
		  key = 97;
		  break;

		default:
		  key = 66;
		  break;
	       }
	       c[i] = (char)(ch ^ key);
	       i++;
	 } while (i < charLen);

	 return new String(c);
    }//End:M~decodeString

}
