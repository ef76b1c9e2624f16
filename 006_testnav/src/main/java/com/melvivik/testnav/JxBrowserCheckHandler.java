/*
 * Lets the page detect that it runs inside this browser: every call gets a fixed success reply,
 * and no arguments are read.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class JxBrowserCheckHandler extends BridgeAction
{
    static
    {
        LoggerFactory.getLogger(JxBrowserCheckHandler.class);
    }

    public JxBrowserCheckHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    /**
     * The callbackId taken from the request is ignored in this reply.
     */
    @Override
    public final AgentResult buildResult()
    {
        // Callback Id '-1' is used for this message
        return new AgentResult(true, -1, "{\"success\":\"yes\"}");
    }

    @Override
    public final String invoke(final JsObject params)
    {
        // Adds nothing to the inherited dispatch; the reply is built in buildResult.
        return super.invoke(params);
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no parameters for this message
    }
}
