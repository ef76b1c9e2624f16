package com.melvivik.testnav;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for communicating the security privileges that need to be
 * enforced on the device to the Testnav client.
 */
public class LinuxProvider implements LockProvider {

    private static final Logger logger = LoggerFactory.getLogger(LinuxProvider.class);
    private boolean securityEnabled = false;
    private LinuxKeyboardWrapper keyboardWrapper;
    private LinuxMouseWrapper mouseWrapper;
    private FocusMonitor sessionLocker;
    private Object[] blackList;

    /**
     * Default constructor.
     */
    public LinuxProvider() {               
        keyboardWrapper = new LinuxKeyboardWrapper();
        mouseWrapper = new LinuxMouseWrapper();
        sessionLocker = new FocusMonitor();
    }

    /**
     * Turns the security measures off.
     * @return always 0
     */
    @Override
    public int closeTNWindow() {
        setUseHttps(false);
        return 0;
    }

    /**
     * Enables the security measures when true; when false, the security measures are
     * stripped and normal functionality is allowed. The clipboard is cleared in both cases.
     * @param postMessage whether the security measures are enabled
     */
    @Override
    public final void setUseHttps(boolean postMessage) {
        try {
            // Repeating the current state does nothing, so commands are not run twice and the
            // clipboard is not cleared again.
            if (securityEnabled == postMessage) {
                return;
            }            
            // Set before the commands run, so if one throws, the flag still shows the new state
            // and a retry with the same value is skipped.
            securityEnabled = postMessage;
            if (postMessage) {
                keyboardWrapper.disableKeybindings();
                mouseWrapper.disableMouseModifier();
                sessionLocker.startMonitoring();
            }
            else {
                
                mouseWrapper.restoreMouseSettings();
                keyboardWrapper.restoreKeybindings();
                sessionLocker.stopMonitoring();
            }
            // Clears the clipboard
            StringSelection ss = new StringSelection("");
            // Any clipboard failure is caught below together with the rest of the setup errors.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);

        } catch (Exception ex) {
            logger.error("Exception in setSecurity in LinuxProvider : {}", ex.getMessage());
        }
    }

    /**
     * Does nothing on Linux.
     * @param windowPath unused parameter
     * @return always 0
     */
    @Override
    public int showTNWindow(String windowPath) {
        return 0;
    }

    /**
     * Passes the window in focus, if any, to the controller.
     */
    @Override
    public final void startHttpServer() {
        String focusedWindow = sessionLocker.getWindowInFocus();
        // "NULL" is the no-window marker; a null return would throw here.
        if (!focusedWindow.equals("NULL")) {
            Controller.getInstance().evaluate(focusedWindow);
        }
    }

    /**
     * Set blacklist of files that must be verified.
     * @param fileList list of files on blacklist
     * @return just returns 0
     */
    @Override
    public int setBlackList(Object[] fileList) {
        blackList = fileList;
        return 0;
    }

    /**
     * Check to see if any executable names match black listed executable names.
     * @return -1 if none is running, else a bit mask of the indexes of the running ones
     */
    @Override
    public int checkForBlackList() {
        List runningBlacklistedProcesses = getRunningBlacklistedProcesses();
        int allProcess = -1;
        if (runningBlacklistedProcesses == null) {
            return -1;
        } else if (runningBlacklistedProcesses.size() == 0) {
            return -1;
        } else {
            // The loop runs only when ps reported something, so a null blackList fails earlier, in
            // getRunningBlacklistedProcesses.
            for (int i = 0; i < blackList.length; i++) {
                if (runningBlacklistedProcesses.contains(((String) blackList[i]).toLowerCase())) {
                    if (allProcess == -1) {
                        allProcess = 0;
                    }
                    // Bit i marks blacklist entry i. For example, entries 0 and 2 running give 1 +
                    // 4 = 5. Index 31 or higher overflows the int.
                    allProcess += ((int) Math.pow(2, i));
                }
            }
        }
        return allProcess;
    }

    /**
     * Check if URLs are allowed. NOT IMPLEMENTED!
     * @param postMessage filtering parameters
     * @return just returns false
     */
    @Override
    public final boolean checkUrls(String[] postMessage) {
        return false;
    }

    /**
     * Get the version number.
     * @return always "NULL"
     */
    @Override
    public final String getVersion() {
        return "NULL";
    }

    /**
     * Get boolean as to whether HTTPS is enabled.
     * @return boolean to see if HTTPS is enabled
     */
    @Override
    public final boolean isHttpsEnabled() {
        return true;
    }
    
    private List getRunningBlacklistedProcesses() {

        try {
            String BLACK_LIST = "";
            for (int i = 0; i < blackList.length; i++) {
                if (i == 0) {
                    BLACK_LIST += ((String) blackList[i]).toLowerCase();
                } else {
                    BLACK_LIST += "," + ((String) blackList[i]).toLowerCase();
                }
            }

            // ps -C takes a comma-separated list of command names. An empty blacklist gives "ps -C
            // " with no names.
            Process p = Runtime.getRuntime().exec("ps -C " + BLACK_LIST);

            InputStream is = p.getInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int read = 0;
            while ((read = is.read(buff)) >= 0) {
                out.write(buff, 0, read);
            }
            String result = new String(out.toByteArray());
            String[] listOfProcesses = result.split("\n");
            List appList = new ArrayList();
            // Line 0 is the ps header, so reading starts at 1.
            for (int i = 1; i < listOfProcesses.length; i++) {
                String[] record = listOfProcesses[i].split(" ");
                // The last space-separated field is the command name, the CMD column.
                appList.add(record[record.length - 1]);
            }
            return appList;
        } catch (IOException ex) {
            logger.error("Exception in getProcesses in LinuxProvider : {}", ex.getMessage());
        }
        return null;
    }
}
