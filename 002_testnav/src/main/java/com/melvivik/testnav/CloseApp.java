/*
 * Shuts the application down when the page asks, but only once the app context reports that it is
 * fully loaded; otherwise it just logs the refusal and replies success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseApp extends BrowserFunction {
	
	private static final Logger LOG = LoggerFactory.getLogger(CloseApp.class);

	public CloseApp(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		LOG.info("CloseApp called");
		// When loaded, it clears the cache, stops the environment's servers, shuts the server
		// down, closes the window and exits the JVM. The reply below is therefore reached only
		// when closing is refused.
		if ( AppContext.getInstance().isFullyLoaded() ) {
			AppContext.getInstance().clearCache();

			AppContext.getInstance().getServer().getEnvironment().stopServers();

			AppContext.getInstance().getServer().shutdown();
			AppContext.getInstance().closeWindow();
			System.exit(0);
		}
		else
			LOG.info("Closing the app via JS is not enabled");
		AgentResult bridgeResponse = new AgentResult(true, requestId, "{\"success\":\"yes\"}");
		return bridgeResponse;
	}

	@Override
	public final void readParams(JsObject args) {
	}
}
