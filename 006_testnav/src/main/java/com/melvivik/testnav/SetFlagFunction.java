/*
 * Bridge action that reads an optional Boolean from slot 3. When the value is present, it passes
 * it to setMacAssessmentMode and replies with success. Without it, nothing is changed and a
 * failure reply names the missing parameter.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetFlagFunction extends BridgeAction {
    private static final Logger LOG = LoggerFactory.getLogger(SetFlagFunction.class);

    private Boolean flag;

    public SetFlagFunction(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult result;
        if (this.flag != null) {
            AppContext.getInstance().setMacAssessmentMode(this.flag.booleanValue());
            result = new AgentResult(true, this.callbackId, "{\"success\":\"yes\"}");
        } else {
            result = new AgentResult(false, this.callbackId, "{\"success\":\"no\",\"msg\":\"Missing boolean parameter\"}");
        }
        return result;
    }

    @Override
    public final void readArgs(final JsObject argObj) {
        // '3' is the standard first argument
        Optional<Object> tmpFlag = argObj.property("3");
        // Only a present value is assigned, so the field stays null and buildResult takes the
        // failure branch; a non-Boolean value throws ClassCastException here.
        if (tmpFlag.isPresent()) {
            this.flag = (Boolean) tmpFlag.get();
        }
    }
}
