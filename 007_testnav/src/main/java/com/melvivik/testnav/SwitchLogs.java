/*
 * Switches logging to the value JavaScript sends in property "3" by calling
 * LogConfig.switchLogFile. It replies with the name of the returned LogSwitchResult constant. Any
 * exception becomes a failure reply carrying the exception's message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchLogs extends BaseBridgeFunction {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SwitchLogs.class);

    private String logLevel = null;

    public SwitchLogs(final Browser browser, final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final Response execute() {
        Response response = null;

        LOG.debug("Switch logs called with value " + logLevel);
        try {
            final LogConfig.LogSwitchResult logSwitchStatus = LogConfig
                    .switchLogFile(logLevel);

            // The payload is the bare enum name, not a JSON object like the other replies here.
            response = new Response(true, requestId, logSwitchStatus.name());

        } catch (Exception exception) {
            LOG.error("Error in switchLogs : {}", exception.getMessage());
            response = new Response(false, requestId,
                    "Error in switchLogs() : " + exception.getMessage());
        }

        return response;
    }

    @Override
    public final void readInput(final JsObject input) {
        // get() supplies no default for a missing property.
        logLevel = input.<String> property("3").get();
    }
}
