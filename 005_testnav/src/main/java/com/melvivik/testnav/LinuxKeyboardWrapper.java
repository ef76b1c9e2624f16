package com.melvivik.testnav;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for disabling necessary keyboard shortcuts on Linux
 * machines. Commands are run through '/bin/sh', '-c'.
 */
public class LinuxKeyboardWrapper {

    private static final Logger logger = LoggerFactory.getLogger(LinuxKeyboardWrapper.class);
    /**
     * Its output is stored and later searched for "ubuntu" to decide which extra steps run.
     */
    private static String unameCommand = "uname -a";
    private static String gconfKeybindingsListCommand = "gconftool-2 -a /apps/metacity/global_keybindings";
    /**
     * A key name and value are appended to this prefix, so it must end with a slash.
     */
    private static String gconfGlobalKeybindingsPrefix = "gconftool-2 -s /apps/metacity/global_keybindings/";
    private static String gconfWindowKeybindingsPrefix= "gconftool-2 -s /apps/metacity/window_keybindings/";
    
    private String[] globalKeybindingNames = {"screenshot", "switch_windows", "cycle_windows", "switch_panels", "cycle_panels",
        "show_desktop", "cycle_group", "run_command_terminal", "run_command_window_screenshot", "panel_run_dialog", "panel_main_menu",
        "switch_to_workspace_up", "switch_to_workspace_down", "switch_to_workspace_left", "switch_to_workspace_right"};
    private String[] windowKeybindingNames={"close", "switch_windows", "activate_window_menu"};
    
    private String[] unityScreenOptionNames={"show_launcher", "show_hud", "panel_first_menu", "launcher_switcher_prev", "launcher_switcher_forward", "keyboard_focus", "execute_command", "alt_tab_details_start",
         "alt_tab_details_stop", "alt_tab_forward", "alt_tab_forward_all", "alt_tab_left", "alt_tab_next_window", "alt_tab_prev", "alt_tab_prev_all", "alt_tab_prev_window", "alt_tab_right"};
    
    private String[] scaleOptionNames={"initiate_all_key","initiate_key"};
    private String[] expoOptionNames={"expo_key"};
    private String[] coreOptionNames={"window_menu_key","unmaximize_window_key","lower_window_button","show_desktop_key","window_menu_button",
                                      "raise_window_button","toggle_window_maximized_key","toggle_window_shaded_key"};
    private String[] wmKeybindingNames={"activate-window-menu", "begin-move", "begin-resize", "close", "cycle-group", "cycle-panels", "cycle-windows", "maximize", "minimize", "panel-main-menu", 
    		"panel-run-dialog", "switch-applications", "switch-group", "switch-panels", "toggle-fullscreen", "toggle-maximized", "unmaximize", "switch-to-workspace-up",
                    "switch-to-workspace-down",  "switch-to-workspace-left",  "switch-to-workspace-right",  "move-to-workspace-up",  "move-to-workspace-down",  "move-to-workspace-left",  "move-to-workspace-right", "switch-windows"};
    private String[] mediaKeyNames={"terminal", "screenshot", "screenshot-clip", "screensaver", "window-screenshot", "window-screenshot-clip", "area-screenshot", "area-screenshot-clip", "screensaver", "screencast", "screenreader", "search"};
    private String[] mutterOverlayNames={"overlay-key"};
    private String[] shellKeybindingNames={"open-application-menu", "toggle-application-view", "toggle-message-tray", "toggle-overview"};
    private String[] lockdownKeyNames={"disable-lock-screen", "disable-log-out", "disable-user-switching"};
    
    /**
     * Filled by collectConflicts and never cleared, so each call to disableKeybindings appends to
     * it and runs earlier commands again.
     */
    private List conflictingCommands = new ArrayList();
    private String activePluginsValue;
    private String desktopEnvironment;
    
    
    
