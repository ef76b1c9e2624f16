package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reset secure browser state.
 *
 */
public class ResetStateMethod extends BrowserFunction {

    /**
     * Logger for tracking app performance and debugging.
     */
    private static final Logger logger = LoggerFactory.getLogger(ResetStateMethod.class);

    /**
     * Constructor.
     *
     * @param bv Chromium browser
     * @param executor the executor service
     */
    public ResetStateMethod(final Browser bv, final ExecutorService executor) {
        super(bv, executor);
    }

    /**
     * Clear browser and saved state, then load the start page into secure browser.
     *
     * @return returns success
     */
    @Override
    public final AgentResult buildResult() {
        // Delete secure browser cookies
        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(null);
        // The primary and alternate response stores are both set to null before the session,
        // shared map and saved .srf info are cleared.
        AppContext.getInstance().getServer().getResponseFiles().setAltStore(null);

        AppContext.getInstance().getServer().resetSession();

        RuntimeEnvironment.getInstance().resetSharedMap();

        JsBridgeDelegate.clearSrfInfo();

        try {
            // A failure to load the start page is only printed. The result below still reports
            // success.
            AppContext.getInstance().loadStartPage();
        } catch (AppFailure e) {
            // Failed to load default state
            e.printStackTrace();
        }

        return new AgentResult(true, requestId, "{\"success\":\"yes\"}");

    }

    /**
     * No parameters are needed to reset secure browser state.
     *
     *
     * @param args JS arguments passed from secure browser.
     */
    @Override
    public final void readParams(final JsObject args) {
        // No parameters required.
    }

}
