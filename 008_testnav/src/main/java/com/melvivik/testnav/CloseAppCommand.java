/*
 * Shuts the application down when the page asks, but only once AppContext reports it is fully
 * loaded; otherwise it logs that closing is not enabled and replies with success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseAppCommand extends BrowserFunction
{
    private static final Logger logger = LoggerFactory.getLogger(CloseAppCommand.class);

    public CloseAppCommand(Browser browser, ExecutorService executor)
    {
        super(browser, executor);
    }

    @Override
    public final AgentResult buildResult()
    {
        logger.info("CloseApp called");
        if (AppContext.getInstance().isFullyLoaded())
        {
            // Clears the cache, stops the servers, shuts the server down and closes the window, in
            // that order, before the process exits.
            AppContext.getInstance().clearCache();
            AppContext.getInstance().getServer().getEnvironment().stopServers();
            AppContext.getInstance().getServer().shutdown();
            AppContext.getInstance().closeWindow();
            // System.exit does not return, so on this path no reply is built and no JavaScript
            // callback runs.
            System.exit(0);
        }
        logger.info("Closing the app via JS is not enabled");
        return new AgentResult(true, requestId, "{\"success\":\"yes\"}");
    }

    @Override
    public final void readParams(JsObject jsObject)
    {

    }

}
