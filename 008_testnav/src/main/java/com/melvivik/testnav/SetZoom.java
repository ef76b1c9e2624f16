/*
 * Changes zoom on request from the page. Mode "3" zooms straight to the given factor through
 * AppContext. Any other mode treats the factor as a signed number of steps and replies with the
 * resulting X scale, or the Y scale for mode "2".
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetZoom extends BrowserFunction {
  private static final Logger logger = LoggerFactory.getLogger(SetZoom.class);

  private double zoomFactor = 0.0D;
  private String zoomMode;

  public SetZoom(Browser browser, ExecutorService executorService) {
    super(browser, executorService);
  }

  @Override
  public final AgentResult buildResult() {
    double zoomLvl = 0.0;

    if (this.zoomMode != null && this.zoomMode.equals("3")) {
      zoomLvl = AppContext.getInstance().zoomTo(this.zoomFactor);
    }
    else {
      boolean in = true;

      // A negative factor steps the other way: -2 runs resetKiosk twice and +2 runs disableKiosk
      // twice. The count is capped at the length of TestNavBrowser.zoomLevels.
      if (this.zoomFactor < 0.0D) {
        in = false;
        this.zoomFactor = (-this.zoomFactor);
      }

      if (this.zoomFactor > TestNavBrowser.zoomLevels.length) {
        this.zoomFactor = TestNavBrowser.zoomLevels.length;
      }

      // A fractional count rounds up, because the loop runs while i is below the factor: 1.5 gives
      // two steps.
      for (int i = 0; i < this.zoomFactor; i++) {
        if (in) {
          AppContext.getInstance().disableKiosk();
        }
        else {
          AppContext.getInstance().resetKiosk();
        }
      }

      zoomLvl = AppContext.getInstance().getScaleX();

      if (this.zoomMode != null && this.zoomMode.equals("2")) {
        zoomLvl = AppContext.getInstance().getScaleY();
      }
    }

    AgentResult b = new AgentResult(true, Integer.valueOf(this.requestId), "{\"zoomLevel\": " + zoomLvl + "}");
    return b;
  }

  @Override
  public final void readParams(JsObject params) {
	this.zoomFactor = 0.0D;
	try {
		// A missing or non-numeric factor leaves 0, which makes no steps.
		this.zoomFactor = ((Number) params.property("3").get()).doubleValue();
	}
    catch (Exception e) {
        logger.error("Non numeric value sent to SetZoom");
    }
    if(params.hasProperty("4")) {
    	this.zoomMode = (String)params.property("4").get();
    }
    else {
    	this.zoomMode = null;
    }
  }
}
