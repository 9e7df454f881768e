/*
 * Exposes one private Reloadable instance as a shared staleness flag for MailBoxDaemon: isStaled
 * reports expiry, setValid calls reload, and invalidate marks the instance expired.
 */
package com.normenix.bean;

import com.normenix.util.Reloadable;

public class MailBoxDaemonCluster extends Reloadable {
    private static final MailBoxDaemonCluster instance = new MailBoxDaemonCluster();
    
    private MailBoxDaemonCluster() {
        init();
    }
    
    protected void init() {}
    
    public static boolean isStaled() {
        return instance.isExpired();
    }
    
    public static void setValid() {
        instance.reload();
    }
    
    public static void invalidate() {
        instance.setExpired();
    }
}
