/*
 * Reads the Linux OS description file and returns its text to the page; on other systems the
 * payload is empty and marked as success. Any error, of any Throwable type, becomes a failed
 * result that carries the error message. The file stream is closed in every case.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsDetailsHandler extends BridgeAction
{
    private static final Logger logger = LoggerFactory.getLogger(OsDetailsHandler.class);

    public OsDetailsHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    /**
     * Returns the contents of /etc/os-release on Linux, an empty string elsewhere.
     */
    @Override
    public final AgentResult buildResult()
    {
        AgentResult agentResult;
        FileInputStream fin = null;
        try
        {
            String osDetails = "";
            if (RuntimeEnvironment.isLinux())
            {
                //this will work only for LINUX OS.
                fin = new FileInputStream(new File("/etc/os-release")); 
                // Copies the file in 4096-byte chunks until read returns -1, so a file of any size
                // is read whole.
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // read all bytes from the file
                int len;
                while ((len = fin.read(buffer)) != -1)
                {
                    os.write(buffer, 0, len);
                }

                // The text is decoded as UTF-8 only after all bytes are collected, so a multi-byte
                // character split across two chunks stays intact.
                osDetails = new String(os.toByteArray(), "UTF-8");
                logger.info("OS Details: " + osDetails);
            }
            // on other systems, info is not generated
            agentResult = new AgentResult(true, callbackId, osDetails);
        } catch (Throwable ex)
        {
            logger.error("Error in GetOSInfo : {}", ex.getMessage());
            // This payload is plain text, not JSON.
            agentResult = new AgentResult(false, callbackId, "Error in GetOSInfo() : " + ex.getMessage());
        } finally
        {
            try
            {
                // fin is still null off Linux or when opening the file failed, and then there is
                // nothing to close.
                if (fin != null)
                {
                    fin.close();
                }
            } catch (IOException ex)
            {
                //ignore
            }
        }
        return agentResult;
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no parameters for this message
    }
}
