/*
 * Collects a source, a destination and an overwrite flag from the browser arguments. It hands them
 * with the callback id to the server's setProxy method, whose result becomes the reply.
 * parseArguments must run before buildResponse, since source and destination start out null.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that moves a file from source to destination.
 */
public class MoveFileCommand extends AbstractCallbackTask {
    private static final Logger log = LoggerFactory.getLogger(MoveFileCommand.class);

    /** Source path */
    private String source;

    /** Destination path */
    private String destination;
    
    /** Flag to overwrite an existing file (default false) */
    private String overwrite = "false";
    
    public MoveFileCommand(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResponse() {
        return AppContext.getInstance().getServer().setProxy(source, destination, overwrite, callbackId);
    }

    @Override
    public final void parseArguments(final JSArray arguments) {
        // Fixed positions are 0 for the callback id, 1 and 2 for the callback names, 3 for the
        // source and 4 for the destination; the id is a JS number cast to int, so 3.9 becomes 3.
        callbackId = (int) arguments.get(0).getNumberValue();
        successCallback = arguments.get(1).getStringValue();
        errorCallback = arguments.get(2).getStringValue();
        source = arguments.get(3).getStringValue();
        destination = arguments.get(4).getStringValue();
        // The sixth element is optional; with only five arguments, overwrite keeps its default
        // string false. The value is passed on as a string, not parsed.
        if(arguments.length() >= 6) {
        	overwrite = arguments.get(5).getStringValue();
        }
    }
}
