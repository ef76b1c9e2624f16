/*
 * Takes a payload string from the browser, wraps it in a new SrfStore and installs it as the
 * primary store of the server's response files. It then always answers success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that adds an item to the queue
 */ 
public class QueueCommand extends JsCallbackTask {

    private static final Logger log = LoggerFactory.getLogger(QueueCommand.class);
	 
	public QueueCommand(final Browser browser, final ExecutorService pool) {
		super(browser, pool);
		
	}

	@Override
	public final AgentResult buildResponse() {
		final AppContext controller = AppContext.getInstance();
		// Reads the payload set by parseArguments; if this ran before parsing, the store would
		// wrap null.
		controller.getServer().getResponseFiles().setPrimaryStore(new SrfStore(payload, true));
		return new AgentResult(true, callbackId, "{\"success\":\"yes\"}");
	}
		
 	/**
 	 * Argument 3 of the call; stays null until parseArguments runs.
 	 */
 	private String payload;
 	
 	@Override
 	public final void parseArguments(final JSArray arguments) {
 		callbackId = (int) arguments.get(0).getNumberValue();
 		successCallback = arguments.get(1).getStringValue();
 		errorCallback = arguments.get(2).getStringValue();
 		payload  = arguments.get(3).getStringValue();
 	}
}
