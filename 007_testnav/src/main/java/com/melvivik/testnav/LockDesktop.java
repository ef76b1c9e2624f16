package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockDesktop extends ResultBridgeFunction {

    private static final Logger logger = LoggerFactory.getLogger(LockDesktop.class);
    private int lockMode = 0;

    public LockDesktop(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final BridgeResponse execute() {
        BridgeResponse response;
        AppContext bc = AppContext.getInstance();
        boolean isFullScreen = bc.mainWindow.isFocused();  // record whether client window is focused prior to lock call
        try {
            if(this.lockMode == 1) {
                bc.lockDesktop();
            } else {
                if(!bc.lockScreen(this.requestId, false)) {
                    return null;
                }
            }
            response = new BridgeResponse(true, this.requestId, "{\"success\":\"yes\",\"lock\":" + lockMode + ",\"isFocused\":" + String.valueOf(isFullScreen) + "}");
        } catch(BrowserCallException jxException) {
            logger.error("JXBrowserException in call from JS bridge to lock : {}", jxException.getMessage());
            response = new BridgeResponse(false, this.requestId, "{\"success\":\"no\",\"lock\":" + lockMode + ",\"errorcode\":" + jxException.getErrorCode() + "}");
        }

        this.sendResponse(response);
        return response;
    }

    @Override
    public final void readParams(JsObject paramObj) {
        this.lockMode = ((Number)paramObj.property("3").get()).intValue();
    }

}
