/*
 * Returns the application to its starting state at the browser's request: it drops both
 * response-file stores, resets the server session, the shared runtime map and the stored srf
 * information, and then reloads the start page.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetHandler extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(ResetHandler.class);

    public ResetHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final AgentResult buildResult() {
        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(null);
        AppContext.getInstance().getServer().getResponseFiles().setAltStore(null);
        AppContext.getInstance().getServer().resetSession();
        RuntimeEnvironment.getInstance().resetSharedMap();
        JsBridgeDelegate.clearSrfInfo();
        try {
            // The start page loads only after all the state above has been cleared; a failure to
            // load it is printed, but the call still reports success.
            AppContext.getInstance().loadStartPage();
        } catch (AppFailure bce) {
            bce.printStackTrace();
        }
        return new AgentResult(true, requestId, "{\"success\":\"yes\"}");
    }

    @Override
    public final void readParams(JsObject input) {
    }

}
