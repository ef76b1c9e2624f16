package com.melvivik.testnav;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that reads system D-Bus traffic and tells the FocusListener about session changes such as
 * unlock or sleep.
 */
public class LinuxSystemNotifier extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(LinuxSystemNotifier.class.getName());
    private InputStream monitorStream;
    private FocusMonitor sessionListener;
    private boolean managerSeen;
    private String osName;

    public LinuxSystemNotifier(FocusMonitor el) {
        this.sessionListener=el;
        try {
            // The uname output is kept only to tell Ubuntu systems apart in run.
            String command = unameCommand;
            if (AppContext.getInstance().isDebugMode()) {
                logger.debug("Command " + command);
            }

            CommandResult r = new Bootstrap().execute("/bin/sh -c " + command);
            String res = r.getError().trim();

            if (res.length() > 0) {
                logger.info("ERROR  " + res);
            } else {
                res = r.getOutput().trim();
                if (AppContext.getInstance().isDebugMode()) {
                    logger.debug("SUCCESS " + res);
                }

            }
            // On stderr output, osName holds the error text; after an exception it stays null and
            // isUbuntu would throw.
            osName = res;


        }
        catch (Exception e) {
            logger.error("Exception while execution Linux OS command : {}", e.getMessage());


        }


    }
    private static String unameCommand = "/bin/uname -a";

    @Override
    public void run() {

        // execute returns only after dbus-monitor ends, so matches are processed in a batch
        // afterwards rather than live.
        String cmd = "/bin/sh -c /usr/bin/dbus-monitor --system";
        try {
            CommandResult r= new Bootstrap().execute(cmd);
            String res = r.getOutput();
            String[] array=res.split("\n");
            for(String text:array){
                logger.info(isUbuntu()+"===============CAme in notifier   "+text);
                if(isUbuntu() && text.contains("org.freedesktop.login1.Manager")){
                    logger.info("===============Encountered Manager  ");
                    // Once set, it stays true; it allows IdleSinceHintMonotonic lines to count as
                    // session changes on Ubuntu.
                    this.managerSeen=true;
                }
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
     * monitorStream is never assigned in this class, so this normally does nothing.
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
        if(osName.toLowerCase().indexOf("ubuntu")!=-1){
            return true;
        }
        return false;
    }

}
