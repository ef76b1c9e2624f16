/*
 * Tears down session state when the page asks to exit. It clears both response-file stores, resets
 * the server session, empties the shared map, resets SrfLoadHandler through JsBridge.clearSrfInfo,
 * and then releases security.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class ExitAppHandler extends BridgeAction
{
    static
    {
        LoggerFactory.getLogger(ExitAppHandler.class);
    }

    public ExitAppHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    @Override
    public final AgentResult buildResult()
    {
        // Reset the Repository Source
        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(null);
        AppContext.getInstance().getServer().getResponseFiles().setAltStore(null);

        // Reset existing session
        AppContext.getInstance().getServer().resetSession();
        // Clear shared map data
        RuntimeEnvironment.getInstance().resetSharedMap();
        // Clear SRF values
        JsBridge.clearSrfInfo();
        // By this point the shared map no longer holds the backup paths and file name that
        // SrfLoadHandler reads after a failed load.
        try
        {
            AppContext.getInstance().releaseSecurity();
        } catch (com.melvivik.testnav.AppFailure e)
        {
            // A failure to release security is only printed, and the page still gets success
            // below.
            e.printStackTrace();
        }

        return new com.melvivik.testnav.AgentResult(true, callbackId, "{\"success\":\"yes\"}");
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no parameters for this message
    }
}
