/*
 * Watches system D-Bus traffic on its own thread and tells a FocusMonitor when the login session
 * changes. At construction it runs uname -a once and keeps the output, or the error text, as
 * osName for the Ubuntu check. run starts dbus-monitor --system and reads its lines as they
 * arrive. A line naming ActiveSession, member=Unlock or ActiveSessionChanged calls onLostFocus. On
 * Ubuntu, once a login1 Manager line has been seen, IdleSinceHintMonotonic lines call onLostFocus
 * too. closeStream closes the stream that run reads.
 */
package com.melvivik.testnav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxSystemNotifier extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(LinuxSystemNotifier.class.getName());
    /**
     * Written by run and closed by closeStream from another thread.
     */
    private InputStream monitorStream;
    private FocusMonitor sessionListener;
    /**
     * Once set it stays true, so every later IdleSinceHintMonotonic line calls onLostFocus.
     */
    private boolean managerSeen;
    private String osName;

    public LinuxSystemNotifier(FocusMonitor el) {
        this.sessionListener=el;
        try {
            String command = unameCommand;
            if (AppContext.getInstance().isDebugMode()) {
                logger.debug("Command " + command);
            }

            // When uname writes to stderr, osName becomes that error text instead of the system
            // description.
            CommandResult r = new Bootstrap().execute(command);
            String res = r.getError().trim();

            if (res.length() > 0) {
                logger.info("ERROR  " + res);
            } else {
                res = r.getOutput().trim();
                if (AppContext.getInstance().isDebugMode()) {
                    logger.debug("SUCCESS " + res);
                }

            }
            osName = res;


        }
        catch (Exception e) {
            logger.error("Exception while execution Linux OS command : {}", e.getMessage());


        }


    }
    /**
     * Static initializers run before any constructor, so this is already set even though it is
     * declared after the constructor.
     */
    private static String unameCommand = "/bin/uname -a";

    @Override
    public void run() {

        // dbus-monitor does not end, so its lines are read as they come.
        String cmd = "/usr/bin/dbus-monitor --system";
        try {
            monitorStream = Runtime.getRuntime().exec(cmd).getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(monitorStream));
            String text;
            // Ends when readLine returns null at the end of the stream, or when reading throws.
            while ((text = reader.readLine()) != null) {
                logger.info(isUbuntu()+"===============CAme in notifier   "+text);
                if(isUbuntu() && text.contains("org.freedesktop.login1.Manager")){
                    logger.info("===============Encountered Manager  ");
                    this.managerSeen=true;
                }
                // A single line can call onLostFocus at most once, because the idle check is an
                // else branch.
                if(text.indexOf("string \"ActiveSession\"")!=-1 || text.indexOf("member=Unlock")!=-1
                        || text.indexOf("ActiveSessionChanged")!=-1
                )
                {
                    logger.info("===============CAme in notifier   "+text);
                    this.sessionListener.onLostFocus();
                }
                else if (managerSeen && text.contains("IdleSinceHintMonotonic")) {
                    logger.info("===============CAme in notifier for ubuntu sleep  " + text );
                    this.sessionListener.onLostFocus();
                }
            }
        } catch (IOException e) {
            logger.error("IOException in run in LinuxSystemNotifier : {}", e.getMessage());
        } catch (Exception e) {
            logger.error("Exception in run in LinuxSystemNotifier : {}", e.getMessage());
        }
    }

    /**
     * Closes the dbus-monitor output that run reads.
     */
    public final void closeStream() {
        try {
            if (monitorStream != null) {
                monitorStream.close();
            }
            monitorStream = null;
        } catch (IOException e) {
            logger.error("IOException in cleanup in LinuxSystemNotifier : {}", e.getMessage());
        }
    }

    private boolean isUbuntu() {
        // Case-insensitive substring match on the uname output.
        if(osName.toLowerCase().indexOf("ubuntu")!=-1){
            return true;
        }
        return false;
    }

}
