/*
 * Handles a page request that passes a session key. parseArgs reads the request id, two callback
 * names and the key from positions 0 to 3. buildResult hands the key and id to the dispatcher's
 * addWhiteList.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockScript extends ScriptCall {
	private static final Logger logger = LoggerFactory.getLogger(LockScript.class);
	private String sessionKey;

	public LockScript(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	public AgentResult buildResult() {
		AppController controller = AppController.getInstance();
		AgentResult successResult = controller.getContext().addWhiteList(this.sessionKey, Integer.valueOf(this.requestId));
		// The flag returned by the dispatcher decides which page callback runs. Here only the
		// message is set, to success yes or no to match that flag.
		if (successResult.isResult()) {
			successResult.setMessage("{\"success\":\"yes\"}");
		} else {
			successResult.setMessage("{\"success\":\"no\"}");
		}
		return successResult;
	}

	public void parseArgs(JSArray argsArray) {
		this.requestId = (int) argsArray.get(0).getNumberValue();
		this.successCallback = argsArray.get(1).getStringValue();
		this.errorCallback = argsArray.get(2).getStringValue();
		this.sessionKey = argsArray.get(3).getStringValue();
	}
}
