package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class LocalUrlHandler extends BridgeHandler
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
    public final com.melvivik.testnav.AgentResult execute()
    {
        return new com.melvivik.testnav.AgentResult(true, callbackId, AppContext.getInstance().getUrls());
    }

    @Override
    public final String handle(final JsObject params)
    {
        return super.handle(params);
    }

    @Override
    public final void bindArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no parameters for this message
    }
}
