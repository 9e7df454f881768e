/*
 * A servlet that does no request work and exists for its lifecycle. init preloads the AWT toolkit
 * under the system class loader, then hands this instance to a SchedulerStarter on a new thread.
 * The static accessors give that starter access to the private server-info builder, the service
 * start-up and the timers array. destroy later reads that array to cancel the timers, then shuts
 * down the mail daemons and the connection pool and clears the formatters' thread-locals.
 */
package com.normenix.servlet;

import com.normenix.VersionUID;
import com.normenix.bean.MailBoxDaemon;
import com.normenix.bean.Project;
import com.normenix.persistence.ConnectionPool;
import com.normenix.util.DateFormater;
import com.normenix.util.Env;
import com.normenix.util.MemoryCounter;
import com.normenix.util.NumberFormater;
import com.normenix.util.ThreadUtil;
import com.normenix.util.log.Log;

import java.awt.Toolkit;
import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SchedulerServlet extends GenericServlet {

    /**
     * Stays null until set through setTimers, and destroy skips cancelling while it is null.
     */
    private Timer [] timers = null;

    public void init() throws ServletException {
        preloadToolkit();
        ThreadUtil.startNewThread(new SchedulerStarter(this));
    }

    /**
     * Requests get no output because all work happens in init, the starter thread and destroy.
     */
    public void service(ServletRequest request, ServletResponse response) {
        //empty
    }

    private void startServices(ServletContext context, boolean asynchron) {
        try {
            // When the resource exists, the context attribute is set only if
            // Project.Edition.screenshot() is true, otherwise a warning is logged. Any exception
            // is ignored so start-up continues.
            URL url = context.getResource(decode(""));
            if (url != null) {
                if (Project.Edition.screenshot()) {
                    context.setAttribute(decode(""), decode(""));
                } else {
                    Log.warn(decode(""));
                }
            }
        } catch (Exception ex) { }
        // Mailboxes are loaded only in asynchronous mode, and a failure is logged, not rethrown.
        // Otherwise only a warning is logged.
        if (asynchron) try {
            MailBoxDaemon.loadAll();
        } catch (Exception ex) {
            Log.error(decode(""), ex);
        } else {
            Log.warn(decode(""));
        }
    }

    private void preloadToolkit() {
        // Swaps in the system class loader so the toolkit is created with it rather than the web
        // application's loader. The finally block restores the previous loader even if creation
        // fails.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            Toolkit.getDefaultToolkit();
        } catch (Exception ex) {
            //silent
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    private String buildServerInfo(ServletContext sctx) {
        // Builds a one-line summary of version, server, JVM, OS, host, context root, locale,
        // charset, a system property, library path and memory. The host and context-root lookups
        // are each guarded, so a failure only omits that part.
        StringBuffer info = new StringBuffer(decode(""));
        info.append(VersionUID.version);
        info.append(decode("")).append(sctx.getServerInfo());
        info.append(decode(""));
        info.append(Env.getJVM());
        info.append(decode("")).append(Env.getOS());
        try {
            info.append(',').append(' ').append(InetAddress.getLocalHost());
        } catch (Exception ignore) { }
        try {
            info.append(',').append(' ').append(sctx.getResource(""));
        } catch (Exception ignore) { }
        info.append(decode("")).append(Locale.getDefault());
        // The configured locale is shown in parentheses only when it is not the same object as the
        // JVM default, because != compares references.
        if (Env.getLocale() != Locale.getDefault()) {
            info.append(' ').append('(').append(Env.getLocale()).append(')');
        }
        String charset = Env.getCharset();
        if (charset != null) {
            info.append(',').append(' ').append(Env.getCharset());
        }
        info.append(decode("")).append(System.getProperty(decode("")));
        info.append(decode("")).append(Env.getLibraryPath());
        // The first memory figure is shifted right by 10, dividing it by 1024.
        info.append(decode("")).append(MemoryCounter.getMemory()[0] >> 10).append(decode(""));
        return info.toString();
    }

    public void destroy() {
        // Child threads are stopped first, then timers, mail daemons and the connection pool, with
        // the log line last.
        ThreadUtil.cleanupChildThreads();
        if (timers != null) for (int k = 0 ; k < timers.length ; k++) {
            timers[k].cancel();
        }
        MailBoxDaemon.shutdown();
        ConnectionPool.shutdown(decode(""));
        // A NoClassDefFoundError from either formatter is swallowed so the remaining cleanup and
        // the final log still run.
        try {
            DateFormater.cleanupThreadLocals();
        } catch (NoClassDefFoundError ignore) {
        }
        try {
            NumberFormater.cleanupThreadLocals();
        } catch (NoClassDefFoundError ignore) {
        }
        Log.info(decode(""));
    }

    // Accessors used by SchedulerStarter
    static String buildServerInfo(SchedulerServlet servlet, ServletContext sctx) {
        return servlet.buildServerInfo(sctx);
    }

    static Timer[] getTimers(SchedulerServlet servlet) {
        return servlet.timers;
    }

    static void setTimers(SchedulerServlet servlet, Timer[] timers) {
        servlet.timers = timers;
    }

    static void startServices(SchedulerServlet servlet, ServletContext context, boolean asynchron) {
        servlet.startServices(context, asynchron);
    }

    private static String decode(String prm) {
        char [] array = prm.toCharArray();
        for (int k = 0, len = array.length ; k < len ; k++) {
            switch (k % 5) {
            case 0:  array[k] ^= 63; break;
            case 1:  array[k] ^= 27; break;
            case 2:  array[k] ^= 77; break;
            case 3:  array[k] ^= 50; break;
            default: array[k] ^= 54;
            }
        }
        return new String(array);
    }
}
