/*
 * Ends a practice test by resetting the server session and clearing the saved SRF state, then
 * replies with success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PracticeTestEnd extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(PracticeTestEnd.class);

    public PracticeTestEnd(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        AppContext jx = AppContext.getInstance();
        // The session is reset first. Then the shared LoadSrf handler's backup state and key are
        // dropped, so the next load starts without them.
        jx.getServer().resetSession();
        JsBridgeDelegate.clearSrfInfo(); // clear SRF info from JSBridgeDelegate
        return new AgentResult(true, this.requestId, "{\"success\":\"yes\"}");
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // no properties
    }

}
