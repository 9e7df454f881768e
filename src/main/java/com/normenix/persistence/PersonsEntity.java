package com.normenix.persistence;

import com.normenix.bean.Group;
import com.normenix.bean.Persons;
import com.normenix.util.BooleanUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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

	    	int j = 1;

        	String group = rs.getString(j++);

        	if (group != null && group.trim().equalsIgnoreCase(Group.ADMIN)) {
        	    continue;
        	}

        	int classId = rs.getInt(j++);

		String username = rs.getString(j++).trim();

		String department = rs.getString(j++);
		if (department != null && department.trim().length() == 0) {
		    department = null;
		}

		String email = rs.getString(j++);
		email = (email == null) ? email : email.trim();

		String name = rs.getString(j++);
		name = (name == null) ? name : name.trim();

		String comment = rs.getString(j++);
		comment = (comment == null) ? comment : comment.trim();
		if (comment != null && comment.length() == 0) {
		    comment = null;
		}

		String status = rs.getString(j);

		prs.add(classId, username, name, email, comment, group, BooleanUtil.getStatusAsBoolean(status, true), department);
	    }

	    rs.close();

	    commitQuery(con);

	    Log.debug(sql);

	} catch (SQLException e) {
	    checkDB(con, e);
	    error(e, sql, StringUtil.replace(MessageCode.get(decodeLiteral("")), decodeLiteral("")));
	} finally {
	    close(stmt);
	    checkin(con);
	}
    }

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
