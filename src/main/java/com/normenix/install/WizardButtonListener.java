/*
 * Handles the wizard's Next, Back and Cancel buttons over steps numbered up to 7. Each event saves
 * the current step, then Next applies it and moves forward while Back moves back. Step 3 is
 * skipped in both directions when the database installer already has a driver. After a move, the
 * buttons, step highlights and shown step are refreshed, or the application exits once the step is
 * past 7.
 */
package com.normenix.install;

import com.normenix.util.Reloadable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class WizardButtonListener implements ActionListener
{
    private final InstallManager manager;


    WizardButtonListener(InstallManager manager)
    {
        this.manager = manager;
    }


    public void actionPerformed(ActionEvent e)
    {
        // Past the last step, or Cancel pressed
        if ((InstallManager.getStep(manager) > 7) || (e.getSource()) == InstallManager.getCancelButton(manager))
        {
            InstallManager.exitApplication(manager);
        }

        // The step is saved before any move, even for Back or for a Next whose apply then fails.
        InstallManager.saveStep(manager, InstallManager.getStep(manager));

        if (e.getSource() == InstallManager.getNextButton(manager))
        {
            try
            {
                // A failure keeps the wizard on this step: the dialog shows the exception message,
                // or the step hint when that message is null, and the method returns before the
                // refresh.
                InstallManager.applyStep(manager, InstallManager.getStep(manager));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                String errorMsg = ex.getMessage();

                String msg = errorMsg
                    ;

                if (errorMsg == null)
                {
                    msg = InstallManager.getStepHint(manager);
                }

                msg = msg + decode("");

                JOptionPane.showMessageDialog(manager.contentPane, msg, InstallManager.getCompleteText(manager),
                        JOptionPane.ERROR_MESSAGE);

                return;
            }

            // Increment the number of steps.
            InstallManager.incrementStep(manager);

            // Step 3 is skipped when a driver is already present
            if (((InstallManager.getStep(manager) == 3) && (InstallManager.getDbInstaller(manager).hasDriver())))
            {
                InstallManager.incrementStep(manager);
            }
        }
        else if ((e.getSource() == InstallManager.getBackButton(manager)))
        {
            // Decrement the number of steps
            InstallManager.decrementStep(manager);

            if ((InstallManager.getStep(manager) == 3) && (InstallManager.getDbInstaller(manager).hasDriver()))
            {
                InstallManager.decrementStep(manager);
            }
        }

        if ((InstallManager.getStep(manager) > 7))
        {
            InstallManager.exitApplication(manager);
        }
        else
        {
            InstallManager.updateButtons(manager, InstallManager.getStep(manager));
            InstallManager.highlightSteps(manager, InstallManager.getStep(manager));
            InstallManager.showStep(manager, InstallManager.getStep(manager));
        }

        // Counts each event that gets this far while reloading is on; the error path has already
        // returned and leaves the count unchanged.
        if (Reloadable.reloadEnabled)
        {
            Init.state = Init.state + 1;
        }

    }

    /**
     * Uses the same index-mod-5 XOR as InstallSE's decode, but with its own five keys.
     */
    private static String decode(String string)
    {
        char[] chars = string.toCharArray();
        int size = chars.length;

        int index = 0;

        while (true)
        {
            chars[index] = (char) (chars[index] ^ (int) ((index % 5 == 0) ? 77 : ((index % 5 == 1) ? 16 : ((index % 5 == 2) ? 21 : ((index % 5 == 3) ? 61 : 93)))));

            if (++index >= size)
            {
                break;
            }
        }

        return new String(chars);
    }

}
