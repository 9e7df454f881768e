/*
 * Keeps a pool of JDBC connections for one named pool, configured from DBProperties when it is
 * built. The constructor runs configure, which reads the driver, URL, credentials, limits and
 * timing. If it throws a DBException or runtime exception, the error is kept in initError:
 * checkout then throws it, and checkin, push and setStaled do nothing. Callers take connections
 * with checkout and hand them back with checkin or push. Idle ones sit in a list served from its
 * front, and lent ones in a set. When both expiry time and check period are positive, a daemon
 * Timer runs a task on this pool; otherwise connections are validated at checkout.
 */
package com.normenix.persistence;

import com.normenix.security.SecureData;
import com.normenix.util.Env;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;

/**
 * <pre>
 * JDBC1Pool provides a pool of connections for a database
 * configured with the entries read from DBProperties.
 * </pre>
 *
 * @see DBProperties for configuration details.
 */
public class JDBC1Pool implements JDBCPool {

  private String poolName;
  private String databaseName;
  private Driver driver;
  private String url;
  private Properties properties;
  /**
   * Upper bound on lent connections; 0, also set when the setting does not parse, means no limit.
   */
  private int maxConnections;
  /**
   * Milliseconds a checkout may wait; in mode 0 a missing or non-positive value becomes 15000.
   */
  private long checkoutTimeout;
  /**
   * Both this and checkPeriod must be positive for the periodic task to be scheduled.
   */
  private long expiryTime;
  private long checkPeriod;
  /**
   * Idle connections wrapped in PooledConnection; index 0 is handed out first and push inserts
   * there.
   */
  private ArrayList availableConnections;
  /**
   * Holds the raw Connection objects, not wrappers; its size is what maxConnections limits.
   */
  private HashSet inUseConnections;
  // Connections marked stale; they are dropped instead of being returned to the pool.
  private HashSet staleConnections;

  /**
   * True only when no timer runs, so checkout then skips connections it finds closed.
   */
  private boolean validateOnCheckout = false;
  /**
   * Daemon timer, so it does not keep the JVM alive; null when timing is off or after shutdown.
   */
  private Timer cleanupTimer = null;
  /**
   * Thread recorded by runRefresh for log messages; cleared whenever the timer is replaced.
   */
  private Thread refreshThread = null;
  /**
   * Non-null marks a pool whose configuration failed; its collections then stay null.
   */
  private String initError = null;

  /**
   * Create a new connection pool.
   *
   * @param name connection pool name.
   */
  protected JDBC1Pool(String name) {
    this.poolName = name;
    databaseName = DBProperties.getDatabaseName(name);

    try {
      configure();
    } catch (DBException e) {
      Log.error(e);
      initError = decodeText("") + e.getMessage();
      // Returning here leaves the collections null, so the public entry points test initError
      // first.
      return;
    } catch (RuntimeException e) {
      Log.error(e);
      initError = decodeText("") + name;
      return;
    }

    availableConnections = new ArrayList();
    inUseConnections = new HashSet();
    staleConnections = new HashSet();

    // Example: expiryTime 600000 and checkPeriod 60000 run the task every 60 seconds, first after
    // 60 seconds; a 0 in either goes to the else branch.
    if (expiryTime > 0 && checkPeriod > 0) {
      cleanupTimer = new Timer(true);
      refreshThread = null;
      // We refresh after an initial delay.
      cleanupTimer.schedule(new PoolCleanupTask(this), checkPeriod, checkPeriod);

      Log.info(new StringBuffer(decodeText("")).insert(48, checkPeriod).append(expiryTime).toString());
    } else {

      Log.info(new StringBuffer(decodeText("")).insert(57, checkPeriod).append(expiryTime).toString());

      // If the connections are not kept alive (by cleanup interval), they need to be validated on checkout
      validateOnCheckout = true;
    }
  }

  public String getPoolName() {
    return poolName;
  }
  public String getDatabaseName() {
    return databaseName;
  }

