/*
 * Reports whether the app counts as in focus, judged by whether testNav is full screen.
 * buildResult only schedules the check on the JavaFX thread and returns null; the answer reaches
 * the caller later through the context's listener, keyed by the request id from parseArgs.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

public final class FocusStatusHandler extends ScriptTask {
  
  public FocusStatusHandler(final Browser browser, final ExecutorService execService) {
    super(browser, execService);
  }
  
  @Override
  public final AgentResult buildResult() {
    // Run this later on JavaFX application thread.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
          boolean inFocus = AppController.getInstance().testNav.isFullScreen();
          String inFocusStr = "no";
          if (inFocus) {
            inFocusStr = "yes";
          }
          ResponseListener idispatcher = AppController.getInstance().getContext().getListener();
          // The listener must be a MessageDispatcher here, or the cast fails on the JavaFX thread.
          MessageDispatcher messageDispatcher = (MessageDispatcher)idispatcher;
          
          messageDispatcher.onResponse(new AgentResult(true, requestId, "{\"success\":\"" + inFocusStr + "\"}"));
      }
    });

    // The result is delivered through the dispatcher, so nothing is returned here.
    return null;
  }

  @Override
  public final void parseArgs(final JSArray args) {
    // Same positional layout as the other calls: the id, then two callback names.
    requestId = (int) args.get(0).getNumberValue();
    successCallback = args.get(1).getStringValue();
    errorCallback = args.get(2).getStringValue();
  }

}
