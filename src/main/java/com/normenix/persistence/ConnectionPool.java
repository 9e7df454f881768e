/*
 * Keeps one ConnectionPool per name in a static map and forwards every checkout, checkin, staling
 * and statistics call to the JDBCPool chosen when that name is first requested. The backing pool
 * type is fixed for the life of the object.
 */
package com.normenix.persistence;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Named JDBC connection pools.  Each pool is backed either by a JDBC2Pool, when
 * container pooling is configured for its name, or by a JDBC1Pool.
 */

public class ConnectionPool {
  /**
   * The map is read and filled under the class lock in getPool. shutdown reads it without that
   * lock.
   */
  private static HashMap pools = new HashMap();

  private String poolName;
  private JDBCPool jdbcPool;
  private boolean containerPooling;

  /**
   * The first request for a name creates and stores its pool; later requests return the same
   * instance.
   */
  public final static synchronized ConnectionPool getPool(String poolName) {
    ConnectionPool conn = (ConnectionPool)pools.get(poolName);
    if (conn == null) {
        conn = new ConnectionPool(poolName);
        pools.put(poolName, conn);
    }
    return (conn);
  }

  /**
   * An unknown name does nothing. The entry stays in the map, so a later getPool returns the same
   * object after shutdown.
   */
  public static void shutdown(String poolName) {
    ConnectionPool conn = (ConnectionPool)pools.get(poolName);
    if (conn != null) {
      conn.jdbcPool.shutdown();
    }
  }

  private ConnectionPool(String poolName) {
    this.poolName = poolName;
    // Container pooling is read from DBProperties once per name and never re-read.
    this.containerPooling = DBProperties.isContainerPooling(poolName);
    if (this.containerPooling == true)
      this.jdbcPool = new JDBC2Pool(poolName);
    else
      this.jdbcPool = new JDBC1Pool(poolName);
  }

  public Connection checkout() throws DBException {
    return(jdbcPool.checkout());
  }

  public void checkin(Connection conn) {
    jdbcPool.checkin(conn);
  }

  public void push(Connection conn) {
    jdbcPool.push(conn);
  }

  public void setStaled(Connection conn) { 
    jdbcPool.setStaled(conn);
  }

  public void clearPool() {
    jdbcPool.clearPool();	
  }

  public String getPoolName() {
    return(poolName);
  }

  public String getDatabaseName() {
    return(jdbcPool.getDatabaseName());
  }

  public boolean isContainerPooling() {
    return(containerPooling);
  }


  public int getPooledConnectionsAvailable() {
    return(jdbcPool.getPooledConnectionsAvailable());
  }

  public int getPooledConnectionsUnavailable() {
    return(jdbcPool.getPooledConnectionsUnavailable());
  }

  public int getPooledConnectionsStaled() {
    return(jdbcPool.getPooledConnectionsStaled());
  }

  public void refresh() {
    jdbcPool.refresh();
  }

}//End:C~ConnectionPool
