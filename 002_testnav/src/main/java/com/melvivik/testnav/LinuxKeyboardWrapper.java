/*
 * Clears GNOME desktop shortcuts by running gsettings commands, and later restores them.
 * disableSecurity walks fixed lists of key names, one list per gsettings schema, and writes an
 * empty binding list, an empty string or true into each key; it also switches off the media-keys
 * and xrandr plugins. enableSecurity turns xrandr back on with an explicit set and resets every
 * other touched schema as a whole rather than key by key. Both go through executeCommand, which
 * first checks that the schema named in the command is installed, using a schema list cached in
 * the schemas field on first use. It then runs the command and sorts its stderr into ignorable,
 * warning or success.
 */
package com.melvivik.testnav;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only state kept between calls is the lazily filled schema cache, so one instance serves both
 * the disable and the later enable call.
 */
public class LinuxKeyboardWrapper {

    private final static Logger logger = LoggerFactory.getLogger(LinuxKeyboardWrapper.class);
    /**
     * Installed schema ids, one per line of gsettings list-schemas output. It stays null until the
     * first isSchemaAvailable call, and also stays null if that query writes to stderr, so the
     * query is tried again on the next call.
     */
    private Set schemas;
    /**
     * Keys under the tiling-assistant extension schema, each set to an empty list in
     * disableSecurity. A name absent on a given system makes gsettings report "no such key", which
     * executeCommand logs only at debug level.
     */
    private static final String tilingAssistantKeys[] = {
            "activate-layout0",
            "activate-layout1",
            "activate-layout2",
            "activate-layout3",
            "activate-layout4",
            "activate-layout5",
            "activate-layout6",
            "activate-layout7",
            "activate-layout8",
            "activate-layout9",
            "activate-layout10",
            "activate-layout11",
            "activate-layout12",
            "activate-layout13",
            "activate-layout14",
            "activate-layout15",
            "activate-layout16",
            "activate-layout17",
            "activate-layout18",
            "activate-layout19",
            "activate-layout20",
            "auto-tile",
            "center-window",
            "debugging-free-rects",
            "debugging-show-tiled-rects",
            "restore-window",
            "search-popup-layout",
            "tile-bottom-half",
            "tile-bottom-half-ignore-ta",
            "tile-bottomleft-quarter",
            "tile-bottomright-quarter-ignore-ta",
            "tile-bottomright-quarter",
            "tile-bottomright-quarter-ignore-ta",
            "tile-edit-mode",
            "tile-left-half",
            "tile-left-half-ignore-ta",
            "tile-maximize",
            "tile-maximize-horizontally",
            "tile-maximize-vertically",
            "tile-right-half",
            "tile-right-half-ignore-ta",
            "tile-top-half",
            "tile-top-half-ignore-ta",
            "tile-topleft-quarter",
            "tile-topleft-quarter-ignore-ta",
            "tile-topright-quarter",
            "tile-topright-quarter-ignore-ta",
            "toggle-always-on-top",
            "toggle-tiling-popup"
    };
    /**
     * Keys of org.gnome.desktop.wm.keybindings that are cleared to []. enableSecurity resets this
     * whole schema, so keys not listed here are untouched on disable but are still returned to
     * their defaults on enable.
     */
    private static final String wmKeybindings[] = {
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
            "lower",
            "raise",
            "raise-or-lower",
            "maximize",
            "maximize-horizontally",
            "maximize-vertically",
            "minimize",
            "move-to-center",
            "move-to-corner-ne",
            "move-to-corner-nw",
            "move-to-corner-se",
            "move-to-corner-sw",
            "move-to-side-e",
            "move-to-side-n",
            "move-to-side-s",
            "move-to-side-w",
            "move-to-monitor-down",
            "move-to-monitor-left",
            "move-to-monitor-right",
            "move-to-monitor-up",
            "move-to-workspace-1",
            "move-to-workspace-2",
            "move-to-workspace-3",
            "move-to-workspace-4",
            "move-to-workspace-5",
            "move-to-workspace-6",
            "move-to-workspace-7",
            "move-to-workspace-8",
            "move-to-workspace-9",
            "move-to-workspace-10",
            "move-to-workspace-11",
            "move-to-workspace-12",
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
            "switch-to-workspace-2",
            "switch-to-workspace-3",
            "switch-to-workspace-4",
            "switch-to-workspace-5",
            "switch-to-workspace-6",
            "switch-to-workspace-7",
            "switch-to-workspace-8",
            "switch-to-workspace-9",
            "switch-to-workspace-10",
            "switch-to-workspace-11",
            "switch-to-workspace-12",
            "switch-to-workspace-down",
            "switch-to-workspace-last",
            "switch-to-workspace-left",
            "switch-to-workspace-right",
            "switch-to-workspace-up",
            "switch-windows",
            "switch-windows-backward",
            "toggle-above",
            "toggle-fullscreen",
            "toggle-maximized",
            "toggle-on-all-workspaces",
            "unmaximize"
    };
    /**
     * Keys of the settings-daemon media-keys plugin. They are cleared one by one before the plugin
     * itself is marked inactive.
     */
    private static final String mediaKeys[] = {
            "battery-status",
            "battery-status-static",
            "calculator",
            "calculator-static",
            "control-center",
            "control-center-static",
            "custom-keybindings",
            "decrease-text-size",
            "eject",
            "eject-static",
            "email",
            "email-static",
            "hibernate",
            "hibernate-static",
            "home",
            "home-static",
            "increase-text-size",
            "media",
            "media-static",
            "next",
            "next-static",
            "play",
            "pause",
            "pause-static",
            "playback-forward",
            "playback-forward-static",
            "playback-random",
            "playback-random-static",
            "playback-repeat",
            "playback-repeat-static",
            "playback-rewind",
            "playback-rewind-static",
            "on-screen-keyboard",
            "previous",
            "previous-static",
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
            "screensaver-static",
            "screenshot",
            "screenshot-clip",
            "search",
            "search-static",
            "terminal",
            "window-screenshot",
            "window-screenshot-clip",
            "www",
            "www-static"
    };
    /**
     * This mutter key holds a plain string rather than a list of accelerators, so disableSecurity
     * writes an empty quoted string to it instead of [].
     */
    private static final String mutterKeys[] = {
            "overlay-key"
    };
    /**
     * Keys under org.gnome.mutter.keybindings, cleared to [] and later restored by a recursive
     * reset of that schema.
     */
    private static final String mutterKeybindings[] = {
            "switch-monitor",
            "rotate-monitor",
            "toggle-tiled-left",
            "toggle-tiled-right"
    };
    /**
     * Session-switch bindings under the mutter wayland schema. Where that schema is not installed,
     * every command for it is skipped before a process is started.
     */
    private static final String waylandKeybindings[] = {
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
            "switch-to-session-10",
            "switch-to-session-11",
            "switch-to-session-12",
    };
    /**
     * GNOME Shell bindings such as overview, notifications, screenshots and application launch
     * slots, each cleared to [].
     */
    private static final String shellKeybindings[] = {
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
            "toggle-quick-settings",
            "show-screenshot-ui",
            "screenshot",
            "screenshot-window",
            "shift-overview-down",
            "shift-overview-up",
            "show-screen-recording-ui",
            "open-new-window-application-1",
            "open-new-window-application-2",
            "open-new-window-application-3",
            "open-new-window-application-4",
            "open-new-window-application-5",
            "open-new-window-application-6",
            "open-new-window-application-7",
            "open-new-window-application-8",
            "open-new-window-application-9",
    };
    /**
     * Boolean lockdown keys that are set to true rather than cleared, which switches each listed
     * action off while the desktop is locked.
     */
    private static final String lockdownKeys[] = {
            "disable-command-line",
            "disable-lock-screen",
            "disable-log-out",
            "disable-user-switching"
    };
    /**
     * Dash-to-dock extension keys. The loop writes [] to every entry, including shortcut-text,
     * which is then written again as an empty string right after the loop.
     */
    private static final String dashToDockKeys[] = {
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
            "shortcut",
            "shortcut-text"
    };

