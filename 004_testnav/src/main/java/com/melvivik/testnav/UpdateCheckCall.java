package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the update check call from the JS bridge.
 *
 */
public final class UpdateCheckCall extends JsCallbackTask {
   
   private static final Logger logger = LoggerFactory.getLogger(SessionInfoHandler.class);

   private boolean updatesAvailable = false;
   
   /**
    * Constructor that records the Browser and ExecutorService.
    * @param browser The JxBrowser Browser instance.
    * @param threadpool The thread pool used to schedule the call.
    */
   public UpdateCheckCall(Browser browser, ExecutorService threadpool) {
      super(browser, threadpool);
   }

   /**
    * Runs the update check synchronously on the pool thread; a failed lookup or call reports
    * updatesAvailable as false.
    */
   @Override
   public final AgentResult buildResponse() {
      // Use the launcher to check for updates
      LauncherUpdater updater = new LauncherUpdater();
      updatesAvailable = updater.checkForUpdate();
      // updatesAvailable is a JSON boolean, not a quoted "yes"/"no" like success.
      String resultString = "{\"success\":\"yes\",\"updatesAvailable\":" + updatesAvailable + "}";
      AgentResult response = new AgentResult(true, callbackId, resultString);
      return response;
   }

   @Override
   public final String scheduleCallback(JSArray args) {
      return super.scheduleCallback(args);
   }

   @Override
   public final void parseArguments(JSArray args) {
      // Only the callback id and the two callback names are expected; no further arguments are
      // read.
      callbackId = (int) args.get(0).getNumberValue();
      successCallback = args.get(1).getStringValue();
      errorCallback = args.get(2).getStringValue();
   }
   
}
