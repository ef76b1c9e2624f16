package com.melvivik.testnav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that watches the Linux system D-Bus for session, unlock and idle signals and notifies the listener.
 */
public class LinuxSystemNotifier extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(LinuxSystemNotifier.class.getName());
    private static String unameCommand = "/bin/uname -a";
    private InputStream inputStream;
    private FocusMonitor listener;
    /** The operating system on which TestNav is running as read from 'uname -a' command. */
    private String osName;
    /** Flag to set if login manager interface has been found.  This is only done by TestNav if the OS is Ubuntu. */
    private boolean sawLoginManager;

    /**
     * LinuxSystemNotifier constructor.
     * @param listener The FocusMonitor listener
     */
    public LinuxSystemNotifier(final FocusMonitor listener)
    {
    		// The listener is stored before the uname call, so it is set even if that command
    		// fails.
    		this.listener= listener;
    	
        try
        {
            String command = unameCommand;

            	if (TestNavController.getInstance().isDebugMode())
            	{
                log.debug("Command " + command);
              }
          
            PageHelper ph = new PageHelper();

            CommandResult result = ph.runCommand(command);
            String stdErrLines = result.getStderr().trim();
            String outputLines;
            // Any stderr output replaces stdout as osName, so isUbuntu then checks the error text.
            if (stdErrLines.length() > 0)
            {
            	   log.info("ERROR  " + stdErrLines);
                outputLines = stdErrLines;
            }
            else
            {
                // IF THERE IS NO ERROR THEN GET OUTPUT MESSAGE
                outputLines = result.getStdout().trim();
                if (TestNavController.getInstance().isDebugMode())
                {
                   log.debug("SUCCESS " + outputLines);
                }
               }
            osName=outputLines;
        }
        catch (Exception ex)
        {
        	log.error("Exception while execution Linux OS command : {}", ex.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    //    Methods
    // ---------------------------------------------------------------------

    /**
     * Reads output from system process watching for signals we care about.
     */
    @Override
    public void run()
    {
    	
        try
        {
            	            	  // dbus-monitor keeps running, so readLine blocks until a new
            	            	  // system bus line arrives. The loop ends only when the stream
            	            	  // closes.
            	            	  Process process = new ProcessBuilder("/usr/bin/dbus-monitor", "--system").start();
            	            	  inputStream = process.getInputStream();
				  
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String tlines;
                
                while ((tlines = reader.readLine()) != null) {
                	   log.info(isUbuntu()+"===============CAme in notifier   "+tlines);
                	// sawLoginManager is never reset, so after one Manager line every later
                	// IdleSinceHintMonotonic line triggers onFocusLost.
                	if (isUbuntu() && tlines.contains("org.freedesktop.login1.Manager"))
                	{
                		  log.info("===============Encountered Manager  ");
                		sawLoginManager=true;
                	}

                    // A session has become active, an unlock has been issued, or the active session changed.
                    if ((tlines.indexOf("string \"ActiveSession\"") != -1) || (tlines.indexOf("member=Unlock") != -1) || (tlines.indexOf("ActiveSessionChanged") != -1) )
                    {
                    	   log.info("===============CAme in notifier   "+tlines);
                           listener.onFocusLost();
                    }	
                    else if (sawLoginManager && tlines.contains("IdleSinceHintMonotonic")) {
                    	
                    	log.info("===============CAme in notifier for ubuntu sleep  "+tlines);
                    	
                    	listener.onFocusLost();
                    	
                    	
                    }
                  }

        }
        catch (IOException e)
        {
            log.error("IOException in run in LinuxSystemNotifier : {}", e.getMessage());
        }
        catch (Exception e)
        {
            log.error("Exception in run in LinuxSystemNotifier : {}", e.getMessage());
        }
    }

    /**
     * Sets current input stream to null.
     */
    public final void cleanup()
    {
        // Only drops this field's reference; the reader that run created keeps reading the process
        // output.
        inputStream = null;
    }
    
    /**
     * Helper method to check if certain logic for handling Manager and Screen lock should be applied.  That logic is
     * only applicable for Ubuntu.  This method looks at the value read from the 'uname -a' executed in the constructor.
     *
     * @return True if OS is Ubuntu
     */
    private boolean isUbuntu()
    {
        // Case-insensitive substring match on the whole uname -a line, so "Ubuntu" anywhere in the
        // kernel version string matches.
        if (osName.toLowerCase().indexOf("ubuntu") != -1)
        {
            return true;
        }
        return false;
    }
}
