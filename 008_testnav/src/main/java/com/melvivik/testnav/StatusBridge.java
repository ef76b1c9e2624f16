package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JS status bridge method for sending status to the native app.
 */
public class StatusBridge extends BrowserFunction {
  /**
   * Takes no arguments; it answers each call with the current status from AppContext.
   */
  private static final Logger logger = LoggerFactory.getLogger(StatusBridge.class);

  public StatusBridge(Browser browser, ExecutorService executorService) {
    super(browser, executorService);
  }

  @Override
  public final String invoke(JsObject args) {
    return super.invoke(args);
  }
  /**
   * Builds a successful result carrying the status from the AppContext.
   */
  @Override
  public final AgentResult buildResult() {
    // The response always reports success; only the status value differs.
    return new AgentResult(true, requestId, AppContext.getInstance().getUrls());
  }

  @Override
  public final void readParams(JsObject args) {
  }
}
