/*
 * Answers a JS bridge call with the fixed JSON {"version":14} as a success, under the callback id
 * read by parseArguments.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionHandler extends JsCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(VersionHandler.class);

	public VersionHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final CommandResponse buildResponse() {
		String str = "{\"version\":14}";
		return new CommandResponse(true, callbackId, str);
	}

	@Override
	public final String scheduleCallback(JSArray arguments) {
		// Only delegates to the base class; the override makes the method final for this handler.
		return super.scheduleCallback(arguments);
	}

	@Override
	public final void parseArguments(JSArray arguments) {
		// Arguments are the callback id, the success callback name and the error callback name;
		// nothing else is read.
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
	}

}
