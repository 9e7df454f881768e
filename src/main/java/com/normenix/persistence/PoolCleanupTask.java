/*
 * Schedules a refresh of one connection pool: run passes the pool given at construction to
 * JDBC1Pool.triggerRefresh.
 */
package com.normenix.persistence;

import java.util.TimerTask;

class PoolCleanupTask extends TimerTask {
	private final JDBC1Pool pool;
    PoolCleanupTask(JDBC1Pool jdbc1pool) {
		pool = jdbc1pool;
	}
	@Override
  public void run() {
		JDBC1Pool.triggerRefresh(pool);
	}
}
