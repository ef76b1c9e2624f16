/*
 * Shuts the application down on a JavaScript request, but only once the application context is
 * fully loaded. Before that, it logs that closing is disabled and reports success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseAppTask
  extends JsCallbackTask
{
  private static final Logger log = LoggerFactory.getLogger(CloseAppTask.class);
  
  public CloseAppTask(Browser browser, ExecutorService executor)
  {
    super(browser, executor);
  }
  
  @Override
  public final AgentResult buildResponse()
  {
    log.info("CloseApp called");
    
    if (AppContext.getInstance().isFullyLoaded()) {
      AppContext.getInstance().clearCache();
      
      AppContext.getInstance().getServer().getCache().clear();
      
      AppContext.getInstance().getServer().shutdown();
      

      AppContext.getInstance().closeWindow();
      
      // The caches are cleared and the server is stopped before the window closes and the JVM
      // exits. In this branch the return below is never reached.
      System.exit(0);
    }
    log.info("Closing the app via JS is not enabled");
    
    return new AgentResult(true, Integer.valueOf(callbackId), "{\"success\":\"yes\"}");
  }
  
  @Override
  public final void parseArguments(JSArray jsArgs)
  {
    // Only the first argument is looked at, for a log line. callbackId keeps its default of 0 and
    // the callback names stay as they were, so sendResponse calls nothing when they are null.
    JSValue firstArgument = jsArgs.get(0);
    log.debug("Came in CloseApp " + ((Object)firstArgument).getClass());
  }
}
