/*
 * Applies a comma-separated process list for jx_setBlackList by passing the split names to
 * AppContext.setLaunchArgs.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as a 1:1 Java implementation of the JS jx_setBlackList method in JXBrowser
 */
public class SetBlackListCommand extends BrowserFunction {
	private static final Logger logger = LoggerFactory.getLogger(SetBlackListCommand.class);
	private String blackList;
	
	public SetBlackListCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		AgentResult msg = new AgentResult(true, this.requestId, "{\"success\":\"true\"}");

		// A missing list leaves the launch args untouched and still reports success, while an
		// AppFailure from setLaunchArgs switches the response to success false. Example:
		// "a.exe,b.exe" becomes ["a.exe", "b.exe"], and spaces are not trimmed.
		if (this.blackList != null) {
			String processes[] = this.blackList.split(",");
			
			try {
				AppContext.getInstance().setLaunchArgs(processes);
			} catch (AppFailure e) {
				msg = new AgentResult(false, this.requestId, "{\"success\":\"false\"}");
			}
		}
		return msg;
	}

	@Override
	public void readParams(JsObject jso) {
		this.blackList = (String)jso.property("3").orElse(null);
	}
}
