package com.melvivik.testnav;

import com.melvivik.testnav.model.VolumeState;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioStateHandler extends BaseBridgeFunction {


        private static final Logger logger = LoggerFactory.getLogger(AudioStateHandler.class);

        public AudioStateHandler(Browser browser, ExecutorService callbackThreadpool) {
            super(browser, callbackThreadpool);
        }

        @Override
        public final BridgeResponse execute() {

            VolumeState volumeState = AppContext.getInstance().getVolumeState();
            Integer volume = null;
            Boolean muted = null;
            if (volumeState != null) {
                volume = volumeState.getLevel();
                muted = volumeState.getMuted();
            }

            String volumeJson = "{\"level\": " + volume + ", \"mutedFlag\": " + muted + "}";
            return new BridgeResponse(true, requestId , volumeJson);

        }

        @Override
        public final void readInput(JsObject input) {
        }

    }
