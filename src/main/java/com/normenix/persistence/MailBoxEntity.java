package com.normenix.persistence;

import com.normenix.bean.MailBoxDaemon;
import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The <code>MailBoxEntity</code> class contains static operations to store
 * and retrieve MailBoxDaemon information
 */
public class MailBoxEntity extends DatabaseEntity {

    /**
     * Loads all mailboxes from the DB.
     *
     * @exception DBException if a DB error occurred during
     * the operation.
     */
    public static void loadAll()
	throws DBException, InfoException {

	Connection con = null;
	Statement  stmt = null;
	String     sql = null;

	try {
	    con = checkout();
	    stmt = con.createStatement();

	    sql = SQLFileParser.make(decodeLiteral("")).getSqlString();

	    ResultSet rs = stmt.executeQuery(sql);

	    while (rs.next()) {

		int i = 1;

		String studyId     = rs.getString(i++);
		String actionClass = rs.getString(i++);
		String host        = rs.getString(i++);
		String username    = rs.getString(i++);
		int refreshTime    = rs.getInt(i++);
		String password    = rs.getString(i++);
		String properties  = rs.getString(i++);
		String assignable  = rs.getString(i++);

		assignable = assignable == null ? null : assignable.trim();
		password = new SecureData(password).getDecrypted(decodeLiteral(""));

		MailBoxDaemon.add(studyId, actionClass, host, username, refreshTime, password, properties, assignable, true);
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


    /**
     * Saves a new MailBox info or updates it if the mailbox daemon is
     * already persisted.
     *
     * @param p the MailBoxDaemon object to persist
     * @exception DBException if unexpected DB error occurred during
     * the operation.
     */
    public static void save(MailBoxDaemon p)
	throws DBException, InfoException {

	Connection con = null;
	Statement  stmt = null;
	String     sql = null;

	try {
	    con = checkout();
	    stmt = con.createStatement();

	    SQLProc proc;

	    if (p.isPersisted()) {
		proc = SQLFileParser.make(decodeLiteral(""));
	    } else {
		proc = SQLFileParser.make(decodeLiteral(""));
	    }

	    int i = 1;

	    proc.setString(i++, p.getProjectId());
	    proc.setString(i++, p.getAssignable());
	    proc.setInt(i++, p.getRefreshTime());
	    proc.setString(i++, new SecureData(p.getPassword()).getEncrypted());
	    proc.setString(i++, p.getProperties());
	    proc.setString(i++, p.isActive() ? null : BooleanUtil.getStatusAsString(false));
	    proc.setString(i++, p.getHost());
	    proc.setString(i++, p.getUsername());

	    sql = proc.getSqlString();
	    stmt.executeUpdate(sql);
	    commit(con);

	    p.setPersisted(true);

	    Log.debug(sql);

	} catch (SQLException e) {
	    checkDB(con, e);
	    rollback(e, con, sql, StringUtil.replace(MessageCode.get(decodeLiteral("")),
				     decodeLiteral("")));
	} finally {
	    close(stmt);
	    push(con);
	}
    }


    /**
     * Updates the mailbox status.
     *
     * @param p the MailBoxDaemon object info to update
     * @exception DBException if unexpected DB error occurred during
     * the operation.
     */
    public static void updateStatus(MailBoxDaemon p)
	throws DBException, InfoException {

	Connection con = null;
	Statement  stmt = null;
	String sql=null;

	try {

	    con = checkout();
	    stmt = con.createStatement();

	    SQLProc proc = SQLFileParser.make(decodeLiteral(""));

	    proc.setString(1, p.isActive() ? null : BooleanUtil.getStatusAsString(false));
	    proc.setString(2, p.getHost());
	    proc.setString(3, p.getUsername());

	    sql = proc.getSqlString();
	    stmt.executeUpdate(sql);
	    commit(con);

	    Log.debug(sql);

	} catch (SQLException e) {
	    checkDB(con, e);
	    rollback(e, con, sql, StringUtil.replace(MessageCode.get(decodeLiteral("")), decodeLiteral("")));
	} finally {
	    close(stmt);
	    push(con);
	}
    }


    /**
     * Deletes a MailBox info.
     *
     * @param p the MailBoxDaemon object to delete
     * @exception DBException if unexpected DB error occurred during
     * the opration
     */
    public static void delete(MailBoxDaemon p)
	throws DBException {

	Connection con = null;
	Statement  stmt = null;
	String sql=null;

	try {

	    con = checkout();
	    stmt = con.createStatement();

	    SQLProc proc = SQLFileParser.make(decodeLiteral(""));

	    proc.setString(1, p.getHost());
	    proc.setString(2, p.getUsername());

	    sql = proc.getSqlString();
	    stmt.executeUpdate(sql);
	    commit(con);

	    Log.debug(sql);

	} catch (SQLException e) {
	    checkDB(con, e);
	    rollback(e, con, sql, MessageCode.get(decodeLiteral("")));
	} finally {
	    close(stmt);
	    push(con);
	}
    }


    /**
     * Deletes all project mailboxes.
     */
    protected static void deleteProject(Connection con, String projectId)
	 throws DBException, SQLException {

	CommonEntity.deleteProject(con, decodeLiteral(""), projectId);

    }

	private static String decodeLiteral(String literal)
	{
        char[] chars = literal.toCharArray();
        int length = chars.length;
        int i = 0;
        // the first character is decoded before the length is checked
        do
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 64;
                break;
            case 1:
                key = 33;
                break;
            case 2:
                key = 120;
                break;
            case 3:
                key = 31;
                break;
            default:
                key = 7;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < length);
        return new String(chars);
	}

}
