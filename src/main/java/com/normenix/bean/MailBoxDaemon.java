/*
 * Keeps a class-wide registry of mailbox pollers keyed by lowercased user@host. Each poller owns a
 * MailBox built from its settings and a daemon Timer that runs MailBoxPollTask once per refresh
 * period. add, delete, loadAll, reload and shutdown change the registry under the class lock and
 * persist changes through MailBoxEntity. poll reads waiting mail and saves each message as an
 * EmailedIssue, counting failures; past maxErrors it stops the poller and mails the system admin.
 * When MailBoxDaemonCluster reports staleness, both lists and poll rebuild the whole registry
 * through reload.
 */
package com.normenix.bean;

import com.normenix.mail.MailBox;
import com.normenix.mail.MailException;
import com.normenix.mail.Mailer;
import com.normenix.persistence.DBException;
import com.normenix.persistence.MailBoxEntity;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;

public class MailBoxDaemon implements Serializable {
    /**
     * Keys always pass through normalizeKey, so lookups ignore case; most access holds the class
     * lock, but isEmpty and contains read it without the lock.
     */
    private static HashMap daemons = new HashMap();
    private String host;
    private String username;
    private String password;
    private String properties;
    private String projectId;
    private String assignable;
    /**
     * Polling period in milliseconds; getRefreshTime converts it back to whole minutes.
     */
    private long refreshTime;
    private boolean active;
    private boolean persisted = false;
   
    /**
     * Raised by one on each failed read and lowered by one on each later successful read, so a
     * burst of errors drains gradually rather than resetting at once.
     */
    private int errorCount;
    /**
     * Time of the last start or daily "still alive" log, compared by isStale against a 24 hour
     * window.
     */
    private long lastActivity;

    private Timer timer = null;
    /**
     * Set on the first poll run after a start, and used only in log lines.
     */
    private Thread thread = null;
    private MailBox mailBox;

    private static int maxErrors = 120;
    /**
     * Stays true if MailBoxEntity.loadAll throws, because loadAll clears it only after that call
     * returns.
     */
    private static boolean initError;
    /**
     * False from the start of loadAll until every active poller has had its start attempted.
     */
    private static boolean connected;
    private static boolean loading;
    
    private MailBoxDaemon(String host, String username) {
        this.host = host;
        this.username = username;
    }

    /**
     * Returns whether any stored value changed, so that add writes to the database only when
     * needed. A refreshMins of 0 means 300000 ms (5 minutes), and 2 gives 120000 ms. A null pw
     * keeps the current password instead of clearing it.
     */
    private boolean updateFields(String pid, String assi, int refreshMins, String pw, String prop) {
        boolean changed = false;
        long newTime;
        
        if (refreshMins == 0) {
            newTime = 300 * 1000;
        } else {
            newTime = 60000L * refreshMins;
        }
        if (refreshTime != newTime) {
            refreshTime = newTime;
            changed = true;
        }
        
        if (differs(this.projectId, pid)) {
            projectId = pid;
            changed = true;
        }
        if (differs(this.assignable, assi)) {
            assignable = assi;
            changed = true;
        }
        if (pw != null && differs(this.password, pw)) {
            password = pw;
            changed = true;
        }
        if (differs(this.properties, prop)) {
            properties = prop;
            changed = true;
        }
        return changed;
    }

    /**
     * Converts the stored status text to the active flag through BooleanUtil, passing true as the
     * second argument.
     */
    private void applyStatus(String status) {
        setActive(BooleanUtil.getStatusAsBoolean(status, true));
    }
    
    private static boolean differs(String s, String s2) {
        return !StringUtil.equals(s, s2);
    }

    public static boolean isEmpty() {
        return daemons.isEmpty();
    }
            
