/*
 * Lets the user pick a driver file: the dialog opens at the installer's current driver path. An
 * approved choice goes into the manager's field and then into the installer, and a cancelled
 * dialog changes neither.
 */
package com.normenix.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

class DriverPathChooser implements ActionListener
{
    private final JPanel panel;

    private final InstallManager manager;


    DriverPathChooser(InstallManager manager, JPanel panel)
    {
        this.manager = manager;
        this.panel = panel;
    }


    public void actionPerformed(ActionEvent e)
    {
        JFileChooser fc = new JFileChooser(InstallManager.getDbInstaller(manager).getDriverPath());
        int button = fc.showDialog(panel, InstallManager.getPointBaseText(manager));

        if (button != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        InstallManager.getDriverPathField(manager).setText(fc.getSelectedFile().getPath());

        // Reading the field back and trimming it keeps the installer's stored path the same as the
        // text the field shows.
        String path = InstallManager.getDriverPathField(manager).getText().trim();
        InstallManager.getDbInstaller(manager).setDriverPath(path);
    }
}
