package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The numbers issued in sequence, by name, from the <code>sequence</code> table. A sequence
 * for a class is named by a prefix (such as a project's id and '_') and the class's name
 * in lower case.
 */
public class Sequence extends DatabaseEntity {

    public static int getLast(String name) throws DBException {
        return next(name, 1);
    }

    public static int getLast(String prefix, Class cls) throws DBException {
        return getLast(prefix, cls, 1);
    }

    /** Advances the sequence of the class by the step and answers its new last number. */
    public static int getLast(String prefix, Class cls, int step) throws DBException {
        // A prefix "p1_" and a class named Issue give the sequence "p1_issue".
        return next(prefix + cls.getSimpleName().toLowerCase(), step);
    }

    /**
     * Synchronized, so two callers in this JVM cannot both find no row for a new name and both
     * insert it. The sql variable is reassigned before each statement so that a failure reports
     * the statement that failed.
     */
    private static synchronized int next(String name, int step) throws DBException {
        Connection con = null;
        PreparedStatement stmt = null;
        String sql = "UPDATE sequence SET last_value = last_value + ? WHERE name = ?";
        try {
            con = checkout();
            stmt = con.prepareStatement(sql);
            stmt.setInt(1, step);
            stmt.setString(2, name);
            // No row changed means the sequence does not exist yet. It is created holding the
            // step, so with step 1 the first number issued is 1.
            if (stmt.executeUpdate() == 0) {
                close(stmt);
                sql = "INSERT INTO sequence (last_value, name) VALUES (?, ?)";
                stmt = con.prepareStatement(sql);
                stmt.setInt(1, step);
                stmt.setString(2, name);
                stmt.executeUpdate();
            }
            close(stmt);
            sql = "SELECT last_value FROM sequence WHERE name = ?";
            stmt = con.prepareStatement(sql);
            stmt.setString(1, name);
            ResultSet rs = stmt.executeQuery();
            // 0 where the row cannot be read back.
            int last = rs.next() ? rs.getInt(1) : 0;
            rs.close();
            // The commit comes after the read, once the new value is known.
            commit(con);
            Log.debug(sql);
            return last;
        } catch (SQLException e) {
            // On an SQLException, 0 is answered unless checkDB or rollback throws first.
            checkDB(con, e);
            rollback(e, con, sql, e.getMessage());
            return 0;
        } finally {
            close(stmt);
            checkin(con);
        }
    }

    /**
     * Raises the sequence named by the prefix, '_' and the kind to the value where it is
     * lower; true where it was raised. A failure is logged.
     */
    public static synchronized boolean reset(String prefix, String kind, int value) {
        Connection con = null;
        PreparedStatement stmt = null;
        // The condition only ever raises the value. An equal or higher value, or a name with no
        // row, changes nothing and answers false.
        String sql = "UPDATE sequence SET last_value = ? WHERE name = ? AND last_value < ?";
        try {
            con = checkout();
            stmt = con.prepareStatement(sql);
            stmt.setInt(1, value);
            stmt.setString(2, prefix + '_' + kind);
            stmt.setInt(3, value);
            boolean changed = stmt.executeUpdate() > 0;
            commit(con);
            Log.debug(sql);
            return changed;
        } catch (DBException e) {
            Log.error(e);
            return false;
        } catch (SQLException e) {
            Log.error(sql, e);
            return false;
        } finally {
            close(stmt);
            checkin(con);
        }
    }
}