    /**
     * A stale cluster triggers a full reload first; if that fails, the cluster is marked invalid
     * again so the next call retries. Names come from getName, so they keep the original case, and
     * their order follows the HashMap.
     */
    public static synchronized String[] lists() {
        if (MailBoxDaemonCluster.isStaled()) {
            try {
                reload();
            }
            catch (Exception e) {
                
                MailBoxDaemonCluster.invalidate();
            }
        }
        String[] names = new String[daemons.size()];
        int i = 0;
        for (Iterator iter = daemons.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            names[i++] = ((MailBoxDaemon) daemons.get(key)).getName();
        }
        return names;
    }
    
    /**
     * If MailBoxEntity.loadAll throws, the finally still clears loading, but initError stays true
     * and connected stays false. A MailException from one poller deactivates only that poller and
     * does not stop the loop. DBException and InfoException thrown from start propagate out.
     */
    public static synchronized void loadAll() throws DBException, InfoException {
        connected = false;
        initError = true;
        try {
            loading = true;
            MailBoxEntity.loadAll();
        }
        finally {
            loading = false;
        }
        initError = false;
        
        for (Iterator iter = daemons.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            MailBoxDaemon daemon = (MailBoxDaemon) daemons.get(key);
            if (daemon.isActive()) {
                try {
                    daemon.start();
                }
                catch (MailException e) {
                    daemon.setActive(false);
                    Log.error(e);
                }
            }
        }
        connected = true;
    }
    
    /**
     * The cluster is marked valid before the rebuild, so isStaled checks made meanwhile do not
     * start a second reload. shutdown then empties the registry and loadAll fills it again.
     */
    public static synchronized void reload() throws DBException, InfoException {
        MailBoxDaemonCluster.setValid();
        shutdown();
        loadAll();
    }

    /**
     * Cancels each timer and removes each entry through the iterator, which permits removal during
     * the walk. It does not call stop, so no status is written and the MailBox objects are not
     * cleared.
     */
    public static synchronized void shutdown() {
        for (Iterator iter = daemons.keySet().iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            MailBoxDaemon daemon = (MailBoxDaemon) daemons.get(key);
            if (daemon != null) {
                if (daemon.timer != null) {
                    daemon.timer.cancel();
                    daemon.timer = null;
                    Log.info(decodeString("") + key + decodeString("") + daemon.thread);
                    daemon.thread = null;
                }
            }
            iter.remove();
        }
    }
    
    /**
     * Blocks the caller, checking every 3 seconds, until a running loadAll clears loading, and
     * only then reports the result.
     */
    public static boolean getInitError() {
	    while (loading) {
		    try {
		    	Thread.sleep(3000);
		    }
		    catch (Exception e) {
			}
		}
		return initError;
	}

    public static boolean isConnected() {
        return connected;
    }
    
    public static synchronized MailBoxDaemon getInstance(String name) {
        return (MailBoxDaemon)daemons.get(normalizeKey(name));
    }

    /**
     * Treats the record as new input: it is saved if new or changed and started if active.
     */
    public static synchronized MailBoxDaemon add(String host, String username, String projectId, 
            String assignable, int refreshMins, String password, String properties) throws DBException, InfoException {
        return add(host, username, projectId, assignable, refreshMins, password, properties, null, false);
    }
    
