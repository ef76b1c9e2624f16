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
	public final BridgeResponse compute() {
		LOG.info("CloseApp called");
		if ( TestNavController.getInstance().isKioskMode() ) {
			TestNavController.getInstance().clearCache();

			TestNavController.getInstance().getAppContext().getBackgroundWorker().stop();

			TestNavController.getInstance().getAppContext().dispose();
			TestNavController.getInstance().reloadBrowser();
			System.exit(0);
		}
		else
			LOG.info("Closing the app via JS is not enabled");
		BridgeResponse bridgeResponse = new BridgeResponse(true, requestId, "{\"success\",\"yes\"}");
		return bridgeResponse;
	}

	@Override
	public final void readArguments(JsObject args) {
	}
}
