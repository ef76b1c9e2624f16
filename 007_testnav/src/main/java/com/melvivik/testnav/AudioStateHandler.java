/*
 * Reports the current audio level and mute flag from the shared application context to the browser
 * as a small JSON object; no parameters are read.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.AudioState;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioStateHandler extends BrowserFunction {


        private static final Logger logger = LoggerFactory.getLogger(AudioStateHandler.class);

        public AudioStateHandler(Browser browser, ExecutorService callbackThreadpool) {
            super(browser, callbackThreadpool);
        }

        @Override
        public final AgentResult buildResult() {

            // When no audio state is recorded, both values stay null and the concatenation below
            // writes them as JSON nulls, giving {"level": null, "mutedFlag": null}.
            AudioState volumeState = AppContext.getInstance().getAudioState();
            Integer volume = null;
            Boolean muted = null;
            if (volumeState != null) {
                volume = volumeState.getLevel();
                muted = volumeState.getMute();
            }

            String volumeJson = "{\"level\": " + volume + ", \"mutedFlag\": " + muted + "}";
            return new AgentResult(true, requestId , volumeJson);

        }

        /**
         * Nothing is read from the input, so every call simply returns the state held at that
         * moment.
         */
        @Override
        public final void readParams(JsObject input) {
        }

    }
