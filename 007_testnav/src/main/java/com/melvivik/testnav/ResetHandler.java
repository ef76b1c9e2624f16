package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetHandler extends BaseBridgeFunction {

    private static final Logger logger = LoggerFactory.getLogger(ResetHandler.class);

    public ResetHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final BridgeResponse execute() {
        AppContext.getInstance().getSessionManager().getSessionState().setCurrentItem(null);
        AppContext.getInstance().getSessionManager().getSessionState().setPreviousItem(null);
        AppContext.getInstance().getSessionManager().resetSession();
        AppContext2.getInstance().clearState();
        JsBridgeDelegate.clearSrfInfo();
        try {
            AppContext.getInstance().restoreDefaults();
        } catch (BrowserCallException bce) {
            bce.printStackTrace();
        }
        return new BridgeResponse(true, requestId, "{\"success\",\"yes\"}");
    }

    @Override
    public final void readInput(JsObject input) {
    }

}
