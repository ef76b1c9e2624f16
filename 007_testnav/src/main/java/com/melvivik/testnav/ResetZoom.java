/*
 * Resets zoom by putting the app context back into kiosk mode, then replies with success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetZoom extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(ResetZoom.class);

    public ResetZoom(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        AppContext jx = AppContext.getInstance();
        jx.enableKiosk();  // turn off zoom
        // The success value is the string "true", unlike the "yes" replies of the other handlers.
        return new AgentResult(true, this.requestId, "{\"success\":\"true\"}");
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // no properties
    }

}
