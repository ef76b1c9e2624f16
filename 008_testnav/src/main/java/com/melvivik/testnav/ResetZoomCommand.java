/*
 * Handles jx_resetZoom by calling AppContext.enableKiosk and always answering with a success JSON
 * string; it takes no parameters and never reports failure itself.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the jx_resetZoom JS-to-Java bridge method call.
 * 
 */
public class ResetZoomCommand extends BrowserFunction {
	
	private static final Logger logger = LoggerFactory.getLogger(ResetZoomCommand.class);

	public ResetZoomCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		// Any exception thrown by enableKiosk propagates instead of producing a failure result.
		AppContext.getInstance().enableKiosk();
		return new AgentResult(true, this.requestId, "{\"success\":\"true\"}");
	}

	@Override
	public void readParams(JsObject jso) {
		// Nothing.
	}
}
