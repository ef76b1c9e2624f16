/*
 * Returns AppContext.getUrls() to the page as the payload, always marked as success; the message
 * reads no arguments.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class LocalUrlHandler extends BridgeAction
{
    static
    {
        LoggerFactory.getLogger(LocalUrlHandler.class);
    }

    public LocalUrlHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    @Override
    public final com.melvivik.testnav.AgentResult buildResult()
    {
        // Whatever string getUrls yields goes out unchanged; this handler adds no JSON wrapping of
        // its own.
        return new com.melvivik.testnav.AgentResult(true, callbackId, AppContext.getInstance().getUrls());
    }

    @Override
    public final String invoke(final JsObject params)
    {
        return super.invoke(params);
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no parameters for this message
    }
}
