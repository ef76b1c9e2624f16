/*
 * Checks whether a storage location from the page can be used: it builds a local store for the
 * location and asks that store to validate it.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

/**
 * Validate the SRF storage locations.
 *
 */
public class SrfLocationValidHandler extends BridgeAction
{
    static
    {
        LoggerFactory.getLogger(SrfLocationValidHandler.class);
    }

    public SrfLocationValidHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    /**
     * Set by readArgs and read by the next buildResult on the same reused instance.
     */
    private String srfLocation;

    @Override
    public final AgentResult buildResult()
    {
        AgentResult result;
        try
        {
            SrfStore store = new SrfStore(this.srfLocation, true);
            store.validateLocation();
            result = new AgentResult(true, callbackId, "{\"success\":\"yes\"}");
        } catch (ErrorCodeException ex) // invalid location
        {
            // Only an ErrorCodeException counts as an invalid location; any other exception
            // propagates out of buildResult.
            result = new AgentResult(false, callbackId,  "{\"success\":\"no\"}");
        }
        return result;
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        this.srfLocation = (String) params.property("3").get();
    }
}
