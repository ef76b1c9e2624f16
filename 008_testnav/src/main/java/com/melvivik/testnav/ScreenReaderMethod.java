package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For Java JS bridge. Returns screen reader data.
 *
 */
public class ScreenReaderMethod extends BrowserFunction {

    /**
     * Logger for tracking app performance and debugging.
     */
    private static final Logger logger = LoggerFactory.getLogger(ScreenReaderMethod.class);

    /**
     * Names of a comma separated list of screen readers.
     */
    private String readerNames;

    /**
     * Constructor.
     *
     * @param bv Chromium browser
     * @param executor the executor service
     */
    public ScreenReaderMethod(final Browser bv, final ExecutorService executor) {
        super(bv, executor);
    }

    /**
     * Build the result.
     *
     * @return returns either success with the detection result or failure.
     */
    @Override
    public final AgentResult buildResult() {

        boolean detected;
        try {
            // The names are split on commas without trimming, so "a, b" passes " b" with its
            // leading space.
            detected = AppContext.getInstance().checkArgs(readerNames.split(","));
        } catch (AppFailure e) {
            // Failed to check for screen readers legitimately
            e.printStackTrace();
            // A failed check still returns a result flagged true. Callers tell it apart by
            // "success":"no" in the payload.
            return new AgentResult(true, requestId, "{\"success\":\"no\" }");
        }

        // screenReaderDetected is a JSON boolean, unlike the string "yes" in "success".
        return new AgentResult(true, requestId, "{\"success\":\"yes\",\"screenReaderDetected\":" + detected + "}");
    }

    /**
     * Read the comma separated list of screen reader names.
     *
     *
     * @param args JS arguments passed from secure browser.
     */
    @Override
    public final void readParams(final JsObject args) {
        // Optional.get throws NoSuchElementException when argument "3" is missing, so readerNames
        // is never null in buildResult.
        readerNames = (String) args.property("3").get();
    }

}
