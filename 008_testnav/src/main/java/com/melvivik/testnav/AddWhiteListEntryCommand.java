/*
 * Adds a hostname to the server's white list on request from the page and answers with a small
 * JSON success or failure body. The base class's invoke fills the request id and callbacks from
 * properties 0 to 2, calls readParams to take the hostname from property 3, then runs buildResult
 * and hands its response to sendResult.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddWhiteListEntryCommand extends BrowserFunction
{
    private static final Logger logger = LoggerFactory.getLogger(AddWhiteListEntryCommand.class);

    private String hostname;

    public AddWhiteListEntryCommand(Browser browser, ExecutorService executor)
    {
        super(browser, executor);
    }

    @Override
    public final AgentResult buildResult()
    {
        AgentResult response = AppContext.getInstance().getServer().addWhiteList(hostname, Integer.valueOf(requestId));

        if (response.isResult())
        {
            response.setMessage("{\"success\":\"yes\"}");

            if (RuntimeEnvironment.isResolveHostnames())
            {
                try
                {
                    // Blocks this executor thread for up to 60 seconds; a timeout, interruption or
                    // failed resolution all reach the catch and turn an already successful add
                    // into a failure, so the failure callback runs instead.
                    AppContext.getInstance().startHostnameResolution().get(60, TimeUnit.SECONDS);
                }

                catch (Exception e)
                {
                    logger.error("msg=\"An error occurred while resolving hostnames for added white list entries.\"", e);
                    response.setResult(false);
                    response.setMessage("{\"success\":\"no\"}");
                }
            }
        }
        else
        {
            response.setMessage("{\"success\":\"no\"}");
        }

        return response;
    }

    @Override
    public final void readParams(JsObject jsObject)
    {
        hostname = (String)jsObject.property("3").get();
    }
}
