/*
 * Answers a browser call with the process names held by the shared application context, wrapped as
 * {"success":"yes","processName":"..."}.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessNameHandler extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(ProcessNameHandler.class);

    public ProcessNameHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final AgentResult buildResult() {
        String process = null;
        try {
            process = AppContext.getInstance().getProcessNames();
        } catch (AppFailure bce) {
            bce.printStackTrace();
            // On failure the result is still flagged true; the failure shows only as
            // "success":"no" in the body, so the page has to check that field.
            return new AgentResult(true, requestId, "{\"success\":\"no\" }");
        }
        StringBuilder result = new StringBuilder();
        result.append("{\"success\":\"yes\",");
        // The names are placed between the quotes exactly as returned.
        result.append("\"processName\":\"").append(process).append("\"}");

        return new AgentResult(true, requestId, result.toString());
    }

    @Override
    public final void readParams(JsObject input) {
    }

}
