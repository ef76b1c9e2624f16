/*
 * Forwards a string from the page to LogConfig.switchLogFile and replies with the name of the
 * returned LogSwitchResult constant, or with a failure result that carries the exception message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchLogs extends BrowserFunction {

  private static final Logger logger = LoggerFactory.getLogger(SwitchLogs.class);

  private String logSwitchValue;

  public SwitchLogs(Browser browser, ExecutorService executorService) {
    super(browser, executorService);
  }

  @Override
  public final AgentResult buildResult() {
    logger.debug("Switch logs called with value " + logSwitchValue);
	AgentResult b;
    try {
      // Any exception here becomes a false result rather than leaving this method.
      LogConfig.LogSwitchResult lvl = LogConfig.switchLogFile(logSwitchValue);
      b = new AgentResult(true, Integer.valueOf(requestId), lvl.name());
    }
    catch (Exception e) {
      logger.error("Error in switchLogs : {}", e.getMessage());
      b = new AgentResult(false, Integer.valueOf(requestId), "Error in switchLogs() : " + e.getMessage());
    }
    return b;
  }

  @Override
  public final void readParams(JsObject params) {
    // Property "3" must exist, or get throws here.
    logSwitchValue = ((String)params.property("3").get());
  }
}
