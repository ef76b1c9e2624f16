/*
 * Handles a browser callback by calling enableKiosk on the shared AppContext and always answering
 * success; it reads no arguments.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that resets the browser zoom
 */
public class AcknowledgeCommand extends JsCallbackTask {
    private static final Logger log = LoggerFactory.getLogger(AcknowledgeCommand.class);
    
    public AcknowledgeCommand(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResponse() {
        // No argument is parsed, so callbackId keeps whatever value it already has, and the reply
        // is always true with success set to the string true.
        final AppContext controller = AppContext.getInstance();
        controller.enableKiosk();
        return new AgentResult(true, callbackId, "{\"success\":\"true\"}");
            
    }

    /**
     * Reads nothing from the arguments array.
     */
    @Override
    public final void parseArguments(final JSArray arguments) {
    }
}
