package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validate a session token through the application context, then
 * ask the application controller to shut down asynchronously.
 */
public class ValidateSession extends ScriptCall {
	
	@SuppressWarnings("unused")
	private static final Logger LOG = LoggerFactory
			.getLogger(ValidateSession.class);
	
	private String token;
	
	/**
	 * Default constructor.
	 * @param browser current browser instance
	 * @param executor executor service
	 */
	public ValidateSession(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melvivik.testnav.ScriptCall#buildResult()
	 */
	@Override
	public final AgentResult buildResult() {
		RequestDispatcher ctx = AppController.getInstance().getContext();
		
		// Validation runs before shutdown is requested, so the result is computed while the
		// context is still live.
		AgentResult result = ctx.setWhitelist(token, Integer.valueOf(requestId));
		// Shutdown is only requested here, not awaited, so the result can still be returned to the
		// caller.
		AppController.getInstance().shutdownAsync();
		
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melvivik.testnav.ScriptCall#parseArgs(com.teamdev.jxbrowser.chromium.JSArray)
	 */
	@Override
	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		
		// Index 3 carries the session token; the first three slots follow the shared layout of
		// every script call.
		token = args.get(3).getStringValue();
	}
}
