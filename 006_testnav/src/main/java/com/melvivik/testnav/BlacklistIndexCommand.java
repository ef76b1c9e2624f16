/*
 * Answers a bridge call with a JSON reply whose blacklistIndex field carries the number from
 * AppContext.getProcessId(). readArgs binds nothing, and the reply reports success true even when
 * that lookup throws AppFailure and the value stays -1.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlacklistIndexCommand extends BridgeAction {
  private static final Logger logger = LoggerFactory.getLogger(BlacklistIndexCommand.class);

  public BlacklistIndexCommand(Browser fromBrowser, ExecutorService threadpool) {
    super(fromBrowser, threadpool);
  }

  /**
   * Returns the blacklist index, or -1 when it cannot be read.
   */
  @Override
  public final AgentResult buildResult() {
    int blacklistIndex = -1;
    try {
      blacklistIndex = AppContext.getInstance().getProcessId();
    } catch (AppFailure appFailure) {
    }
    return
        new AgentResult(true, callbackId, "{\"success\":\"true\",\"blacklistIndex\":" + blacklistIndex + "}");
  }

  @Override
  public final void readArgs(JsObject args) {
  }

}
