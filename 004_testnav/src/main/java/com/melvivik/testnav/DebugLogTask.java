/*
 * Writes a message sent from JavaScript to the debug log and always reports success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogTask
  extends JsCallbackTask
{
  private static final Logger log = LoggerFactory.getLogger(DebugLogTask.class);
  
  private String message;
  private String timeout = "";
  
  public DebugLogTask(Browser browser, ExecutorService executor)
  {
    super(browser, executor);
  }
  
  @Override
  public final AgentResult buildResponse()
  {
    // Logged at debug level only. With debug logging off, the message is dropped but success is
    // still reported.
    log.debug(message);
    
    return new AgentResult(true, Integer.valueOf(callbackId), "{\"success\":\"yes\"}");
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
    
    // The fourth position is read and discarded. The message sits in the sixth position, so
    // callers must fill all six.
    JSValue urlValue = jsArgs.get(3);
    urlValue.getStringValue();
    
    JSValue timeoutValue = jsArgs.get(4);
    // The double is turned into its decimal text form, so a timeout of 30 is stored as "30.0".
    timeout = ("" + timeoutValue.getNumberValue());
    if (timeout == null) {
      timeout = "";
    }
    
    JSValue messageValue = jsArgs.get(5);
    message = messageValue.getStringValue();
  }
}
