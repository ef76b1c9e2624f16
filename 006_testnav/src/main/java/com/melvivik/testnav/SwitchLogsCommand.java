/*
 * Switches logging through LogConfig.switchLogFile, using the level string read from argument "3",
 * and replies with the name of the returned LogSwitchResult constant. Any exception yields a
 * failed result whose body is plain text, not JSON, carrying the message.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchLogsCommand extends BridgeAction {
  private static final Logger logger = LoggerFactory.getLogger(SwitchLogsCommand.class);

  private String logLevel;

  public SwitchLogsCommand(Browser fromBrowser, ExecutorService threadpool) {
    super(fromBrowser, threadpool);
  }

  @Override
  public final AgentResult buildResult() {
    logger.debug("Switch logs called with value " + logLevel);
    try {
      LogConfig.LogSwitchResult result = LogConfig.switchLogFile(logLevel);
      return new AgentResult(true, callbackId, result.name());
    } catch (Exception e) {
        logger.error("Error in switchLogs : {}", e.getMessage());
        return new AgentResult(false, callbackId, "Error in switchLogs() : " + e.getMessage());
    }
  }

  @Override
  public final void readArgs(JsObject args) {
    // Optional.get() throws NoSuchElementException when argument "3" is absent.
    this.logLevel=(String)args.property("3").get();
  }
}
