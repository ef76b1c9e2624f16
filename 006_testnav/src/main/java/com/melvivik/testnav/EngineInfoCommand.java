/*
 * Takes a browser engine description from the page and logs it at debug level. readArgs stores
 * property "5" of the argument object, and buildResult logs it and always replies success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineInfoCommand extends BridgeAction {
  private static final Logger logger = LoggerFactory.getLogger(EngineInfoCommand.class);

  private String engine;

  public EngineInfoCommand(Browser fromBrowser, ExecutorService threadpool) {
    super(fromBrowser, threadpool);
  }

  /**
   * Logs the engine info received from the bridge call.
   */

  @Override
  public final AgentResult buildResult() {
    logger.debug("[engine]: {}", engine);
    return new AgentResult(true, callbackId, "{\"success\":\"yes\"}");
  }

  @Override
  public final void readArgs(JsObject args) {

    // When property "5" is absent, the field keeps its earlier value (null on a fresh instance). A
    // non-string value makes the cast throw ClassCastException.
    Optional<Object> engineVal = args.property("5");
    if (engineVal.isPresent()) {
      engine = (String) engineVal.get();
    }
  }

}
