/*
 * Stores a string from the page as the base URL of the server's whitelist configuration and
 * replies with a fixed success JSON; buildResult writes the field that readParams fills.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearDataKey extends BrowserFunction {
	  private static final Logger logger = LoggerFactory.getLogger(ClearDataKey.class);
	  private String dataKey;
	  
	  public ClearDataKey(Browser browser, ExecutorService executorService) {
	    super(browser, executorService);
	  }

	  @Override
	  public final AgentResult buildResult() {
		  AppContext.getInstance().getServer().getWhitelistConfig().setBaseUrl(this.dataKey);
	    return new AgentResult(true, Integer.valueOf(this.requestId), "{\"success\":\"yes\"}");
	  }

	  @Override
	  public final void readParams(JsObject params) {
		// Property "3" is required, because Optional.get throws when it is missing.
		this.dataKey = (String)params.property("3").get();
	  }
}
