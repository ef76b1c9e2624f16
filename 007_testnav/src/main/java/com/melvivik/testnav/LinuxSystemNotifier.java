/*
 * Watches the D-Bus system bus for session changes and reports them to a FocusListener. The
 * constructor runs uname -a once and stores its output, or an ERROR-prefixed text, as osName,
 * which decides whether Ubuntu-specific matching applies. run, executed on this thread, reads
 * dbus-monitor --system line by line and calls onSessionEvent for lines naming ActiveSession, an
 * Unlock member or ActiveSessionChanged, and, on Ubuntu, for IdleSinceHintMonotonic lines once a
 * login1 Manager line has appeared. close closes the stream that run reads from.
 */
package com.melvivik.testnav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxSystemNotifier extends Thread
{
    private FocusListener listener;
    /**
     * Set once a login1 Manager line is seen on Ubuntu and never reset, after which
     * IdleSinceHintMonotonic lines also trigger events.
     */
    private boolean managerSeen;
    /**
     * Stays null if the uname call throws; isUbuntu then throws inside run, the outer catch logs
     * it and monitoring ends.
     */
    private String osName;
    /**
     * Written by run and cleared by close, which may be called from another thread.
     */
    private InputStream notifierStream;

    private static final Logger log = LoggerFactory.getLogger(LinuxSystemNotifier.class.getName());
    private static String unameCommand = "/bin/uname -a";

    public LinuxSystemNotifier(FocusListener listener)
    {
        this.listener = listener;

        try
        {
            String command = unameCommand;
            String errorOutput;
            String retval;
            String cResponse;

            if (AppContext.getInstance().isDebugEnabled())
            {
                log.debug("Command " + command);
            }

            Process process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", command});
            errorOutput = readStream(process.getErrorStream());

            // Any standard-error text is stored with an ERROR prefix in place of the uname output,
            // and isUbuntu searches that text instead.
            if (errorOutput.trim().length() > 0)
            {
                cResponse = "ERROR " + errorOutput;
                retval = cResponse;
                log.info("ERROR  " + cResponse);
            }
            else
            {
                cResponse = readStream(process.getInputStream());
                retval = cResponse;
                if (AppContext.getInstance().isDebugEnabled())
                {
                    log.debug("SUCCESS " + cResponse);
                }
            }

            osName = retval;
        }
        catch (Exception e)
        {
            log.error("Exception while execution Linux OS command : {}", e.getMessage());
        }
    }

    public void run()
    {
        try
        {
            String command = "/usr/bin/dbus-monitor" + " " + "--system";
            Process process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", command});

            notifierStream = process.getInputStream();
            BufferedReader in = null;

            try
            {
                in = new BufferedReader(new InputStreamReader(notifierStream));
                String line;

                while ((line = in.readLine()) != null)
                {
                    // Every bus line is logged at info level, prefixed with the isUbuntu result.
                    log.info(isUbuntu() + "===============CAme in notifier   " + line);

                    // This check comes before the event checks, so a line that also matches one of
                    // them already counts as seen.
                    if (isUbuntu() && line.contains("org.freedesktop.login1.Manager"))
                    {
                        log.info("===============Encountered Manager  ");
                        managerSeen = true;
                    }

                    // The else below means an IdleSinceHintMonotonic line fires only when none of
                    // these three matched, so one line never produces two events.
                    if (line.indexOf("string \"ActiveSession\"") != -1
                        || line.indexOf("member=Unlock") != -1
                        || line.indexOf("ActiveSessionChanged") != -1)
                    {
                            log.info("===============CAme in notifier   " + line);
                            listener.onSessionEvent();
                    }

                    else if(managerSeen && line.contains("IdleSinceHintMonotonic"))
                    {
                        log.info("===============CAme in notifier for ubuntu sleep  " + line);
                        listener.onSessionEvent();
                    }
                }
            }
            catch (IOException e)
            {
                log.error("IOException in run in LinuxSystemNotifier (loop) : {}", e.getMessage());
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

    /*
     * Clears the notifier in stream.
     */
    public final void close()
    {
        try
        {
            if (notifierStream != null)
            {
                notifierStream.close();
            }

            notifierStream = null;
        }
        catch (IOException e)
        {
            log.error("IOException in cleanup in LinuxSystemNotifier : {}", e.getMessage());
        }
    }

    private boolean isUbuntu()
    {
        // Case-insensitive substring test on the whole stored uname line.
        if(osName.toLowerCase().indexOf("ubuntu") != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Unlike the wrappers' reader, a read error here is rethrown as a checked Exception, which the
     * constructor's catch logs; the text is not trimmed, so callers trim where needed.
     */
    private static String readStream(InputStream stream)
    {
        int i;
        StringBuffer buffer = new StringBuffer();

        try
        {
            while ((i = stream.read()) != -1)
            {
                buffer.append((char)i);
            }
        }
        catch (IOException e)
        {
           log.error("IOException in getOutputFromInputStream in LinuxKeyboardWrapper : {}", e.getMessage());
           throw sneakyThrow(new Exception("Exception :" + e.getMessage()));
        }

        return buffer.toString();
    }

    /*
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure turns the cast into a no-op, so the throwable propagates unchanged without a
        // throws clause.
        throw (T) thrown;
    }
}
