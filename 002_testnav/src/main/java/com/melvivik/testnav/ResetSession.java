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
	public final BridgeResponse compute() {
		TestNavController.getInstance().getAppContext().getSrfSettings().setPrimaryLocation(null);
		TestNavController.getInstance().getAppContext().getSrfSettings().setAlternateLocation(null);
		TestNavController.getInstance().getAppContext().resetSession();
		AppEnvironment.getInstance().resetCustomHeaders();
		InjectScripts.reset();
		try {
			TestNavController.getInstance().disableLockRequest();
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
		BridgeResponse bridgeResponse = new BridgeResponse(true, requestId, "{\"success\",\"yes\"}");
		return bridgeResponse;
	}

	@Override
	public final void readArguments(JsObject args) {
	}
}
