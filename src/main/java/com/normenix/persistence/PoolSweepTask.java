/*
 * Timer task that triggers a refresh of the pool it was built with each time the timer runs it.
 */
package com.normenix.persistence;

import java.util.TimerTask;

class PoolSweepTask extends TimerTask {

   private final JDBC1Pool pool;

   PoolSweepTask(JDBC1Pool jdbc1pool) {
      pool = jdbc1pool;
   }
   @Override
   public void run() {
      JDBC1Pool.triggerRefresh(pool);
   }

}
