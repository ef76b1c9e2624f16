/*
 * Answers any JS bridge call with a fixed {"success":"yes"} success response.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuccessStubHandler extends JsCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(SuccessStubHandler.class);

	public SuccessStubHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final AgentResult buildResponse() {

		String str = "{\"success\":\"yes\"}";

		// Callback id -1 is passed because parseArguments reads nothing, so no caller id is known
		// here.
		return new AgentResult(true, -1, str);
	}

	@Override
	public final String scheduleCallback(JSArray arguments) {
		// Only delegates, which makes the method final for this handler.
		return super.scheduleCallback(arguments);
	}

	@Override
	public final void parseArguments(JSArray arguments) {
		// arguments are ignored
	}

}
