package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that saves the given file.
 */
public class SaveFileCommand extends AbstractCallbackTask {
    private static final Logger log = LoggerFactory.getLogger(SaveFileCommand.class);

    /** Name of file to save */
    private String fileName;

    /** Path of file to move */
    private String sourcePath;

    /** Path of parent dir where file should be saved */
    private String targetPath;


    public SaveFileCommand(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResponse() {
        // The reply is whatever saveResponseFile returns. No result is built here.
        return AppContext.getInstance().getServer().saveResponseFile(fileName, sourcePath, targetPath, callbackId);
    }

    @Override
    public final void parseArguments(final JSArray arguments) {
        // All six arguments are required, in this order: id, success callback, error callback,
        // file name, source path, target path.
        callbackId = (int) arguments.get(0).getNumberValue();
        successCallback = arguments.get(1).getStringValue();
        errorCallback = arguments.get(2).getStringValue();
        fileName = arguments.get(3).getStringValue();
        sourcePath = arguments.get(4).getStringValue();
        targetPath = arguments.get(5).getStringValue();
    }
}
