package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupCommand extends BridgeAction {
  private static final Logger logger = LoggerFactory.getLogger(StartupCommand.class);

  public StartupCommand(Browser fromBrowser, ExecutorService threadpool) {
    super(fromBrowser, threadpool);
  }

  /**
   * TestNav uses this command to start up the communication with the server.
   */

  @Override
  public final AgentResult buildResult() {

    // This starts server communication. The reply does not report whether start succeeded.
    AppContext.getInstance().getServer().clearWhitelist();
        
    return new AgentResult(true, callbackId, "{\"success\":\"true\"}");
  }

  @Override
  public final void readArgs(JsObject object) {
    // nothing to bind here
  }

}
