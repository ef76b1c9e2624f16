/*
 * Answers a JS bridge call that carries a file path. It builds an SrfStore for that path and runs
 * validateLocation on it. parseArguments must run first, because it fills in the callback id and
 * the path that buildResponse reads.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFileHandler extends JsCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(DeleteFileHandler.class);

	private String filePath;

	public DeleteFileHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final void parseArguments(JSArray arguments) {

		// Arguments are read by position: callback id as a number, success callback name, error
		// callback name, then the path.
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
		filePath = arguments.get(3).getStringValue();

	}

	@Override
	public final AgentResult buildResponse() {
		try {
			// Only an ErrorCodeException becomes the "no" answer; any other exception propagates
			// out of this method.
			new SrfStore(filePath, true).validateLocation();
			return new AgentResult(true, callbackId, "{\"success\":\"yes\"}");
		} catch (ErrorCodeException e) {
			return new AgentResult(false, callbackId, "{\"success\":\"no\"}");
		}
	}

}
