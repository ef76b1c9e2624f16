/*
 * Answers a JS bridge call with the process name obtained from AppContext, wrapped in a small JSON
 * object.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessNameHandler extends JsCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(ProcessNameHandler.class);

	public ProcessNameHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final CommandResponse buildResponse() {
		String javaProcessName;
		try {
			javaProcessName = AppContext.getInstance().getProcessName();
		} catch (CodedException e) {
			e.printStackTrace();
			return new CommandResponse(true, callbackId, "{\"success\":\"no\" }");
		}
		// With a process name of java, the text is {"success":"yes","processName":"java"}; the
		// name is inserted as it is.
		final String str = "{\"success\":\"yes\",\"processName\":\"" + javaProcessName + "\"}";
		return new CommandResponse(true, callbackId, str);
	}

	@Override
	public final void parseArguments(JSArray arguments) {
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
	}

}
