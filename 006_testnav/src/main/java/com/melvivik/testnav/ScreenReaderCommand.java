/*
 * Asks AppContext.checkArgs whether a screen reader is detected, passing the string from argument
 * "3" split on commas. It replies with success plus that boolean, or with success "no" when
 * AppFailure is thrown.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenReaderCommand  extends BridgeAction{
  private static final Logger logger = LoggerFactory.getLogger(ScreenReaderCommand.class);
  private String args;

  public ScreenReaderCommand(Browser fromBrowser, ExecutorService threadpool) {
    super(fromBrowser, threadpool);
  }

  @Override
  public final AgentResult buildResult() {
    boolean screenReaderDetected;
    try {
      // For example, the argument "x,y" is passed as the array {"x", "y"}. readArgs must run
      // first, since a null field throws here.
      screenReaderDetected = AppContext.getInstance().checkArgs(args.split(","));
    } catch (AppFailure appFailure) {
      appFailure.printStackTrace();
      return
          new AgentResult(true, callbackId, "{\"success\":\"no\" }");
    }
    return
        new AgentResult(true, callbackId, "{\"success\":\"yes\",\"screenReaderDetected\":" + screenReaderDetected + "}");
    }

  @Override
  public final void readArgs(JsObject args) {
    this.args=(String)args.property("3").get();
  }
}
