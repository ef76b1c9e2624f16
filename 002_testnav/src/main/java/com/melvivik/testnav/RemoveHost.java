package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class RemoveHost extends BrowserFunction {

	static {
		LoggerFactory.getLogger(RemoveHost.class);
	}

	public RemoveHost(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final BridgeResponse compute() {
		TestNavController.getInstance().getAppContext().getHostList().remove(entry);
		BridgeResponse bridgeResponse = new BridgeResponse(true, requestId, "{\"success\":\"yes\"}");
		return bridgeResponse;
	}
	private String entry;
	@Override
	public final void readArguments(JsObject args) {
		this.entry = (String) args.property("3").get();
	}
}
