/*
 * Bridge action that reads a customer value and an optional clear flag from argument slots 0 and
 * 1. It reloads the application context when the flag is set, passes the value to setMessage, and
 * returns an AgentResult built with no arguments.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectCustomerFunction extends BridgeAction {
    
    private static final Logger LOG = LoggerFactory.getLogger(SelectCustomerFunction.class);
    
    private String customerValue;
    private boolean clearSaved = false;

    public SelectCustomerFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        LOG.info("Select customer called with value " + this.customerValue);
        if (this.clearSaved) {
            LOG.info("Clearing saved customer value");
            AppContext.getInstance().reload();
        }
        AppContext.getInstance().setMessage(this.customerValue);
        return new AgentResult();
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // If slot 0 is missing, the value stays null. If slot 1 is missing, the flag stays false.
        this.customerValue = (String) argObj.property("0").orElse(null);
        this.clearSaved = (Boolean) argObj.property("1").orElse(Boolean.FALSE);
    }
}
