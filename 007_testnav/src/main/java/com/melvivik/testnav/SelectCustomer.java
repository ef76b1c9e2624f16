/*
 * Receives a customer value from the page and passes it on through setMessage, optionally
 * reloading the app context first.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectCustomer extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(SelectCustomer.class);
    private String customerValue;
    private boolean clearSaved = false;

    public SelectCustomer(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        logger.info("Select customer called with value " + customerValue);
        // The reload runs before the value is set, and getInstance is called again afterwards so
        // the message goes to the reloaded context.
        if(clearSaved) {
            logger.info("Clearing saved customer value");
            AppContext.getInstance().reload();
        }

        AppContext bc = AppContext.getInstance();
        bc.setMessage(customerValue);
        
        // Replies with a no-argument AgentResult, not one carrying the request id as the other
        // handlers do.
        return new AgentResult();
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // Properties "0" and "1" match the array the bridge wrapper script builds. Absent values
        // default to null and false.
        this.customerValue = (String)paramObj.property("0").orElse(null);
        this.clearSaved = (Boolean)paramObj.property("1").orElse(false);
    }

}
