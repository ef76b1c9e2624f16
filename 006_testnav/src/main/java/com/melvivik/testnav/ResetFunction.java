package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetFunction extends BridgeAction {
    private static final Logger LOG = LoggerFactory.getLogger(ResetFunction.class);

    public ResetFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        // The session is cleared before the SRF info, and success is always reported.
        AgentResult result;
        // Clear out any active session
        AppContext.getInstance().getServer().resetSession();
        // Clear out SRF info
        JsBridge.clearSrfInfo();
        
        // This payload is a JSON object reporting success.
        result = new AgentResult(true, this.callbackId, "{\"success\":\"yes\"}");
        
        return result;
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // No arguments needed for this method
    }
}
