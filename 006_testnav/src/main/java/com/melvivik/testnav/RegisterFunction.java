/*
 * Bridge action that takes one string argument and installs a new SrfStore built from it, with
 * true as the second argument, as the primary store of the server's response files. It then
 * replies with a success payload.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes one argument, which is the key for the primary key/value store
 */
public class RegisterFunction extends BridgeAction {

    private static final Logger LOG = LoggerFactory.getLogger(RegisterFunction.class);

    private String itemKey;

    public RegisterFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult result;
        
        // Success is reported unconditionally once setPrimaryStore returns, because no result from
        // the store is inspected.
        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(new SrfStore(this.itemKey, true));
        result = new AgentResult(true, this.callbackId, "{\"success\":\"yes\"}");
        return result;
    }

    @Override
    public final void readArgs(final JsObject argObj) {
        // '3' is the standard first argument
        this.itemKey = (String) argObj.property("3").get();
    }
}
