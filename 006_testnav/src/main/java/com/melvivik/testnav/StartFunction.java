/*
 * Bridge action with no arguments that enables kiosk mode through the application context and then
 * replies with a success payload.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartFunction extends BridgeAction {
    private static final Logger LOG = LoggerFactory.getLogger(StartFunction.class);

    public StartFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult result;
        
        // Any exception from enableKiosk propagates, so the success reply is built only after it
        // returns normally.
        AppContext.getInstance().enableKiosk();
        
        // The payload is a JSON object reporting success.
        result = new AgentResult(true, this.callbackId, "{\"success\":\"true\"}");
        
        return result;
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // No arguments
    }
}
