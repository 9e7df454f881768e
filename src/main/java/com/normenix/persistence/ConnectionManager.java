/*
 * Opens JDBC connections either through DriverManager, which picks a registered driver by URL, or
 * directly through a supplied Driver. The overloads differ only in how credentials reach the
 * driver.
 */
package com.normenix.persistence;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Interface to JDBC driver instantiating
 */
public class ConnectionManager {
		/**
		 * Private constructor; the class is used only through its static methods.
		 */
		private ConnectionManager() {};

		public static Connection getConnection(Driver driver, String url, Properties props) throws SQLException {
				if (driver == null) {
						return (DriverManager.getConnection(url, props));
				}
				else {
						// Per the JDBC contract, Driver.connect returns null when the driver does
						// not accept the URL, so callers can receive null here.
						return (driver.connect(url, props));
				}
		}

		public static Connection getConnection(Driver driver, String url, String user, String pass) throws SQLException {
				if (driver == null) {
						return (DriverManager.getConnection(url, user, pass));
				}
				else {
						Properties props = new Properties();
						if (user != null) props.setProperty(decodeString(""), user);
						// A password is passed only when a user is also given.
						if (user != null && pass != null) props.setProperty(decodeString(""), pass);
						return (driver.connect(url, props));
				}
		}

		public static Connection getConnection(Driver driver, String url) throws SQLException {
				if (driver == null) {
						return (DriverManager.getConnection(url));
				}
				else {
						// An empty Properties object is passed, so the driver gets no credentials
						// beyond what the URL carries.
						return (driver.connect(url, new Properties()));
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
		  key = 64;
		  break;

		case 1:
		  key = 80;
		  break;

		case 2:
		  key = 39;
		  break;

		case 3:
		  key = 61;
		  break;

		default:
		  key = 105;
		  break;
	       }
	       c[i] = (char)(ch ^ key);
	       i++;
	 } while (i < charLen);

	 return new String(c);
    }//End:M~decodeString
}