    /**
     * Runs one gsettings process per key, synchronously and in list order, so the call lasts as
     * long as all those launches together. A failing key is only logged, and the remaining keys
     * are still processed.
     */
    public final void disableSecurity() {
        //disable key bindings
        for (String key : wmKeybindings) {
        	// The trailing [] is the GVariant text for an empty array, so the action is left with
        	// no accelerator at all.
        	executeCommand("/usr/bin/gsettings set org.gnome.desktop.wm.keybindings " + key + " []");
        }
        for (String key : mediaKeys) {
            executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys " + key + " []");
        }
        // Runs after the individual media keys are cleared, so the keys are already empty whether
        // or not the plugin honours its active flag.
        executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys active false");
        for (String key : mutterKeys) {
        	executeCommand("/usr/bin/gsettings set org.gnome.mutter " + key + " \'\' ");
        }
        for (String key : mutterKeybindings) {
        	executeCommand("/usr/bin/gsettings set org.gnome.mutter.keybindings " + key + " []");
        }
        for (String key : waylandKeybindings) {
        	executeCommand("/usr/bin/gsettings set org.gnome.mutter.wayland.keybindings " + key + " []");
        }
        for (String key : shellKeybindings) {
        	executeCommand("/usr/bin/gsettings set org.gnome.shell.keybindings " + key + " []");
        }
        for (String key : lockdownKeys) {
            executeCommand("/usr/bin/gsettings set org.gnome.desktop.lockdown " + key + " true");
        }
        for (String key : dashToDockKeys) {
            executeCommand("/usr/bin/gsettings set org.gnome.shell.extensions.dash-to-dock " + key + " []");
        }
        executeCommand("/usr/bin/gsettings set org.gnome.shell.extensions.dash-to-dock shortcut-text ''");

        //clear the tiling assistant extension shortcuts
        for (String key : tilingAssistantKeys) {
            // The tiling-assistant schema exists only when that extension is installed; otherwise
            // the schema check in executeCommand skips every one of these commands.
            executeCommand("/usr/bin/gsettings set org.gnome.shell.extensions.tiling-assistant " + key + " []");
        }

        //turn off the xrandr plugin
        executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.xrandr active false");

        //disable global shortcuts by unbinding everything
        executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.global-shortcuts applications  []");
    }

