package com.melvivik.testnav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that listens to the system D-Bus and notifies the FocusMonitor on session changes.
 */
public class LinuxSystemNotifier extends Thread
{
	private FocusMonitor sessionLocker;
	private static final Logger logger = LoggerFactory.getLogger(LinuxSystemNotifier.class);
        private static String unameCommand = "uname -a";
        
        private InputStream monitorStream;
        private String unameOutput;
        private boolean managerSeen;
	/**
	 * Constructor.
	 * @param sessionLocker FocusMonitor instance that must be notified when session is
	 *        locked or unlocked
	 */
	public LinuxSystemNotifier(FocusMonitor sessionLocker)
	{
		this.sessionLocker = sessionLocker;        
                try {
                    unameOutput = runCommand(unameCommand);
                } catch (Exception ex) {
                    logger.error("Exception while execution Linux OS command : {}", ex.getMessage());                    
                }
	}
	
	/**
	 * Main logic of the thread. Waits on the stream and notifies the monitor when necessary
	 */
	@Override
	public void run()
	{
            try {
                // dbus-monitor runs until its stream is closed, so this loop lasts the life of the
                // thread.
                Process monitorProcess = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "dbus-monitor --system"});                
                monitorStream = monitorProcess.getInputStream();
                                
                try {
                    BufferedReader reader=new BufferedReader(new InputStreamReader(monitorStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        
                        
                        logger.info(this.isUbuntu()+ "===============CAme in notifier   "+line);
                        
                        // Seeing a login1 Manager line switches on the idle check below, which is
                        // used only on Ubuntu.
                        if(isUbuntu() && line.contains("org.freedesktop.login1.Manager")){
                            logger.info("===============Encountered Manager  ");
                            managerSeen = true;
                        }
                        
                        
                        // Any of these session lock or switch signals makes the focus monitor act.
                        if ((line.indexOf("string \"ActiveSession\"") != -1) || (line.indexOf("member=Unlock") != -1) || (line.indexOf("ActiveSessionChanged") != -1)) {
                            logger.info("===============CAme in notifier   " + line);
                            sessionLocker.onLostFocus();
                        } else if (managerSeen && line.contains("IdleSinceHintMonotonic")) {
                            logger.info("===============CAme in notifier for ubuntu sleep  " + line);
                            sessionLocker.onLostFocus();
                        }
                    }
                } catch (IOException ex) {
                    logger.error("IOException in run in LinuxSystemNotifier (loop) : {}", ex.getMessage());
                } 
                
            } catch (java.io.IOException ex) {
                logger.error("IOException in run in LinuxSystemNotifier : {}", ex.getMessage());
            } catch (Exception ex) {
                logger.error("Exception in run in LinuxSystemNotifier : {}", ex.getMessage());
            }
        }
		
	/**
	 * Stops the monitor when needed
	 */
	public final void stopMonitor()
	{
		try {
			if (monitorStream != null) {
                            // Closing the stream ends readLine in run and so the thread; the
                            // dbus-monitor process itself is not killed here.
                            monitorStream.close();
			}
			monitorStream = null;
		} 
                catch (IOException ex) {
                    logger.error("IOException in cleanup in LinuxSystemNotifier : {}", ex.getMessage());
                }
	}
        
        
        private String runCommand(String command) throws Exception {
        String responseString = "";
        Process process;
        logger.info("Command " + command);
        process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command});
        String errorMessage = readStream(process.getErrorStream());
        if (errorMessage.trim().length() > 0) {
            responseString = "ERROR " + errorMessage;
            logger.info("ERROR  " + responseString);
        } else {
            responseString = readStream(process.getInputStream());
            logger.info("SUCCESS " + responseString);
        }
        return responseString;
    }

    /**
     * Reads the output stream returned from the execution of a system command.
     * @param is input stream returned as result by {@code java.lang.Runtime.exec} 
     * @return returns string representation of the an input stream parameter
     * @throws Exception if an I/O error occurs
     */
    private static String readStream(InputStream is) throws Exception{

        StringBuffer sb = new StringBuffer();
        try {
            String current;
            int value;
            while ((value = is.read()) != -1) {
                current = String.valueOf((char) value);
                sb.append(current);
            }
        } catch (IOException ex) {
            logger.error("IOException in getOutputFromInputStream in LinuxKeyboardWrapper : {}", ex.getMessage());
            // Wrapping the error as a checked Exception leads to the constructor's catch, leaving
            // unameOutput null.
            throw new Exception("Exception :" + ex.getMessage());
        }
        return sb.toString();
    }
    
     /**
     * Determines whether the current machine is running Ubuntu
     * @return {@code true} if running Ubuntu, {@code false} otherwise
     */
    private boolean isUbuntu() {
        // This throws a NullPointerException if uname failed; inside run it is logged by the
        // general Exception catch and the thread stops.
        if (unameOutput.toLowerCase().indexOf("ubuntu") != -1) {
            return true;
        } else {
            return false;
        }
    }
}
