/*
 * Asks the application context whether the comma-separated values sent by the page indicate a
 * screen reader, and returns the answer as a JSON boolean.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenReaderHandler extends BrowserFunction {

    private String csvValues;

    private static final Logger logger = LoggerFactory.getLogger(ScreenReaderHandler.class);

    public ScreenReaderHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final AgentResult buildResult() {
        boolean screenReaderDetected=false;
        try {
            // split(",") turns "a,b" into [a, b] and drops trailing empty strings; a missing
            // parameter fails earlier, in readParams, because Optional.get throws.
            screenReaderDetected = AppContext.getInstance().checkArgs(csvValues.split(","));
        } catch (AppFailure bce) {
            bce.printStackTrace();
            // An AppFailure is reported with the result flagged true and "success":"no" in the
            // body.
            return new AgentResult(true, requestId, "{\"success\":\"no\" }");
        }
        StringBuilder result = new StringBuilder();
        result.append("{\"success\":\"yes\",");
        result.append("\"screenReaderDetected\":"+screenReaderDetected+"}");
        return new AgentResult(true, requestId, result.toString());

    }

    @Override
    public final void readParams(JsObject input) {
        csvValues = (String) input.property("3").get();
    }
}