    /**
     * Constructor
     */
    public LinuxKeyboardWrapper(){
        // If uname fails, desktopEnvironment stays null and any later isUbuntu call throws a
        // NullPointerException.
        try {          
            //get desktopEnvironment
            desktopEnvironment = runCommand(unameCommand);
            
            
        } catch (Exception ex) {
            logger.error("Exception while execution Linux OS command : {}", ex.getMessage());
        }        
    }
    
    /**
     * Disables the global keybindings and the other desktop shortcuts
     */
    public final void disableKeybindings() {
        // Get the list of global keybindings and collect the commands disabling the listed ones
        StringTokenizer tokenizer = new StringTokenizer(runCommand(gconfKeybindingsListCommand), "\n");
        // Must run before the loop below, which executes whatever this call appended.
        collectConflicts(tokenizer, globalKeybindingNames, gconfGlobalKeybindingsPrefix);
        
        // Execute the commands we have accumulated so that the conflicting keybindings will be disabled
        for (int i = 0; i < conflictingCommands.size(); i++) {
            String command = (String) conflictingCommands.get(i);
            runCommand(command);
        }
        disableAllShortcuts();
    }

    /**
     * Restore keybindings that have been disabled as part of the security features 
     */
    public final void restoreKeybindings() {
        
        // Unsetting the whole tree puts back the defaults rather than the values found before
        // disabling.
        runCommand("gconftool-2 --recursive-unset /apps/metacity/global_keybindings");        
        
        runCommand("gsettings set org.gnome.settings-daemon.plugins.media-keys active true");
        runCommand("gsettings set org.gnome.settings-daemon.plugins.xrandr active true");
        
        //gnome 3
        runCommand("gsettings reset-recursively org.gnome.desktop.wm.keybindings");
        runCommand("gsettings reset-recursively org.gnome.settings-daemon.plugins.media-keys");
        runCommand("gsettings reset-recursively org.gnome.mutter");
        runCommand("gsettings reset-recursively org.gnome.shell.keybindings");
        runCommand("gsettings reset-recursively org.gnome.desktop.lockdown");

        
        //unity - undo
        runCommand("gsettings set com.canonical.Unity2d.Launcher super-key-enable true");
        runCommand("gconftool-2 --recursive-unset /apps/compiz-1/plugins/unityshell");
        runCommand("gconftool-2 --recursive-unset /apps/compiz-1/plugins/core");
        runCommand("gconftool-2 --recursive-unset /apps/compiz-1/plugins/scale");
        runCommand("gconftool-2 --recursive-unset /apps/compiz-1/plugins/expo");
        
        
        runCommand("gconftool-2 --recursive-unset /apps/metacity/window_keybindings");
        //reset compiz only on ubuntu        
        if (isUbuntu()) {
            // Run on a separate thread so that replacing compiz, which may keep running, does not
            // block the caller.
            Thread thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // The dconf reset must come first so the new compiz starts with default
                        // settings.
                        runCommand("dconf reset -f /org/compiz/");
                        runCommand("setsid compiz --replace");         
                    } catch (Exception ex) {
                        logger.error("Exception while running enableGnome3ShortcutKeys : {}", ex.getMessage());
                    }
                }
            });
            thread.start();
        }
               
    }

    /**
     * Disables all of the key shortcuts using gsettings and gconftool-2.
     */
    private void disableAllShortcuts() {       
        
        for(int i=0;i<wmKeybindingNames.length;i++){
            // The value is double-quoted so the shell passes the whole list literal to gsettings
            // as one argument.
            runCommand("gsettings set org.gnome.desktop.wm.keybindings "+wmKeybindingNames[i]+" \"['disabled']\"");
        }
        for(int i=0;i<mediaKeyNames.length;i++){
            runCommand("gsettings set org.gnome.settings-daemon.plugins.media-keys "+mediaKeyNames[i]+" \"['disabled']\"");
        }
        for(int i=0;i<mutterOverlayNames.length;i++){
            runCommand("gsettings set org.gnome.mutter "+mutterOverlayNames[i]+" \"\"");
        }
        
        for (int i = 0; i < shellKeybindingNames.length; i++) {
            runCommand("gsettings set org.gnome.shell.keybindings " + shellKeybindingNames[i] + " \"['disabled']\"");            
        }
        for (int i = 0; i < lockdownKeyNames.length; i++) {
            // Setting these lockdown keys to true turns off lock screen, log out and user
            // switching.
            runCommand("gsettings set org.gnome.desktop.lockdown " + lockdownKeyNames[i] + " true");
        }
            
        // disabling all ubuntu shortcuts
        for (int i = 0; i < unityScreenOptionNames.length; i++) {
            runCommand("gconftool-2 --set /apps/compiz-1/plugins/unityshell/screen0/options/" + unityScreenOptionNames[i] + " --type string 'Disabled'");
        }

        for (int i = 0; i < scaleOptionNames.length; i++) {
            runCommand("gconftool-2 --set /apps/compiz-1/plugins/scale/screen0/options/" + scaleOptionNames[i] + " --type string 'Disabled'");
        }

        for (int i = 0; i < coreOptionNames.length; i++) {
            runCommand("gconftool-2 --set /apps/compiz-1/plugins/core/screen0/options/" + coreOptionNames[i] + " --type string 'Disabled'");
        }
        
        for (int i = 0; i < expoOptionNames.length; i++) {
            runCommand("gconftool-2 --set /apps/compiz-1/plugins/expo/screen0/options/" + expoOptionNames[i] + " --type string 'Disabled'");
        }
        
        
        // Switching the media-keys plugin off also covers bindings not listed in mediaKeyNames.
        runCommand("gsettings set org.gnome.settings-daemon.plugins.media-keys active false");
        runCommand("gsettings set org.gnome.settings-daemon.plugins.xrandr active false");
        
        if(isUbuntu()){
            // A 1 by 1 workspace grid leaves only one workspace to switch to.
            runCommand("gconftool-2 --type int --set /apps/compiz-1/general/screen0/options/hsize 1");
            runCommand("gconftool-2 --type int --set /apps/compiz-1/general/screen0/options/vsize 1");

            runCommand("gsettings set org.compiz.core:/org/compiz/profiles/unity/plugins/core/ hsize 1");
            runCommand("gsettings set org.compiz.core:/org/compiz/profiles/unity/plugins/core/ vsize 1");
            
            //disable grid, scale, and unity plugin
            activePluginsValue=runCommand("gsettings get org.compiz.core:/org/compiz/profiles/unity/plugins/core/ active-plugins");
            // The value is a list literal such as "['core', 'unityshell', 'grid']". If
            // 'unityshell' is missing, index is -1 and the substring reads the first character,
            // which is harmless only while the list is at least one character long.
            int index=activePluginsValue.indexOf("'unityshell'");
            // 12 is the length of "'unityshell'", so this reads the character just after the
            // closing quote; "]" means it is the last item and the comma before it has to go.
            String subString=activePluginsValue.substring(index+12,index+13);
            if(subString.equals("]")) { //we are at the end of the active plugin list
                activePluginsValue=activePluginsValue.replace(", 'unityshell'","");
            } else {
                activePluginsValue=activePluginsValue.replace("'unityshell', ", "");
            }
            
            int index2=activePluginsValue.indexOf("'scale'");
            // 7 is the length of "'scale'"; the same last-item test as above.
            String subString2=activePluginsValue.substring(index2+7,index2+8);
            if(subString2.equals("]")) { //we are at the end of the active plugin list
                activePluginsValue=activePluginsValue.replace(", 'scale'","");
            } else {
                activePluginsValue=activePluginsValue.replace("'scale', ", "");
            }
            
            int index3=activePluginsValue.indexOf("'grid'");
            // 6 is the length of "'grid'"; the same last-item test as above.
            String subString3=activePluginsValue.substring(index3+6,index3+7);
            if(subString3.equals("]")) { //we are at the end of the active plugin list
                activePluginsValue=activePluginsValue.replace(", 'grid'","");
            } else {
                activePluginsValue=activePluginsValue.replace("'grid', ", "");
            }
            
            // The edited list is wrapped in double quotes so its single quotes and spaces reach
            // gsettings unchanged.
            runCommand("gsettings set org.compiz.core:/org/compiz/profiles/unity/plugins/core/ active-plugins \"" + activePluginsValue + "\"");
            
            //turn off super key on unity launcher
            runCommand("gsettings set com.canonical.Unity2d.Launcher super-key-enable false");
        }
        
        
        for (int i = 0; i < windowKeybindingNames.length; i++) {
            runCommand(gconfWindowKeybindingsPrefix + windowKeybindingNames[i] + " --type string 'Disabled'");
        }
        
        
    }
    
    /**
     * Collects a disabling command for every keybinding line that names one of the given keys
     */
    private void collectConflicts(StringTokenizer tokenizer, String[] gconfGlobalKeybindingKeys, String gconfGlobalKeybindingsPrefix) {
        // Each token is one output line, because the tokenizer splits on newlines; blank lines
        // never show up as tokens.
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Extract the setting name from the token (everything up to the '=')
            int endIdx = token.indexOf("=");
            if (endIdx == -1) {
                // not a keybinding line, e.g. an error message
                continue;
            }
            String key = token.substring(0, endIdx);
            
            //disabling all keys from config
            for (int i = 0; i < gconfGlobalKeybindingKeys.length; i++) {
                // This is a substring match on the whole line, so a name such as "screenshot" also
                // matches longer keys that contain it, and every one of them gets disabled.
                if (token.indexOf(gconfGlobalKeybindingKeys[i]) != -1) {
                    // Only the first matching name matters; break stops a line from adding the
                    // same command twice.
                    conflictingCommands.add(gconfGlobalKeybindingsPrefix + key.trim() + " disabled --type string"); //add disabling command      
                    break;
                }
            }
        }
    }
    
    /**
     * A common method to run system commands.
     * @param command string containing the sequence of commands to be executed
     * @return returns the result of the command execution.
     */
    private String runCommand(String command) {
        String responseString = "";
        Process process;
        
        logger.info("Command " + command);
        try {
            // Running through sh -c lets commands use quoting, and also means any text built into
            // a command string is read by the shell.
            process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command});
            // stderr is read fully before stdout. A command that writes a lot to stdout while
            // stderr stays open can fill the pipe and block here.
            String errorMessage = getOutputFromInputStream(process.getErrorStream());
            // Any stderr output, even a warning, makes the result an "ERROR" string and the stdout
            // is never read.
            if (errorMessage.trim().length() > 0) {
                responseString = "ERROR " + errorMessage;
                logger.info("ERROR  "+responseString);
            } else {
                responseString = getOutputFromInputStream(process.getInputStream());
                logger.info("SUCCESS " + responseString);
            }
        } catch (Throwable t) {
            // Checked exceptions are thrown on unchanged, with no wrapping; callers of the public
            // methods see them without a throws clause.
            throw rethrow(t);
        }
        return responseString;
    }

    /**
     * Reads the output stream returned from the execution of a system command.
     * @param is input stream returned as result by {@code java.lang.Runtime.exec} 
     * @return returns string representation of the an input stream parameter
     * @throws Exception if an I/O error occurs
     */
    private static String getOutputFromInputStream(InputStream is) {

        StringBuffer sb = new StringBuffer();
        try {
            String current;
            int value;
            while ((value = is.read()) != -1) {
                // Each byte is cast straight to a char, so only single-byte text such as ASCII
                // comes through intact.
                current = String.valueOf((char) value);
                sb.append(current);
            }
        } catch (IOException ex) {
            logger.error("IOException in getOutputFromInputStream in LinuxKeyboardWrapper : {}", ex.getMessage());
            throw rethrow(new Exception("Exception :" + ex.getMessage()));
        }
        return sb.toString();
    }
    
    /**
     * Determines whether the current machine is running Ubuntu
     * @return {@code true} if running Ubuntu, {@code false} otherwise
     */
    private boolean isUbuntu() {
        if (desktopEnvironment.toLowerCase().indexOf("ubuntu") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so any Throwable passes through as-is; the
        // RuntimeException return type only lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