  /**
   * Loops until it has a connection: reuse the front idle one, else open one if under
   * maxConnections or unlimited, else wait on this pool's monitor. Example: maxConnections 2 with
   * two lent and none idle makes the caller wait and throw once total waiting exceeds
   * checkoutTimeout.
   */
  public synchronized Connection checkout() throws DBException {
    if (initError != null) {
      throw new DBException(initError);
    }

    Connection conn = null;
    long start = System.currentTimeMillis();

    while (conn == null) {
      // Find an open connection if one is available.
      if (availableConnections.size() > 0) {
        // Return the one at the top of the stack
        PooledConnection pconn = (PooledConnection)availableConnections.remove(0);

        // An expired connection is closed, the pool refreshed and the timer replaced before
        // retrying by a recursive checkout; that call already adds the result to the set, so
        // adding it again below has no effect.
        if (expiryTime > 0 && checkPeriod > 0 && PooledConnection.isExpired(pconn)) {
          closeConnection(PooledConnection.getConnection(pconn));
          refresh();
          if (cleanupTimer != null) {
            cleanupTimer.cancel();
            Log.warn(refreshThread + decodeText(""));
          } else {
            Log.warn(decodeText(""));
          }
          cleanupTimer = new Timer(true);
          refreshThread = null;
          cleanupTimer.schedule(new PoolSweepTask(this), checkPeriod, checkPeriod);
          conn = checkout();
        } else if (validateOnCheckout && PooledConnection.isConnectionClosed(pconn)) {
          conn = checkout();
        } else {
          conn = PooledConnection.getConnection(pconn);
        }
      } else if ((maxConnections == 0) || (inUseConnections.size() < maxConnections)) {
        // Create a new connection.
        conn = openConnection();
      }
      // else: wait for an available connection.

      if (conn != null) {
        // Callers must check in this same object, since returnConnection looks it up in the set.
        inUseConnections.add(conn);
        return conn;
      }

      try {
        // Releases the monitor so returnConnection can run and call notifyAll; wait(0) blocks
        // until notified.
        wait(checkoutTimeout);  // Wait for connection return
      } catch (InterruptedException e) {
        throw new DBException(decodeText(""), e);
      }
      // Throw error if timeout has been exceeded
      if (checkoutTimeout > 0 && System.currentTimeMillis() - start > checkoutTimeout) {
        throw new DBException(decodeText("") + checkoutTimeout);
      }
    }

    return conn;
  }

  /**
   * Only connections still in inUseConnections are taken back, so a second checkin of the same one
   * is ignored. One marked stale is left out of the pool and refresh runs instead.
   */
  private void returnConnection(boolean front, Connection conn) {
    // Return the connection to the available queue
    // Check if it is closed or is stale and
    // if it is still in inUseConnections.
    if (initError != null || conn == null) {
      return;
    }
    if (inUseConnections.remove(conn)) {
      // Do not reuse the connection if it was stalled
      if (staleConnections.remove(conn)) {
        if (Log.doDebug()) {
          Log.debug(decodeText("") + conn);
        }
        refresh();
      } else {
        // Each return wraps the connection in a new PooledConnection.
        PooledConnection ncon = new PooledConnection(this, conn, null);
        // A closed connection is dropped and no waiting thread is woken.
        if (! PooledConnection.isConnectionClosed(ncon)) {
          if (front) {
            // Minor adjustment.
            if (availableConnections.size() > 0) {
              // The pushed one gets the current front's last-used value minus three, so it looks
              // slightly older than the entry it displaces.
              PooledConnection.setLastUsed(ncon,
                PooledConnection.getLastUsed((PooledConnection)availableConnections.get(0))-
                3L);
            }
            availableConnections.add(0, ncon); // top priority
          } else {
            availableConnections.add(ncon);
          }
          notifyAll();  // Inform waiting threads of a new connection.
        }
      }
    }
  }

  /**
   * Appends to the end, so it is reused after the idle connections already queued.
   */
  public synchronized void checkin(Connection conn) {
    returnConnection(false, conn);
  }

  /**
   * Inserts at the front, so the next checkout gets this connection first.
   */
  public synchronized void push(Connection conn) {
    returnConnection(true, conn);
  }

  /**
   * Only records the mark; the connection leaves the pool when it is next checked in.
   */
  public synchronized void setStaled(Connection conn) {
    if (initError == null && conn != null) {
      staleConnections.add(conn);
    }
  }

