/*
 * Installs a new primary response store built from the name in argument slot 3, replacing any
 * previous one, and replies success.
 */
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
	public final AgentResult buildResult() {
		// Only the primary store is replaced; the alternate store keeps whatever it held.
		AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(new SrfStore(entryName, true));
		AgentResult bridgeResponse = new AgentResult(true, requestId, "{\"success\":\"yes\"}");
		return bridgeResponse;
	}
	private String entryName;
	@Override
	public final void readParams(JsObject args) {
		// get() throws when slot 3 is absent.
		this.entryName = (String) args.property("3").get();
	}
}
