/*
 * Reports the name returned by AppContext.getNativeInfo as the foreground process, wrapped in a
 * JSON object with a success field; the message reads no arguments.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

/**
 * Process whose main window is in foreground.
 *
 */
public class ForegroundProcessHandler extends BridgeAction
{
    static
    {
        LoggerFactory.getLogger(ForegroundProcessHandler.class);
    }

    public ForegroundProcessHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    @Override
    public final AgentResult buildResult()
    {
        String json;
        try
        {
            String name = com.melvivik.testnav.AppContext.getInstance().getNativeInfo();
            json = "{\"success\":\"yes\",\"processName\":\"" + name + "\"}";

        } catch (RuntimeException e)
        {
            e.printStackTrace();
            // On a RuntimeException the payload says "no", but the flag passed to AgentResult
            // stays true, so the page has to read the payload to see the failure.
            return new AgentResult(true, callbackId, "{\"success\":\"no\" }");
        }
        return new AgentResult(true, callbackId, json);
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no bindings for this message
    }
}