    /**
     * The key is built from the given case, and lookup and storage use its lowercased form. For
     * example, user Bob and host Host are stored under bob@host. A new entry is saved unless
     * persisted is true, in which case it is only flagged as persisted.
     */
    public static synchronized MailBoxDaemon add(String host, String username, String projectId, 
            String assignable, int refreshMins, String password, String properties, String status, boolean persisted) throws DBException, InfoException {
        String key = makeKey(host, username);
        MailBoxDaemon mailBoxDaemon = (MailBoxDaemon) daemons.get(normalizeKey(key));
        if (mailBoxDaemon == null) {
            mailBoxDaemon = new MailBoxDaemon(host, username);
            daemons.put(normalizeKey(key), mailBoxDaemon);
            mailBoxDaemon.updateFields(projectId, assignable, refreshMins, password, properties);
            mailBoxDaemon.applyStatus(status);
            if (!persisted) {
                MailBoxEntity.save(mailBoxDaemon);
                Log.info(decodeString("") + key);
            }
            else {
                mailBoxDaemon.setPersisted(true);
                Log.info(decodeString("") + mailBoxDaemon.getName() + decodeString("") + mailBoxDaemon.isActive());
            }
        }
        else {
            // An existing entry is left untouched when persisted is true. Otherwise, because
            // lookup ignores case, a call with BOB instead of Bob updates the stored username and
            // saves it.
            if (!persisted) {
                boolean changed = false;
                
                if (differs(mailBoxDaemon.username, username)) {
                    mailBoxDaemon.username = username;
                    changed =  true;
                }
                if (differs(mailBoxDaemon.host, host)) {
                    mailBoxDaemon.host = host;
                    changed =  true;
                }
                changed = mailBoxDaemon.updateFields(projectId, assignable, refreshMins, password, properties) || changed; 
                
                if (changed) {
                    MailBoxEntity.save(mailBoxDaemon);
                }
            }
        }
        // Persisted entries are not started here; loadAll starts them after loading. Calling this
        // again for an already active poller restarts its timer.
        if (mailBoxDaemon.isActive() && !persisted) {
            try {
                mailBoxDaemon.start();
            }
            catch (MailException e) {
                mailBoxDaemon.setActive(false);
                Log.error(e);
            }
        }
        return mailBoxDaemon;
    }

    /**
     * stop runs before MailBoxEntity.delete, so the status update is written before the record is
     * removed.
     */
    public static synchronized void delete(String name) throws DBException, InfoException {
        MailBoxDaemon mailBoxDaemon = (MailBoxDaemon) daemons.remove(normalizeKey(name));
        if (mailBoxDaemon != null) {
            mailBoxDaemon.stop();
            MailBoxEntity.delete(mailBoxDaemon);
            Log.info(decodeString("") + name);
        }
    }
    
    public static boolean contains(String name) {
        return daemons.containsKey(normalizeKey(name));
    }
    
    /**
     * The MailBox is rebuilt only when the computed properties differ, and is reused otherwise.
     * The test runs before the old timer is touched, so a failing test marks the poller inactive
     * and rethrows while any running timer keeps going.
     */
    public synchronized void start() throws DBException, InfoException, MailException {
        Properties properties = buildProperties();
        
        if (mailBox == null || !mailBox.getProperties().equals(properties)) {
            mailBox = new MailBox(properties);
        }
        try {
            mailBox.test();
        }
        catch (MailException e) {
            setActive(false);
            throw e;
        }
        if (timer != null) {
            timer.cancel();
            Log.info(thread + decodeString("") + getName() + decodeString(""));
        }
        
        // A daemon Timer thread does not keep the JVM alive. thread is cleared so the next poll
        // records and logs the new thread.
        timer = new Timer(true);
        thread = null;
        // random first delay in steps of 200 ms, at least 6 seconds
        long firstTime = (30 + new Random().nextInt((int)(refreshTime/200)-30))*200L;
        timer.schedule(new MailBoxPollTask(this), firstTime, refreshTime);
        Log.info(decodeString("") + getName() + decodeString("") + (int)(firstTime/1000) + decodeString("") + getRefreshTime());
        
        markActivity();        
        // The status is written only when start actually switches the poller from inactive to
        // active.
        if (!active) {
            setActive(true);
            MailBoxEntity.updateStatus(this);
        }
    }
    
