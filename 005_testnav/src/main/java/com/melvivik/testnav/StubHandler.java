/*
 * Answers any script call with a fixed success JSON reply. parseArgs reads nothing, so the result
 * carries request id -1 instead of an id from the caller, and handleCall just defers to
 * ScriptCall.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubHandler extends ScriptCall {

	private static final Logger log = LoggerFactory
			.getLogger(StubHandler.class);

	public StubHandler(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {

		AgentResult result = new AgentResult(true, -1,
				"{\"success\":\"yes\"}");
		return result;
	}

	@Override
	public final void parseArgs(JSArray args) {
	}

	@Override
	public final String handleCall(JSArray args) {
		return super.handleCall(args);
	}

}
