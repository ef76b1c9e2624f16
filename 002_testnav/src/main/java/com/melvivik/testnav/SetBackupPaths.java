/*
 * Stores three backup settings, read from argument slots 3, 4 and 5, in the runtime environment's
 * shared map under fixed keys, then replies success. The storing happens while parameters are
 * read, and building the result only makes the reply.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public final class SetBackupPaths extends BrowserFunction {

	static {
		LoggerFactory.getLogger(SaveSrfConfig.class);
	}

	public SetBackupPaths(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		AgentResult bridgeResponse = new AgentResult(true, requestId, "{\"success\":\"yes\"}");
		return bridgeResponse;
	}

	@Override
	public final void readParams(JsObject args) {
		// Keys go as 3,4,5 because we use 0,1,2 for default args in all Browser Functions
		RuntimeEnvironment.getInstance().getSharedMap().put("primarySrfBackupPath", (String) args.property("3").orElse(null));
		// orElse(null) stores null for a missing slot instead of throwing, so an omitted value
		// overwrites any earlier one with null.
		RuntimeEnvironment.getInstance().getSharedMap().put("altSrfBackupPath", (String) args.property("4").orElse(null));
		RuntimeEnvironment.getInstance().getSharedMap().put("backupFilename", (String) args.property("5").orElse(null));
	}
}
