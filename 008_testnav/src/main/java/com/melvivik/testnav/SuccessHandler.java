/*
 * Answers every call with a fixed {"success":"yes"} reply and takes no parameters.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuccessHandler extends BrowserFunction {

    private static final Logger LOG = LoggerFactory.getLogger(SuccessHandler.class);

    public SuccessHandler(Browser browser, ExecutorService executorService) {
        super(browser, executorService);
    }

    @Override
    public final void readParams(JsObject jsParams) {
        // No input parameters
    }

    @Override
    public final AgentResult buildResult() {
        // Request id -1 is used instead of the inherited requestId, so the reply is identical for
        // every request.
        return new AgentResult(true, -1, "{\"success\":\"yes\"}");
    }

    @Override
    public final String invoke(JsObject object) {
        // Only delegates to BrowserFunction.invoke.
        return super.invoke(object);
    }
}
