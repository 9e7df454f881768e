/*
 * Wraps one pooled JDBC connection with the time it was last used, and answers whether it is
 * closed, idle-expired, fully expired or stale. Each age test compares the time since last use
 * with limits read from the owning pool through JDBC1Pool.getExpiryTime and getCheckPeriod.
 * Package-level static accessors let pool code reach these private members, and setLastUsed lets
 * the pool refresh the timestamp when the connection is handed out again.
 */
package com.normenix.persistence;

import java.sql.Connection;
import java.sql.SQLException;

class PooledConnection {
   private final JDBC1Pool pool;
   private Connection connection;
   /**
    * Milliseconds since the epoch; set to the creation time in the constructor and changed only
    * through setLastUsed.
    */
   private long lastUsed;
   private PooledConnection(JDBC1Pool jdbc1pool, Connection conn) {
	 pool = jdbc1pool;
     connection = conn;
	 lastUsed = System.currentTimeMillis();
   }
   PooledConnection(JDBC1Pool jdbc1pool, Connection conn, PoolCleanupTask task) {
     this(jdbc1pool, conn);
   }
   private void setLastUsed(long time) {
      lastUsed = time;
   }
   /**
    * Returns true if the connection is closed
    */
   private boolean isConnectionClosed() {
	   if(connection == null) return true;
	   // Starts as true, so if isClosed throws an SQLException the connection is reported as
	   // closed rather than reused.
	   boolean flag = true;
	   try {
		   flag = connection.isClosed();
	   }
	   catch(SQLException ex) { }
	   return flag;
   }
   /**
    * Returns true if the connection has expired
    */
   private boolean isIdleExpired() {
	   long elapsed = System.currentTimeMillis() - lastUsed;
	   long limit = JDBC1Pool.getExpiryTime(pool);
	   int i = elapsed < limit ? -1 : (elapsed == limit ? 0 : 1);
	   // With DatabaseEntity.mode 0 the three-way result collapses so that only elapsed time
	   // strictly greater than the expiry time counts; reaching it exactly is not yet expired.
	   if (DatabaseEntity.mode == 0) i = i > 0 ? 1 : 0;
       return (i & 1) != 0;
   }
   private boolean isExpired() {
	   long elapsed = System.currentTimeMillis() - lastUsed;
	   // The hard limit adds two check periods to the idle expiry, e.g. expiry 60000 ms and check
	   // period 10000 ms give 80000 ms.
	   long limit = JDBC1Pool.getExpiryTime(pool) + JDBC1Pool.getCheckPeriod(pool) + JDBC1Pool.getCheckPeriod(pool);
	   int i = elapsed < limit ? -1 : (elapsed == limit ? 0 : 1);
	   if (DatabaseEntity.mode == 0) i = i > 0 ? 1 : 0;
       return (i & 1) != 0;
   }
   private boolean isStale() {
	   long elapsed = System.currentTimeMillis() - lastUsed;
	   long limit = JDBC1Pool.getCheckPeriod(pool);
	   int i = elapsed < limit ? -1 : (elapsed == limit ? 0 : 1);
	   // Here mode 0 maps only the "less than" case to 1, so the result is true when the
	   // connection was used within one check period.
	   if (DatabaseEntity.mode == 0) i = i < 0 ? 1 : 0;
       return (i & 1) != 0;
   }
static boolean isExpired(PooledConnection pooledconnection) { return pooledconnection.isExpired(); }
static boolean isConnectionClosed(PooledConnection pooledconnection) { return pooledconnection.isConnectionClosed(); }
static Connection getConnection(PooledConnection pooledconnection) { return pooledconnection.connection; }
static long getLastUsed(PooledConnection pooledconnection) { return pooledconnection.lastUsed; }
static boolean isIdleExpired(PooledConnection pooledconnection) { return pooledconnection.isIdleExpired(); }
static void setLastUsed(PooledConnection pooledconnection, long time) { pooledconnection.setLastUsed(time); }
static boolean isStale(PooledConnection pooledconnection) { return pooledconnection.isStale(); }
}
