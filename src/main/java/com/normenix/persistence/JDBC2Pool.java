package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Pool that hands out the connections of a DataSource looked up
 * through JNDI. The pooling itself is left to the DataSource.
 */
public class JDBC2Pool implements JDBCPool {

    private String poolName;
    private String databaseName;
    private DataSource dataSource;

    private String errorMessage = null;


    protected JDBC2Pool(String poolName) {

	this.poolName = poolName;

	databaseName = DBProperties.getDatabaseName(poolName);
	    
	try {
	    initFromProperties();
	} catch (DBException e) {
		errorMessage = decodeText("") + e.getMessage();
	} catch (RuntimeException e) {
	    Log.error(e);
		errorMessage = decodeText("");
	}
    }


    public String getPoolName() {
	return poolName;
    }


    /**
     * Returns the database name
     * @return the database name
     */
    public String getDatabaseName() {
	return databaseName;
    }


    /**
     * Checking out JDBC connection.
     *
     * @return the JDBC connection
     * @exception com.normenix.persistence.DBException if the pool could not
     * be initialized or a DB error prevented checkout
     */
    public Connection checkout()
	throws DBException {

	if (errorMessage != null) {
	    throw new DBException(errorMessage);
	}

	Connection con = null;

	try {
	    con = dataSource.getConnection();
	} catch (SQLException e) {
	    throw new DBException(decodeText(""), e);
	}

	return con;
    }


    /**
     * Checking in JDBC connection.
     *
     * @param con the JDBC connection
     */
    public void checkin(Connection con) {

	try {
	    con.close();
	} catch (SQLException e) {
		Log.info(decodeText(""),
	    e);
	}
    }


    /**
     * Same as checkin.
     */
    public void push(Connection c) {
	checkin(c);
    }


    /**
     * Does nothing for this pool.
     */
    public void setStaled(Connection c) {
    }


    /**
     * Not tracked by this pool; always -1.
     */
    public int getPooledConnectionsAvailable() {
	return -1;
    }


    /**
     * Not tracked by this pool; always -1.
     */
    public int getPooledConnectionsUnavailable() {
	return -1;
    }


    /**
     * Not tracked by this pool; always -1.
     */
    public int getPooledConnectionsStaled() {
	return -1;
    }


    /**
     * Does nothing for this pool.
     */
    public void refresh() {
    }


    /**
     * Does nothing for this pool.
     */
    public void clearPool() {
    }


    /**
     * Does nothing for this pool.
     */
    public void shutdown() {
    }


    private void initFromProperties()
	throws DBException {

	Properties props = DBProperties.getProperties();

	lookupDataSource(props.getProperty(getPoolName() + decodeText("")),
	    props.getProperty(decodeText("")),
	    props.getProperty(decodeText("")));
    }


    private void lookupDataSource(String name, String username, String pw)
	throws DBException {

	if ( name != null && name.length() != 0) {

	    InitialContext ictx;

	    try {
		if ((username == null || username.length() == 0) &&
		    (pw == null || pw.length() == 0)) {
		    ictx = new InitialContext();
		} else {
		    Properties env = new Properties();
		    if ( username != null && username.length() != 0) {
			env.put(decodeText(""), username);
		    }
		    if ( pw != null && pw.length()  != 0) {
			    env.put(decodeText(""), pw);
		    }
		    ictx = new InitialContext(env);
		}

		dataSource = (DataSource) ictx.lookup(name);
	    } catch (NamingException e) {
		    Log.error(new StringBuffer(decodeText(""))
		    .append(name)
		    .append(decodeText(""))
		    .append(username)
		    .toString(),
		  e);
		throw new DBException(decodeText(""));
	    }

		if (dataSource == null) {
		    String s = new StringBuffer(decodeText("")).append(name).append(decodeText("")).toString();
		    Log.error(s);
		throw new DBException(s);
	    }
	} else {
		throw new DBException(decodeText(""));
	}

	Log.info(new StringBuffer(decodeText(""))
	    .append(getPoolName())
	    .append('.')
	    .append(getDatabaseName())
		 .append(decodeText(""))
	    .append(name)
		 .append(decodeText(""))
	    .toString());
    }


	private static String decodeText(String text)
	{
		char[] chars = text.toCharArray();
		int length = chars.length;
		int i = 0;
		// the first character is decoded before the length is checked
		do
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 90;
				break;
			case 1:
				key = 58;
				break;
			case 2:
				key = 29;
				break;
			case 3:
				key = 99;
				break;
			default:
				key = 37;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < length);
		return new String(chars);
	}

}
