package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For Java JS bridge that returns the version of the bridge.
 *
 */
public class VersionMethod extends BrowserFunction {

    /**
     * Logger for tracking app performance and debugging.
     */
    private static final Logger logger = LoggerFactory.getLogger(VersionMethod.class);

    /**
     * Constructor.
     *
     * @param bv Chromium browser
     * @param executor the executor service
     */
    public VersionMethod(final Browser bv, final ExecutorService executor) {
        super(bv, executor);
    }

    /**
     * Build the result.
     *
     * @return returns version of secure browser implemented.
     */
    @Override
    public final AgentResult buildResult() {
        // The version is the fixed JSON number 18, not a string.
        return new AgentResult(true, requestId, "{\"version\":18}");
    }

    /**
     * No parameters are needed to return version.
     *
     *
     * @param args JS arguments passed from secure browser.
     */
    @Override
    public final void readParams(final JsObject args) {
        // There are no parameters required for this method.
    }

    @Override
    public final String invoke(final JsObject args) {
        // Delegates to super.invoke and returns its result unchanged.
        String s = super.invoke(args);
        return s;
    }

}