  public int getPooledConnectionsAvailable() {
    return availableConnections.size();
  }

  public int getPooledConnectionsUnavailable() {
    return inUseConnections.size();
  }

  public int getPooledConnectionsStaled() {
    return staleConnections.size();
  }

  /**
   * Remove stale connections.
   */
  public synchronized void refresh() {
    // Scans from the front, removing closed entries, closing and removing idle-expired ones, and
    // removing ones whose commit throws. It stops at the first entry that is stale or commits
    // cleanly, so later entries are not examined. count is how many were removed.
    int count = 0;
    while (availableConnections.size() > 0) {
      PooledConnection pconn = (PooledConnection)availableConnections.get(0);
      if (PooledConnection.isConnectionClosed(pconn)) {
        availableConnections.remove(0);
      } else if (PooledConnection.isIdleExpired(pconn)) {
        // Close the expired connection
        closeConnection(PooledConnection.getConnection(pconn));
        availableConnections.remove(0);
      } else {
        // Stop checking when we hit any valid connection
        if (PooledConnection.isStale(pconn)) {
          break;
        }

        // Committing also probes the connection; a failure here is taken as a lost link.
        try {
          // Commit any pending transaction.
          if (! PooledConnection.getConnection(pconn).getAutoCommit()) {
            PooledConnection.getConnection(pconn).commit();
          }
          break;
        } catch (SQLException e) {
          // Assume it is a disconnect so remove it.
          availableConnections.remove(0);
        }
      }
      count++;
    }
    if (Log.doDebug()) {
      Log.debug(decodeText("") + count);
    }
  }

  /**
   * Closes and removes every idle connection; lent ones are untouched and rejoin the pool if
   * checked in later. The null test covers a pool whose configuration failed.
   */
  public synchronized void clearPool() {
    if (availableConnections != null && !availableConnections.isEmpty()) {
      int total = availableConnections.size();
      // Iterator is safe to remove elements.
      Iterator iter = availableConnections.iterator();
      while (iter.hasNext()) {
        PooledConnection pconn = (PooledConnection)iter.next();
        iter.remove();
        closeConnection(PooledConnection.getConnection(pconn));
      }
      Log.info(decodeText("") + total);
    }
  }

  /**
   * Not synchronized, so the sleeps below do not hold the monitor and checkin can proceed while
   * shutdown waits.
   */
  public void shutdown() {
    if (cleanupTimer != null) {
      cleanupTimer.cancel();
      cleanupTimer = null;
      if (refreshThread != null) {
        Log.info(refreshThread + decodeText(""));
        refreshThread = null;
      }
    }
    try {
      // Polls once a second, up to ten times; example: with two connections never returned it
      // waits about ten seconds, then clears the idle ones.
      for (int i = 0; inUseConnections != null && inUseConnections.size() != 0 && i < 10; i++) {
        Thread.sleep(1000);
      }
    } catch (Exception e) {
    }

    clearPool();
  }

  /**
   * Refreshes the pool and records the thread that runs the refresh.
   */
  private void runRefresh() {
    // The first call records the thread that runs it; later calls only log that thread at debug
    // level.
    if (refreshThread == null) {
      refreshThread = Thread.currentThread();
      Log.info(refreshThread + decodeText(""));
    } else if (Log.doDebug()) {
      Log.debug(decodeText("") + refreshThread);
    }

    // Throwables are caught so a timer task calling this does not die, since an uncaught exception
    // in a java.util.Timer task cancels the timer.
    try {
      refresh();
    } catch (Throwable t) {
      try {
        Log.error(t);
      } catch (Throwable thr) {
        // Falls back to standard error when logging itself fails.
        thr.printStackTrace();
      }
    }
  }

  /**
   * Close a live connection.
   */
  private void closeConnection(Connection conn) {
    // Commits first so work pending on a connection with autocommit off is kept; an SQLException
    // from either step is only logged.
    try {
      // Commit any pending transaction.
      if (! conn.getAutoCommit()) {
        conn.commit();
      }

      conn.close();
    } catch (SQLException e) {
      // Assume it is a disconnect so ignore.
      if (Log.doDebug()) {
        Log.debug(decodeText("") + getPoolName(), e);
      }
    }
  }

