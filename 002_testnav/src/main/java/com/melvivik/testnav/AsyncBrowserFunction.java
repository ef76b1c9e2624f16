package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;

import java.util.concurrent.ExecutorService;

public abstract class AsyncBrowserFunction extends BrowserFunction implements Handler2 {
	@Override
	public void onResult(BridgeResponse opus2SessionResponse){
		sendResult(opus2SessionResponse);
	}

	public AsyncBrowserFunction(Browser browser, ExecutorService executor) {
		super(browser, executor);

	}

	@Override
	public void run() {
		try {
			((RequestRouter) TestNavController.getInstance().getAppContext().getRequestRouter()).register(this, this.requestId);
			compute();
		} catch (Exception e) {
			LOG.error("msg=\"An error occurred while running an async command.\"", e);
		}
	}
}
