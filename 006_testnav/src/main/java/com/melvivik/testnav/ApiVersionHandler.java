/*
 * Answers the page's API version query with a fixed JSON payload and reads no arguments.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class ApiVersionHandler extends BridgeAction
{
    static
    {
        LoggerFactory.getLogger(ApiVersionHandler.class);
    }

    public ApiVersionHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    @Override
    public final com.melvivik.testnav.AgentResult buildResult()
    {
        int apiVersion;
        apiVersion = 15;
        // Produces {"version":15} under the request's callbackId; the number is placed in the
        // string without quotes, so the page reads it as a JSON number.
        return new com.melvivik.testnav.AgentResult(true, callbackId, "{\"version\":" + apiVersion + "}");
    }

    @Override
    public final String invoke(final JsObject params)
    {
        // Adds nothing to the inherited dispatch.
        return super.invoke(params);
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no parameters for this message
    }
}
