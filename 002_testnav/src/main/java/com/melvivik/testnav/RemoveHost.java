/*
 * Removes the entry named in argument slot 3 from the runtime environment's shared map and always
 * replies with a success flag of yes.
 */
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
	public final AgentResult buildResult() {
		RuntimeEnvironment.getInstance().getSharedMap().remove(entry);
		AgentResult bridgeResponse = new AgentResult(true, requestId, "{\"success\":\"yes\"}");
		return bridgeResponse;
	}
	private String entry;
	@Override
	public final void readParams(JsObject args) {
		// readParams fills this field before buildResult reads it. get() throws when slot 3 is
		// missing.
		this.entry = (String) args.property("3").get();
	}
}
