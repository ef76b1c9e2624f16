/*
 * Response bridge action that reads a user name, password and optional customer id from slots 3 to
 * 5. It passes them with the callback id to the server's postToServer and returns that result
 * unchanged.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitCredentialsFunction extends ResponseBridgeAction {
    private static final Logger LOG = LoggerFactory.getLogger(SubmitCredentialsFunction.class);
    
    private String userName;
    private String password;
    private String customerId;

    public SubmitCredentialsFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult result = AppContext.getInstance().getServer().postToServer(
                this.userName, this.password, this.callbackId, this.customerId);
        return result;
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // '3' is the standard first argument
        this.userName = (String) argObj.property("3").get();
        this.password = (String) argObj.property("4").get();
        // Slots 3 and 4 are required, and get() throws when either is absent, while a missing slot
        // 5 gives a null customer id.
        this.customerId = (String) argObj.property("5").orElse(null);
    }

}
