package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class to check for application updates.
 * 
 * 
 */
public final class CheckUpdates extends ScriptCall {

	/**
	 * The logger is created under the LogSysInfoHandler category, not this class.
	 */
	@SuppressWarnings("unused")
	private static final Logger LOG = LoggerFactory
			.getLogger(LogSysInfoHandler.class);

	private boolean updatesAvailable = false;

	/**
	 * Default constructor.
	 * 
	 * @param browser
	 *            current browser instance
	 * @param executor
	 *            executor service
	 */
	public CheckUpdates(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvivik.testnav.ScriptCall#buildResult()
	 */
	@Override
	public final AgentResult buildResult() {

		LauncherUpdateChecker checker = new LauncherUpdateChecker();
		// The result is stored in a field, so each call overwrites the value from the previous
		// call.
		updatesAvailable  = checker.isUpdateAvailable();

		// updatesAvailable is inserted unquoted, producing a JSON boolean.
		return new AgentResult(true,
				Integer.valueOf(requestId),
				"{\"success\":\"yes\",\"updatesAvailable\":" + updatesAvailable + "}");
	}

	/**
	 * Delegates to the base call handling.
	 * @see com.melvivik.testnav.ScriptCall#handleCall(com.teamdev.jxbrowser.chromium.JSArray)
	 */
	@Override
	public final String handleCall(JSArray args) {
		return super.handleCall(args);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvivik.testnav.ScriptCall#parseArgs(com.teamdev.jxbrowser.chromium.
	 * JSArray)
	 */
	@Override
	public final void parseArgs(JSArray args) {
		// No argument beyond the three shared ones is read for this call.
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();

	}
}
