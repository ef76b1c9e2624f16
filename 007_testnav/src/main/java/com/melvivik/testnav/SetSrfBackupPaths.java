/*
 * Copies three values sent from JavaScript into the shared application settings: the primary and
 * alternate SRF backup paths and a backup file name, from input properties "3", "4" and "5". All
 * the work happens in readInput; execute only builds a fixed success reply.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SetSrfBackupPaths extends BaseBridgeFunction {
    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AddSrfPath.class);

    public SetSrfBackupPaths(final Browser browser,
            final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public Response execute() {
        return new Response(true, requestId, "{\"success\":\"yes\"}");
    }

    @Override
    public final void readInput(final JsObject input) {
        // orElse(null) means a missing property is passed to put as null instead of raising an
        // error.
        AppEnvironment.getInstance().getSettings().put("primarySrfBackupPath",
                input.<String> property("3").<String> orElse(null));
        AppEnvironment.getInstance().getSettings().put("altSrfBackupPath",
                input.<String> property("4").<String> orElse(null));
        AppEnvironment.getInstance().getSettings().put("backupFilename",
                input.<String> property("5").<String> orElse(null));
    }

}
