/*
 * Clears the server's white list when called from the page and always replies success, reading no
 * arguments beyond the base slots.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class FlushCache extends BrowserFunction {

	static {
		LoggerFactory.getLogger(FlushCache.class);
	}

	public FlushCache(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		RequestDispatcher appCtx = AppContext.getInstance().getServer();
		appCtx.clearWhitelist();
		// Here the flag is the string true, whereas the other commands reply with yes.
		AgentResult bridgeResponse = new AgentResult(true, requestId, "{\"success\":\"true\"}");
		return bridgeResponse;
	}

	@Override
	public final void readParams(JsObject args) {
	}
}
