/*
 * Hands a comma-separated list from the page to the application controller. parseArgs keeps the
 * fourth entry, or null when it is undefined, and buildResult splits it and calls initParams.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetBlackListHandler extends ScriptCall {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(SetBlackListHandler.class);
	private String blackList;

	public SetBlackListHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		// Starts as success, so a null list skips initParams and still replies {"success":"true"}.
		// Only a JxBrowserException from initParams turns the reply into false.
		AgentResult result = new AgentResult(true, requestId, "{\"success\":\"true\"}");
		String[] blackList;
		if (this.blackList != null) {
			// For "a,b" this gives the two entries a and b. Spaces around the commas are not
			// trimmed.
			blackList = this.blackList.split(",");
			try{
				AppController.getInstance().initParams(blackList);
			} catch (JxBrowserException e) {
				result = new AgentResult(false, requestId, "{\"success\":\"false\"}");
			}
		}
		return result;
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		blackList = args.get(3).isUndefined()? null: args.get(3).getStringValue();
		
	}

}
