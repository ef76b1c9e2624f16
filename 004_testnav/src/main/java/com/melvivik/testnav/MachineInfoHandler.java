/*
 * Answers a JS bridge call with the string returned by AppContext's getUrls, reported as a success
 * under the caller's callback id.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineInfoHandler extends JsCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(MachineInfoHandler.class);

	public MachineInfoHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final AgentResult buildResponse() {

		// Nothing is parsed or checked here; whatever getUrls returns is passed through unchanged.
		String str = AppContext.getInstance().getUrls();
	    return new AgentResult(true, callbackId, str);
	}

	@Override
	public final String scheduleCallback(JSArray arguments) {
		// Only delegates to the base class; the override makes the method final for this handler.
		return super.scheduleCallback(arguments);
	}

	@Override
	public final void parseArguments(JSArray arguments) {
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
	}

}
