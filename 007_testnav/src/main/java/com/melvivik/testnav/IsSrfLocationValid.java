/*
 * Checks whether an SRF location supplied by the page passes validation and replies yes or no.
 * readParams must store the path before buildResult opens it.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsSrfLocationValid extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(IsSrfLocationValid.class);
    private String srfPath;

    public IsSrfLocationValid(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    /**
     * Reports whether the specified SRF location passes validation.
     */
    @Override
    public final AgentResult buildResult() {
        AgentResult response;
        try {
            // Only ErrorCodeException maps to the "no" reply with a false flag. Any other
            // exception from constructing or validating the store leaves this method.
            SrfStore testFile = new SrfStore(this.srfPath, true);
            testFile.validateLocation();
            response = new AgentResult(true, this.requestId, "{\"success\":\"yes\"}");
        } catch (ErrorCodeException e) {
            response = new AgentResult(false, this.requestId, "{\"success\":\"no\"}");
        }

        return response;
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // Property "3" holds the path. It stays in the field between calls because one handler
        // instance is reused.
        this.srfPath = (String)paramObj.property("3").get();  // path to SRF
    }

}
