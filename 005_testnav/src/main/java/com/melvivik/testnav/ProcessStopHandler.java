/*
 * Handles a script request by passing the process name and request id to the context's
 * deleteResponseFile and returning its result unchanged.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessStopHandler extends ScriptTask {
  private static final Logger logger =
     LoggerFactory.getLogger(ProcessStopHandler.class);

  private String processName;

  public ProcessStopHandler(final Browser browser,
                            final ExecutorService execService) {
    super(browser, execService);
  }

  @Override
  public final AgentResult buildResult() {
    return AppController.getInstance().getContext()
                        .deleteResponseFile(processName, requestId);
  }

  @Override
  public final void parseArgs(final JSArray args) {
    requestId = (int) args.get(0).getNumberValue();
    successCallback = args.get(1).getStringValue();
    errorCallback = args.get(2).getStringValue();
    // Index 3 holds the process name; indices 0 to 2 follow the shared request id and callback
    // layout.
    processName = args.get(3).getStringValue();
  }
}
