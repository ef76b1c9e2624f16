/*
 * Locks down desktop shortcuts on a GNOME, Unity or Compiz Linux desktop by running gconftool-2,
 * gsettings and dconf commands, and later resets those settings. disableShortcutKeys lists the
 * current metacity global keybindings, turns each matching line into a gconf command that disables
 * it, and stores those commands in disabledKeyCommands before running them. It then disables fixed
 * key lists across the window manager, media keys, mutter, shell, lockdown and Compiz plugins.
 * restoreShortcutKeys unsets or resets the same schemas and, on Ubuntu, restarts Compiz on a
 * separate thread. Every command goes through runCommand, and the uname output captured by the
 * constructor decides which Ubuntu-only steps run.
 */
package com.melvivik.testnav;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxKeyboardWrapper {
    private static final Logger logger = LoggerFactory.getLogger(LinuxKeyboardWrapper.class);

    /**
     * Its output is stored in systemInfo and is only searched for "ubuntu" by isUbuntu.
     */
    private static String unameCommand = "/bin/uname -a";

    /**
     * Prints every key under the metacity global keybindings directory as name = value lines,
     * which collectDisabledKeys parses.
     */
    private static String listGlobalKeybindingsCommand = "/usr/bin/gconftool-2 -a /apps/metacity/global_keybindings";

    /**
     * collectDisabledKeys appends a key name and " disabled --type string" to this prefix; -s is
     * the set form.
     */
    private static String globalKeybindingsPrefix = "/usr/bin/gconftool-2 -s /apps/metacity/global_keybindings/";

    /**
     * Used with windowKeybindingNames at the end of disableAllShortcutKeys, where each entry is
     * set to the string 'Disabled'.
     */
    private static String windowKeybindingsPrefix = "/usr/bin/gconftool-2 -s /apps/metacity/window_keybindings/";

    /**
     * Substrings matched against each listed global keybinding line; only lines that contain one
     * of these get a disable command.
     */
    private String[] globalKeybindingNames = {"screenshot", "switch_windows", "cycle_windows", "switch_panels",
        "cycle_panels", "show_desktop", "cycle_group", "run_command_terminal", "run_command_window_screenshot",
        "panel_run_dialog", "panel_main_menu", "switch_to_workspace_up", "switch_to_workspace_down",
        "switch_to_workspace_left", "switch_to_workspace_right"};

    private String[] windowKeybindingNames = {"close", "switch_windows", "activate_window_menu"};

    /**
     * Compiz option names under the unityshell plugin, each set to the string 'Disabled'. The
     * scale, expo and core arrays below follow the same pattern under their own plugin paths.
     */
    private String[] unityShellOptionNames = {"show_launcher", "show_hud", "panel_first_menu",
        "launcher_switcher_prev", "launcher_switcher_forward", "keyboard_focus", "execute_command",
        "alt_tab_details_start", "alt_tab_details_stop", "alt_tab_forward", "alt_tab_forward_all",
        "alt_tab_left", "alt_tab_next_window", "alt_tab_prev", "alt_tab_prev_all", "alt_tab_prev_window",
        "alt_tab_right"};

    private String[] scaleOptionNames = {"initiate_all_key", "initiate_key"};

    private String[] expoOptionNames = {"expo_key"};

    private String[] coreOptionNames = {"window_menu_key", "unmaximize_window_key", "lower_window_button",
        "show_desktop_key", "window_menu_button", "raise_window_button", "toggle_window_maximized_key",
        "toggle_window_shaded_key"};

    /**
     * Keys of org.gnome.desktop.wm.keybindings. Each one is set to ['disabled'], and
     * restoreShortcutKeys resets the whole schema at once.
     */
    private String[] gnomeWmKeybindingNames = {"activate-window-menu", "begin-move", "begin-resize",
        "close", "cycle-group", "cycle-panels", "cycle-windows", "maximize", "minimize", "panel-main-menu",
        "panel-run-dialog", "switch-applications", "switch-group", "switch-panels", "toggle-fullscreen",
        "toggle-maximized", "unmaximize", "switch-to-workspace-up", "switch-to-workspace-down",
        "switch-to-workspace-left", "switch-to-workspace-right", "move-to-workspace-up",
        "move-to-workspace-down", "move-to-workspace-left", "move-to-workspace-right", "switch-windows"};

    /**
     * Keys of the settings-daemon media-keys plugin. Each is set to ['disabled'] before the plugin
     * itself is turned off.
     */
    private String[] mediaKeyNames = {"terminal", "screenshot", "screenshot-clip", "screensaver",
        "window-screenshot", "window-screenshot-clip", "area-screenshot", "area-screenshot-clip",
        "screensaver", "screencast", "screenreader", "search"};

    /**
     * Mutter keys are set to an empty string instead of a list value.
     */
    private String[] mutterKeyNames = {"overlay-key"};

    private String[] shellKeyNames = {"open-application-menu", "toggle-application-view", "toggle-message-tray",
        "toggle-overview"};

    /**
     * Boolean keys. Disabling sets them to true, and restoreShortcutKeys resets the whole lockdown
     * schema.
     */
    private String[] lockdownKeyNames = {"disable-lock-screen", "disable-log-out", "disable-user-switching"};

    /**
     * Full shell commands built by collectDisabledKeys. Entries are only appended and never
     * removed, so a second disableShortcutKeys call adds the same commands again and runs both the
     * old and the new entries.
     */
    private List disabledKeyCommands = new ArrayList();

    /**
     * Holds the Compiz active-plugins list as printed by gsettings get. It is edited in place to
     * drop unityshell, scale and grid, then written back.
     */
    private String activePlugins;

    /**
     * Holds the uname -a output, or the stderr text with an "ERROR " prefix if uname writes to
     * stderr. It stays null if the call throws.
     */
    private String systemInfo;

    public LinuxKeyboardWrapper() {
        // runCommand rethrows exec failures unchecked. They are only logged here, so the
        // constructor always completes.
        try {
            systemInfo = runCommand(unameCommand);
        } catch (Exception ex) {
            logger.error("Exception while execution Linux OS command : {}", ex.getMessage());
        }
    }

    public final void disableShortcutKeys() {
        // The listing output is split into lines and searched for globalKeybindingNames; each
        // match adds a command to disabledKeyCommands.
        this.collectDisabledKeys(new StringTokenizer(this.runCommand(listGlobalKeybindingsCommand), "\n"),
                this.globalKeybindingNames, globalKeybindingsPrefix);
        // Runs the collected commands in list order, including any left over from earlier calls.
        for (int i = 0; i < this.disabledKeyCommands.size(); i++) {
            this.runCommand((String) this.disabledKeyCommands.get(i));
        }
        // The fixed lists are disabled after the listed bindings, whatever the listing returned.
        disableAllShortcutKeys();
    }

    public final void restoreShortcutKeys() {

        // Each schema touched by disableAllShortcutKeys is unset or reset, so values go back to
        // their defaults and not to values saved before locking; nothing is saved.
        this.runCommand("/usr/bin/gconftool-2 --recursive-unset /apps/metacity/global_keybindings");
        this.runCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys active true");
        this.runCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.xrandr active true");
        this.runCommand("/usr/bin/gsettings reset-recursively org.gnome.desktop.wm.keybindings");
        this.runCommand("/usr/bin/gsettings reset-recursively org.gnome.settings-daemon.plugins.media-keys");
        this.runCommand("/usr/bin/gsettings reset-recursively org.gnome.mutter");
        this.runCommand("/usr/bin/gsettings reset-recursively org.gnome.shell.keybindings");
        this.runCommand("/usr/bin/gsettings reset-recursively org.gnome.desktop.lockdown");
        this.runCommand("/usr/bin/gsettings set com.canonical.Unity2d.Launcher super-key-enable true");
        this.runCommand("/usr/bin/gconftool-2 --recursive-unset /apps/compiz-1/plugins/scale");
        this.runCommand("/usr/bin/gconftool-2 --recursive-unset /apps/compiz-1/plugins/unityshell");
        this.runCommand("/usr/bin/gconftool-2 --recursive-unset /apps/compiz-1/plugins/core");
        // disableAllShortcutKeys forces hsize and vsize to 1 on Ubuntu; unsetting them gives the
        // workspace grid its default size again.
        this.runCommand("/usr/bin/gconftool-2 --unset /apps/compiz-1/general/screen0/options/hsize");
        this.runCommand("/usr/bin/gconftool-2 --unset /apps/compiz-1/general/screen0/options/vsize");
        this.runCommand("/usr/bin/gconftool-2 --recursive-unset /apps/compiz-1/plugins/expo");
        this.runCommand("/usr/bin/gconftool-2 --recursive-unset /apps/metacity/window_keybindings");

        // Captured by the anonymous Runnable below, which calls runCommand through it.
        final LinuxKeyboardWrapper self = this;

        if (isUbuntu()) {

            // Clears every Compiz dconf setting under /org/compiz/ and restarts Compiz with
            // --replace under setsid. This runs on its own thread so the caller does not wait for
            // these commands.
            Runnable enableGnome3ShortcutKeys = new Runnable() {
                @Override
                public void run() {
                    try {
                        self.runCommand("/usr/bin/dconf reset -f /org/compiz/");
                        self.runCommand("/usr/bin/setsid compiz --replace");
                    } catch (Exception ex) {
                        logger.error("Exception while running enableGnome3ShortcutKeys : {}", ex.getMessage());
                    }
                }
            };
            Thread thread = new Thread(enableGnome3ShortcutKeys);
            thread.start();
        }
    }

    /**
     * Works in a fixed order: GNOME wm keybindings, media keys, mutter, shell keybindings,
     * lockdown, then Compiz plugin options, then the media-keys and xrandr plugins are turned off.
     * Ubuntu hosts also get a one-workspace grid and an edited active-plugins list. Metacity
     * window keybindings come last.
     */
    private void disableAllShortcutKeys() {
        for (int i = 0; i < this.gnomeWmKeybindingNames.length; i++) {
            // gsettings reads the value as a GVariant string-array literal, which is why
            // ['disabled'] is quoted.
            this.runCommand(
                    "/usr/bin/gsettings set org.gnome.desktop.wm.keybindings " + this.gnomeWmKeybindingNames[i]
                            + " \"['disabled']\"");
        }
        for (int i = 0; i < this.mediaKeyNames.length; i++) {
            this.runCommand(
                    "/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys " + this.mediaKeyNames[i]
                            + " \"['disabled']\"");
        }
        for (int i = 0; i < this.mutterKeyNames.length; i++) {
            this.runCommand("/usr/bin/gsettings set org.gnome.mutter " + this.mutterKeyNames[i] + " \"\"");
        }
        for (int i = 0; i < this.shellKeyNames.length; i++) {
            this.runCommand("/usr/bin/gsettings set org.gnome.shell.keybindings " + this.shellKeyNames[i]
                    + " \"['disabled']\"");
        }
        // Setting the lockdown keys to true blocks lock screen, log out and user switching.
        for (int i = 0; i < this.lockdownKeyNames.length; i++) {
            this.runCommand(
                    "/usr/bin/gsettings set org.gnome.desktop.lockdown " + this.lockdownKeyNames[i] + " true");
        }
        for (int i = 0; i < this.unityShellOptionNames.length; i++) {
            this.runCommand(
                    "/usr/bin/gconftool-2 --set /apps/compiz-1/plugins/unityshell/screen0/options/"
                            + this.unityShellOptionNames[i] + " --type string 'Disabled'");
        }
        for (int i = 0; i < this.scaleOptionNames.length; i++) {
            this.runCommand(
                    "/usr/bin/gconftool-2 --set /apps/compiz-1/plugins/scale/screen0/options/"
                            + this.scaleOptionNames[i] + " --type string 'Disabled'");
        }
        for (int i = 0; i < this.coreOptionNames.length; i++) {
            this.runCommand(
                    "/usr/bin/gconftool-2 --set /apps/compiz-1/plugins/core/screen0/options/"
                            + this.coreOptionNames[i] + " --type string 'Disabled'");
        }
        for (int i = 0; i < this.expoOptionNames.length; i++) {
            this.runCommand(
                    "/usr/bin/gconftool-2 --set /apps/compiz-1/plugins/expo/screen0/options/"
                            + this.expoOptionNames[i] + " --type string 'Disabled'");
        }
        // Each plugin is switched off after its individual keys; restoreShortcutKeys sets both
        // back to true.
        this.runCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.media-keys active false");
        this.runCommand("/usr/bin/gsettings set org.gnome.settings-daemon.plugins.xrandr active false");

        if (isUbuntu()) {
            // hsize 1 and vsize 1 make a one-by-one workspace grid. It is written both to gconf
            // and to the Compiz unity profile through gsettings.
            this.runCommand("/usr/bin/gconftool-2 --type int --set /apps/compiz-1/general/screen0/options/hsize 1");
            this.runCommand("/usr/bin/gconftool-2 --type int --set /apps/compiz-1/general/screen0/options/vsize 1");
            this.runCommand("/usr/bin/gsettings set org.compiz.core:/org/compiz/profiles/unity/plugins/core/ hsize 1");
            this.runCommand("/usr/bin/gsettings set org.compiz.core:/org/compiz/profiles/unity/plugins/core/ vsize 1");
            // Reads the plugin list as an array literal such as ['core', 'unityshell', 'scale',
            // 'grid'].
            this.activePlugins = this.runCommand("/usr/bin/gsettings get org.compiz.core:/org/compiz/profiles/unity/plugins/core/ active-plugins");
            // The character right after the quoted name shows whether it is the last entry. If it
            // is ']', the ", " before the name is removed with it; otherwise the ", " after it is.
            // Example: in ['core', 'unityshell'] the character at ls + 12 is ']', giving ['core'].
            // In ['unityshell', 'grid'] it is ',', giving ['grid'].
            int ls = this.activePlugins.indexOf("'unityshell'");
            String x = this.activePlugins.substring(ls + 12, ls + 13);
            if (x.equals("]")) {
                this.activePlugins = this.activePlugins.replace(", 'unityshell'", "");
            } else {
                this.activePlugins = this.activePlugins.replace("'unityshell', ", "");
            }
            // Same last-entry test for 'scale', whose quoted form is 7 characters long.
            ls = this.activePlugins.indexOf("'scale'");
            x = this.activePlugins.substring(ls + 7, ls + 8);
            if (x.equals("]")) {
                this.activePlugins = this.activePlugins.replace(", 'scale'", "");
            } else {
                this.activePlugins = this.activePlugins.replace("'scale', ", "");
            }
            // Same test for 'grid', whose quoted form is 6 characters long.
            ls = this.activePlugins.indexOf("'grid'");
            x = this.activePlugins.substring(ls + 6, ls + 7);
            if (x.equals("]")) {
                this.activePlugins = this.activePlugins.replace(", 'grid'", "");
            } else {
                this.activePlugins = this.activePlugins.replace("'grid', ", "");
            }
            // Writes the edited list back; the double quotes keep it as one shell argument.
            this.runCommand("/usr/bin/gsettings set org.compiz.core:/org/compiz/profiles/unity/plugins/core/ active-plugins \""
                            + this.activePlugins + "\"");
            // restoreShortcutKeys sets this launcher flag back to true.
            this.runCommand("/usr/bin/gsettings set com.canonical.Unity2d.Launcher super-key-enable false");
        }

        for (int i = 0; i < this.windowKeybindingNames.length; i++) {
            this.runCommand(
                    windowKeybindingsPrefix + this.windowKeybindingNames[i] + " --type string 'Disabled'");
        }
    }

    /**
     * Consumes the tokenizer; a token with no "=" is skipped. Matching is by substring over the whole line, so a name may
     * match inside a value, and the first match adds one command per line.
     */
    private void collectDisabledKeys(StringTokenizer tokens, String[] matchNames, String prefixCommand) {
        // The tokenizer splits on newlines, so each token is one line; empty lines produce no
        // token.
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.indexOf("=") == -1) {
                continue;
            }
            // The key name is the text before the first "=", trimmed. Example: the line "
            // run_command_terminal = <Control><Alt>t" contains run_command_terminal and yields
            // "/usr/bin/gconftool-2 -s /apps/metacity/global_keybindings/run_command_terminal
            // disabled --type string".
            String name = token.substring(0, token.indexOf("="));
            for (int i = 0; i < matchNames.length; i++) {
                if (token.indexOf(matchNames[i]) != -1) {
                    this.disabledKeyCommands.add(prefixCommand + name.trim() + " disabled --type string");
                    break;
                }
            }
        }
    }

    /**
     * Runs the string through /bin/sh -c, so quotes and shell syntax in it take effect. Stderr is
     * read to the end first. If it has non-whitespace text, "ERROR " plus that text is returned
     * and stdout is never read; otherwise all of stdout is returned. Exec failures escape as
     * unchecked throwables.
     */
    private String runCommand(String command) {
        if (AppContext.getInstance().isDebugMode()) {
            logger.debug("Command {}", command);
        }
        Process p;
        try {
            p = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command});
        } catch (Throwable x) {
            throw sneakyThrow(x);
        }
        String errorOutput = readErrorOutput(p);
        if (errorOutput.length() > 0) {
            logger.info("ERROR  {}", errorOutput);
            return errorOutput;
        } else {
            String result = readStream(p.getInputStream());
            if (AppContext.getInstance().isDebugMode()) {
                logger.debug("SUCCESS {}", result);
            }
            return result;
        }
    }

    /**
     * Stderr that is only whitespace counts as empty, so runCommand goes on to read stdout.
     */
    private String readErrorOutput(Process ps) {
        String error = readStream(ps.getErrorStream());
        if (error.trim().length() > 0)
            return "ERROR " + error;
        else
            return "";

    }

    /**
     * Reads one byte at a time and widens each to a char, so every byte becomes one character in
     * the range 0 to 255, with no UTF-8 decoding.
     */
    private static String readStream(InputStream is)
    {
        StringBuffer sb = new StringBuffer();
        try {
            int ch;
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
        } catch (IOException x) {
            logger.error("IOException in getOutputFromInputStream in LinuxKeyboardWrapper : {}", x.getMessage());
            // The IOException is wrapped and rethrown unchecked, so the caller gets no output
            // string.
            throw sneakyThrow(new Exception("Exception :" + x.getMessage()));
        }
        return sb.toString();
    }

    private boolean isUbuntu() {
        // Case-insensitive substring test on the uname text captured when the object was built.
        if (systemInfo.toLowerCase().indexOf("ubuntu") != -1) {
            return true;
        } else {
            return false;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
        // Callers write throw sneakyThrow(x), which lets the compiler see that the branch ends.
        throw (T) thrown;
    }

}
