/*
 * Checks a comma-separated list of process names through AppController.checkParams and reports
 * whether a screen reader was detected.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenReaderCheck extends ScriptCall {
  private static final Logger logger = LoggerFactory.getLogger(ScreenReaderCheck.class);
  private String processNames;

  public ScreenReaderCheck(Browser browser, ExecutorService execService) {
    super(browser, execService);
  }

  @Override
  public final AgentResult buildResult() {
    boolean screenReaderDetected = false;
    try {
      // split drops trailing empty parts, so "a,b," checks ["a","b"]; an empty string still yields
      // one empty name.
      screenReaderDetected = AppController.getInstance().checkParams(processNames.split(","));
    } catch (JxBrowserException e) {
      e.printStackTrace();
      // On failure the result is still marked successful at transport level, but carries success
      // "no" and no detection flag.
      return new AgentResult(true, requestId, "{\"success\":\"no\" }");
    }

    return new AgentResult(true, requestId, "{\"success\":\"yes\",\"screenReaderDetected\":" + screenReaderDetected + "}");
  }

  @Override
  public final void parseArgs(final JSArray args) {
    requestId = (int) args.get(0).getNumberValue();
    successCallback = args.get(1).getStringValue();
    errorCallback = args.get(2).getStringValue();
    processNames = args.get(3).getStringValue();
  }

}
