package com.normenix.servlet;

import com.normenix.bean.Project;
import com.normenix.util.log.Log;
import com.normenix.util.timer.Cron;

import javax.servlet.ServletContext;

/**
Performs the start-up work of the SchedulerServlet servlet.
@see SchedulerServlet
*/
class SchedulerStarter
    implements Runnable
{
    private final SchedulerServlet servlet;

    SchedulerStarter(SchedulerServlet servlet) {
        this.servlet = servlet;
    }

    /**
    This is where the corresponding thread starts the timers and services of the servlet.
    */
    public void run() {

    ServletContext ctx = this.servlet.getServletContext();
    Log.info(SchedulerServlet.buildServerInfo(this.servlet, ctx));

    boolean postgres = ServletUtil.waitForDatabase();

    if(Project.Edition.reminder()) {
        SchedulerServlet.setTimers(this.servlet, (new Cron()).start());

        if(SchedulerServlet.getTimers(this.servlet) != null
            && SchedulerServlet.getTimers(this.servlet).length != ((int) '\u0000')) {
            ctx.setAttribute(decode(""),
                new Integer(SchedulerServlet.getTimers(this.servlet).length));
        }
    }
    SchedulerServlet.startServices(this.servlet, ctx, postgres);
    }

    /** Decodes an obfuscated string literal. */
    private static String decode(String text) {
        char[] src = text.toCharArray();
        int len = src.length;
        int i = 0;
        boolean checkEnd = len > 1;
        while (true) {
          if (!checkEnd) {
            src[i] = (char) (src[i] ^ ((i % 5) == 1 ? 66 : (i % 5) == 3 ? 79 : (i % 5) == 0 ? 37 : (i % 5) == 2 ? 23 : 120));
            i++;
            checkEnd = len != 0;
            continue;
          }
          if (i >= len) {
            return new String(src);
          }
          checkEnd = false;
        }
      }
}
