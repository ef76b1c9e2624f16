/*
 * Turns GNOME keyboard shortcuts off and back on by running gsettings commands through a shell.
 * disableShortcuts walks fixed key-name arrays, one per settings schema, and writes each key to an
 * empty binding list, an empty string or true, depending on the key's type. restoreShortcuts does
 * not touch individual keys: it resets whole schemas recursively, plus one explicit xrandr switch.
 * Every command passes through executeCommand, which logs standard error output as a warning and
 * rethrows failures to start the process unchecked. The two public methods keep no instance state,
 * so neither depends on the other having run first.
 */
package com.melvivik.testnav;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxKeyboardWrapper
{
    private static final Logger log = LoggerFactory.getLogger(LinuxKeyboardWrapper.class);

    /**
     * Window manager keybindings which are cleared to disable keyboard shortcuts.
     */
    private static final String windowManagerKeys [] = {"activate-window-menu", "begin-move",
        "begin-resize", "close", "cycle-group", "cycle-group-backward", "cycle-panels",
        "cycle-panels-backward", "cycle-windows", "cycle-windows-backward", "maximize",
        "minimize", "move-to-monitor-down", "move-to-monitor-left", "move-to-monitor-right",
        "move-to-monitor-up", "move-to-workspace-1", "move-to-workspace-down",
        "move-to-workspace-last", "move-to-workspace-left", "move-to-workspace-right",
        "move-to-workspace-up", "panel-main-menu", "panel-run-dialog", "show-desktop",
        "switch-applications", "switch-applications-backward", "switch-group",
        "switch-group-backward", "switch-panels", "switch-panels-backward",
        "switch-to-workspace-1", "switch-to-workspace-down", "switch-to-workspace-last",
        "switch-to-workspace-left", "switch-to-workspace-right", "switch-to-workspace-up",
        "switch-windows", "switch-windows-backward", "toggle-fullscreen",
        "toggle-maximized", "unmaximize"};

    /**
     * Keys of the settings-daemon media-keys plugin, each set to an empty list; after this loop
     * the plugin itself is also switched off through its active key.
     */
    private static final String mediaKeys [] = {"area-screenshot","area-screenshot-clip","help",
        "logout","magnifier","magnifier-zoom-in","magnifier-zoom-out", "screencast","screenreader",
        "screensaver","screenshot","screenshot-clip","search","terminal",
        "window-screenshot","window-screenshot-clip"};

    /**
     * Unlike the other arrays, these mutter keys hold a plain string, so disableShortcuts sets
     * them to an empty string rather than to an empty list.
     */
    private static final String mutterKeys [] = {"overlay-key"};

    /**
     * Each array below belongs to one schema and is cleared by its own loop; restoreShortcuts
     * resets each of these schemas as a whole, so a name added here needs no matching change on
     * the restore side.
     */
    private static final String mutterKeybindings [] = {"switch-monitor", "toggle-tiled-left",
        "toggle-tiled-right"};

    private static final String waylandKeybindings [] = {"restore-shortcuts", "switch-to-session-1",
        "switch-to-session-2", "switch-to-session-3", "switch-to-session-4", "switch-to-session-5",
        "switch-to-session-6", "switch-to-session-7", "switch-to-session-8", "switch-to-session-9",
        "switch-to-session-10"};

    private static final String shellKeybindings [] = {"focus-active-notification",
        "open-application-menu","switch-to-application-1","switch-to-application-2",
        "switch-to-application-3","switch-to-application-4","switch-to-application-5",
        "switch-to-application-6","switch-to-application-7","switch-to-application-8",
        "switch-to-application-9","toggle-application-view","toggle-message-tray",
        "toggle-overview"};

    /**
     * These lockdown keys are booleans and are set to true rather than cleared; the recursive
     * reset of org.gnome.desktop.lockdown returns them to their defaults.
     */
    private static final String lockdownKeys [] = {"disable-lock-screen", "disable-log-out",
        "disable-user-switching"};

    /**
     * Keys of the dash-to-dock extension schema, cleared like the keybinding lists; its string key
     * shortcut-text is cleared separately after the loop because it takes '' rather than [].
     */
    private static final String dockKeys [] = {"app-ctrl-hotkey-1", "app-ctrl-hotkey-2",
        "app-ctrl-hotkey-3", "app-ctrl-hotkey-4", "app-ctrl-hotkey-5", "app-ctrl-hotkey-6",
        "app-ctrl-hotkey-7", "app-ctrl-hotkey-8", "app-ctrl-hotkey-9",
        "app-ctrl-hotkey-10", "app-hotkey-1", "app-hotkey-2", "app-hotkey-3", "app-hotkey-4",
        "app-hotkey-5", "app-hotkey-6", "app-hotkey-7", "app-hotkey-8", "app-hotkey-9",
        "app-hotkey-10", "app-shift-hotkey-1", "app-shift-hotkey-2", "app-shift-hotkey-3",
        "app-shift-hotkey-4", "app-shift-hotkey-5", "app-shift-hotkey-6", "app-shift-hotkey-7",
        "app-shift-hotkey-8", "app-shift-hotkey-9", "app-shift-hotkey-10", "shortcut"};


    /**
     * Executes commands to disable keyboard shortcuts while in secure mode.
     */
    public final void disableShortcuts()
    {
        for (String key : windowManagerKeys)
        {
            // The escaped double quotes make the shell pass [] to gsettings as one argument; the
            // same quoting is used for every list-valued key below.
            executeCommand("/usr/bin/gsettings set org.gnome.desktop.wm.keybindings " + key + " \"[]\"");
        }

        for (String key : mediaKeys)
        {
            executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys " + key + " \"[]\"");
        }

        // Besides clearing each media key, the whole plugin is deactivated; restoreShortcuts
        // brings this back through its recursive reset of the media-keys schema.
        executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys active false");

        for (String key : mutterKeys)
        {
            executeCommand("/usr/bin/gsettings set org.gnome.mutter " + key + " \"\"");
        }

        for (String key : mutterKeybindings)
        {
            executeCommand("/usr/bin/gsettings set org.gnome.mutter.keybindings " + key + " \"[]\"");
        }

        for (String key : waylandKeybindings)
        {
            executeCommand("/usr/bin/gsettings set org.gnome.mutter.wayland.keybindings " + key + " \"[]\"");
        }

        for (String key : shellKeybindings)
        {
            executeCommand("/usr/bin/gsettings set org.gnome.shell.keybindings " + key + " \"[]\"");
        }

        for (String key : lockdownKeys)
        {
            // Writing true, not an empty list, is what distinguishes these lockdown flags from the
            // keybinding keys.
            executeCommand("/usr/bin/gsettings set org.gnome.desktop.lockdown " + key + " true");
        }

        for (String key : dockKeys)
        {
            executeCommand("/usr/bin/gsettings set org.gnome.shell.extensions.dash-to-dock " + key + " \"[]\"");
        }

        // special handling on these settings
        executeCommand("/usr/bin/gsettings set org.gnome.shell.extensions.dash-to-dock shortcut-text ''");

        // disable the xrandr plugin of the settings daemon
        executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.xrandr active false");
    }

    /**
     * Resets the keyboard shortcuts to their default values.
     */
    public final void restoreShortcuts()
    {
        // xrandr is switched back with an explicit true instead of a reset; the eight schemas
        // reset below are exactly the ones disableShortcuts wrote keys into.
        executeCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.xrandr active true");

        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.shell.extensions.dash-to-dock");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.desktop.lockdown");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.shell.keybindings");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.mutter.wayland.keybindings");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.mutter.keybindings");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.mutter");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.settings-daemon.plugins.media-keys");
        executeCommand("/usr/bin/gsettings reset-recursively org.gnome.desktop.wm.keybindings");
    }

    /**
     * Runs one command line through /bin/sh -c so the quoting inside the string is interpreted by
     * the shell. Standard error is read to its end first, so the method does not return until the
     * command closes that stream. Non-empty error text is only logged, which lets the remaining
     * commands in a loop still run after one gsettings call fails. Standard output is read only
     * when debug logging is on. Any throwable, checked or not, is rethrown unchanged and ends the
     * calling loop.
     */
    private void executeCommand(String command)
    {
        try
        {
            if (AppContext.getInstance().isDebugEnabled())
            {
                log.debug("method=LinuxKeyboardWrapper.executeCommand, msg=\"Executing command.\", command=\"{}\"", command);
            }

            Process process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", command});
            String errorOutput = readString(process.getErrorStream());

            // Because readString trims, error output made only of whitespace counts as empty and
            // is treated as success.
            if (errorOutput.length() > 0)
            {
                log.warn("method=LinuxKeyboardWrapper.executeCommand, msg=\"Error returned from command.\", command=\"{}\", " +
                        "output=\"{}\"", command, errorOutput);
            }
            else
            {
                if (AppContext.getInstance().isDebugEnabled())
                {
                    String output = readString(process.getInputStream());
                    log.debug("method=LinuxKeyboardWrapper.executeCommand, msg=\"Command executed successfully.\", " +
                            "command=\"{}\", output=\"{}\"", command, output);
                }
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the stream one byte at a time until end of stream and casts each byte to a char, so
     * multi-byte characters arrive split into separate chars. A read error is logged and whatever
     * was collected so far is still returned, trimmed.
     */
    private static String readString(InputStream input)
    {
        int value;
        StringBuilder output = new StringBuilder();

        try
        {
            while ((value = input.read()) != -1)
            {
                output.append((char)value);
            }
        }
        catch (IOException e)
        {
            log.error("method=LinuxKeyboardWrapper.executeCommand, msg=\"Error reading input stream.\"", e);
        }

        return output.toString().trim();
    }

    /*
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Generic casts are erased at runtime, so the original throwable propagates as is; the
        // declared RuntimeException return type lets callers write throw sneakyThrow(t) to satisfy
        // the compiler's flow analysis.
        throw (T) thrown;
    }
}
