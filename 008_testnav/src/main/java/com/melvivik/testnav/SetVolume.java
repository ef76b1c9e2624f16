/*
 * Sets the application's audio level and mute state from page parameters and replies with the
 * state that AppContext reports back, as JSON.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.AudioState;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetVolume extends BrowserFunction {

private static final Logger logger = LoggerFactory.getLogger(SetVolume.class);

  private Integer volumeLevel = null;
  private Boolean mutedFlag = null;

  public SetVolume(Browser browser, ExecutorService executorService) {
    super(browser, executorService);
  }

  @Override
  public final AgentResult buildResult() {
    Integer lvl = null;
    Boolean mute = null;

    // When neither parameter arrived, nothing changes and the reply is {"level": null,
    // "mutedFlag": null}.
    if (volumeLevel != null || mutedFlag != null) {
      // The level is clamped: 150 becomes 100, and 0 or -5 becomes 0 with muting forced on.
      if (volumeLevel != null && volumeLevel.intValue() > 100) {
        volumeLevel = Integer.valueOf(100);
      }
      else if (volumeLevel != null && volumeLevel.intValue() <= 0) {
        volumeLevel = Integer.valueOf(0);
        mutedFlag = Boolean.valueOf(true);
      }

      // A positive level sent without a mute flag unmutes; the && stops before the level is read
      // whenever a flag is set.
      if (mutedFlag == null && volumeLevel.intValue() > 0) {
        mutedFlag = Boolean.valueOf(false);
      }

      AudioState audioState = null;
      if ((audioState = AppContext.getInstance().setVolume(volumeLevel, mutedFlag)) != null) {
        lvl = audioState.getLevel();
        mute = audioState.getMute();
      }
    }

    AgentResult b = new AgentResult(true, Integer.valueOf(this.requestId), "{\"level\": " + lvl + ", \"mutedFlag\": " + mute + "}");
    return b;
  }

  @Override
  public final void readParams(JsObject params) {
    this.volumeLevel = null;
    this.mutedFlag = null;
    // Each parameter is read on its own, and a missing or wrong-typed value leaves its field null;
    // a level of 42.7 is truncated to 42.
    try{this.volumeLevel = ((Number)params.property("3").get()).intValue();}
    catch(Exception e){}
    try{this.mutedFlag = (Boolean)params.property("4").get();}
    catch(Exception e){}
  }
}
