/*
 * Ends a practice test by resetting the server session and clearing JsBridgeDelegate's saved
 * load-SRF state, then reports success; it reads no parameters.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Serves as the implementation of the jx_practiceTestEnd 1:1 JS to Java bridge Method call
 * 
 * 
 */
public class PracticeTestEndCommand extends BrowserFunction {
	
	private static final Logger log = LoggerFactory.getLogger(PracticeTestEndCommand.class);
	
	public PracticeTestEndCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		AppContext.getInstance().getServer().resetSession();
		// Clearing here stops jx_loadSRF from carrying backup stores or an auth key into the next
		// session.
		JsBridgeDelegate.clearSrfInfo();
		return new AgentResult(true, this.requestId, "{\"success\":\"yes\"}");
	}

	@Override
	public void readParams(JsObject jso) {
	}

}
