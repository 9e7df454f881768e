/*
 * Ends the installer when its window is closes: the manager is disposed first, then the JVM exits
 * with status 0.
 */
package com.normenix.install;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
    private final InstallManager manager;


    WindowCloseListener(InstallManager manager)
    {
        this.manager = manager;
    }


    public void windowClosing(WindowEvent e)
    {
        manager.dispose();

        System.exit(0);
    }
}
