/*
 * Replies to a script call with a fixed JSON version payload. The reply is tagged with the request
 * id that parseArgs reads from the first argument, along with the names of the success and error
 * callbacks, and handleCall defers to ScriptCall.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionHandler extends ScriptCall {

	private static final Logger log = LoggerFactory
			.getLogger(VersionHandler.class);

	public VersionHandler(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {

		// The payload is a constant and does not depend on any argument.
		AgentResult result = new AgentResult(true, this.requestId,
				"{\"version\":8}");
		return result;
	}

	@Override
	public final void parseArgs(JSArray args) {
		JSValue p;

		p = args.get(0);
		this.requestId = (int) p.getNumberValue();

		p = args.get(1);
		this.successCallback = p.getStringValue();

		p = args.get(2);
		this.errorCallback = p.getStringValue();
	}

	@Override
	public final String handleCall(JSArray args) {
		return super.handleCall(args);
	}

}
