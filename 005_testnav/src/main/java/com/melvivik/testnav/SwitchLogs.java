/*
 * Script call that switches the log file to the level named in the fourth script argument.
 * buildResult relies on requestId and logLevel, which parseArgs fills in beforehand. It hands the
 * level to LogManager.switchLogFile and replies with the outcome's enum name, or with a failed
 * result that carries the exception message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switch log files.
 */
public class SwitchLogs extends ScriptCall {
	private static final Logger LOG = LoggerFactory
			.getLogger(SwitchLogs.class);
	
	private String logLevel;
	
	/**
	 * Default constructor.
	 * @param browser current browser instance
	 * @param executor executor service
	 */
	public SwitchLogs(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melvivik.testnav.ScriptCall#buildResult()
	 */
	@Override
	public final AgentResult buildResult() {
		LOG.debug("Switch logs called with value " + logLevel);
		
		try {
			// name() sends the enum constant's name back as the result text, so the script side
			// sees the switch outcome by name.
			LogManager.LogSwitchResult res = LogManager.switchLogFile(logLevel);
			return new AgentResult(true, Integer.valueOf(requestId),
					res.name());
		} catch (Exception ex) {
			// Any exception is logged and reported as a failed AgentResult instead of propagating
			// to the bridge.
			LOG.error("Error in switchLogs : {}", ex.getMessage());
			return new AgentResult(false, Integer.valueOf(requestId),
					"Error in switchLogs() : " + ex.getMessage());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melvivik.testnav.ScriptCall#parseArgs(com.teamdev.jxbrowser.chromium.JSArray)
	 */
	@Override
	public final void parseArgs(JSArray args) {
		// Argument order is request id (a JS number truncated to int), success callback, error
		// callback, then the log level at index 3.
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		
		logLevel = args.get(3).getStringValue();
	}
}
