/*
 * Forwards a page request to the server. readArgs stores a URL and a body from the arguments, and
 * buildResult passes them with the callbackId to fetchFromServer. handleResponse sends on whatever
 * result comes back.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

/**
 * Send a request to the server.
 *
 */
public class ServerGetHandler extends ResponseBridgeAction
{
    private String      requestUrl;
    private String      requestBody;

    static
    {
        LoggerFactory.getLogger(ServerGetHandler.class);
    }

    public ServerGetHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    @Override
    public final AgentResult buildResult()
    {
        return AppContext.getInstance().getServer().fetchFromServer(requestUrl, requestBody, callbackId);
    }

    @Override
    public final void handleResponse(final AgentResult result)
    {
        sendResult(result);
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // Both arguments are required: Optional.get throws NoSuchElementException if either one is
        // absent.
        requestUrl = (String) params.property("3").get();
        requestBody = (String) params.property("4").get();
    }

}
