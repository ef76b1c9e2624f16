/*
 * Answers a script call by clearing the application context's whitelist and returning success for
 * the request id parsed from the arguments.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the call to flushLogs.
 */
public class FlushLogsHandler extends ScriptCall {
  private static final Logger logger =
     LoggerFactory.getLogger(FlushLogsHandler.class);

  public FlushLogsHandler(final Browser browser,
                          final ExecutorService execService) {
    super(browser, execService);
  }

  @Override
  public final AgentResult buildResult() {
    AppController.getInstance().getContext().clearWhitelist();
    // Success is reported unconditionally; the JSON value is the string "true", not a boolean.
    return new AgentResult(true, requestId, "{\"success\":\"true\"}");
  }

  @Override
  public final void parseArgs(final JSArray args) {
    // Positional arguments: 0 is the request id, truncated to int; 1 and 2 are the callback names.
    requestId = (int) args.get(0).getNumberValue();
    successCallback = args.get(1).getStringValue();
    errorCallback = args.get(2).getStringValue();
  }
}
