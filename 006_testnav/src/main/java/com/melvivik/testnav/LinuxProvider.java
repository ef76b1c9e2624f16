/*
 * Implements ControllerApi for Linux by combining the keyboard, mouse and focus helpers.
 * initialize checks that the required commands exist, then disables shortcuts and the mouse
 * modifier, starts focus monitoring and empties the clipboard. getState undoes these steps and
 * empties the clipboard again. getWindowNames turns a one-shot top listing into command names, and
 * resetSite passes the focused window text to AppContext navigation.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.natives.NativeWindowInfo;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxProvider implements ControllerApi {
    private static final Logger logger = LoggerFactory.getLogger(LinuxProvider.class);

    private LinuxKeyboardWrapper keyboardWrapper;

    private LinuxMouseWrapper mouseWrapper;

    private FocusMonitor windowWrapper;

    private CommandChecker commandChecker;

    public LinuxProvider() {
        this.keyboardWrapper = new LinuxKeyboardWrapper();
        this.mouseWrapper = new LinuxMouseWrapper();
        // FocusMonitor is given this provider as its owner.
        this.windowWrapper = new FocusMonitor(this);
        commandChecker = new CommandChecker();
    }

    @Override
    public final int initialize(NativeConfig config) {
        try {
            // This check runs before any setting is changed, so a missing command leaves the
            // desktop untouched.
            if (!CommandChecker.checkCommands()) {
                throw new RuntimeException("Missing required system command(s)");
            }
            keyboardWrapper.disableShortcutKeys();
            mouseWrapper.disableMouseModifier();
            windowWrapper.startMonitoring();
            this.clearClipboard();
        } catch (Exception ex) {
            logger.error("Exception in lock in LinuxProvider : {}", ex.getMessage());
            throw new RuntimeException(ex);
        }
        return 0;
    }

    @Override
    public final int getState() {
        // A failure skips the remaining steps, is only logged, and 0 is still returned.
        try {
            mouseWrapper.restoreMouseDefaults();
            keyboardWrapper.restoreShortcutKeys();
            windowWrapper.stopMonitoring();
            this.clearClipboard();
        } catch (Exception ex) {
            logger.error("Exception in unlock in LinuxProvider : {}", ex.getMessage());
        }
        return 0;
    }

    @Override
    public final String[] getWindowNames() {
        try {
            // exec splits this string on whitespace and does not use a shell.
            Process p = Runtime.getRuntime().exec("top -b -n 1");
            InputStream is = p.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int res = 0;
            while ((res = is.read(buff)) >= 0)
            {
                baos.write(buff, 0, res);
            }
            String result = new String(baos.toByteArray()); 
            String[] lines = result.split("\n");
            // Batch output from top starts with summary lines, then a blank line, then the column
            // header. start points two lines past the first blank line, so lines[start - 1] is the
            // header. Example: a blank line at index 5 makes index 6 the header and rows 7 onward
            // the processes.
            int start = 0;
            for (int i=0; i<lines.length; i++)
            {
                if (lines[i].trim().length() == 0)
                {
                    start = i+2;
                    break;
                }
            }
            String header = (String) lines[start-1];
            // Each row is cut at the header's COMMAND column offset, so rows must line up with the
            // header.
            int loc = header.indexOf("COMMAND");
            int c=0;
            String[] procNames = new String[lines.length - start];
            for (int r=start; r<lines.length; r++)
            {
                procNames[c] = lines[r].substring(loc);
                c++;
            }
            return procNames;
       }
       catch (Exception x)
       {
           logger.error("Exception in getProcessNames in LinuxProvider : {}",x.getMessage());
       }
       // null is the result for any failure to run or parse top.
       return null;
    }

    @Override
    public final void setWindowName(String title) {

    }

    @Override
    public final String getWindowName() {
        return null;
    }

    @Override
    public final String getWindowTitle() {
        return null;
    }

    @Override
    public final void setHookEnabled(boolean b) {

    }

    @Override
    public final boolean isHooked() {
        return false;
    }

    @Override
    public final NativeWindowInfo[] getWindowInfos() {
        return null;
    }

    private static void clearClipboard() {
        // Sets the contents to an empty string with no owner to notify, which drops whatever was
        // copied before.
        StringSelection ss = new StringSelection("");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
    }

    @Override
    public final boolean isCloudClipboardSupported() {
        return false;
    }

    @Override
    public final boolean isLocked() {
        return false;
    }

    /**
     * Passes the given text straight to AppContext.navigate.
     */
    public static void reportOutput(String output) {
        AppContext.getInstance().navigate(output);
    }

    @Override
    public final boolean isWindowFocused() {
        return false;
    }

    @Override
    public final void resetSite(String siteUrl) {
        // siteUrl is not read. The target comes from the focus monitor, and its string "NULL"
        // means there is nothing to navigate to.
        String result = windowWrapper.currentFocusedWindow();
        if (!result.equals("NULL")) {
            AppContext.getInstance().navigate(result);
        }
    }

}
