/*
 * Acknowledges a page request. parseArgs reads the request id, two callback names, a version
 * number and a message. buildResult logs the message at debug level and always answers success
 * yes.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionScript extends ScriptCall {
	private static final Logger logger = LoggerFactory.getLogger(VersionScript.class);
	
	private String requestVersion = "";
	private String message;

	public VersionScript(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	public AgentResult buildResult() {
		logger.debug(message);
		AgentResult successResult = new AgentResult(true, Integer.valueOf(this.requestId), "{\"success\":\"yes\"}");
		return successResult;
	}

	public void parseArgs(JSArray argsArray) {
		this.requestId = (int) argsArray.get(0).getNumberValue();
		this.successCallback = argsArray.get(1).getStringValue();
		this.errorCallback = argsArray.get(2).getStringValue();
		// Position 3 is read, but its value is not kept.
		argsArray.get(3).getStringValue();
		// The double is turned into text by concatenation, so a version of 2 is stored as "2.0";
		// the result is never null, so the check below never fires.
		this.requestVersion = argsArray.get(4).getNumberValue() + "";
		if (this.requestVersion == null) {
			this.requestVersion = "";
		}
		this.message = argsArray.get(5).getStringValue();
	}
}
