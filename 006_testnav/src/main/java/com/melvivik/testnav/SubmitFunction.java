/*
 * Response bridge action that reads a login name, password and customer name from slots 3 to 5. It
 * passes them with the callback id to the server's saveResponseFile and returns that result
 * unchanged.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitFunction extends ResponseBridgeAction {
    private static final Logger LOG = LoggerFactory.getLogger(SubmitFunction.class);
    
    private String loginName;
    private String password;
    private String customerName;

    public SubmitFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult result = AppContext.getInstance().getServer().saveResponseFile(
                this.loginName, this.password, this.customerName, this.callbackId);
        return result;
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // '3' is the standard first argument
        this.loginName = (String) argObj.property("3").get();
        this.password = (String) argObj.property("4").get();
        // All three slots are required here, and get() throws NoSuchElementException when any is
        // absent, including the customer name.
        this.customerName = (String) argObj.property("5").get();
    }

}
