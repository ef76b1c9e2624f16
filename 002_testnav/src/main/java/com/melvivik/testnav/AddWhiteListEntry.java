/*
 * Adds one hostname, read from argument slot 3, to the server's white list and reports the outcome
 * to the page as a JSON success flag. When hostname resolution is enabled, a successful add also
 * waits up to 60 seconds for resolution, and an error or timeout there turns the result into a
 * failure.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddWhiteListEntry extends BrowserFunction {
	
	private static final Logger LOG = LoggerFactory.getLogger(AddWhiteListEntry.class);
	
	private String hostname;

	public AddWhiteListEntry(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		// The server's result object is reused and its message overwritten below, so the page only
		// ever sees the yes or no flag, not any message the server set.
		AgentResult bridgeResponse = AppContext.getInstance().getServer().addWhiteList(hostname, requestId);
		if (bridgeResponse.isResult()) {
			bridgeResponse.setMessage("{\"success\":\"yes\"}");
			if (RuntimeEnvironment.isResolveHostnames()) {
				try {
					AppContext.getInstance()
						.startHostnameResolution()
						.get(60, TimeUnit.SECONDS);
				}
				catch (Exception e) {
					LOG.error("msg=\"An error occurred while resolving hostnames for added white list entries.\"", e);
					bridgeResponse.setResult(false);
					bridgeResponse.setMessage("{\"success\":\"no\"}");
				}
			}
		} else {
			bridgeResponse.setMessage("{\"success\":\"no\"}");
		}
		return bridgeResponse;
	}

	@Override
	public final void readParams(JsObject args) {
		// Slots 0 to 2 are taken by the base class for the id and callbacks; get() throws when
		// slot 3 is absent.
		this.hostname = (String) args.property("3").get();
	}
}
