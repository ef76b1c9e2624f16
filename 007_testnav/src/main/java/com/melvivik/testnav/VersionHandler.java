/*
 * Reports a fixed bridge version to the browser as {"version":17}; no parameters are read, and the
 * number is written as a JSON integer.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionHandler extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(VersionHandler.class);

    public VersionHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final AgentResult buildResult() {
        StringBuilder result = new StringBuilder();
        result.append("{\"version\":");
        // The version is a constant here, so changing what the page sees means editing this value.
        result.append(17);
        result.append("}");
        return new AgentResult(true, requestId, result.toString());
    }

    @Override
    public final String invoke(JsObject input) {
        return super.invoke(input);
    }

    @Override
    public final void readParams(JsObject input) {
    }
}
