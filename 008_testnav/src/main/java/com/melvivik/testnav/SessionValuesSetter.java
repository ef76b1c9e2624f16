/*
 * Passes two required strings and an optional flag string from the page to the server's setProxy
 * and returns the AgentResult that setProxy produces.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionValuesSetter extends AsyncBrowserCommand {
	private static final Logger logger = LoggerFactory.getLogger(SessionValuesSetter.class);
	  private String primaryValue;
	  private String secondaryValue;
	  private String flagValue = "false";

	  public SessionValuesSetter(Browser browser, ExecutorService executorService) {
	    super(browser, executorService);
	  }

	  @Override
	  public final AgentResult buildResult() {
	    return AppContext.getInstance().getServer().setProxy(this.primaryValue, this.secondaryValue, this.flagValue, Integer.valueOf(this.requestId));
	  }

	  @Override
	  public final void readParams(JsObject params) {
	    this.primaryValue = (String)params.property("3").get();
	    this.secondaryValue = (String)params.property("4").get();
	    // The flag is the string "false" by default and when property "5" is absent; properties
	    // "3" and "4" must be present or get throws.
	    this.flagValue = (String)params.property("5").orElse("false");
	  }
}
