/*
 * An action whose reply does not come from buildResult: run registers the action with the
 * MessageRouter under its callbackId, and the reply later arrives in handleResponse, which sends
 * it to the page.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;

import java.util.concurrent.ExecutorService;

public abstract class ResponseBridgeAction extends BridgeAction implements MessageHandler {

    public ResponseBridgeAction(Browser browser, ExecutorService executor) {
        super(browser, executor);
    }

    @Override
    public abstract AgentResult buildResult();

    @Override
    public void handleResponse(AgentResult result) {
        sendResult(result);
    }

    @Override
    public void run() {
        ((MessageRouter) AppContext.getInstance().getServer().getListener()).registerHandler(this, this.callbackId);
        // The returned result is ignored; only the response delivered through handleResponse
        // reaches the page.
        this.buildResult();
    }
}
