/*
 * Stores and reads person rows. load(Persons) runs a query whose text SQLFileParser builds from a
 * decoded name, while load(Person) and save use prepared statements built on the shared
 * PERSON_COLUMNS list. Each method checks out a connection, runs its statement, commits, then logs
 * the SQL. On an SQLException it calls checkDB, then either error or rollback. The finally block
 * closes the statement and checks the connection back in.
 */
package com.normenix.persistence;

import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.util.BooleanUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * The <code>PersonsEntity</code> class contains static operations to store
 * and retrieve persons related information.
 */
public class PersonsEntity extends DatabaseEntity {

    /**
     * Loads all persons from the DB into the given Persons object.
     * Rows of the admin group are skipped.
     *
     * @param prs the Persons object
     * @exception DBException if a DB error occurred during
     * the operation.
     */
    public static void load(Persons prs)
	throws DBException  {

	Connection con = null;
	Statement stmt = null;
	String sql=null;

	try {

	    con = checkout();

	    sql = SQLFileParser.make(decodeLiteral("")).getSqlString();

	    stmt = con.createStatement();
	    ResultSet rs = stmt.executeQuery(sql);

	    while(rs.next()) {

	    	// j moves left to right through the result columns. The group column comes first, so
	    	// admin rows are skipped before any other column is read.
	    	int j = 1;

        	String group = rs.getString(j++);

        	// The admin test trims the group and ignores case. A null group is kept.
        	if (group != null && group.trim().equalsIgnoreCase(Group.ADMIN)) {
        	    continue;
        	}

        	int classId = rs.getInt(j++);

		String username = rs.getString(j++).trim();

		String department = rs.getString(j++);
		// A department of only blanks becomes null. A non-blank department is kept untrimmed, so "
		// HR " stays " HR ".
		if (department != null && department.trim().length() == 0) {
		    department = null;
		}

		String email = rs.getString(j++);
		email = (email == null) ? email : email.trim();

		String name = rs.getString(j++);
		name = (name == null) ? name : name.trim();

		String comment = rs.getString(j++);
		comment = (comment == null) ? comment : comment.trim();
		// The comment is trimmed first, so a value of only spaces ends up null.
		if (comment != null && comment.length() == 0) {
		    comment = null;
		}

		// Status is the last column, so j is read without being incremented.
		String status = rs.getString(j);

		prs.add(classId, username, email, name, comment, group, BooleanUtil.getStatusAsBoolean(status, true), department);
	    }

	    rs.close();

	    // Called after the read so the query's transaction is ended before the connection goes
	    // back.
	    commitQuery(con);

	    Log.debug(sql);

	} catch (SQLException e) {
	    checkDB(con, e);
	    error(e, sql, StringUtil.replace(MessageCode.get(decodeLiteral("")), decodeLiteral("")));
	} finally {
	    close(stmt);
	    // Runs on success and failure alike, so the connection is always returned.
	    checkin(con);
	}
    }

    /**
     * This one order is used for the SELECT after id, for the INSERT and for the UPDATE. The
     * setters in load and save follow the same order, so a column added here must be added in all
     * of them at the same position.
     */
    private static final String PERSON_COLUMNS =
        "groupname, username, salt, email, fullname, euid, status, password, signature, browse_mode, default_project, last_access";

