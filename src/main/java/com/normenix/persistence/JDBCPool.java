package com.normenix.persistence;

import java.sql.Connection;

/**
 * This interface defines a generic pool of JDBC connections.
 */
public interface JDBCPool {

    Connection checkout() throws DBException;


    void checkin(Connection connection);


    void push(Connection connection);


    void setStaled(Connection connection);


    /**
     * Deletes all connections from the pool, freeing the resources.
     */
    void clearPool();


    /**
     * Closes all connections to DB and frees resources associated.
     */
    void shutdown();


    String getPoolName();


    String getDatabaseName();


    int getPooledConnectionsAvailable();


    int getPooledConnectionsUnavailable();


    int getPooledConnectionsStaled();


    /**
     * Refreshing the pool. Deleting invalid connections.
     */
    void refresh();

}
