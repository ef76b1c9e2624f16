package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseAppCommand extends BridgeAction {
	private static final Logger logger = LoggerFactory
			.getLogger(CloseAppCommand.class);

	public CloseAppCommand(Browser fromBrowser, ExecutorService threadpool) {
		super(fromBrowser, threadpool);
	}

	/**
	 * TestNav uses this command to close the app from the page. When closing
	 * is enabled, the cache is cleared, the local servers are stopped, the
	 * server is shut down, the window is closed and the process exits.
	 */

	@Override
	public final AgentResult buildResult() {
		logger.info("CloseApp called");
		AppContext ctrl = AppContext.getInstance();
		// Nothing is torn down until the context is fully loaded; before that the call only logs
		// and replies.
		if (ctrl.isFullyLoaded()) {
			ctrl.clearCache();

			ctrl.getServer().getEnvironment().stopServers();
			ctrl.getServer().shutdown();
			
			ctrl.closeWindow();

			// On a full close, the process exits here and never returns the result below.
			System.exit(0);
		}
		logger.info("Closing the app via JS is not enabled");
		return new AgentResult(true, callbackId, "{\"success\":\"yes\"}");
	}

	@Override
	public final void readArgs(JsObject args) {

	}
}
