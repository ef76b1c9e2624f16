package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class ExitAppHandler extends BridgeHandler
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
    public final AgentResult execute()
    {
        // Reset the Repository Source
        AppContext.getInstance().getServer().getRepository().setPrimaryStore(null);
        AppContext.getInstance().getServer().getRepository().setAltStore(null);

        // Reset existing session
        AppContext.getInstance().getServer().clearSession();
        // Clear shared map data
        RuntimeEnvironment.getInstance().resetSharedMap();
        // Clear SRF values
        JsBridge.clearSrfInfo();
        try
        {
            AppContext.getInstance().releaseSecurity();
        } catch (com.melvivik.testnav.AppFailure e)
        {
            e.printStackTrace();
        }

        return new com.melvivik.testnav.AgentResult(true, callbackId, "{\"success\",\"yes\"}");
    }

    @Override
    public final void bindArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no parameters for this message
    }
}
