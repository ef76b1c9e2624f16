/*
 * Clears and restores the window-manager mouse-button modifier through gsettings. It works like
 * the keyboard wrapper but has no schema check and no ignorable-error filter, so any stderr output
 * is logged as a warning.
 */
package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxMouseWrapper {

    private final static Logger logger = LoggerFactory.getLogger(LinuxMouseWrapper.class);

    public final void disableSecurity() {
        // Clear the modifier key used for mouse window actions
        executeCommand("/usr/bin/gsettings set org.gnome.desktop.wm.preferences mouse-button-modifier ''");
    }

    public final void enableSecurity() {
        // Reset restores the schema default, not whatever modifier was set before disableSecurity.
        executeCommand("/usr/bin/gsettings reset org.gnome.desktop.wm.preferences mouse-button-modifier");
    }
    
    /**
     * Static because it needs no instance state; each call builds its own PageHelper and starts
     * one process.
     */
    private static void executeCommand(String command) {
    	if (TestNavController.getInstance().isDebugMode()) logger.debug("method=LinuxMouseWrapper.executeCommand, msg=\"Executing command.\", command=\"{}\"", command);
        PageHelper pageHelper = new PageHelper();
        CommandResult result = pageHelper.runCommand(command);
        if (result.getStderr().trim().length() > 0) {
            logger.warn("method=LinuxMouseWrapper.executeCommand, msg=\"Error returned from command.\", command=\"{}\", output=\"{}\"", command, result.getStderr().trim());
        } else {
            if (TestNavController.getInstance().isDebugMode()) logger.debug("method=LinuxMouseWrapper.executeCommand, msg=\"Command executed successfully.\", command=\"{}\", output=\"{}\"", command, result.getStdout().trim());
        }
    }

}
