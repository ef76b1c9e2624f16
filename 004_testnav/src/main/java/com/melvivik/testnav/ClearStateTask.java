/*
 * Clears the server's whitelist when JavaScript asks and always answers with a success JSON. The
 * answer carries the callback id that was passed in.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearStateTask
  extends JsCallbackTask
{
  private static final Logger logger = LoggerFactory.getLogger(ClearStateTask.class);
  
  public ClearStateTask(Browser browser, ExecutorService executor)
  {
    super(browser, executor);
  }
  
  @Override
  public final AgentResult buildResponse()
  {
    AppContext.getInstance().getServer().clearWhitelist();
    
    return new AgentResult(true, Integer.valueOf(callbackId), "{\"success\":\"true\"}");
  }
  
  @Override
  public final void parseArguments(JSArray jsArgs)
  {
    // Only the first three positions are read: the numeric callback id, which is truncated to int,
    // then the success callback name and the error callback name.
    JSValue callbackId = jsArgs.get(0);
    double l = callbackId.getNumberValue();
    this.callbackId = ((int)l);
    
    JSValue successCallback = jsArgs.get(1);
    this.successCallback = successCallback.getStringValue();
    
    JSValue errorCallback = jsArgs.get(2);
    this.errorCallback = errorCallback.getStringValue();
  }
}
