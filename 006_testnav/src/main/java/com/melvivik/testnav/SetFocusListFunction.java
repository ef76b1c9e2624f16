/*
 * Bridge action that takes an optional comma-separated string from slot 3, splits it and passes
 * the pieces to setLaunchArgs. It replies with success unless that call throws AppFailure.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetFocusListFunction extends BridgeAction {
    private static final Logger LOG = LoggerFactory.getLogger(SetFocusListFunction.class);

    private String focusList;

    public SetFocusListFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        // Success is the default reply, replaced only when setLaunchArgs fails.
        AgentResult result = new AgentResult(true, this.callbackId, "{\"success\":\"true\"}");
        // With no argument, the success reply is returned without calling setLaunchArgs. Splitting
        // keeps spaces, so "a, b" gives "a" and " b", and trailing empty pieces are dropped.
        if (this.focusList != null) {
            String[] elements = this.focusList.split(",");            
            try {
                AppContext.getInstance().setLaunchArgs(elements);
            } catch (AppFailure ex) {
                // Launch-argument failure is reported with the same payload shape, with success
                // set to false.
                result = new AgentResult(false, this.callbackId, "{\"success\":\"false\"}");
            }
        }
        return result;
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // '3' is the standard first argument
        this.focusList = (String) argObj.property("3").orElse(null);
    }

}
