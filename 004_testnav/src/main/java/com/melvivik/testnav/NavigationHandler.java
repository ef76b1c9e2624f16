/*
 * Forwards a JS request for a URL and type to the server held by AppContext and sends back the
 * AgentResult it produces. Unlike the other handlers it extends AbstractCallbackTask and overrides
 * handle, so the result goes straight to sendResponse.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationHandler extends AbstractCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(NavigationHandler.class);

	private String url;
	private String type;

	public NavigationHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final AgentResult buildResponse() {
		return AppContext.getInstance().getServer().fetchFromServer(url, type, callbackId);
	}

	@Override
	public final void parseArguments(JSArray arguments) {
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
		url = arguments.get(3).getStringValue();
		// The fifth argument is the type that is passed along with the URL to fetchFromServer.
		type = arguments.get(4).getStringValue();
	}

	@Override
	public final void handle(AgentResult response) {
		sendResponse(response);
	}

}
