/*
 * Bridge action that stores three optional string arguments from slots 3, 4 and 5 in the runtime
 * shared map under primarySrfBackupPath, altSrfBackupPath and backupFilename. It then replies with
 * success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SetBackupPathsFunction extends BridgeAction {

    /**
     * This logger is created under RegisterFunction's class, so its messages appear under that
     * logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RegisterFunction.class);

    public SetBackupPathsFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public AgentResult buildResult() {
        AgentResult result = new AgentResult(true, this.callbackId, "{\"success\":\"yes\"}");
        return result;
    }

    @Override
    public void readArgs(JsObject argObj) {
        // '3' is the standard first argument        
        RuntimeEnvironment.getInstance().getSharedMap().put("primarySrfBackupPath", (String) argObj.property("3").orElse(null));
        // The map is updated during readArgs, not buildResult, and each missing slot is passed to
        // put as null.
        RuntimeEnvironment.getInstance().getSharedMap().put("altSrfBackupPath", (String) argObj.property("4").orElse(null));
        RuntimeEnvironment.getInstance().getSharedMap().put("backupFilename", (String) argObj.property("5").orElse(null));
        return;
    }
}
