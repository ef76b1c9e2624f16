/*
 * Answers a page request for the blacklist match index. parseArgs reads the request id and the
 * names of two page callbacks, and buildResult asks the controller for the native match bitmask
 * and wraps it in a JSON message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlacklistScript extends ScriptCall {
	private static final Logger logger = LoggerFactory.getLogger(BlacklistScript.class);

	public BlacklistScript(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	public AgentResult buildResult() {
		int result = -1;
		try {
			AppController controller = AppController.getInstance();
			result = controller.getBlacklistIndex();
		} catch (JxBrowserException exception) {
			// keep -1 when the index is unavailable
		}
		AgentResult successResult = new AgentResult(true, Integer.valueOf(this.requestId),
				"{\"success\":\"true\",\"blacklistIndex\":" + result + "}");
		return successResult;
	}

	public void parseArgs(JSArray argsArray) {
		this.requestId = (int) argsArray.get(0).getNumberValue();
		this.successCallback = argsArray.get(1).getStringValue();
		this.errorCallback = argsArray.get(2).getStringValue();
	}
}
