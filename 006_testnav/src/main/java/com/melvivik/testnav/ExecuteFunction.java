/*
 * Bridge action that passes one string argument from JavaScript, with the callback id, to the
 * server's setWhitelist and then runs the startup tasks.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteFunction extends BridgeAction {

    private static final Logger LOG = LoggerFactory.getLogger(ExecuteFunction.class);

    private String dataKey;

    public ExecuteFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        // The server result is captured first, so startup tasks run only after setWhitelist
        // returns, and that same result is handed back unchanged.
        AgentResult result = AppContext.getInstance().getServer().setWhitelist(this.dataKey, this.callbackId);
        AppContext.getInstance().runStartupTasks();
        return result;
    }

    @Override
    public final void readArgs(final JsObject argObj) {
        // '3' is the standard first argument
        this.dataKey = (String) argObj.property("3").get();
    }
}
