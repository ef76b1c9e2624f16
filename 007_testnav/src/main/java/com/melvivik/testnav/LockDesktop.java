/*
 * Turns desktop lockdown on or off at the page's request and reports the outcome. The reply
 * includes whether the client window had focus before the change.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockDesktop extends AsyncBrowserCommand {

    private static final Logger logger = LoggerFactory.getLogger(LockDesktop.class);
    private int lockMode = 0;

    public LockDesktop(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult response;
        AppContext bc = AppContext.getInstance();
        boolean isFullScreen = bc.testNav.hasFocus();  // record whether client window is focused prior to lock call
        try {
            // Mode 1 enables lockdown. Mode 0, which is the default, and any other value stop it.
            if(this.lockMode == 1) {
                bc.enableLockdown();
            } else {
                // When stopLockdown reports false, the method returns null and sends no result
                // from here.
                if(!bc.stopLockdown(this.requestId, false)) {
                    return null;
                }
            }
            // For example, mode 1 with a focused window gives
            // {"success":"yes","lock":1,"isFocused":true}.
            response = new AgentResult(true, this.requestId, "{\"success\":\"yes\",\"lock\":" + lockMode + ",\"isFocused\":" + String.valueOf(isFullScreen) + "}");
        } catch(AppFailure jxException) {
            logger.error("JXBrowserException in call from JS bridge to lock : {}", jxException.getMessage());
            // The failure reply carries the AppFailure error code as a bare JSON value beside the
            // requested mode.
            response = new AgentResult(false, this.requestId, "{\"success\":\"no\",\"lock\":" + lockMode + ",\"errorcode\":" + jxException.getErrorCode() + "}");
        }

        // The result is sent from here and also returned.
        this.sendResult(response);
        return response;
    }

    @Override
    public final void readParams(JsObject paramObj) {
        this.lockMode = ((Number)paramObj.property("3").get()).intValue();
    }

}