    /**
     * Loads the stored data of the person named by its username; leaves its id 0 where
     * there is none.
     */
    public static void load(Person person) throws DBException {
        Connection con = null;
        PreparedStatement stmt = null;
        // id is selected first, which shifts PERSON_COLUMNS to result indexes 2 to 13.
        String sql = "SELECT id, " + PERSON_COLUMNS + " FROM person WHERE username = ?";
        try {
            con = checkout();
            stmt = con.prepareStatement(sql);
            stmt.setString(1, person.getUsername());
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is used. With no row, no setter runs and the Person
            // keeps its values, including its id.
            if (rs.next()) {
                int j = 1;
                person.setId(rs.getInt(j++));
                person.setGroup(rs.getString(j++));
                person.setUsername(rs.getString(j++).trim());
                person.setSalt(rs.getString(j++));
                person.setEmail(rs.getString(j++));
                person.setFullname(rs.getString(j++));
                person.setEuid(rs.getString(j++));
                person.setActive(BooleanUtil.getStatusAsBoolean(rs.getString(j++), true));
                person.setPassword(rs.getString(j++));
                person.setSignature(rs.getString(j++));
                person.setBrowseMode(rs.getString(j++));
                person.setDefaultProject(rs.getString(j++));
                // last_access is index 13, read without incrementing j.
                person.setTimestamp(rs.getTimestamp(j));
            }
            rs.close();
            commitQuery(con);
            Log.debug(sql);
        } catch (SQLException e) {
            checkDB(con, e);
            error(e, sql, e.getMessage());
        } finally {
            close(stmt);
            checkin(con);
        }
    }

    /** Stores the person: a new row where it has no id yet, else its row updated. */
    public static void save(Person person) throws DBException {
        Connection con = null;
        PreparedStatement stmt = null;
        // An id of 0 marks a person not yet stored, so an INSERT is built; any other id updates
        // that row.
        boolean insert = person.getId() == 0;
        String sql = insert
            ? "INSERT INTO person (" + PERSON_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            : "UPDATE person SET groupname = ?, username = ?, salt = ?, email = ?, fullname = ?, euid = ?, status = ?,"
              + " password = ?, signature = ?, browse_mode = ?, default_project = ?, last_access = ? WHERE id = ?";
        try {
            con = checkout();
            // Generated keys are requested only for the insert, where the new id is read back.
            stmt = insert ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql);
            int j = 1;
            stmt.setString(j++, person.getGroup());
            stmt.setString(j++, person.getUsername());
            stmt.setString(j++, person.getSalt());
            stmt.setString(j++, person.getEmail());
            stmt.setString(j++, person.getFullname());
            stmt.setString(j++, person.getEuid());
            stmt.setString(j++, BooleanUtil.getStatusAsString(person.isActive()));
            stmt.setString(j++, person.getPassword());
            stmt.setString(j++, person.getSignature());
            stmt.setString(j++, person.getBrowseMode());
            stmt.setString(j++, person.getDefaultProjectId());
            // A null timestamp is bound as SQL NULL. Otherwise a Timestamp is rebuilt from its
            // getTime() value.
            stmt.setTimestamp(j++, person.getTimestamp() == null ? null : new Timestamp(person.getTimestamp().getTime()));
            if (!insert) {
                // After 12 columns j is 13, the position of the WHERE id = ? parameter.
                stmt.setInt(j, person.getId());
            }
            stmt.executeUpdate();
            if (insert) {
                ResultSet keys = stmt.getGeneratedKeys();
                // The id is taken from the first key column, only if the driver returned a key
                // row.
                if (keys.next())
                    person.setId(keys.getInt(1));
                keys.close();
            }
            commit(con);
            Log.debug(sql);
        } catch (SQLException e) {
            checkDB(con, e);
            rollback(e, con, sql, e.getMessage());
        } finally {
            close(stmt);
            checkin(con);
        }
    }

    /** Removes the person's row. */
    public static void delete(String username) throws DBException {
        update("DELETE FROM person WHERE username = ?", new String[] {username});
    }

	/**
	 * XORs each character with a key chosen by its position modulo 5. Applying it twice gives back
	 * the input. For example, position 7 gives 7 % 5 = 2, so key 97.
	 */
	private static String decodeLiteral(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		// the first character is decoded before the length is checked
		do
		{
		int key;
		switch(i % 5)
		{
		case 0:
		key = 43;
		break;

		case 1:
		key = 50;
		break;

		case 2:
		key = 97;
		break;

		case 3:
		key = 40;
		break;

		default:
		key = 64;
		break;
		}
		chars[i] = (char)(chars[i] ^ key);
		i++;
		}
		while (i < length);
		return new String(chars);
	}

}