    /**
     * Dropping the MailBox forces start to build a fresh one. The status is written only if the
     * poller was active.
     */
    public synchronized void stop() throws DBException, InfoException {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Log.info(decodeString("") + getName() + decodeString("") + thread);
            thread = null;
        }
        mailBox = null;
        if (active) {
            setActive(false);
            MailBoxEntity.updateStatus(this);
        }
    }
    
    private void markActivity() {
        lastActivity = System.currentTimeMillis();
    }
    
    /**
     * Stale means more than 86400000 ms, which is 24 hours, since markActivity last ran.
     */
    private boolean isStale() {
        return System.currentTimeMillis() - lastActivity > 24 * 60 * 60 * 1000;
    }
    
    /**
     * A null key passes through unchanged.
     */
    private static String normalizeKey(String key) {
        return key == null ? key : key.toLowerCase();
    }

    /**
     * A null username makes the StringBuffer constructor throw NullPointerException, while a null
     * host is appended as the text null.
     */
    private static String makeKey(String host, String username) {
        return new StringBuffer(username).append('@').append(host).toString();
    }
    
    /**
     * The stored text holds key=value pairs separated by semicolons, turned into lines for
     * Properties.load; for example, a=1;b=2 yields two entries. A parse failure is logged, and the
     * method continues with whatever was loaded.
     */
    private Properties buildProperties() {
        Properties props = new Properties();
        
        if (properties != null) {
            try {
                props.load(StringUtil.makeInputStream(properties.replace(';', '\n')));
            }
            catch (Exception e) {
                Log.error(decodeString("") + getName(), e);
            }
        }
        // The protocol property, with its default, selects the prefix used for the per-protocol
        // property names built below.
        String protocol = props.getProperty(decodeString(""), decodeString(""));
        StringBuffer propName = new StringBuffer(decodeString("")).append(protocol).append('.');
        
        props.setProperty(decodeString(""), protocol);
        props.setProperty(propName.append(decodeString("")).toString(), host);
        props.setProperty(decodeString(""), username);
        if (password != null) {
            props.setProperty(decodeString(""), password);
        }
        
        // Removes the last four characters of the host property name and appends another suffix.
        // That property is then set to its own loaded value or to a default, so a value the user
        // supplied wins.
        int l = propName.length();
        propName.delete(l-4, l).append(decodeString(""));
        props.setProperty(propName.toString(), props.getProperty(propName.toString(), decodeString("")));
                
        return props;
    }

    public String getName() {
        return makeKey(host, username);
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getAssignable() {
        return assignable;
    }

    /**
     * Integer division truncates, so a 90000 ms period reports 1.
     */
    public int getRefreshTime() {
        return (int)(refreshTime / 1000 / 60);
    }

    public String getProperties() {
        return properties;
    }

    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    /**
     * Runs on the timer thread through pollDaemon. If another primary node answers, this node
     * skips reading. A stale cluster triggers a reload, which also cancels this poller's timer,
     * and the run returns. A Throwable from these checks is logged, and the read still proceeds.
     */
    private void poll() {
        if (thread == null) {
            thread = Thread.currentThread();
            Log.info(thread + decodeString("") + getName() + decodeString(""));
        }
        try {
            URL server = ReloadableManager.getOtherPrimaryNode();
            if (server != null) {
                if (Log.doDebug())
                    Log.debug(decodeString("") + server);
                return;
            }
            if (MailBoxDaemonCluster.isStaled()) {
                Log.info(decodeString(""));
                try {
                    reload();
                }
                catch (Exception e) {
                    MailBoxDaemonCluster.invalidate();
                }
                return;
            }

        }
        catch (Throwable t) {
            try {
                Log.error(t);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        // only the read holds this daemon's lock: the reload above takes the class's lock,
        // which add and delete hold while they start or stop this daemon
        synchronized (this) {
            try {
                // Each message is saved as it is read, and its slot is cleared right after, so
                // saved messages can be released before the loop ends.
                byte[][] emails = mailBox.read();
            
                for (int i = 0, l = emails.length; i < l; i++) {
                    EmailedIssue emailedIssue = new EmailedIssue(projectId, assignable, emails[i]);
                    emailedIssue.save();
                    emails[i] = null;
                }
                if (errorCount > 0) {
                    // The post-decrement logs the count before lowering it.
                    Log.info(decodeString("") + getName() + decodeString("") + errorCount-- + decodeString("") + emails.length);
                }
                else if (isStale()) {
                    Log.info(decodeString("") + getName() + decodeString("") + emails.length);
                    markActivity();
                } 
                else {
                    if (Log.doDebug())
                        Log.debug(decodeString("") + getName() + decodeString("") + emails.length);
                }
            }
            catch (Throwable t) {
                // Errors below 20 are logged with the stack trace. Above maxErrors, for example on
                // the 121st, the poller stops and the admin is mailed; errorCount is not reset
                // there. In between, only the message is logged.
                try {
                    errorCount++;
                    if (errorCount < 20) {
                        Log.error(decodeString("") + this.errorCount + decodeString("") + getName(), t);
                    }
                    else if (errorCount > maxErrors) {
                        MailBoxDaemon mailBoxDaemon = this;
                        mailBoxDaemon.stop();
                        Log.error(decodeString("") + errorCount + decodeString("") + getName(), t);
                        String subject = decodeString("") + getName();
                        String message = decodeString("") + t.getMessage();
                        Mailer.getMailer().send(SystemAdmin.getEmail(), subject, message, false);
                    }
                    else {
                        Log.error(decodeString("") + errorCount + decodeString("") + getName() + decodeString("") + t.getMessage());
                    }
                    // back off before the next run, growing with the error count; the wait frees this daemon's lock
                    String errorMessage = t.getMessage();
                    if (errorMessage != null && errorMessage.startsWith(decodeString(""))) {
                        // The wait is legal because this block holds the monitor of this. With
                        // errorCount 5 it lasts 240000 + 300000 = 540000 ms; the cap at 18 gives
                        // at most 1320000 ms. The single timer thread is blocked meanwhile, so
                        // later runs are held back.
                        wait(240000 + 60000 * (errorCount < 18 ? errorCount : 18));
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Active with no timer returns false. With a timer, a MailBoxCheckTask is queued to run at
     * once; the Timer throws IllegalStateException once cancelled, which here means false. An
     * inactive poller without a timer also returns false.
     */
    public boolean isAlive() {
        if (active && timer == null) {
            Log.error(decodeString("") + getName() + decodeString("") + thread);
            return false;
        }
        else if (timer != null) {
            try {
                timer.schedule(new MailBoxCheckTask(this), 0);
                return true;
            }
            catch (IllegalStateException e) {
                Log.error(thread + decodeString("") + getName() + decodeString(""));
                return false;
            }
        }
        return false;
    }
    
    /**
     * Manual run: loads every poller, prints the names, stops the first one after about 130
     * seconds, restarts it 30 seconds later, then keeps the process alive.
     */
    public static void main(String[] args) throws Exception {
        MailBoxDaemon mb;
        
        loadAll();
        
        String [] mailBoxes = MailBoxDaemon.lists();  
        
        for (int i=0; i < mailBoxes.length; i++) {
            System.out.println(mailBoxes[i]);
        }
        
        if (mailBoxes.length > 0) {
            mb = MailBoxDaemon.getInstance(mailBoxes[0]);
        }
        else {
            return;
        }
        
        Thread.sleep(2*60*1000 + 10000);
        mb.stop();
        
        Thread.sleep(30*1000);
        mb.start();

        Thread.sleep(10000000);
    }
    
    /**
     * Package-level entry point that lets the poll task reach the private poll.
     */
    static void pollDaemon(MailBoxDaemon daemon) {
        daemon.poll();
    }
    
    /**
     * XORs each character with one of five constants chosen by its index modulo 5, and returns a
     * new string of the same length.
     */
    private static String decodeString(final String str) {
    	final char [] chars = str.toCharArray();
    	final int length = chars.length;
    	for (int i = 0, done = 0; done == 0 ? !(i >= length) : false; i++) {
    		chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 0x39 : (i % 5 == 1 ? 0x0e : (i % 5 == 2 ? 0x10 : (i % 5 == 3 ? 0x0f : 0x20)))));
    		done = length <= 1 ? 1 : 0;
    	}
    	return new String(chars);
    }

}
