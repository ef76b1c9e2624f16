/*
 * Returns the app to a fresh session and replies success. It drops both response stores, resets
 * the server session and the shared map, clears the stored SRF info and releases the security
 * flag.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class ResetSession extends BrowserFunction {

	static {
		LoggerFactory.getLogger(ResetSession.class);
	}

	public ResetSession(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(null);
		AppContext.getInstance().getServer().getResponseFiles().setAltStore(null);
		AppContext.getInstance().getServer().resetSession();
		RuntimeEnvironment.getInstance().resetSharedMap();
		JsBridgeDelegate.clearSrfInfo();
		AppContext.getInstance().releaseSecurityFlag();
		AgentResult bridgeResponse = new AgentResult(true, requestId, "{\"success\":\"yes\"}");
		return bridgeResponse;
	}

	/**
	 * Takes no arguments beyond the id and callback slots that the base class reads.
	 */
	@Override
	public final void readParams(JsObject args) {
	}
}
