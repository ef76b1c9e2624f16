package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoomCommand extends BridgeAction {
  private static final Logger logger = LoggerFactory.getLogger(ZoomCommand.class);

  private int zoomLevel = 0;
  private String zoomMode;
  
  public ZoomCommand(Browser fromBrowser, ExecutorService threadpool) {
    super(fromBrowser, threadpool);
  }

  /* Actual Command Implementation
   *
   * @Return returns AgentResult
   */
  @Override
  public final AgentResult buildResult() {
    //Negative values zoom out; the number of steps is capped at 16
    boolean zoomIn = true;
    // A value of -20 becomes 16 zoom-out steps. Each step calls disableKiosk for zoom-in or
    // resetKiosk for zoom-out.
    if(zoomLevel < 0) {
      zoomIn = false;
      // The field is changed in place. If execute runs again without a new bind, a negative value
      // comes back as positive and zooms in.
      zoomLevel *= -1;
    }

    if(zoomLevel > 16){
      zoomLevel = 16;
    }

    for (int i = 0; i < zoomLevel; i = i + 1) {
      if(zoomIn) {
        AppContext.getInstance().disableKiosk();
      }
      else {
        AppContext.getInstance().resetKiosk();
      }
    }
    double newVal = AppContext.getInstance().getScaleY();
    // Mode "2" reports scale X; any other mode, or none, reports scale Y.
    if(zoomMode != null && zoomMode.equals("2")) {
      newVal = AppContext.getInstance().getScaleX();
    }
    return new AgentResult(true, callbackId, "{\"zoomLevel\": " + newVal + "}");
  }
  /** 
   * Bind method for command
   * when zoom command comes, this bind method, get the zoom level
   *
   * @param args the arguments from the bridge call
   */
  @Override
  public final void readArgs(JsObject args) {
    try {
      // If the value is not numeric, the old zoomLevel is kept.
      zoomLevel = ((Number) args.property("3").get()).intValue();
    } catch(Exception e) {
      logger.error("Non numeric value sent to SetZoom");
    }
    if(args.hasProperty("4")) {
      zoomMode = (String) args.property("4").get();
    }
    else {
      zoomMode = null;
    }
  }
}
