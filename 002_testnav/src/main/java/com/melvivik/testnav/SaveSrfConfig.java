package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class SaveSrfConfig extends BrowserFunction {

	static {
		LoggerFactory.getLogger(SaveSrfConfig.class);
	}

	public SaveSrfConfig(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final BridgeResponse compute() {
		TestNavController.getInstance().getAppContext().getSrfSettings().setPrimaryLocation(new SrfLocation(entryName, true));
		BridgeResponse bridgeResponse = new BridgeResponse(true, requestId, "{\"success\":\"yes\"}");
		return bridgeResponse;
	}
	private String entryName;
	@Override
	public final void readArguments(JsObject args) {
		this.entryName = (String) args.property("3").get();
	}
}
