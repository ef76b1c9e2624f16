/*
 * Passes a proxy setting from the page to the application context's setProxy and returns the
 * context's result. The call carries two URLs, a secure flag string and the request id.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetProxyHandler extends ScriptTask {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(SetProxyHandler.class);
	private String testDefaultUrl;
	private String parsedUrl;
	/**
	 * Defaults to the string "false" and is written only when the page sends a sixth entry. One
	 * handler serves all calls, so a later five-entry call reuses the flag from an earlier one.
	 */
	private String secureFlag = "false";
	
	public SetProxyHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		return AppController.getInstance().getContext().setProxy(testDefaultUrl, parsedUrl, secureFlag, requestId);
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		testDefaultUrl = args.get(3).getStringValue();
		parsedUrl = args.get(4).getStringValue();
		if (args.length() >=6) {
			this.secureFlag = args.get(5).getStringValue();
		}
	}

}
