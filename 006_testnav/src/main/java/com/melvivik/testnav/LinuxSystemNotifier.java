/*
 * Watches the system D-Bus on its own thread and tells the FocusMonitor the session has lost focus
 * when session or unlock events appear. run starts dbus-monitor --system and reads its output line
 * by line until the stream ends; cleanup closes that stream from outside. On Ubuntu, a line naming
 * the login1 Manager turns on a second trigger for IdleSinceHintMonotonic lines. The uname output
 * from the constructor decides whether the host counts as Ubuntu.
 */
package com.melvivik.testnav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxSystemNotifier extends Thread {

    private FocusMonitor focusMonitor;
    private final static Logger logger = LoggerFactory.getLogger(LinuxSystemNotifier.class.getName());
    private static String unameCommand = "/bin/uname -a";

    /**
     * Set by run and closed by cleanup; it is the only handle this class keeps on the dbus-monitor
     * output.
     */
    private InputStream monitorStream;

    private String systemInfo;

    /**
     * Becomes true on the first Ubuntu line that mentions org.freedesktop.login1.Manager and is
     * never cleared, so later IdleSinceHintMonotonic lines keep triggering.
     */
    private boolean managerSeen;

    public LinuxSystemNotifier(FocusMonitor focusMonitor) {
        this.focusMonitor = focusMonitor;
        try {
            // uname failures are only logged, and systemInfo then stays null.
            systemInfo = runCommand(unameCommand);
        } catch (Exception ex) {
            logger.error("Exception while execution Linux OS command : {}", ex.getMessage());
        }
    }

    @Override
    public void run() {

        try {
            // dbus-monitor prints system bus messages as they arrive, so this output stays open
            // for as long as the process runs.
            String[] command = {"/bin/sh", "-c", "/usr/bin/dbus-monitor --system"};
            Process p;
            p = Runtime.getRuntime().exec(command);
            monitorStream = p.getInputStream();
            String line;
            BufferedReader input = null;
            try {
                input = new BufferedReader(new InputStreamReader(monitorStream));
                // readLine blocks between messages. The loop ends when the stream reaches its end
                // or a read fails, for example after cleanup has closed it.
                while ((line = input.readLine()) != null) {
                    logger.info(this.isUbuntu() + "===============CAme in notifier   " + line);
                    if (this.isUbuntu() && line.contains("org.freedesktop.login1.Manager")) {
                        logger.info("===============Encountered Manager  " );
                        this.managerSeen = true;
                    }
                    // Any of these three substrings counts as a session change or unlock. Each
                    // matching line calls onLostFocus, so one event spread over several lines can
                    // call it more than once.
                    if ((line.indexOf("string \"ActiveSession\"") != -1)
                            || (line.indexOf("member=Unlock") != -1)
                            || (line.indexOf("ActiveSessionChanged") != -1) ){
                        logger.info("===============CAme in notifier   " + line);
                        focusMonitor.onLostFocus();
                    }
                    else if (this.managerSeen && line.contains("IdleSinceHintMonotonic")) {
                        logger.info("===============CAme in notifier for ubuntu sleep  " + line);
                        focusMonitor.onLostFocus();                        
                    }
                }
            } catch (IOException ex) {
                logger.error("IOException in run in LinuxSystemNotifier (loop) : {}", ex.getMessage());
            }
        } catch (IOException ex) {
            logger.error("IOException in run in LinuxSystemNotifier : {}", ex.getMessage());
        } catch (Exception ex) {
            logger.error("Exception in run in LinuxSystemNotifier : {}", ex.getMessage());
        }
    }

    /**
     * Once the stream is closed, later reads in run fail and end its loop through the inner catch.
     * It is safe to call before run has started. monitorStream is cleared only if close does not
     * throw.
     */
    public final void cleanup() {
        try {
            if (monitorStream != null) {
                monitorStream.close();
            }
            monitorStream = null;
        } catch (IOException ex) {
            logger.error("IOException in cleanup in LinuxSystemNotifier : {}", ex.getMessage());
        }
    }

    /**
     * Same contract as runCommand in the keyboard helper: when stderr is not blank, its text with
     * an "ERROR " prefix is returned instead of stdout, and exec failures escape unchecked.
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

    private String readErrorOutput(Process ps) {
        String error = readStream(ps.getErrorStream());
        if (error.trim().length() > 0) {
            return "ERROR " + error;
        } else {
            return "";
        }

    }

    /**
     * Reads byte by byte and widens each byte to a char; an IOException is logged and rethrown
     * unchecked.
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
            throw sneakyThrow(new Exception("Exception :" + x.getMessage()));
        }
        return sb.toString();
    }

    private boolean isUbuntu() {
        // Called for every monitored line, so the stored uname text is lowercased again on each
        // call.
        if (systemInfo.toLowerCase().indexOf("ubuntu") != -1) {
            return true;
        } else {
            return false;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
