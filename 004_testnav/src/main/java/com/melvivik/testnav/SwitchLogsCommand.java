/*
 * Asks LogConfig to switch the log file for a level string from the browser and reports the
 * outcome. On success the reply is the name of the returned result; on failure it is a response
 * carrying the exception message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that will modify the log file being used by application.
 */
public class SwitchLogsCommand extends JsCallbackTask {
    private static final Logger log = LoggerFactory.getLogger(SwitchLogsCommand.class);
    
    private String logLevel;
    
    public SwitchLogsCommand(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final CommandResponse buildResponse() {
        log.debug("Switch logs called with value " + logLevel);
        CommandResponse commandOutput;
        // Every exception from the switch is caught, so this method always returns a response.
        try {
            final LogConfig.LogSwitchResult result = LogConfig.switchLogFile(logLevel);
            // The reply text is result.name(), plain text rather than the JSON object most sibling
            // commands return.
            commandOutput = new CommandResponse(true, callbackId, result.name());
        } catch (Exception e) {
            log.error("Error in switchLogs : {}", e.getMessage());
            commandOutput = new CommandResponse(false, callbackId, "Error in switchLogs() : " + e.getMessage());
        }

        return commandOutput;
    }

    @Override
    public final void parseArguments(final JSArray arguments) {
        callbackId = (int) arguments.get(0).getNumberValue();
        successCallback = arguments.get(1).getStringValue();
        errorCallback = arguments.get(2).getStringValue();
        // Index 3 is the level string, passed to LogConfig.switchLogFile unchanged.
        logLevel = arguments.get(3).getStringValue();
    }
}
