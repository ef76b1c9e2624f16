/*
 * Base class for tasks whose reply arrives later. run registers the task with the server listener
 * under its callbackId and then calls buildResponse. When a reply reaches handle, it is passed on
 * to the page's JavaScript callbacks.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;

import java.util.concurrent.ExecutorService;

public abstract class AbstractCallbackTask
  extends JsCallbackTask implements ResponseHandler
{
  @Override
  public abstract AgentResult buildResponse();
  
  public AbstractCallbackTask(Browser browser, ExecutorService executor)
  {
    super(browser, executor);
  }
  

  @Override
  public void handle(AgentResult response)
  {
    sendResponse(response);
  }
  
  @Override
  public void run()
  {
    // the response arrives later through handle()
    ((MessageRouter)AppContext.getInstance().getServer().getListener()).registerHandler(this, 
      callbackId);
    // The AgentResult returned here is thrown away; only a response that comes in through handle
    // is sent to the page.
    buildResponse();
  }
}
