/*
 * Bridge action that enables lockdown when its integer argument is 1 and stops it for any other
 * value. It then sends a JSON reply with the lock state and whether testNav had focus when the
 * call began. An AppFailure becomes a failure reply that carries its error code.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes an integer argument (1 to lock, anything else to unlock)
 */
public class LockFunction extends ResponseBridgeAction {

    private static final Logger LOG = LoggerFactory.getLogger(LockFunction.class);

    private int lockState = 0;

    public LockFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        AgentResult result;
        boolean success = true;

        // Focus is read before the lock change, so the reply reports the state from before locking
        // or unlocking.
        boolean focusOn = AppContext.getInstance().testNav.hasFocus();

        try {
            if (lockState == 1) {
                AppContext.getInstance().enableLockdown();
            } else {
                success = AppContext.getInstance().stopLockdown(this.callbackId, false);
            }
            if (success) {
                result = new AgentResult(true, this.callbackId,
                        "{\"success\":\"yes\",\"lock\":" + this.lockState + ",\"isFocused\":" + focusOn + "}");
            } else {
                // When stopLockdown reports false, no reply is built or sent and null is returned.
                return null;
            }
        } catch (AppFailure ex) {
            LOG.error("JXBrowserException in call from JS bridge to lock : {}", ex.getMessage());            
            result = new AgentResult(false, this.callbackId,
                    "{\"success\":\"no\",\"lock\":" + this.lockState + ",\"errorcode\":" + ex.getErrorCode() + "}");
        }

        this.sendResult(result);
        return result;
    }

    @Override
    public final void readArgs(JsObject argObj) {
        this.lockState = ((Number) argObj.property("3").get()).intValue();
    }
}
