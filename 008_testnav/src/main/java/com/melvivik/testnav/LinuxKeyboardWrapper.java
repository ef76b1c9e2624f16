/*
 * Locks and unlocks GNOME desktop shortcuts by running gsettings once per setting. lockShortcuts
 * walks eight key lists, each tied to one settings schema. It clears keybindings to an empty list,
 * blanks the overlay key and the dock shortcut text, sets the lockdown flags to true, and switches
 * off the media-keys and xrandr daemon plugins. unlockShortcuts turns xrandr back on and then
 * resets each touched schema recursively, in the reverse order of locking. Both go through
 * executeCommand, which runs the line via Bootstrap and logs a warning, rather than raising, when
 * the command writes to stderr.
 */
package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxKeyboardWrapper {
    private static final Logger logger = LoggerFactory.getLogger(LinuxKeyboardWrapper.class);

    /**
     * Keybinding names under org.gnome.desktop.wm.keybindings; lockShortcuts sets each to [] so no
     * accelerator is left for window moving, resizing, cycling or workspace switching.
     */
    private static final String[] wmKeybindingKeys = new String[]{
            "activate-window-menu",
            "begin-move",
            "begin-resize",
            "close",
            "cycle-group",
            "cycle-group-backward",
            "cycle-panels",
            "cycle-panels-backward",
            "cycle-windows",
            "cycle-windows-backward",
            "maximize",
            "minimize",
            "move-to-monitor-down",
            "move-to-monitor-left",
            "move-to-monitor-right",
            "move-to-monitor-up",
            "move-to-workspace-1",
            "move-to-workspace-down",
            "move-to-workspace-last",
            "move-to-workspace-left",
            "move-to-workspace-right",
            "move-to-workspace-up",
            "panel-main-menu",
            "panel-run-dialog",
            "show-desktop",
            "switch-applications",
            "switch-applications-backward",
            "switch-group",
            "switch-group-backward",
            "switch-panels",
            "switch-panels-backward",
            "switch-to-workspace-1",
            "switch-to-workspace-down",
            "switch-to-workspace-last",
            "switch-to-workspace-left",
            "switch-to-workspace-right",
            "switch-to-workspace-up",
            "switch-windows",
            "switch-windows-backward",
            "toggle-fullscreen",
            "toggle-maximized",
            "unmaximize"
    };

    /**
     * Names under org.gnome.settings-daemon.plugins.media-keys, each cleared to []; after this
     * loop the plugin's active key is also set to false.
     */
    private static final String[] mediaKeyKeys = new String[] {
            "area-screenshot",
            "area-screenshot-clip",
            "help",
            "logout",
            "magnifier",
            "magnifier-zoom-in",
            "magnifier-zoom-out",
            "screencast",
            "screenreader",
            "screensaver",
            "screenshot",
            "screenshot-clip",
            "search",
            "terminal",
            "window-screenshot",
            "window-screenshot-clip"
    };

    /**
     * Keys under org.gnome.mutter that hold a string rather than a list, so lockShortcuts blanks
     * them with '' instead of [].
     */
    private static final String[] mutterOverlayKeys = new String[] {
            "overlay-key"
    };

    /**
     * Names under org.gnome.mutter.keybindings, each cleared to [].
     */
    private static final String[] mutterKeybindingKeys = new String[] {
            "switch-monitor",
            "toggle-tiled-left",
            "toggle-tiled-right"
    };

    /**
     * Names under org.gnome.mutter.wayland.keybindings, each cleared to []; unlockShortcuts
     * restores them by resetting the whole schema, not key by key.
     */
    private static final String[] waylandKeybindingKeys = new String[] {
            "restore-shortcuts",
            "switch-to-session-1",
            "switch-to-session-2",
            "switch-to-session-3",
            "switch-to-session-4",
            "switch-to-session-5",
            "switch-to-session-6",
            "switch-to-session-7",
            "switch-to-session-8",
            "switch-to-session-9",
            "switch-to-session-10"
    };

    /**
     * Names under org.gnome.shell.keybindings, each cleared to [].
     */
    private static final String[] shellKeybindingKeys = new String[] {
            "focus-active-notification",
            "open-application-menu",
            "switch-to-application-1",
            "switch-to-application-2",
            "switch-to-application-3",
            "switch-to-application-4",
            "switch-to-application-5",
            "switch-to-application-6",
            "switch-to-application-7",
            "switch-to-application-8",
            "switch-to-application-9",
            "toggle-application-view",
            "toggle-message-tray",
            "toggle-overview",
            "show-screenshot-ui"
    };

    /**
     * Boolean keys under org.gnome.desktop.lockdown; unlike every other list these are set to
     * true, which turns each restriction on.
     */
    private static final String[] lockdownKeys = new String[] {
            "disable-lock-screen",
            "disable-log-out",
            "disable-user-switching"
    };

    /**
     * Names under the dash-to-dock extension schema, each cleared to []; that schema's separate
     * string key shortcut-text is blanked after this loop.
     */
    private static final String[] dashToDockKeys = new String[] {
            "app-ctrl-hotkey-1",
            "app-ctrl-hotkey-2",
            "app-ctrl-hotkey-3",
            "app-ctrl-hotkey-4",
            "app-ctrl-hotkey-5",
            "app-ctrl-hotkey-6",
            "app-ctrl-hotkey-7",
            "app-ctrl-hotkey-8",
            "app-ctrl-hotkey-9",
            "app-ctrl-hotkey-10",
            "app-hotkey-1",
            "app-hotkey-2",
            "app-hotkey-3",
            "app-hotkey-4",
            "app-hotkey-5",
            "app-hotkey-6",
            "app-hotkey-7",
            "app-hotkey-8",
            "app-hotkey-9",
            "app-hotkey-10",
            "app-shift-hotkey-1",
            "app-shift-hotkey-2",
            "app-shift-hotkey-3",
            "app-shift-hotkey-4",
            "app-shift-hotkey-5",
            "app-shift-hotkey-6",
            "app-shift-hotkey-7",
            "app-shift-hotkey-8",
            "app-shift-hotkey-9",
            "app-shift-hotkey-10",
            "shortcut"
    };


    /**
     * Every key is a separate gsettings call, so a key that gsettings rejects is only logged by
     * executeCommand and the remaining keys and schemas are still processed.
     */
    public final void lockShortcuts() {
        String cmd;

        for (String key : wmKeybindingKeys) {
            // Example: key close builds gsettings set org.gnome.desktop.wm.keybindings close [],
            // which leaves the action with an empty accelerator list.
            cmd = "/usr/bin/gsettings set org.gnome.desktop.wm.keybindings " + key + " []";
            executeCommand(cmd);
        }

        for (String key : mediaKeyKeys) {
            cmd = "/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys " + key + " []";
            executeCommand(cmd);
        }

        // Besides clearing its individual keys, the whole media-keys plugin is switched off.
        cmd = "/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys active false";
        executeCommand(cmd);

        for (String key : mutterOverlayKeys) {
            cmd = "/usr/bin/gsettings set org.gnome.mutter " + key + " '' ";
            executeCommand(cmd);
        }

        for (String key : mutterKeybindingKeys) {
            cmd = "/usr/bin/gsettings set org.gnome.mutter.keybindings " + key + " []";
            executeCommand(cmd);
        }

        for (String key : waylandKeybindingKeys) {
            cmd = "/usr/bin/gsettings set org.gnome.mutter.wayland.keybindings " + key + " []";
            executeCommand(cmd);
        }

        for (String key : shellKeybindingKeys) {
            cmd = "/usr/bin/gsettings set org.gnome.shell.keybindings " + key + " []";
            executeCommand(cmd);
        }

        for (String key : lockdownKeys) {
            // Here the value is true, not an empty list, because lockdown keys are booleans that
            // enable a restriction.
            cmd = "/usr/bin/gsettings set org.gnome.desktop.lockdown " + key + " true";
            executeCommand(cmd);
        }

        for (String key : dashToDockKeys) {
            cmd = "/usr/bin/gsettings set org.gnome.shell.extensions.dash-to-dock " + key + " []";
            executeCommand(cmd);
        }

        cmd = "/usr/bin/gsettings set org.gnome.shell.extensions.dash-to-dock shortcut-text ''";
        executeCommand(cmd);

        // The xrandr plugin is switched off last; unlockShortcuts switches it back on first,
        // mirroring this order.
        cmd = "/usr/bin/gsettings set org.gnome.settings-daemon.plugins.xrandr active false";
        executeCommand(cmd);
    }

    /**
     * reset-recursively returns every key in a schema to its default, including keys lockShortcuts
     * never changed, so other customisations in these schemas are reset too.
     */
    public final void unlockShortcuts() {
        String cmd;

        cmd = "/usr/bin/gsettings set org.gnome.settings-daemon.plugins.xrandr active true";
        executeCommand(cmd);

        cmd = "/usr/bin/gsettings reset-recursively org.gnome.shell.extensions.dash-to-dock";
        executeCommand(cmd);

        cmd = "/usr/bin/gsettings reset-recursively org.gnome.desktop.lockdown";
        executeCommand(cmd);

        cmd = "/usr/bin/gsettings reset-recursively org.gnome.shell.keybindings";
        executeCommand(cmd);

        cmd = "/usr/bin/gsettings reset-recursively org.gnome.mutter.wayland.keybindings";
        executeCommand(cmd);

        cmd = "/usr/bin/gsettings reset-recursively org.gnome.mutter.keybindings";
        executeCommand(cmd);

        // Resetting org.gnome.mutter restores overlay-key, the one key lockShortcuts blanked in
        // this schema.
        cmd = "/usr/bin/gsettings reset-recursively org.gnome.mutter";
        executeCommand(cmd);

        // This reset also restores the plugin's active key, which lockShortcuts set to false.
        cmd = "/usr/bin/gsettings reset-recursively org.gnome.settings-daemon.plugins.media-keys";
        executeCommand(cmd);

        cmd = "/usr/bin/gsettings reset-recursively org.gnome.desktop.wm.keybindings";
        executeCommand(cmd);
    }

    /**
     * Execute an external command
     * @param cmd command line to run
     */
    private static void executeCommand(String cmd) {
        // Success is judged from stderr alone: non-blank error text gives a warning, otherwise
        // stdout is read and logged only in debug mode.
        String res;
        if (AppContext.getInstance().isDebugMode()) {
            logger.debug("method=LinuxKeyboardWrapper.executeCommand, msg=\"Executing command.\", command=\"{}\"", cmd);
        }

        CommandResult r = new Bootstrap().execute(cmd);
        // Trimmed so that whitespace-only stderr still counts as success.
        res = r.getError().trim();

        if (res.length() > 0) {
            logger.warn("method=LinuxKeyboardWrapper.executeCommand, msg=\"Error returned from command.\", command=\"{}\", output=\"{}\"", cmd, res);
        } else {
            if (AppContext.getInstance().isDebugMode()) {
                res = r.getOutput().trim();
                logger.debug("method=LinuxKeyboardWrapper.executeCommand, msg=\"Command executed successfully.\", command=\"{}\", output=\"{}\"", cmd, res);
            }
        }
    }
}
