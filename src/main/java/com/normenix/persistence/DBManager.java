package com.normenix.persistence;

import com.normenix.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Tests database settings and the configured database: a connection to a server with given
 * settings, the description of the configured database, and waiting for it to answer.
 * The test connection's JDBC URL comes from the database settings' <code>url</code>, in
 * which <code>{server}</code> and <code>{port}</code> stand for the given server and port.
 */
public class DBManager extends DatabaseEntity {

    /** Connects with the settings and answers what it connected to. */
    public static String doConnect(String server, String port, String accessID, String password)
        throws DBException {
        Properties props = DBProperties.getProperties();
        String url = StringUtil.replace(StringUtil.replace(props.getProperty("url"), "{server}", server), "{port}", port);
        Connection conn = null;
        try {
            // A connection of its own through DriverManager, not through checkout, so the given
            // settings are the ones tested.
            conn = DriverManager.getConnection(url, accessID, password);
            return describe(conn.getMetaData());
        } catch (SQLException e) {
            throw new DBException(e.getMessage(), e);
        } finally {
            try {
                // A failure to close is ignored so it does not replace the answer or the error.
                if (conn != null) conn.close();
            } catch (SQLException ignore) {
            }
        }
    }

    /** Describes the configured database. */
    public static String getMetaData() throws DBException, SQLException {
        // The configured database, through checkout; the connection is checked in again in
        // finally.
        Connection conn = checkout();
        try {
            return describe(conn.getMetaData());
        } finally {
            checkin(conn);
        }
    }

    private static String describe(DatabaseMetaData md) throws SQLException {
        // Answers "product version, driver version, url".
        return new StringBuffer(md.getDatabaseProductName()).append(' ')
            .append(md.getDatabaseProductVersion()).append(',').append(' ')
            .append(md.getDriverName()).append(' ').append(md.getDriverVersion()).append(',').append(' ')
            .append(md.getURL()).toString();
    }

    /** Waits up to the given time for the configured database to give a connection. */
    public static boolean isDatabaseReady(long millis) {
        // At least one attempt is made even for zero millis; retries follow each second, so the
        // wait can run up to a second past the time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                checkin(checkout());
                return true;
            } catch (DBException e) {
                if (System.currentTimeMillis() >= end) return false;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // An interruption ends the wait with false.
                    return false;
                }
            }
        }
    }
}