  /**
   * Open new physical JDBC connection.
   */
  private Connection openConnection() throws DBException {
    Connection conn = null;
    long start = System.currentTimeMillis();

    try {
      conn = ConnectionManager.getConnection(driver, url, properties);
      if (conn == null) {
        String msg = decodeText("")
                     + url + decodeText("") + driver.getClass().getName() +
                     decodeText("") + (System.currentTimeMillis() - start);
        throw new DBException(msg);  // unknown cause
      } else {
        // Pooled connections start with autocommit off, which is why refresh and closeConnection
        // commit.
        conn.setAutoCommit(false);
      }
    } catch (SQLException e) {
      // Failing to connect is fatal only when nothing is lent; otherwise it is logged and null
      // returned, so checkout waits for a return.
      int active = inUseConnections.size();
      if (active == 0) {
        String msg = decodeText("") + url + decodeText("")
                  + properties.getProperty(decodeText("")) +
                  decodeText("") + decodeText("") +
                  decodeText("") + (System.currentTimeMillis() - start);
        throw new DBException(msg, e);
      }

      Log.warn(e.getMessage()
                  + decodeText("") + active + decodeText("") + (System.currentTimeMillis() - start));
    }

    return conn;
  }

  // Reads the pool's settings from DBProperties.
  private void configure() throws DBException {
    // Every key is the pool name, a dot and the database name plus a suffix. Mode 0 also sets up
    // the driver, expiry time, login timeout and credentials; in other modes the driver stays
    // null.
    final int mode = DatabaseEntity.mode;

    Properties props = DBProperties.getProperties();
    // Example: pool main and database db give the prefix main.db.
    String fulldbname = getPoolName() + '.' + getDatabaseName();
    String driverclass = props.getProperty(fulldbname + decodeText(""));

    url = props.getProperty(fulldbname + decodeText(""));
    url = appendEncoding(url, getDatabaseName());

    String db_users = props.getProperty(fulldbname + decodeText(""));
    String db_password = props.getProperty(fulldbname + decodeText(""));
    String max_connections = props.getProperty(fulldbname + decodeText(""));
    String connection_timeout = props.getProperty(fulldbname + decodeText(""));
    String connection_expiration = props.getProperty(fulldbname + decodeText(""));
    String refresh_interval = props.getProperty(fulldbname + decodeText(""));

    try {
      // Maximum connections to the database before waiting, 0 for no limit.
      maxConnections = Integer.parseInt(max_connections);
    } catch (NumberFormatException e) {
      // parseInt also throws NumberFormatException on a missing setting, so absence means no
      // limit.
      maxConnections = 0;
    }

    try {
      // How long to wait for a connection to become available.
      checkoutTimeout = Long.parseLong(connection_timeout);
    } catch (NumberFormatException e) {
    }
    // A timeout that failed to parse stays at the field default of 0 before this check.
    if (mode == 0) { // default is 15 seconds
      if (checkoutTimeout <= 0) checkoutTimeout = 15000;
    }

    try {
      if (mode == 0) {
        expiryTime = Long.parseLong(connection_expiration);
      }
      checkPeriod = Long.parseLong(refresh_interval);
    } catch (NumberFormatException e) {
      // Either value failing to parse zeroes both, which turns the timer off and enables
      // validation at checkout.
      expiryTime = 0;
      checkPeriod = 0;
    }

    if (mode == 0) {
      if (driverclass == null) {
        // Driver class is required.
        String msg = decodeText("") + fulldbname + decodeText("");
        Log.error(msg);
        throw new DBException(msg);
      }

      try {
        // Create a new instance of the driver class
        driver = (Driver)Class.forName(driverclass).newInstance();
      } catch (Exception e) {
        Log.error(decodeText("") + fulldbname + decodeText("") + driverclass +
                  decodeText(""), e);
        throw new DBException(decodeText(""));
      }
    }

    if (mode == 0) {
      // Set login timeout.
      if (checkoutTimeout > 0) {
        // Example: 15000 ms sets 15 seconds; values under 1000 truncate to 0.
        DriverManager.setLoginTimeout((int)(checkoutTimeout/1000));
      }
    }

    properties = new Properties();

    // Outside mode 0 only the user setting is logged.
    String resultlabel = db_users;

    if (mode == 0) {
      if (db_users != null) {
        properties.setProperty(decodeText(""), db_users);

        if (db_password != null) {
          // An encrypted password is decrypted before use; a plain one is passed to updateProperty
          // with a key built from the prefix and is used as given.
          SecureData secprop = new SecureData(db_password);
          if (secprop.isEncrypted()) {
            db_password = secprop.getDecrypted(decodeText(""));
            if (secprop.getError() != null) {
              Log.error(decodeText(""),
                  secprop.getError());
            }
          } else {
            secprop.updateProperty(decodeText(""), fulldbname
                  + decodeText(""));
          }
          properties.setProperty(decodeText(""), db_password);
        }
      }
      resultlabel = decodeText("") + fulldbname + decodeText("") + driverclass +
                    decodeText("") + url + decodeText("") + db_users +
                    decodeText("");
    }

    Log.info(resultlabel);
  }