    /**
     * Recursive reset returns every key in each schema to its default, not to the value it held
     * before disableSecurity ran. Keys the user had customised beforehand therefore come back as
     * defaults.
     */
    public final void enableSecurity() {
        // xrandr is the only schema restored by an explicit set rather than a reset; the
        // media-keys plugin's active flag comes back through the recursive reset further down.
        executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.xrandr active true");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.shell.extensions.dash-to-dock");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.shell.extensions.tiling-assistant");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.desktop.lockdown");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.shell.keybindings");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.mutter.wayland.keybindings");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.mutter.keybindings");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.mutter");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.settings-daemon.plugins.media-keys");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.desktop.wm.keybindings");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.settings-daemon.global-shortcuts");
    }

    /**
     * Judges success only by stderr, since the exit status is not consulted. Failures are logged
     * rather than thrown, so the loops in the calling methods always run to the end.
     */
    private void executeCommand(String command) {
        if (TestNavController.getInstance().isDebugMode()) logger.info("method=LinuxKeyboardWrapper.executeCommand, msg=\"Executing command.\", command=\"{}\"", command);
        // For example, "/usr/bin/gsettings set org.gnome.mutter overlay-key ''" yields
        // "org.gnome.mutter".
        String schema = getSchemaFromCommand(command);
        // A null schema means the text is not a recognised gsettings call, so the command runs
        // without the availability check.
        if (schema != null && !isSchemaAvailable(schema)) {
            logger.debug("method=LinuxKeyboardWrapper.executeCommand, msg=\"Skipping command for unavailable schema.\", command=\"{}\", schema=\"{}\"", command, schema);
            return;
        }

        PageHelper pageHelper = new PageHelper();
        CommandResult result = pageHelper.runCommand(command);

        // Trimming makes whitespace-only stderr count as success in the length test below.
        String output = result.getStderr().trim();
        if (isIgnorableOutput(output)) {
            // keys missing on this system report these errors - can just ignore that
            if (TestNavController.getInstance().isDebugMode()) {
                logger.debug("method=LinuxKeyboardWrapper.executeCommand, msg=\"Skipping unavailable gsettings key.\", command=\"{}\", output=\"{}\"", command, output);
            }
            return;
        }

        // Any other non-empty stderr is logged as a warning, and execution carries on.
        if (output.length() > 0) {
            logger.warn("method=LinuxKeyboardWrapper.executeCommand, msg=\"Error returned from command.\", command=\"{}\", output=\"{}\"", command, output);
        } else {
            if (TestNavController.getInstance().isDebugMode()) {
                logger.debug("method=LinuxKeyboardWrapper.executeCommand, msg=\"Command executed successfully.\", command=\"{}\", output=\"{}\"", command, result.getStdout().trim());
            }
        }
    }

    /**
     * The match ignores case. Output that includes gsettings usage text, or a missing-key message,
     * is treated as expected on systems that lack the key, not as a failure.
     */
    private static boolean isIgnorableOutput(String output) {
        return output.toLowerCase().contains("no such key")
                || output.toLowerCase().contains("usage:");
    }

    /**
     * Requires the exact prefix including its trailing space, then splits on runs of whitespace.
     * For "/usr/bin/gsettings reset-recursively org.gnome.mutter" the parts are the binary, the
     * subcommand and the schema, so index 2 is the schema for both set and reset-recursively. A
     * command with only two words, such as list-schemas, returns null.
     */
    private static String getSchemaFromCommand(String command) {
        if (!command.startsWith("/usr/bin/gsettings ")) {
            return null;
        }
        String[] parts = command.trim().split("\\s+");
        if (parts.length < 3) {
            return null;
        }
        return parts[2];
    }

    /**
     * If the schema query reports an error, this returns true so the command still runs, and any
     * problem surfaces through the stderr handling in executeCommand instead.
     */
    private boolean isSchemaAvailable(String schema) {
        if (schemas == null) {
            PageHelper pageHelper = new PageHelper();
            CommandResult result = pageHelper.runCommand("/usr/bin/gsettings list-schemas");
            String error = result.getStderr().trim();
            if (error.length() > 0) {
                logger.error("method=LinuxKeyboardWrapper.isSchemaAvailable, msg=\"Unable to query schemas.\", output=\"{}\"", error);
                return true;
            }
            // Splitting on \R handles any line-break style, and each line is matched against the
            // schema id exactly, case included.
            schemas = new HashSet(Arrays.asList(result.getStdout().split("\\R")));
        }
        return schemas.contains(schema);
    }

}
