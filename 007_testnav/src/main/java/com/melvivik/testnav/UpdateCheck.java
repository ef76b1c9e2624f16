/*
 * Tells JavaScript whether the launcher reports an update, as JSON with a boolean updatesAvailable
 * field. Each call creates a fresh LauncherUpdateChecker, which finds the launcher by reflection.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpdateCheck extends BrowserFunction {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LogSysInfo.class);

    private static final String JSON_TEMPLATE = "{\"success\":\"yes\",\"updatesAvailable\":";
    private boolean updatesAvailable = false;

    public UpdateCheck(final Browser browser, final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final AgentResult buildResult() {
        LauncherUpdateChecker updateChecker = new LauncherUpdateChecker();
        // The checker returns FALSE when the launcher class or its method cannot be reached, so a
        // failed lookup reads as no update rather than an error.
        updatesAvailable = updateChecker.isUpdateAvailable();
        // Produces, for example, {"success":"yes","updatesAvailable":true}.
        return new AgentResult(true, requestId, JSON_TEMPLATE + updatesAvailable
            + "}");
    }

    @Override
    public final String invoke(final JsObject input) {
        return super.invoke(input);
    }

    @Override
    public final void readParams(final JsObject input) {

    }
}
