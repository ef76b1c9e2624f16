/*
 * Bridge command that takes a path from JavaScript input property "3" and installs a new SrfStore
 * built from it (with the flag true) as the server's primary response-file store, then replies
 * with a fixed success JSON. readParams must run before buildResult, because buildResult reads the
 * srfPath that readParams stores.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function to add a new possible SRF file path.
 */
public class AddSrfPath extends BrowserFunction {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AddSrfPath.class);
    /**
     * The path to be added.
     */
    private String srfPath;

    public AddSrfPath(final Browser browser, final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final AgentResult buildResult() {

        // Only the primary store is set here; the alternate store is not touched.
        AppContext.getInstance().getServer().getResponseFiles()
                .setPrimaryStore(new SrfStore(srfPath, true));

        return new AgentResult(true, requestId, "{\"success\":\"yes\"}");
    }

    @Override
    public final void readParams(final JsObject input) {
        // get() supplies no default, unlike the orElse calls used elsewhere.
        srfPath = input.<String> property("3").get();
    }

}
