/*
 * Splits a comma-separated option string from the browser and passes the pieces to
 * AppContext.setLaunchArgs. It answers success unless that call throws AppFailure.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that passes a comma separated list of options to the controller
 */
public class SetOptionsCommand extends JsCallbackTask {
    private static final Logger log = LoggerFactory.getLogger(SetOptionsCommand.class);
    private String options;

    public SetOptionsCommand(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResponse() {
    	
        // Success is the default and is replaced only on AppFailure; an undefined options argument
        // skips the controller entirely yet still reports success.
        AgentResult commandOutput =  new AgentResult(true, callbackId, "{\"success\":\"true\"}");
        
        if(options != null) {
            final AppContext controller = AppContext.getInstance();
        	
        	// String.split drops trailing empty entries, so a,,b, yields three entries: a, an
        	// empty string, and b.
        	String[] optionsArgs = options.split(",");
        	try {
        		controller.setLaunchArgs(optionsArgs);
        	}catch(AppFailure ce) {
        		commandOutput =  new AgentResult(false, callbackId, "{\"success\":\"false\"}");
        	}
        }
        return commandOutput;
    }

    @Override
    public final void parseArguments(final JSArray arguments) {
        callbackId = (int) arguments.get(0).getNumberValue();
        successCallback = arguments.get(1).getStringValue();
        errorCallback = arguments.get(2).getStringValue();
        options = arguments.get(3).isUndefined() ? null : arguments.get(3).getStringValue();
    }
}
