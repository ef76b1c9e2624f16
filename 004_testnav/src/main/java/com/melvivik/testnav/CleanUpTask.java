package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanUpTask
  extends JsCallbackTask
{
  private static final Logger logger = LoggerFactory.getLogger(CleanUpTask.class);
  
  public CleanUpTask(Browser browser, ExecutorService executor)
  {
    super(browser, executor);
  }
  
  @Override
  public final CommandResponse buildResponse() {
    AppContext.getInstance().getServerBridge().getFileStore().setStore(null);
    
    AppContext.getInstance().getServerBridge().getFileStore().setCachedStore(null);
    
    AppContext.getInstance().getServerBridge().resetSession();
    AppEnvironment.getInstance().reset();
    JsBridgeDelegate.clean();
    try {
      AppContext.getInstance().destroy();
    } catch (CodedException e) {
      e.printStackTrace();
    }
    
    return new CommandResponse(true, Integer.valueOf(callbackId), "{\"success\",\"yes\"}");
  }
  
  @Override
  public final void parseArguments(JSArray jsArgs) {
    JSValue callbackId = jsArgs.get(0);
    double l = callbackId.getNumberValue();
    this.callbackId = ((int)l);
    
    JSValue successCallback = jsArgs.get(1);
    this.successCallback = successCallback.getStringValue();
    
    JSValue errorCallback = jsArgs.get(2);
    this.errorCallback = errorCallback.getStringValue();
  }
}
