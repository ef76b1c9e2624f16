package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disables the right mouse button and the window-manager drag modifier, and restores both
 * afterwards.
 */
public final class LinuxMouseWrapper {
    private static final Logger logger = LoggerFactory.getLogger(FocusListener.class);

    /**
     * disable the right mouse button and the window manager's mouse modifier
     */
    public final void lockMouse() {
        // Remaps physical button 3 to logical 99 so right-clicks produce no usable event; buttons
        // 1 and 2 keep their mapping.
        String cmd = "/usr/bin/xmodmap -e \"pointer = 1 2 99\"";
        executeCommand(cmd);

        cmd = "/usr/bin/gsettings set org.gnome.desktop.wm.preferences mouse-button-modifier ''";
        executeCommand(cmd);
    }

    /**
     * enable all mouse buttons
     */
    public final void unlockMouse() {
        // enable all mouse buttons
        String cmd = "/usr/bin/xmodmap -e \"pointer = default\"";
        executeCommand(cmd);

        // Resets only mouse-button-modifier in wm.preferences.
        cmd = "/usr/bin/gsettings reset org.gnome.desktop.wm.preferences mouse-button-modifier";
        executeCommand(cmd);
    }

    /**
     * Run a command through /bin/sh and log its output
     *
     * @param cmd String command to execute
     */
    private static void executeCommand(String cmd) {
        String res;
        if (AppContext.getInstance().isDebugMode()) {
            logger.debug("method=LinuxMouseWrapper.executeCommand, msg=\"Executing command.\", command=\"{}\"", cmd);
        }

        // Wraps the command in /bin/sh -c because the xmodmap argument needs its double quotes
        // handled by a shell.
        CommandResult r = new Bootstrap().execute("/bin/sh -c " + cmd);
        res = r.getError().trim();

        if (res.length() > 0) {
            logger.warn("method=LinuxMouseWrapper.executeCommand, msg=\"Error returned from command.\", command=\"{}\", output=\"{}\"", cmd, res);
        } else {
            if (AppContext.getInstance().isDebugMode()) {
                res = r.getOutput().trim();
                logger.debug("method=LinuxMouseWrapper.executeCommand, msg=\"Command executed successfully.\", command=\"{}\", output=\"{}\"", cmd, res);
            }
        }
    }
}
