/*
 * Moves a project's access rights between an Access object and the database, for both individual
 * users and standalone groups. load fills an Access from query rows. The bulk save first loads the
 * stored state into a second Access, writes only the users and groups whose code or roles differ,
 * commits, and then deletes stored users and groups that the given Access no longer holds. Each
 * load, save and delete helper checks out its own connection and statement and builds SQL text
 * through SQLProc with positional parameters. It releases both in finally, and on SQLException
 * calls checkDB and then error or rollback with the failing SQL. The two protected delete methods
 * instead work on a connection the caller supplies.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Project;
import com.normenix.util.CollectionUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AccessEntity extends DatabaseEntity {

    /**
     * Returns without touching p_access when it has no project; otherwise binds the project id as
     * the only parameter and reads columns 2 to 5 as access code, group, role and username. A row
     * with a non-blank username becomes a user entry, plus a role when a group is present; a row
     * with only a group becomes a standalone group code; a row with neither is ignored. For
     * example, a row with group "  " and no username drops out entirely, because the blank group
     * turns into null first.
     */
    public static void load(Access p_access) throws DBException {
        Project project = p_access.getProject();
        if (project == null)
            return;

        String projectId = project.getId();

        Connection conn = null;
        Statement stmt = null;
        String sql = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc sqlProc = SQLFileParser
                    .make(decodeString(""));
            sqlProc.setString(1, projectId);
            sql = sqlProc.getSqlString();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String accessCode = rs.getString(2).trim();
                String groupName = rs.getString(3);
                String roleName = rs.getString(4);
                String username = rs.getString(5);

                if (username != null)
                    username = username.trim();

                // Whitespace-only group names become null, so they never create a role or a
                // standalone group.
                if (groupName != null) {
                    groupName = groupName.trim();
                    if (groupName.length() == 0)
                        groupName = null;
                }

                // An empty username counts as absent, so such a row falls through to the group
                // branch.
                if (username != null && username.length() > 0) {
                    p_access.put(username, accessCode);
                    if (groupName != null) {
                        p_access.setRole(username, groupName, roleName);
                    }
                }
                else if (groupName != null) {
                    p_access.setAccessCodeOfGroup(groupName, accessCode);
                }
            }

            rs.close();

            commitQuery(conn);
            Log.debug(sql);
        }
        catch (SQLException exp) {
            // The message from MessageCode and the SQL that failed are handed to error for
            // reporting.
            checkDB(conn, exp);
            String msg = MessageCode.get(decodeString(""));
            String errorMsg = StringUtil.replace(msg, decodeString(""));
            error(exp, sql, errorMsg);
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Writes only differences: dbAccess holds what is stored now, loaded on its own connection
     * before this method checks out one. Users are compared by access code, ignoring case, and by
     * role map. Stored users and standalone groups that p_access no longer contains are deleted
     * after the main commit.
     */
    public static void save(Access p_access) throws DBException {
        Project project = p_access.getProject();
        if (project == null)
            return;
        String projectId = project.getId();

        Access dbAccess = new Access(project);
        load(dbAccess);

        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        SQLProc sqlProc = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();

            Set usernames = p_access.getAllUsernames();
            Iterator it = usernames.iterator();

            while (it.hasNext()) {
                String username = (String) it.next();
                String accessCode = p_access.getCodeOfUser(username);
                Map roleMap = p_access.getRoleMap(username);

                // Users without a person id (0) or without an access code are skipped. Because
                // they stay in usernames, they are also kept out of the deletions further down, so
                // their stored rows are left as they are.
                int personId = p_access.getPersonId(username);
                if (personId == 0)
                    continue;
                if (accessCode == null)
                    continue;

                String dbAccessCode = dbAccess.getCodeOfUser(username);
                Map dbRoleMap = dbAccess.getRoleMap(username);

                // A non-null stored code means the user already has rows, so this is an update,
                // not a plain insert.
                if (dbAccessCode != null) {
                    // For example, stored "rw" with {G:R} against new "RW" with {G:R} counts as
                    // unchanged and issues no SQL.
                    if (accessCode.equalsIgnoreCase(dbAccessCode)
                            && CollectionUtil.equals(roleMap, dbRoleMap))
                        continue;

                    // Parameter order is 1 code, 2 role, 3 group, 4 person id, 5 project id. Old
                    // {G1:R1} against new {G2:R2} becomes one statement carrying R2 and G2; an
                    // empty new map writes nulls for role and group.
                    if ((dbRoleMap == null || dbRoleMap.size() <= 1)
                            && (roleMap == null || roleMap.size() <= 1)) {
                        // at most one role on either side: a single statement
                        sqlProc = SQLFileParser.make(decodeString(""));
                        sqlProc.setString(1, accessCode);
                        if (roleMap == null || roleMap.isEmpty()) {
                            sqlProc.setNull(2);
                            sqlProc.setNull(3);
                        }
                        else {
                            String groupName = (String) roleMap.keySet()
                                    .iterator().next();
                            sqlProc.setString(2, (String) roleMap.get(groupName));
                            sqlProc.setString(3, groupName);
                        }
                        sqlProc.setInt(4, personId);
                        sqlProc.setString(5, projectId);
                        sql = sqlProc.getSqlString();
                        stmt.executeUpdate(sql);
                        Log.debug(sql);
                        continue;
                    }

                    // more than one role: clear the stored rows, then write them all below
                    SQLProc removeProc = SQLStringParser.make(decodeString(""));
                    removeProc.setString(1, projectId);
                    removeProc.setInt(2, personId);
                    removeProc.setString(3, dbAccessCode);
                    sql = removeProc.getSqlString();
                    stmt.executeUpdate(sql);
                    Log.debug(sql);
                }

                // Reached by new users and by users whose old or new role map has more than one
                // entry. One SQLProc is reused: parameters 1, 4 and 5 are bound once and 2 and 3
                // are rebound per group. For example, {A:r1, B:r2} executes twice, once per group.
                sqlProc = SQLFileParser.make(decodeString(""));
                sqlProc.setString(1, accessCode);
                sqlProc.setInt(4, personId);
                sqlProc.setString(5, projectId);
                if (roleMap == null || roleMap.isEmpty()) {
                    sqlProc.setNull(2);
                    sqlProc.setNull(3);
                    sql = sqlProc.getSqlString();
                    stmt.executeUpdate(sql);
                    Log.debug(sql);
                }
                else {
                    Iterator groupIt = roleMap.keySet().iterator();
                    while (groupIt.hasNext()) {
                        String groupName = (String) groupIt.next();
                        sqlProc.setString(2, (String) roleMap.get(groupName));
                        sqlProc.setString(3, groupName);
                        sql = sqlProc.getSqlString();
                        stmt.executeUpdate(sql);
                        Log.debug(sql);
                    }
                }
            }

            // Standalone groups carry no role or person, so parameters 2 and 4 are null. Groups
            // without a code or with the same code, ignoring case, are skipped; the stored code
            // decides which of the two statements is used.
            Set groupNames = p_access.getStandaloneGroups();
            Iterator groupNameIter = groupNames.iterator();
            while (groupNameIter.hasNext()) {
                String groupName = (String) groupNameIter.next();
                String accessCode = p_access.getAccessCodeOfGroup(groupName);
                if (accessCode == null)
                    continue;

                String dbAccessCode = dbAccess.getAccessCodeOfGroup(groupName);
                if (dbAccessCode != null) {
                    if (accessCode.equalsIgnoreCase(dbAccessCode))
                        continue;
                    sqlProc = SQLFileParser.make(decodeString(""));
                }
                else {
                    sqlProc = SQLFileParser.make(decodeString(""));
                }
                sqlProc.setString(1, accessCode);
                sqlProc.setNull(2);
                sqlProc.setString(3, groupName);
                sqlProc.setNull(4);
                sqlProc.setString(5, projectId);
                sql = sqlProc.getSqlString();
                stmt.executeUpdate(sql);
                Log.debug(sql);
            }
            // This commit covers every write above. The deletions below run through deletePersons
            // and deleteGroups on separate connections with their own commits.
            commit(conn);

            Set dbUsernames = dbAccess.getAllUsernames();
            // What is left are stored users that p_access no longer lists; for example, two such
            // users give a two-element person id array.
            dbUsernames.removeAll(usernames);
            if (!dbUsernames.isEmpty()) {
                int[] personIds = new int[dbUsernames.size()];
                Iterator dbUsernameIter = dbUsernames.iterator();
                int i = 0;
                while (dbUsernameIter.hasNext()) {
                    personIds[i] = dbAccess.getPersonId((String) dbUsernameIter.next());
                    i++;
                }
                deletePersons(projectId, personIds);
            }

            // Likewise, this leaves stored standalone groups that are absent from p_access.
            Set dbGroupNames = dbAccess.getStandaloneGroups();
            dbGroupNames.removeAll(groupNames);
            if (!dbGroupNames.isEmpty()) {
                deleteGroups(dbGroupNames, projectId);
            }
        }
        catch (SQLException exp) {
            // Unlike load, a failure here goes to rollback along with the connection, so
            // uncommitted writes on it can be undone.
            checkDB(conn, exp);
            String msg = MessageCode.get(
                    decodeString(""));
            String errorMsg = StringUtil.replace(msg, decodeString(""));
            rollback(exp, conn, sql, errorMsg);
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Writes one user's access code with role and group set to null. It does nothing when there is
     * no project or the user has no person id (0). It commits on its own connection.
     */
    public static void save(final Access p_access, String p_username,
            String p_accessCode) throws DBException {

        Project project = p_access.getProject();
        int personId = p_access.getPersonId(p_username);
        if (project == null || personId == 0)
            return;

        String projectId = project.getId();

        Connection conn = null;
        Statement stmt = null;
        String sql = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc sqlProc = SQLFileParser
                    .make(decodeString(""));
            sqlProc.setString(1, p_accessCode);
            sqlProc.setString(2, null);
            sqlProc.setString(3, null);
            sqlProc.setInt(4, personId);
            sqlProc.setString(5, projectId);
            sql = sqlProc.getSqlString();
            stmt.executeUpdate(sql);
            Log.debug(sql);

            commit(conn);

        }
        catch (SQLException exp) {
            checkDB(conn, exp);
            String msg = MessageCode.get(
                    decodeString(""));
            String errorMsg = StringUtil.replace(msg, decodeString(""));
            rollback(exp, conn, sql, errorMsg);
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Deletes one user's rows by wrapping the person id in a one-element array; there is no
     * project or person id 0 check beyond returning.
     */
    public static void delete(Access p_access, String p_username)
            throws DBException {
        Project project = p_access.getProject();
        int personId = p_access.getPersonId(p_username);
        if (project == null || personId == 0)
            return;
        String projectId = project.getId();
        deletePersons(projectId, new int[] {
            personId
        });
    }

    /**
     * Parameter 1 is the project id and parameters 2 onward are the person ids, in array order.
     * The placeholder list is length-1 copies of "?," followed by "?)", so three ids give
     * "?,?,?)". Callers pass a non-empty array.
     */
    private static void deletePersons(String p_projectId, int[] p_person)
            throws DBException {
        Connection conn = null;
        Statement stmt = null;
        String sql = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();

            StringBuffer buffer = new StringBuffer(
                    decodeString(""));
            buffer.append(decodeString(""));
            buffer.append(decodeString(""));
            int personLength = p_person.length - 1;
            for (int i = 0; i < personLength; i++) {
                buffer.append('?').append(',');
            }
            buffer.append('?').append(')');
            SQLProc sqlProc = SQLStringParser.make(buffer.toString());
            sqlProc.setString(1, p_projectId);
            for (int i = 0; i < p_person.length; i++) {
                sqlProc.setInt(i + 2, p_person[i]);
            }
            sql = sqlProc.getSqlString();
            stmt.executeUpdate(sql);

            commit(conn);
            Log.debug(sql);
        }
        catch (SQLException exp) {
            checkDB(conn, exp);
            String msg = MessageCode
                    .get(decodeString(""));
            String errorMsg = StringUtil.replace(msg, decodeString(""));
            rollback(exp, conn, sql, errorMsg);
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Delegates to CommonEntity on the caller's connection and does not commit, so the transaction
     * belongs to the caller.
     */
    protected static void deleteProject(Connection p_conn, String p_projectName)
            throws DBException, SQLException {

        CommonEntity.deleteProject(p_conn, decodeString(""), p_projectName);
    }

    /**
     * Same pattern as deleteProject: runs on the caller's connection and leaves the commit to the
     * caller.
     */
    protected static void deletePerson(Connection p_conn, int p_id)
            throws DBException, SQLException {
        CommonEntity.deletePerson(p_conn, decodeString(""), p_id);
    }

    /**
     * A null project id drops the project clause from the first statement and also runs the second
     * statement over the same names.
     */
    protected static void deleteGroup(Set p_groupNames) throws DBException {
        deleteGroups(p_groupNames, null);
    }

    private static void deleteGroups(Set p_groupNames, String p_projectId)
            throws DBException {
        Connection conn = null;
        Statement stmt = null;
        String sql = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();

            StringBuffer buffer = new StringBuffer(
                    decodeString(""));
            buffer.append(decodeString(""));
            if (p_projectId != null) {
                buffer.append(decodeString(""));
            }
            buffer.append(decodeString(""));
            // One placeholder per group name: size-1 copies of "?," and then "?)".
            int groupNameLength = p_groupNames.size() - 1;
            for (int i = 0; i < groupNameLength; i++) {
                buffer.append('?').append(',');
            }
            buffer.append('?').append(')');
            SQLProc sqlProc = SQLStringParser.make(buffer.toString());
            // Binding follows placeholder order, with the optional project id first. For example,
            // a project and two names bind positions 1, 2 and 3.
            int seq = 0;
            if (p_projectId != null) {
                sqlProc.setString(++seq, p_projectId);
            }
            Iterator it = p_groupNames.iterator();
            while (it.hasNext()) {
                sqlProc.setString(++seq, (String) it.next());
            }
            sql = sqlProc.getSqlString();
            stmt.executeUpdate(sql);

            // The second statement rebinds only the group names, starting again at position 1.
            if (p_projectId == null) {
                buffer = new StringBuffer(decodeString(""));
                buffer.append(decodeString(""));
                int name_length = p_groupNames.size() - 1;
                for (int i = 0; i < name_length; i++) {
                    buffer.append('?').append(',');
                }
                buffer.append('?').append(')');
                sqlProc = SQLStringParser.make(buffer.toString());
                seq = 0;
                it = p_groupNames.iterator();
                while (it.hasNext()) {
                    sqlProc.setString(++seq, (String) it.next());
                }
                sql = sqlProc.getSqlString();
                stmt.executeUpdate(sql);
            }

            // A single commit covers both statements, so they succeed or roll back together.
            commit(conn);
            Log.debug(sql);
        }
        catch (SQLException exp) {
            checkDB(conn, exp);
            String msg = MessageCode
                    .get(decodeString(""));
            String errorMsg = StringUtil.replace(msg, decodeString(""));
            rollback(exp, conn, sql, errorMsg);
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Decodes an encoded string constant by XOR-ing each character with a
     * repeating five-value key.
     * 
     * @param s_encodedString
     * @return decoded string
     */
    private static String decodeString(String s_encodedString) {
        char[] chars = s_encodedString.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 72;
                break;
            case 1:
                key = 33;
                break;
            case 2:
                key = 65;
                break;
            case 3:
                key = 37;
                break;
            default:
                key = 95;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
