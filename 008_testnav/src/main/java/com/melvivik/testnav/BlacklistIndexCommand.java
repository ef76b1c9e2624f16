/*
 * Answers a page request with the value of AppContext.getProcessId, reported as blacklistIndex in
 * a JSON success message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlacklistIndexCommand extends BrowserFunction
{
    private static final Logger logger = LoggerFactory.getLogger(BlacklistIndexCommand.class);

    public BlacklistIndexCommand(Browser browser, ExecutorService executor)
    {
        super(browser, executor);
    }

    @Override
    public final AgentResult buildResult()
    {
        int blacklistIndex = -1;

        try
        {
            blacklistIndex = AppContext.getInstance().getProcessId();
        }

        catch (AppFailure e)
        {
            // Keep the default index
        }

        return new AgentResult(true, requestId, "{\"success\":\"true\",\"blacklistIndex\":" + blacklistIndex + "}");
    }

    /**
     * Needs no parameters beyond the request id and callbacks the base class reads.
     */
    @Override
    public final void readParams(JsObject jsObject)
    {

    }
}