  /**
   * Appends database specific options to the URL depending on the configured charset.
   */
  private String appendEncoding(String url,
                                String databaseName) {
    // The URL changes only when the charset equals one value and the database name matches one of
    // three branches; each option is added only when the lowercased URL lacks it.
    String charSet = Env.getCharset();
    if (charSet == null || ! charSet.equals(decodeText(""))) {
      return url;
    }

    String lc = url.toLowerCase();

    if (databaseName.equals(decodeText(""))) {

      StringBuffer add = null;

      if (lc.indexOf(decodeText("")) == -1) {
        add = new StringBuffer(decodeText(""));
      }
      if (lc.indexOf(decodeText("")) == -1) {
        if (add == null) add = new StringBuffer();
        add.append(decodeText(""));
      }
      if (add != null) {
        url += add.toString();
      }
    } else if (databaseName.equals(decodeText(""))) {
      if (lc.indexOf(decodeText("")) == -1) {
        url += decodeText("");
      }
    } else if (databaseName.equals(decodeText(""))) {

      if (lc.indexOf(decodeText("")) == -1) {
        // Chooses between two suffixes depending on whether the URL already contains a question
        // mark.
        if (lc.indexOf('?') == -1) {
          url += decodeText("");
        } else {
          url += decodeText("");
        }
      }
    }

    return url;
  }

  /**
   * Manual check: checks out, commits, checks in, waits 20 seconds, refreshes and checks out
   * again.
   */
  public static void main(String[] nix) throws Exception {
    JDBCPool pool = new JDBC1Pool(decodeText(""));
    Connection con = pool.checkout();
    System.out.println(decodeText("") + con);
    con.commit();
    pool.checkin(con);
    Thread.sleep(20000);
    pool.refresh();
    con = pool.checkout();
    System.out.println(decodeText("") + con);
  }

  /**
   * Static package-private accessors giving other classes in this package access to runRefresh and
   * the timing fields.
   */
  static void triggerRefresh(JDBC1Pool jdbcPool) {
    jdbcPool.runRefresh();
  }

  static long getExpiryTime(JDBC1Pool jdbcPool) {
    return jdbcPool.expiryTime;
  }

  static long getCheckPeriod(JDBC1Pool jdbcPool) {
    return jdbcPool.checkPeriod;
  }

  // XORs every character with a repeating five-value sequence.
  private static String decodeText(String encoded) {
    char[] src = encoded.toCharArray();
    final int len = src.length;
    int offset = 0;
    do {
      int mask;
      // Position modulo 5 picks the mask, so the sequence restarts every fifth character and the
      // output keeps the input's length.
      switch (offset % 5) {
        case 0:
          mask = 57;
          break;
        case 1:
          mask = 71;
          break;
        case 2:
          mask = 6;
          break;
        case 3:
          mask = 88;
          break;
        default:
          mask = 55;
          break;
      }
      src[offset] = (char)(src[offset] ^ mask);
      offset++;
    } while (offset < len);
    return new String(src);
  }
}
