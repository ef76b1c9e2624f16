/*
 * Base class for tasks called from page JavaScript. scheduleCallback passes the raw arguments to
 * an executor, where parseArguments fills the shared fields and run builds a response and calls
 * back into the page. sendResponse uses the result flag to choose the success or the error
 * callback.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

public abstract class JsCallbackTask
  implements Runnable
{
  public abstract AgentResult buildResponse();
  
  private ExecutorService executor;
  
  private Browser browser;
  
  public String successCallback;
  
  public String errorCallback;
  
  public int callbackId;
  
  public abstract void parseArguments(JSArray jsArgs);
  
  public final void sendResponse(AgentResult response)
  {
    if (response.isResult()) {
      if (successCallback != null) {
        // Joins the callback name and the JSON into one script, for example onOk({...}). A null
        // callback name means nothing is executed.
        browser.executeJavaScript(successCallback + "(" + response.toJson(false) + ")");

      }
      
    }
    else if (errorCallback != null) {
      browser.executeJavaScript(errorCallback + "(" + response
        .toJson(false) + ")");
    }
  }
  

  public JsCallbackTask(Browser browser, ExecutorService executor)
  {
    this.browser = browser;
    this.executor = executor;
  }
  
  public String scheduleCallback(JSArray jsArgs) {
    executor.execute(() -> {
      // Locks the instance so that parsing and running one call cannot interleave with another
      // call, because both write the same callback fields.
      synchronized (this) {
        parseArguments(jsArgs);
        run();
      }
    });
    // Returns before the task has run, so this string says nothing about the outcome.
    return "success";
  }
  
  @Override
  public void run()
  {
    AgentResult response = buildResponse();
    sendResponse(response);
  }
}
