/*
 * Base for commands whose result arrives later. run registers this object with the server's
 * message router under its request id and then starts the work, and the router's later onResult
 * call forwards the result to the page through sendResult.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;

import java.util.concurrent.ExecutorService;

public abstract class AsyncBrowserFunction extends BrowserFunction implements ResultListener {
	@Override
	public void onResult(AgentResult opus2SessionResponse){
		sendResult(opus2SessionResponse);
	}

	public AsyncBrowserFunction(Browser browser, ExecutorService executor) {
		super(browser, executor);

	}

	@Override
	public void run() {
		try {
			((MessageRouter) AppContext.getInstance().getServer().getListener()).registerHandler(this, this.requestId);
			buildResult();
		} catch (Exception e) {
			logger.error("msg=\"An error occurred while running an async command.\"", e);
		}
	}
}
