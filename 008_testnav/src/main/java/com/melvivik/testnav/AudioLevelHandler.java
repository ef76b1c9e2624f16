/*
 * Answers a browser request with the current audio level and mute flag from the shared app
 * context, as a small JSON text.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.AudioState;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioLevelHandler extends BrowserFunction {
    private static final Logger LOG = LoggerFactory.getLogger(AudioLevelHandler.class);

    public AudioLevelHandler(Browser browser, ExecutorService executorService) {
        super(browser, executorService);
    }

    @Override
    public final void readParams(JsObject jsParams) {
    }

    @Override
    public final AgentResult buildResult() {
        // When no audio state is held, both values stay null and string concatenation writes the
        // literal null, giving {"level": null, "mutedFlag": null}, which is still valid JSON.
        AudioState state = AppContext.getInstance().getAudioState();
        Integer level = null;
        Boolean mutedFlag = null;

        if (state != null){
            level = state.getLevel();
            mutedFlag = state.getMute();
        }

        return new AgentResult(true, requestId, "{\"level\": " + level + ", \"mutedFlag\": " + mutedFlag + "}");
    }
}
