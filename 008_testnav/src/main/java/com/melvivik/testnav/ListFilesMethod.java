package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For Java JS bridge that retrieves a file listing for the given key.
 *
 */
public class ListFilesMethod extends AsyncBrowserCommand {

    /**
     * Logger for tracking app performance and debugging.
     */
    private static final Logger logger = LoggerFactory.getLogger(ListFilesMethod.class);

    /**
     * Key passed from the secure browser.
     */
    private String key;

    /**
     * Constructor.
     *
     * @param bv Chromium browser
     * @param executor the executor service
     */
    public ListFilesMethod(final Browser bv, final ExecutorService executor) {
        super(bv, executor);
    }

    /**
     * Build the result.
     *
     * @return returns the listing for the key.
     */
    @Override
    public final AgentResult buildResult() {
        // Return the listing in JSON form.
        AgentResult jsResp = AppContext.getInstance().getServer().deleteResponseFile(key, requestId);
        // The AgentResult built by the server's deleteResponseFile for this key and request id is
        // returned unchanged.
        return jsResp;
    }

    /**
     * Read the key to use.
     *
     * @param args JS arguments passed from secure browser.
     */
    @Override
    public final void readParams(final JsObject args) {
        // Argument "3" must be present: Optional.get throws NoSuchElementException when it is
        // missing, and a non-String value fails the cast.
        key = (String) args.property("3").get();
    }
}
