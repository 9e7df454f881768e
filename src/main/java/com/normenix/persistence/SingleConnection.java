/*
 * Opens one JDBC connection when the class is initialized and hands it out through static
 * accessors, along with a file path and project id read from the same properties file. The private
 * constructor reads the driver class, URL, credentials and the two extra settings. It then creates
 * the driver by reflection and asks ConnectionManager for a connection, with or without
 * credentials. Failures are logged rather than thrown, which leaves the connection null while the
 * path and id stay set.
 */
package com.normenix.persistence;

import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public class SingleConnection {

    private Connection connection;
    private String filePath;

    public static Connection getConnection() {
        return INSTANCE.connection;
    }

    public static String getFilePath() {
        return INSTANCE.filePath;
    }

    public static String getProjectId() {
        return INSTANCE.projectId;
    }

    /**
     * Any SQLException from close is ignored, and getConnection still returns the same closed
     * connection afterwards.
     */
    public static void closeConnection() {
        try {
            INSTANCE.connection.close();
        } catch (SQLException e) {
            // squelch any error at this point
        }
    }

    private String projectId;

    /**
     * Created during class initialization, so the connection attempt happens the first time any
     * static accessor is used.
     */
    private static SingleConnection INSTANCE = new SingleConnection();

    private SingleConnection() {
        String configfileName = decodeString("");
        Properties projectProperties = PropertyLoader.getProperties(configfileName);

        String driverName = projectProperties.getProperty(decodeString(""));
        String databaseURL = projectProperties.getProperty(decodeString(""));
        String userid = projectProperties.getProperty(decodeString(""));
        String password = projectProperties.getProperty(decodeString(""));
        filePath = projectProperties.getProperty(decodeString(""));
        projectId = projectProperties.getProperty(decodeString(""));

        Driver dbDriver = null;
        try {
            // If the driver class cannot be loaded or instantiated, construction ends here and
            // connection stays null.
            dbDriver = (Driver) Class.forName(driverName).newInstance();
        } catch (Exception e) {
            Log.error(new StringBuffer(decodeString("")).append(driverName).toString(), e);
            return;
        }

        try {
            // Without a user id the connection is opened from the URL alone; when
            // DatabaseEntity.mode is nonzero, a second connection using userid and password is
            // opened and assigned over the first.
            if (userid == null) {
                connection = ConnectionManager.getConnection(dbDriver, databaseURL);
	        if (DatabaseEntity.mode != 0) {
                 connection = ConnectionManager.getConnection(dbDriver, databaseURL, userid, password);
                }

            } else {
                connection = ConnectionManager.getConnection(dbDriver, databaseURL, userid, password);
            }
            Log.info(new StringBuffer(decodeString("")).append(databaseURL).append(
                decodeString("")).toString());
        } catch (SQLException e) {
            // A connection failure is logged with the URL and leaves connection null.
            Log.error(new StringBuffer(decodeString("")).append(databaseURL).toString(), e);
        }
    }

  private static String decodeString(String encoded) {
    final char[] cArray = encoded.toCharArray();
    final int length = cArray.length;
    // each character is XOR-ed with a key that repeats every five positions
    for (int idx = 0; idx < length; idx++) {
        cArray[idx] = (char) (cArray[idx] ^ ((idx % 5 == 0) ? 10 :
                                            ((idx % 5 == 1) ? 81 :
                                            ((idx % 5 == 2) ? 49 :
                                            ((idx % 5 == 3) ? 112 : 112)))));
    }
    return new String(cArray);
  }
}
