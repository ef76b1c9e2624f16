package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

/**
 * Handler for the signed-in check call from the JS bridge.
 *
 */
public final class CheckSignedInCall extends AbstractCallbackTask {
   
   
   /**
    * Constructor that records the Browser and ExecutorService.
    * @param browser The JxBrowser Browser instance.
    * @param threadpool The thread pool used to schedule the call.
    */
   public CheckSignedInCall(Browser browser, ExecutorService threadpool) {
      super(browser, threadpool);
   }

   @Override
   public final AgentResult buildResponse() {
      // Send the response on the FX thread
      Platform.runLater(
            new Runnable() {
               @Override
               public final void run() {
                  // loginState is read on the FX thread, where it is presumably updated.
                  String result = (AppContext.getInstance().testNav.isFullScreen()) ? "yes" : "no";
                  MessageRouter rs = (MessageRouter) AppContext.getInstance().getServer().getListener();
                  String resultString = "{\"success\":\"" + result + "\"}";
                  AgentResult response = new AgentResult(true, callbackId, resultString);
                  rs.onResponse(response);
               }
            }
         );
      
      return null;
   }

   @Override
   public final void parseArguments(JSArray args) {
      callbackId = (int) args.get(0).getNumberValue();
      successCallback = args.get(1).getStringValue();
      errorCallback = args.get(2).getStringValue();
   }
}
