/*
 * Passes a comma-separated list of process names from JavaScript to AppContext.checkArgs. Returns
 * the resulting boolean to the page as screenReaderDetected.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenReaderCheckTask
  extends JsCallbackTask
{
  private static final Logger logger = LoggerFactory.getLogger(ScreenReaderCheckTask.class);
  
  private String processNames;
  
  public ScreenReaderCheckTask(Browser browser, ExecutorService executor)
  {
    super(browser, executor);
  }
  
  @Override
  public final AgentResult buildResponse() {
    boolean isScreenRunning;
    try {
      // Splits on plain commas and keeps any spaces, so "a, b" yields "a" and " b".
      isScreenRunning = AppContext.getInstance().checkArgs(processNames.split(","));
    } catch (AppFailure e) {
      e.printStackTrace();
      // This failure still goes to the success callback, because the result flag is true. Only the
      // message says no.
      return new AgentResult(true, Integer.valueOf(callbackId), "{\"success\":\"no\" }");
    }
    
    return new AgentResult(true, Integer.valueOf(callbackId), "{\"success\":\"yes\",\"screenReaderDetected\":" + isScreenRunning + "}");
  }
  
  @Override
  public final void parseArguments(JSArray jsArgs)
  {
    JSValue callbackId = jsArgs.get(0);
    double l = callbackId.getNumberValue();
    this.callbackId = ((int)l);
    
    JSValue successCallback = jsArgs.get(1);
    this.successCallback = successCallback.getStringValue();
    
    JSValue errorCallback = jsArgs.get(2);
    this.errorCallback = errorCallback.getStringValue();
    
    // The fourth argument holds the comma-separated process names. It must be parsed before
    // buildResponse, which splits it.
    JSValue processNames = jsArgs.get(3);
    this.processNames = processNames.getStringValue();
  }
}
