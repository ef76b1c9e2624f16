/*
 * Ends a practice test by resetting the application context's session and always answering
 * {"success":"yes"} with the caller's request id. parseArgs reads only the id and the two callback
 * names.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PracticeTestEndHandler extends ScriptCall {
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(PracticeTestEndHandler.class);
	
	public PracticeTestEndHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		AppController.getInstance().getContext().resetSession();
		return new AgentResult(true, requestId, "{\"success\":\"yes\"}");
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();	
	}

}
