package com.normenix.persistence;

import com.normenix.util.MessageCode;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Check JDBC exceptions against a set of error codes used by various databases to
 * indicate a 'stale' or 'useless' connection
 */
public class ConnectionError {

		private static String[] errorMarkers =
			{ decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")
		};

		static {

			// Optionally overwrite the default error codes from a properties file,
			// otherwise continue with the defaults above.
			try {
				Properties props = PropertyLoader.getProperties(decodeString(""));
				if (props != null) {
					Iterator values = props.values().iterator();	
					ArrayList tmp = new ArrayList(props.size());
					while (values.hasNext()) {
						try {
							// Convert error codes to lowercase
							tmp.add(((String)values.next()).toLowerCase());
						}
						catch (Exception e) {
							Log.error(e);
						}
					}
					errorMarkers = (String[])tmp.toArray(new String[0]);
				}
			}
			catch (MissingResourceException e) {
				// No properties file; run with the defaults.
			}
      } 

	  /**
		* Called when a database error is captured; if the error message contains one of
		* the error markers, mark the connection as 'staled' so that it is not used again.
		*/
		static protected void check(Connection staledConn, SQLException e) throws DBException {
				String msg = e.getMessage();
				if (staledConn != null && msg != null) { 
					msg = msg.toLowerCase();
					for (int i = 0; i < errorMarkers.length; i++) {
							if (msg.indexOf(errorMarkers[i]) != -1) {
 									DatabaseEntity.getPool().setStaled(staledConn);
 									Log.info(decodeString("") + staledConn);
									throw (new DBException(MessageCode.get(decodeString("")), e));
							}
					}
				}
		}//End:M~check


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
		  key = 67;
		  break;

		case 1:
		  key = 108;
		  break;

		case 2:
		  key = 39;
		  break;

		case 3:
		  key = 121;
		  break;

		default:
		  key = 8;
		  break;
	       }
	       c[i] = (char)(ch ^ key);
	       i++;
	 } while (i < charLen);

	 return new String(c);
    }//End:M~decodeString

}
