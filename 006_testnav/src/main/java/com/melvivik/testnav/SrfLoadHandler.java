/*
 * Loads a response file and, if the first attempt fails, retries once from backup locations.
 * buildResult loads from the path the page gave. handleResponse checks the outcome; on failure it
 * replaces the server's primary and alternate stores with stores opened from backup paths in the
 * shared map, then loads the backup file name. The restored flag and the saved stores carry state
 * from that failing call to the next handleResponse, which puts the original stores back. reset
 * clears this state for the next session.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

/**
 * Load SRF based on SRF path, name and password, falling back to the backup locations.
 *
 */
public class SrfLoadHandler extends ResponseBridgeAction
{
    private String      srfPath;
    private String      name;
    private String      password;
    /**
     * Once this is true, the next handleResponse puts the saved stores back and sends the result
     * without checking it; only reset sets the flag back to false.
     */
    private boolean     restored = false;
    private SrfStore    primaryBackup;
    private SrfStore    altBackup;

    static
    {
        LoggerFactory.getLogger(SrfLoadHandler.class);
    }

    public SrfLoadHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    @Override
    public final void handleResponse(final AgentResult result)
    {
        if (this.restored)
        {
            // Restore the real Repository Source
            AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(this.primaryBackup);
            AppContext.getInstance().getServer().getResponseFiles().setAltStore(this.altBackup);

            // Done
            sendResult(result);
        } else
        {

            // A success on the first attempt is sent straight away, and a failure with neither
            // backup path set is sent as it is.
            if (!result.isResult())
            {
                String primaryPath = (String) RuntimeEnvironment.getInstance().getSharedMap().get("primarySrfBackupPath");
                String altPath = (String) RuntimeEnvironment.getInstance().getSharedMap().get("altSrfBackupPath");
                if (primaryPath == null && altPath == null) //restore not required
                {
                    sendResult(result);
                    return;
                }

                // Backup the real Repository Source
                this.primaryBackup = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore();
                this.altBackup = AppContext.getInstance().getServer().getResponseFiles().getAltStore();

                // Patch the Repository Source
                try
                {
                    // Only the paths that are set get swapped in. If opening the primary location
                    // throws, the alternate store also stays as it was, and the retry still runs.
                    if(primaryPath != null)
                    {
                        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(openSource(primaryPath));
                    }
                    if(altPath != null)
                    {
                        AppContext.getInstance().getServer().getResponseFiles().setAltStore(openSource(altPath));
                    }
                } catch (ErrorCodeException ex)
                {
                    ex.printStackTrace();
                }

                // Retry the request
                AppContext
                        .getInstance()
                        .getServer()
                        .loadResponseFile((String) RuntimeEnvironment.getInstance().getSharedMap().get("backupFilename"), this.name, this.password, callbackId);

                this.restored = true;
            } else
            {
                // Success
                sendResult(result);
            }
        }
    }

    @Override
    public final AgentResult buildResult()
    {
        AgentResult result = AppContext.getInstance().getServer().loadResponseFile(this.srfPath, this.name, this.password, callbackId);
        return result;
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        this.srfPath = (String) params.property("3").get();
        this.name = (String) params.property("4").get();

        // The password is optional; without it, null is passed to the load.
        if (params.hasProperty("5"))
        {
            this.password = (String) params.property("5").get();
        } else
        {
            this.password = null;
        }
    }

    /**
     * Locations that start with "sftp:" (case-sensitive) must parse, or code 1003 is thrown with
     * the parser's message; any other location is opened as a local store with no check here.
     */
    private SrfStore openSource(final String location) throws ErrorCodeException
    {
        if (isSftp(location))
        {
            SftpStore store = new SftpStore(location);
            SftpStore.LocationResult result = store.parseLocation();
            if (result.success)
            {
                return store;
            } else
            {
                throw new ErrorCodeException("1003", result.errorMessage);
            }
        } else
        {
            return new SrfStore(location, true);
        }
    }

    private static boolean isSftp(final String location)
    {
        if (location.startsWith("sftp:"))
        {
            return true;
        }

        return false;
    }
    
    public final void reset()
    {
        // srfPath and name are left as they are, because readArgs sets them again for every load.
        this.restored = false;
        this.primaryBackup = null;
        this.altBackup = null;
        this.password = null;
    }
}
