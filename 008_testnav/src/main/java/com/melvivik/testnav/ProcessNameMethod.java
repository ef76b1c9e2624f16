package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For Java JS bridge. Returns the active process name(s).
 *
 */
public class ProcessNameMethod extends BrowserFunction {

    /**
     * Logger for tracking app performance and debugging.
     */
    private static final Logger logger = LoggerFactory.getLogger(ProcessNameMethod.class);

    /**
     * Constructor.
     *
     * @param bv Chromium browser
     * @param executor the executor service
     */
    public ProcessNameMethod(final Browser bv, final ExecutorService executor) {
        super(bv, executor);
    }

    /**
     * Build the result.
     *
     * @return returns either success with the process names or failure.
     */
    @Override
    public final AgentResult buildResult() {

        String processName;
        try {
            processName = AppContext.getInstance().getProcessNames();
        } catch (AppFailure e) {
            // Failed to check for process names legitimately
            e.printStackTrace();
            // A failed check still returns a result flagged true. Callers tell it apart by
            // "success":"no" in the payload.
            return new AgentResult(true, requestId, "{\"success\":\"no\" }");
        }

        // "success" is the string "yes", not a JSON boolean. The process names are inserted as one
        // string value.
        return new AgentResult(true, requestId, "{\"success\":\"yes\",\"processName\":\"" + processName + "\"}");
    }

    /**
     * No parameters are needed to check for supported processes.
     *
     *
     * @param args JS arguments passed from secure browser.
     */
    @Override
    public final void readParams(final JsObject args) {
        // No parameters are needed to check for supported processes.
    }

}
