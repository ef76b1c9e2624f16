/*
 * Records primary and alternate backup paths and a backup filename from the page in the runtime
 * environment's shared map, then replies with a fixed success JSON.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SetSrfBackupPaths extends BrowserFunction {

  private static final Logger logger = LoggerFactory.getLogger(AddSrfEntry.class);

  public SetSrfBackupPaths(Browser browser, ExecutorService executorService) {
    super(browser, executorService);
  }

  @Override
  public final AgentResult buildResult() {
    AgentResult b = new AgentResult(true, Integer.valueOf(this.requestId), "{\"success\":\"yes\"}");
    return b;
  }

  @Override
  public final void readParams(JsObject params) {
    // The storing happens in readParams rather than buildResult, and an absent property passes
    // null as the value under its key.
    RuntimeEnvironment.getInstance().getSharedMap().put("primarySrfBackupPath", (String) params.property("3").orElse(null));
    RuntimeEnvironment.getInstance().getSharedMap().put("altSrfBackupPath", (String) params.property("4").orElse(null));
    RuntimeEnvironment.getInstance().getSharedMap().put("backupFilename", (String) params.property("5").orElse(null));
  }
}
