/*
 * Clears the server's white list when the page asks and replies with a fixed success message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetStateCommand extends BrowserFunction
{
    private static final Logger logger = LoggerFactory.getLogger(ResetStateCommand.class);

    public ResetStateCommand(Browser browser, ExecutorService executor)
    {
        super(browser, executor);
    }

    @Override
    public final AgentResult buildResult()
    {
        // No result from clearWhitelist is checked; a thrown exception goes to
        // BrowserFunction.run, which logs it and sends no reply.
        AppContext.getInstance().getServer().clearWhitelist();

        return new AgentResult(true, requestId, "{\"success\":\"true\"}");
    }

    @Override
    public final void readParams(JsObject jsObject)
    {
    }
}
