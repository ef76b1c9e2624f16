/*
 * Passes a path and the callback id to the server's setWhitelist, then triggers AppContext's
 * startup tasks and returns the server's reply.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that reads the given path
 */
public class ReadFileCommand extends JsCallbackTask {
    private static final Logger log = LoggerFactory.getLogger(ReadFileCommand.class);

    /** Path to read */
    private String path;


    public ReadFileCommand(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResponse() {
        // The server call happens first, so startup tasks run after it whatever its result; the
        // reply is captured before them and returned unchanged.
        final AgentResult response = AppContext.getInstance().getServer().setWhitelist(path, callbackId);
        AppContext.getInstance().runStartupTasks();
        return response;
    }

    @Override
    public final void parseArguments(final JSArray arguments) {
        // Positions 0 to 2 are the callback id and the two callback names; position 3 is the path.
        callbackId = (int) arguments.get(0).getNumberValue();
        successCallback = arguments.get(1).getStringValue();
        errorCallback = arguments.get(2).getStringValue();
        path  = arguments.get(3).getStringValue();
    }
}
