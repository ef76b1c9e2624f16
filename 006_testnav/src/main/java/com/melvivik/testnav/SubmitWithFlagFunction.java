/*
 * Response bridge action that reads a user name, password and an optional remember flag string
 * from slots 3 to 5. It passes them with the callback id to the server's setProxy and returns that
 * result unchanged.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitWithFlagFunction extends ResponseBridgeAction {
    private static final Logger LOG = LoggerFactory.getLogger(SubmitWithFlagFunction.class);
    
    private String userName;
    private String password;
    /**
     * The flag is kept as a string. readArgs writes "false" when slot 5 is missing, so this
     * initializer only matters before readArgs runs.
     */
    private String rememberFlag = "false";

    public SubmitWithFlagFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult result = AppContext.getInstance().getServer().setProxy(
                this.userName, this.password, this.rememberFlag, this.callbackId);
        return result;
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // '3' is the standard first argument
        this.userName = (String) argObj.property("3").get();
        this.password = (String) argObj.property("4").get();
        this.rememberFlag = (String) argObj.property("5").orElse("false");
    }

}
