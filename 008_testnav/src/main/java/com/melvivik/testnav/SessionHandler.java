/*
 * Checks a session id given by the page by loading its backup and validating its location,
 * answering {"success":"yes"} or {"success":"no"}.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionHandler extends BrowserFunction {

    private static final Logger LOG = LoggerFactory.getLogger(SessionHandler.class);

    private String sessionId;

    public SessionHandler(Browser browser, ExecutorService executorService) {
        super(browser, executorService);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult response;
        try {
            LoadSrfCommand.loadBackup(sessionId).validateLocation();
            response = new AgentResult(true, this.requestId, "{\"success\":\"yes\"}");
        } catch (ErrorCodeException e) {
            response = new AgentResult(false, this.requestId, "{\"success\":\"no\"}");
        }
        return response;
    }

    @Override
    public final void readParams(JsObject jsParams) {
        // Property "3" is required: get() on an empty Optional throws NoSuchElementException.
        sessionId = (String) jsParams.property("3").get();
    }
}
